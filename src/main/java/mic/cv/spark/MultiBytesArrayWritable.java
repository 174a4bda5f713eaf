/*
 * A growable byte buffer kept as a list of equal-sized chunks, which is at once a Hadoop
 * WritableComparable, a Java Serializable and an InputStream over its own bytes. Data enters
 * through pushData or the adapter from getOutputStream, which fill the last chunk and append a new
 * one when size reaches capacity. Reads move one shared cursor; resetInputStream rewinds it and
 * clear drops all data. write emits size, cursor, then exactly m_size content bytes, readFields
 * reads them back in that order, and Java serialization delegates to both.
 */
package mic.cv.spark;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class MultiBytesArrayWritable extends InputStream implements Serializable, WritableComparable<MultiBytesArrayWritable> {
	private static final long serialVersionUID = 1L;
	/**
	 * Chunk size, 32*1024*1024 = 33554432 bytes; every chunk index and offset is derived by
	 * dividing by it.
	 */
	private static int bytesLen = 32*1024*1024;
	/**
	 * Count of valid bytes across all chunks; bytes past it in the last chunk are unused.
	 */
	private int m_size = 0;
	private List<byte[]> m_listBytes = new ArrayList<byte[]>();
	/**
	 * Read cursor shared by read, skip and available; it is also written out by write and restored
	 * by readFields.
	 */
	private int m_iPosRead = 0; 
	public static int getBytesLen(){
		return bytesLen;
	}
	/**
	 * Reads through a one-chunk buffer for as long as available() reports bytes.
	 */
	public void pushData(final InputStream inStream) throws IOException{
		final byte bytes[] = new byte[bytesLen];
		while(inStream.available()>0){
			int len = inStream.read(bytes);
			pushData(bytes, 0, len);
		}
	}
	public void pushData(final byte[] bytes, final int offset, final int len){
		final ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes, offset, len);
		while(bytesIn.available() > 0 ){
			// Size equal to capacity (an empty list, or exactly 33554432 bytes held) means no room
			// is left, so a fresh chunk is appended first.
			if(getCapacity()<=m_size){
				m_listBytes.add(new byte[bytesLen]);
			}
			// Fills chunk m_size / bytesLen from offset m_size % bytesLen, at most up to its end;
			// with m_size 33554430 only 2 bytes fit, and the rest goes into a new chunk on the
			// next pass.
			int curBytesLen = bytesIn.read(m_listBytes.get(m_size / bytesLen),m_size % bytesLen, bytesLen-m_size%bytesLen); 
			m_size+=curBytesLen;
		}
	}
	public void pushData(final byte[] bytes){
		pushData(bytes, 0, bytes.length);
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		write(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		readFields(in);
	}
	/**
	 * Writes whole chunks until the one where m_size ends, then only its prefix; for 40 MiB that
	 * is chunk 0 whole and 8 MiB of chunk 1.
	 */
	public void writeData(DataOutput out) throws IOException {
		if( m_size>0) {
			int offset = 0;
			for(byte[] bytes : m_listBytes){
				if(offset+bytes.length>m_size){
					out.write(bytes, 0, m_size-offset);
					return;
				}else{
					out.write(bytes);
				}
				offset+=bytes.length;
			}			
		}
	}
	int getCapacity(){
		return m_listBytes.size()*bytesLen;
	}
	int getByteSize(){
		return m_size;
	}
	@Override
	public void readFields(DataInput in) throws IOException {
		m_size = in.readInt();//read size;
		m_iPosRead = in.readInt();
		// Java deserialization skips the field initialisers, so an empty value needs the list too.
		if(null==m_listBytes){
			m_listBytes = new ArrayList<byte[]>();
		}
		if( m_size>0) {
			int offset = 0 ;
			for(int i=0; ;++i){
				if(m_listBytes.size()<=i){
					m_listBytes.add(new byte[bytesLen]);
				}
				if(offset+bytesLen>m_size){
					in.readFully(m_listBytes.get(i), 0, m_size-offset);
					return ;
				}else{
					in.readFully(m_listBytes.get(i));	
				}
				offset += bytesLen;
			}
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(m_size);	
		out.writeInt(m_iPosRead);
		writeData(out);
		
	}

	@Override
	public int compareTo(MultiBytesArrayWritable srcObj) {
		// Shorter values sort first; both sizes are non-negative, so the subtraction cannot
		// overflow.
		if(m_size!=srcObj.m_size)return m_size-srcObj.m_size;
		if(0== m_size) return 0;
		Iterator<byte[]> it1 = m_listBytes.iterator();
		Iterator<byte[]> it2 = srcObj.m_listBytes.iterator();
		int offset = 0;
		int ret = 0;
		while(it1.hasNext() && it2.hasNext()){
			byte[] byte1 = it1.next();
			byte[] byte2 = it2.next();
			int len = byte1.length;
			// Only the valid prefix of the last chunk is compared; equal sizes mean both lists
			// line up chunk for chunk.
			if(offset+byte1.length>m_size){
				len = m_size-offset;
			}
			ret = WritableComparator.compareBytes(byte1, 0, len, byte2, 0, len);
			if(0!=ret){
				return ret;
			}
			offset+=byte1.length;
		}
		return ret;
	}

	public void clear(){
		m_size = 0;
		m_iPosRead = 0;
		m_listBytes.clear();
	}

	@Override
	public int read() throws IOException {
		if(m_iPosRead>=m_size)return -1;
		int listNo =  m_iPosRead / bytesLen;
		int offset = m_iPosRead%bytesLen;
		m_iPosRead++;
		// Masking with 0xFF gives 0..255, keeping -1 free to mean end of data.
		return m_listBytes.get(listNo)[offset] & 0xFF;
	}
	public int available() {
		return m_size-m_iPosRead;
	}
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}
	/**
	 * Copies in steps bounded by room left in b, bytes left in the current chunk and bytes left
	 * overall, stopping when that reaches 0; a cursor at 33554430 with len 10 copies 2 bytes, then
	 * 8 from chunk 1.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
        if (m_iPosRead >= m_size)	 return -1;  // EOF
        if (len == 0)  return 0;
		int consumedLen = 0;
		int listNo; 
		int offset ;
		while(true){
			listNo =  m_iPosRead / bytesLen;
			offset = m_iPosRead%bytesLen;
			int dest_left = len-consumedLen;
			int src_left = bytesLen-offset;
			int blockLen = Math.min(dest_left, src_left);
			blockLen = Math.min(blockLen , m_size-m_iPosRead);
			if(blockLen>0){
				byte[] srcBytes = m_listBytes.get(listNo);
				System.arraycopy(srcBytes, offset, b, consumedLen+off, blockLen);
				consumedLen += blockLen;
				m_iPosRead += blockLen;
			}else{
				break;
			}
		}
		return consumedLen;
	}
	/**
	 * Clamps at the end and returns the count actually skipped.
	 */
	public long skip(long n) throws IOException {
		if(m_iPosRead+n <=m_size){
			m_iPosRead+=n;
			return n;
		}else{
			long dd = m_size-m_iPosRead;
			m_iPosRead = m_size;
			return dd;
		}
	}
	public void close() {
		//do nothing
	}
	public void resetInputStream(){
		m_iPosRead = 0;
	}
	/**
	 * Each write appends to the wrapped value by way of pushData.
	 */
	public static class OutputStreamAdapter extends OutputStream{
		private MultiBytesArrayWritable m_outStream;
		/**
		 * Scratch reused for every single-byte write; the cast keeps only the low 8 bits of b.
		 */
		private byte[] m_byteTmp = new byte[1];
		OutputStreamAdapter(MultiBytesArrayWritable v){	m_outStream = v;	}
		public void write(int b) throws IOException {
			m_byteTmp[0] = (byte)b;
			m_outStream.pushData(m_byteTmp,0,1);
		}
		public void write(byte[] b, int off, int len) throws IOException {
			m_outStream.pushData(b, off, len);
		}
		public void write(byte[] b) throws IOException{
			m_outStream.pushData(b);
		}
	}
	public OutputStreamAdapter getOutputStream(){
		return new OutputStreamAdapter(this);
	}
	public String debugString(){
		return "size: "+m_size + " read pos: "+ m_iPosRead;
	}
}
