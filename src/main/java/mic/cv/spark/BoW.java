/*
 * Wraps a native bag-of-words routine whose state is keyed by an int id. setClusterData opens the
 * native session for an id and streams the cluster data into it, runBoW streams one block of
 * feature data and runs the computation, and getBowResult pulls the result back out in chunks. The
 * three instance methods share one byte buffer, so an instance must not be used from two threads
 * at once, and a session is expected to go through them in that order. combineBowRes is static and
 * merges two serialized HistogramFile messages into one.
 */
package mic.cv.spark;

import static mic.cv.spark.SparkDriver.Log;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;

import tj.mic.cv.features.Features.HistogramFile;

public class BoW {
	/**
	 * Scratch buffer reused for every chunk pushed to or pulled from native code, so no single
	 * transfer exceeds MultiBytesArrayWritable.getBytesLen() bytes.
	 */
	protected byte []	m_bytesBuf = new byte[MultiBytesArrayWritable.getBytesLen()];
	
	/**
	 * Reads cData from its current position until read returns zero or less; InitBoW's result and
	 * each push's success are only logged, so true means only that no IOException occurred.
	 */
	public boolean setClusterData(int bowId, MultiBytesArrayWritable cData) {
		Log("init. BoW, id = %d\n", bowId);
		InitBoW(bowId, 0);
		try {
			int len;
			while(true) {
				len = cData.read(m_bytesBuf);
				if(len <= 0) break;
				else {
					Log("push cluster data %s, length = %d\n", PushClusterData(bowId, m_bytesBuf, len) ? "succ." : "failed", len);
					continue;
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean runBoW(int bowId, boolean flagUseGpu, LongWritable key, MultiBytesArrayWritable value) throws IOException, InterruptedException {
		Log("Start Run BoW...");
		
		boolean ret = false;
		// The initial 1 is overwritten by the condition before use; the loop ends at the first
		// read returning zero or less, and failed pushes do not affect the returned value.
		for(int num = 1; (num = value.read(m_bytesBuf)) > 0;) {
			Log("push feature data %s, length = %d\n", PushFeatureData(bowId, m_bytesBuf, num) ? "succ." : "failed", num);
		}
		
		ret = RunBoW(bowId, flagUseGpu);
		if(ret) Log("Run BoW succ.");
		else Log("Run BoW failed!");
		
		return ret;
	}
	
	public MultiBytesArrayWritable getBowResult(int bowId) {
		boolean ret = false;
		MultiBytesArrayWritable bowRes = null;
		Log("start getting bow result\n");
		int len;
		bowRes = new MultiBytesArrayWritable();
		// Each native call fills up to the whole buffer and returns the byte count; the loop stops
		// at the first non-positive count, copying only the first len bytes each time.
		while((len = GetBowResult(bowId, m_bytesBuf, m_bytesBuf.length)) > 0) {
			Log("get bow result data, length = %d\n", len);
			ret = true;
			bowRes.pushData(m_bytesBuf, 0, len);
		}
		
		if(ret) 
			Log("get bow result data succ.");
		else {
			// No chunk at all means no result, signalled by null rather than an empty writable.
			bowRes = null;
			Log("get bow result data failed!");
		}
		return bowRes;
	}
	
	public static MultiBytesArrayWritable combineBowRes(MultiBytesArrayWritable histF1, MultiBytesArrayWritable histF2, String bowDirPath, long bufSize) throws IOException {
		Log("histogram file 1: %d %d bytes, histogram file 2: %d %d bytes\n", 
			histF1.getByteSize(), histF1.available(), histF2.getByteSize(), histF2.available());
		
		// If exactly one side is empty, that object itself is returned without parsing; both empty
		// gives null.
		if(0 == histF1.getByteSize() && 0 != histF2.getByteSize()) 
			return histF2;
		else if(0 != histF1.getByteSize() && 0 == histF2.getByteSize())
			return histF1;
		else if(0 == histF1.getByteSize() && 0 == histF2.getByteSize())
			return null;
		
		HistogramFile.Builder hgmF1 = HistogramFile.newBuilder();
		HistogramFile.Builder hgmF2 = HistogramFile.newBuilder();
		
		CodedInputStream codeInStream = null;
		
		MultiBytesArrayWritable rsltHgmF = null;
		
		// Rewind both inputs so parsing starts at byte zero even if they were read before.
		histF1.resetInputStream();
		histF2.resetInputStream();
		
		codeInStream = CodedInputStream.newInstance(histF1);
		// Lets the parser accept messages up to 1600 MiB (1,677,721,600 bytes, still below
		// Integer.MAX_VALUE).
		codeInStream.setSizeLimit(1024*1024*1600);
		hgmF1.mergeFrom(codeInStream);
		
		codeInStream = CodedInputStream.newInstance(histF2);
		codeInStream.setSizeLimit(1024*1024*1600);
		hgmF2.mergeFrom(codeInStream);
		
		// Appends every image histogram of the second file after those of the first, keeping their
		// order; other fields come from the first file.
		hgmF1.addAllImgHgm(hgmF2.getImgHgmList());
		rsltHgmF = new MultiBytesArrayWritable();
		hgmF1.build().writeTo(rsltHgmF.getOutputStream());
		
		return rsltHgmF;
	}
	
	/* define native functions for BoW task */
	private native static boolean PushFeatureData(int bowId, byte[] fData, int length);
	private native static boolean PushClusterData(int bowId, byte[] cData, int length);

	private native static int InitBoW(int bowId, int reserved);

	private native static boolean RunBoW(int bowId, boolean flagUseGpu);
	/**
	 * Callers treat the return as the number of bytes written into buf, with zero or less meaning
	 * nothing is left.
	 */
	private native static int GetBowResult(int bowId, byte[] buf, int length);
	
	/* load library for BoW task */
	static {
		// Runs once when the class is initialized; if the library is not on java.library.path,
		// loading throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("BoW");
	}
}
