/*
 * Reads every file of a combined split whole, one file per record: the key is the file path and
 * the value is its full contents. initialize records the path count, and each nextKeyValue opens,
 * reads and closes the next path.
 */
package mic.cv.spark;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class ImageFileRecordReader extends RecordReader<Path, BytesWritable> {

	private CombineFileSplit split;
	private Path key;
	private BytesWritable value;
	private FileSystem fs;
	private Configuration conf;
	private int numImgs;
	private int idxImg;

	public void close() throws IOException {

	}

	public Path getCurrentKey() throws IOException, InterruptedException {
		return key;
	}

	public BytesWritable getCurrentValue() throws IOException,
			InterruptedException {
		return value;
	}

	public float getProgress() throws IOException, InterruptedException {
		// Fraction of files read so far; for example 5 of 20 gives 0.25.
		return (float)idxImg / numImgs;
	}

	public void initialize(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		this.split = (CombineFileSplit) split;
		this.conf = context.getConfiguration();
		this.fs = FileSystem.get(conf);
		idxImg = 0;
		numImgs = this.split.getNumPaths();
		SparkDriver.Log("%d images in this split\n", numImgs);
	}

	public boolean nextKeyValue() throws IOException, InterruptedException {
		if(idxImg < numImgs) {
			// One value object is reused and each call replaces its contents, so a caller holding
			// it across calls sees the newer file.
			if(null == value)
				value = new BytesWritable();
			// Sized from the length the split records for this path, so the whole file is read
			// into a single array.
			byte[] contents = new byte[(int) split.getLength(idxImg)];

			key = split.getPath(idxImg);
			FSDataInputStream fis = null;
			try {
				fis = fs.open(key);
				// Reads exactly that many bytes and fails if the file ends sooner.
				IOUtils.readFully(fis, contents, 0, contents.length);
				value.set(contents, 0, contents.length);
			} finally {
				IOUtils.closeStream(fis);
			}

			idxImg++;
			return true;
		}else{
			return false;
		}
	}

}
