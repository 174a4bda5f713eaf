/*
 * Drives a native clustering routine and merges its partial results on the Java side.
 * setClusterData loads the current centers into a native session keyed by an id, partialClustering
 * streams one feature block and runs the native step, and getPartialResult pulls back a ClustersEx
 * message holding one summed feature vector and one count per cluster. combinePartialRes adds two
 * such messages element by element, MeanClustersEx divides the sums by the counts to produce a
 * Clusters message, and isConverg compares the centers stored for two consecutive iterations. The
 * instance methods share one byte buffer and one GPU flag set at construction.
 */
package mic.cv.spark;

import static mic.cv.spark.SparkDriver.Log;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;

import tj.mic.cv.features.Features.Clusters;
import tj.mic.cv.features.Features.ClustersEx;
import tj.mic.cv.features.Features.Feature;

public class Clustering {
	protected float  m_fDiff = -1.0f;
	protected boolean		 m_bUsingGpu = false;
	/**
	 * Reused for every native transfer; each chunk is at most
	 * MultiBytesArrayWritable.getBytesLen() bytes.
	 */
	protected byte []	m_bytesBuf = new byte[MultiBytesArrayWritable.getBytesLen()];
	
	public Clustering(boolean usingGpu) {
		m_bUsingGpu = usingGpu;
	}
	
	public boolean setClusterData(int clstId, MultiBytesArrayWritable cData) {
		Log("init. clustering, id: %d\n", clstId);
		InitClustering(clstId, 0);

		try {
			int len = 0;
			
			// Rewinding first lets the same cluster writable be pushed into several sessions.
			cData.resetInputStream();
			while(true) {
				len = cData.read(m_bytesBuf);
				if(len <= 0) break;
				else {
					Log("push cluster data %s, length = %d\n", PushClusterData(clstId, m_bytesBuf, len) ? "succ." : "failed", len);
					continue;
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean partialClustering(int cltsId, LongWritable key, MultiBytesArrayWritable value) throws IOException, InterruptedException {
		boolean ret = true;
		// Rewound so the whole block is pushed, and so the size and read agree.
		value.resetInputStream();
		Log("Start Clustering, split index: %d, feature size: %d bytes\n", key.get(), value.getByteSize());
		for(int num = 1; (num = value.read(m_bytesBuf)) > 0;) {
			Log("push feature data %s, length = %d\n", PushFeatureData(cltsId, m_bytesBuf, num) ? "succ." : "failed", num);
		}
		
		// An empty block counts as failure without calling native code, because && short-circuits.
		if(value.getByteSize() > 0 && PartialClustering(cltsId, m_bUsingGpu)) {
			Log("clustering succ.\n");
		} else {
			Log("clustering failed!\n");
			ret = false;
		}
		
		return ret;
	}
	
	public MultiBytesArrayWritable getPartialResult(int clstId) {
		boolean ret = false;
		MultiBytesArrayWritable partialRes = null;
		Log("start getting partial clustering result\n");
		int len = 0;
		partialRes = new MultiBytesArrayWritable();
		// Loops until the native side returns zero or less, appending exactly len bytes per chunk.
		while((len = GetPartialResult(clstId, m_bytesBuf, m_bytesBuf.length)) > 0) {
			Log("get partial clustering data, length = %d\n", len);
			ret = true;
			partialRes.pushData(m_bytesBuf, 0, len);
		}
		
		if(ret) 
			Log("get partial clustering data succ.\n");
		else {
			// With no chunk returned the caller gets null, not an empty writable.
			partialRes = null;
		}
		
		// Requests a collection after large buffers were filled; the JVM may ignore it.
		System.gc();
		return partialRes;
	}
	
	public static MultiBytesArrayWritable combinePartialRes(MultiBytesArrayWritable clstRes1, MultiBytesArrayWritable clstRes2) {
		Log("clusters 1: %d %d bytes, clusters 2: %d %d bytes\n", 
			clstRes1.getByteSize(), clstRes1.available(), clstRes2.getByteSize(), clstRes2.available());
		
		// If exactly one side is empty it is returned unparsed; both empty gives null.
		if(0 == clstRes1.getByteSize() && 0 != clstRes2.getByteSize()) 
			return clstRes2;
		else if(0 != clstRes1.getByteSize() && 0 == clstRes2.getByteSize())
			return clstRes1;
		else if(0 == clstRes1.getByteSize() && 0 == clstRes2.getByteSize())
			return null;
		
		ClustersEx.Builder clstResEx1 = ClustersEx.newBuilder();
		ClustersEx.Builder clstResEx2 = ClustersEx.newBuilder();
		
		CodedInputStream codeInStream = null;
		boolean parsed = true;
		// Either input failing to parse makes the whole merge return null.
		try {
			clstRes1.resetInputStream();
			clstRes2.resetInputStream();
			codeInStream = CodedInputStream.newInstance(clstRes1);
			codeInStream.setSizeLimit(1024*1024*1600);
			clstResEx1.mergeFrom(codeInStream);
			
			codeInStream = CodedInputStream.newInstance(clstRes2);
			codeInStream.setSizeLimit(1024*1024*1600);
			clstResEx2.mergeFrom(codeInStream);
			
		} catch (IOException e) {
			e.printStackTrace(System.out);
			parsed = false;
		}
		
		if(!parsed) return null;
		// A side missing required fields is dropped and the other input is returned unchanged.
		if(clstResEx1.isInitialized() && !clstResEx2.isInitialized()) return clstRes1;
		if(!clstResEx1.isInitialized() && clstResEx2.isInitialized()) return clstRes2;
		if(!clstResEx1.isInitialized() && !clstResEx2.isInitialized()) return null;
		
		// Both sides must have the same number of counts and of features, and the second must have
		// one count per feature, for example 8 counts and 8 features on each side.
		if(clstResEx1.getCltsCntCount() != clstResEx2.getCltsCntCount()) {
			Log("combine clusters failed! case 1: %d %d\n", 
				clstResEx1.getCltsCntCount(), clstResEx2.getCltsCntCount());
			
			return null;
		}
		
		if(clstResEx1.getCltsDat().getFeaCount() != clstResEx2.getCltsDat().getFeaCount()) {
			Log("combine clusters failed! case 2: %d %d\n", 
				clstResEx1.getCltsDat().getFeaCount(), clstResEx2.getCltsDat().getFeaCount());
								
			return null;
		}
		
		if(clstResEx2.getCltsCntCount() != clstResEx2.getCltsDat().getFeaCount()) {
			Log("combine clusters failed!case 3: %d %d\n", 
				clstResEx2.getCltsCntCount(), clstResEx2.getCltsDat().getFeaCount());
								
			return null;
		}

		Clusters.Builder cltsDat1 = clstResEx1.getCltsDatBuilder();

		// For each cluster i the feature sums and the counts are added, e.g. [1,2] with count 3
		// plus [4,4] with count 5 gives [5,6] with count 8.
		for(int i = 0; i < clstResEx2.getCltsCntCount(); ++i) {
			cltsDat1.setFea(i, FeatureAdd(cltsDat1.getFeaBuilder(i), clstResEx2.getCltsDat().getFea(i)));
			clstResEx1.setCltsCnt(i, clstResEx1.getCltsCnt(i) + clstResEx2.getCltsCnt(i));
		}
		
		MultiBytesArrayWritable retClsts = null;
		try {
			retClsts = new MultiBytesArrayWritable();
			clstResEx1.build().writeTo(retClsts.getOutputStream());
			Log("Combining two partial clusters done! size: %d bytes\n", retClsts.getByteSize());
		} catch(IOException e) {
			e.printStackTrace(System.out);
			Log("writing the combined data to output stream failed!");
			retClsts = null;
		}
		
		return retClsts;
	}
	
	/**
	 * Adds f2 into the builder f1 over their common length, appends any extra values of f2 and
	 * keeps any extra values of f1; e.g. [1,2,3] plus [10,20] gives [11,22,3], and [1] plus
	 * [10,20] gives [11,20].
	 */
	public static Feature FeatureAdd(Feature.Builder f1, Feature f2) {
		int maxLen = f2.getDatFeaCount() > f1.getDatFeaCount() ? f2.getDatFeaCount() : f1.getDatFeaCount();
		for(int i = 0; i < maxLen; ++i) {
			if(i < f1.getDatFeaCount()) {
				if(i < f2.getDatFeaCount()) {
					f1.setDatFea(i, f1.getDatFea(i) + f2.getDatFea(i));
				}
			} else {
				if(i < f2.getDatFeaCount()) {
					f1.addDatFea(f2.getDatFea(i));
				}
			}
		}
		
		return f1.build();
	}
	
	public static Clusters MeanClustersEx(MultiBytesArrayWritable clustersEx) {
		Log("create new clusters, input stream size: %d bytes, available: %d bytes\n", 
			clustersEx.getByteSize(), clustersEx.available());
		
		ClustersEx.Builder clsts = ClustersEx.newBuilder();
		CodedInputStream codeInStream = null;
		boolean parsed = true;
		try {
			clustersEx.resetInputStream();
			codeInStream = CodedInputStream.newInstance(clustersEx);
			codeInStream.setSizeLimit(1024*1024*1600);
			clsts.mergeFrom(codeInStream);
		} catch (IOException e) {
			e.printStackTrace(System.out);
			parsed = false;
		}
		
		if(parsed) {
			Clusters.Builder clsDat = clsts.getCltsDatBuilder();
			int numOfIntraVals = 0;
			// Each feature is divided by the count at the same index, e.g. sum [6,9] with count 3
			// becomes [2,3]; the dimension is taken from the first feature that has values.
			for(int i = 0; i < clsDat.getFeaCount(); ++i) {
				Feature.Builder f = clsDat.getFeaBuilder(i);
				if(0 == numOfIntraVals)
					numOfIntraVals = f.getDatFeaCount();
				for(int j = 0; j < f.getDatFeaCount(); ++j) 
					f.setDatFea(j, f.getDatFea(j)/clsts.getCltsCnt(i));

				// Only the averaged values are kept; angle, octave, position and scale are removed
				// from every center.
				f.clearAngle(); f.clearOctave(); f.clearPosFea(); f.clearScale();
			}
			clsDat.setNumFea(clsDat.getFeaCount()); clsDat.setNumDim(numOfIntraVals);
			Log("create new cluster succ.\n");
			return clsDat.build();
		} else {
			Log("create new cluster failed!\n");
			return null;
		}
	}
	
	public static boolean isConverg(Configuration conf) throws IOException {
		int iterIdx = conf.getInt("IteratorIndex", 0);
		int nClts = conf.getInt("NumOfClusters", 8);
		float fThreshold = conf.getFloat("Threshold", 0.1f);

		FileSystem fs = FileSystem.get(conf);
		String cltsFilePath = conf.get("ClusterPath", "/images/clusters/clusters.res");
		// Reads the centers of iterations iterIdx and iterIdx + 1 from "<ClusterPath>.<index>",
		// e.g. clusters.res.0 and clusters.res.1.
		FSDataInputStream inStream1 = fs.open(new Path(String.format("%s.%d", cltsFilePath, iterIdx)));
		FSDataInputStream inStream2 = fs.open(new Path(String.format("%s.%d", cltsFilePath, iterIdx + 1)));

		CodedInputStream codeInStream = CodedInputStream.newInstance(inStream1);
		// Allows each file to be up to 1500 MiB (1,572,864,000 bytes).
		codeInStream.setSizeLimit(1024*1024*1500);
		Clusters clts1 = Clusters.parseFrom(codeInStream); 
		codeInStream = CodedInputStream.newInstance(inStream2);
		codeInStream.setSizeLimit(1024*1024*1500);
		Clusters clts2 = Clusters.parseFrom(codeInStream);
		inStream1.close();
		inStream2.close();
		// Only the clusters present in both files, and no more than NumOfClusters, are compared.
		nClts = Math.min(Math.min(nClts, clts1.getFeaCount()), clts2.getFeaCount());
		
		float fDiff = 0;
		for(int i = 0; i < nClts; ++i) {
			Feature f1 = clts1.getFea(i);
			Feature f2 = clts2.getFea(i);

			for(int j = 0; j < f1.getDatFeaCount() && j < f2.getDatFeaCount(); ++j) {
				fDiff += Math.pow(f1.getDatFea(j) - f2.getDatFea(j), 2);
			}
		}
		// The mean squared shift per cluster: shifts of 0.04 and 0.08 give 0.06, which is below
		// the default threshold of 0.1, so the result is true. With zero clusters the division
		// yields NaN and the result is false.
		fDiff /= nClts;
		Log("number of clusters is %d, the difference is %f\n", nClts, fDiff);
		return fDiff < fThreshold;
	}
	
	private native static boolean PushFeatureData(int cltsId, byte[] fData, int dataLen);
	private native static boolean PushClusterData(int cltsId, byte[] cData, int dataLen);

	private native static int InitClustering(int cltsId, int flg);
	private native static boolean PartialClustering(int cltsId, boolean usingGpu);
	private native static int GetPartialResult(int cltsId, byte[] res, int resBufLen);
	
	static {
		// Loaded once at class initialization; if the library cannot be found, loading throws
		// UnsatisfiedLinkError.
		System.loadLibrary("Clustering");
	}
}
