/*
 * Lets a Hadoop long value pass through Java serialization by writing and reading it with the
 * Writable methods, so it can travel inside Java-serialized data such as Spark's.
 */
package mic.cv.spark;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.hadoop.io.LongWritable;

public class LongWritableSer extends LongWritable implements Serializable {

	private static final long serialVersionUID = 1L;

	private void writeObject(ObjectOutputStream out) throws IOException {
		super.write(out);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readFields(in);
	}

	public LongWritableSer(long value) {
		super(value);
	}
}
