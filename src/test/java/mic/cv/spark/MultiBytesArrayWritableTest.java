/*
 * Tests MultiBytesArrayWritable, a byte buffer split into chunks of getBytesLen() bytes. It is
 * filled through pushData or getOutputStream and read back as an input stream. The tests cover
 * Hadoop's Writable form, Java serialization, reading, skipping, rewinding, clearing and the
 * ordering given by compareTo.
 */
package mic.cv.spark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

public class MultiBytesArrayWritableTest {

	/**
	 * Bytes across a chunk boundary survive the Writable form, Java serialization and the stream.
	 */
	@Test
	public void roundTripsAcrossChunks() throws Exception {
		// One chunk plus 100 bytes, so the data crosses a chunk boundary.
		byte[] data = new byte[MultiBytesArrayWritable.getBytesLen() + 100];
		for(int i = 0; i < data.length; ++i)
			data[i] = (byte) (i * 31);
		MultiBytesArrayWritable mbaw = new MultiBytesArrayWritable();
		// Both append paths are used on one buffer: 50 bytes through pushData and the rest through
		// the output stream.
		mbaw.pushData(data, 0, 50);
		mbaw.getOutputStream().write(data, 50, data.length - 50);

		DataOutputBuffer out = new DataOutputBuffer();
		mbaw.write(out);
		DataInputBuffer in = new DataInputBuffer();
		in.reset(out.getData(), out.getLength());
		MultiBytesArrayWritable copy = new MultiBytesArrayWritable();
		copy.readFields(in);
		// compareTo returns 0 only when size and bytes match.
		assertEquals(0, mbaw.compareTo(copy));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(copy);
		copy = (MultiBytesArrayWritable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		byte[] read = new byte[data.length];
		// One read(byte[]) call must return every byte, even across the chunk boundary.
		assertEquals(data.length, copy.read(read));
		assertArrayEquals(data, read);
		assertEquals(-1, copy.read());
		copy.resetInputStream();
		assertEquals(data.length - 10, copy.skip(data.length - 10));
		// The mask turns the signed byte into the 0 to 255 value that read() returns.
		assertEquals(data[data.length - 10] & 0xFF, copy.read());
	}

	@Test
	public void takesDataAfterJavaSerializationWhenEmpty() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new MultiBytesArrayWritable());
		MultiBytesArrayWritable copy = (MultiBytesArrayWritable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// A buffer that was empty when serialized must still accept data after deserialization.
		copy.pushData(new byte[] {7, 8});
		assertEquals(7, copy.read());
		copy.clear();
		assertEquals(-1, copy.read());
	}

	@Test
	public void comparesBySizeThenBytes() {
		MultiBytesArrayWritable a = new MultiBytesArrayWritable();
		MultiBytesArrayWritable b = new MultiBytesArrayWritable();
		a.pushData(new byte[] {9, 9});
		b.pushData(new byte[] {1, 2, 3});
		// Size is compared first: 2 bytes sort before 3, whatever the bytes are.
		assertTrue(a.compareTo(b) < 0);
		a.clear();
		a.pushData(new byte[] {1, 2, 4});
		// At equal size the bytes decide: 4 is greater than 3 in the last position.
		assertTrue(a.compareTo(b) > 0);
	}
}
