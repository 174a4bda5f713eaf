/*
 * Picks starting cluster centres by sampling features from the feature files. ClusterInputFormat
 * plans about NumOfClusters × 1.05 feature samples over the files and gives each chosen file one
 * split that carries its sample count. FeatureRecordReader turns each split into a single record:
 * the whole file, keyed by that count. MapClusterInit sends each file through native code that
 * returns sampled features as a Clusters message. ReduceClusterInit merges these pairwise, capping
 * the total at NumOfClusters, and run writes the result to ClusterPath with a ".0" suffix. The
 * native calls keep state between them, so NativeMap must push all data, then extract, then fetch.
 */
package mic.cv.spark;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

import tj.mic.cv.features.Features.Clusters;
import tj.mic.cv.features.Features.Feature;
import tj.mic.cv.features.Features.ImgFeatureFile;

public class ClustersInit {
	
	public static class ClusterFileSplit extends FileSplit {
		
		/**
		 * Number of features to sample from this split's file; it travels with the split because
		 * write and readFields include it.
		 */
		private int m_nNumFeature;
		
		/**
		 * Empty split with a null path, which readFields later fills in.
		 */
		ClusterFileSplit() {
			super(null, 0, 0, null);
		}
		
		public ClusterFileSplit(Path file, long start, long length, String[] hosts) {
			super(file, start, length, hosts);
		}
		
		public ClusterFileSplit(ClusterFileSplit other) throws IOException {
		   super(other.getPath(), other.getStart(), other.getLength(), other.getLocations());
		   m_nNumFeature = other.m_nNumFeature;
		}

		public void setNumFea(int numFea) {
			this.m_nNumFeature = numFea;
		}
		
		public int getNumFea() {
			return m_nNumFeature;
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			super.write(out);
			// The count is written after the FileSplit fields, and readFields must read it back in
			// the same order.
			out.writeInt(m_nNumFeature);
		}
		
		@Override
		public void readFields(DataInput in) throws IOException {
			super.readFields(in);
			m_nNumFeature = in.readInt();
		}
		
	}
	
	public static class FeatureRecordReader extends RecordReader<IntWritable, MultiBytesArrayWritable> {
		
		private ClusterFileSplit m_split;
		private Configuration m_conf;
		/**
		 * Each split yields exactly one record, the whole file; this flag ends the reader after
		 * it.
		 */
		private boolean m_processed;
		private IntWritable m_nNumFea = new IntWritable(0);
		private MultiBytesArrayWritable m_fileContent = new MultiBytesArrayWritable();
		
		@Override
		public void close() throws IOException { }

		@Override
		public IntWritable getCurrentKey() throws IOException, InterruptedException {
			return m_nNumFea;
		}

		@Override
		public MultiBytesArrayWritable getCurrentValue() throws IOException, InterruptedException {
			return m_fileContent;
		}

		@Override
		public float getProgress() throws IOException, InterruptedException {
			return m_processed ? 1.f : 0.f;
		}

		@Override
		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
			// The cast only holds for splits built by ClusterInputFormat.newSplit.
			m_split = (ClusterFileSplit) split;
			m_conf = context.getConfiguration();
			m_nNumFea.set(m_split.getNumFea());
			m_processed = false;
			System.out.println("initialize Record reader, NumFea = " + m_split.getNumFea());
		}

		@Override
		public boolean nextKeyValue() throws IOException, InterruptedException {
			if (!m_processed) {
				Path path = m_split.getPath();
				FileSystem fs = path.getFileSystem(m_conf);
				// A path that is not a regular file yields no record and marks the split done.
				if (!fs.isFile(path)) {
					m_processed = true;
					return false;
				}
				// Open FSDataInputStream.
				FSDataInputStream fileIn = null;
				// Read data to this buffer.
				m_fileContent.clear();
				try {
					fileIn = fs.open(path);
					// The stream is closed in the finally block even when the read fails.
					m_fileContent.pushData(fileIn);
				} finally {
					IOUtils.closeStream(fileIn);
				}
				m_processed = true;
				// The key is the feature count for this file, which NativeMap uses as the number
				// of features to sample.
				m_nNumFea.set(m_split.getNumFea());
				return true;
			}
			return false;
		}
	}
	
	public static class ClusterInputFormat extends CombineFileInputFormat<IntWritable, MultiBytesArrayWritable> {
		@Override
	    public FeatureRecordReader createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
			FeatureRecordReader reader = null;
			try {
				reader = new FeatureRecordReader();
				reader.initialize(split, context);
			} catch (IOException e) {
				
			} catch (InterruptedException e) {
				
			}
			return reader;			
		}
		
		@Override
		public List<InputSplit> getSplits(JobContext job) throws IOException {
			// 1. Determine the number of records required.
			Configuration conf = job.getConfiguration();
			// Target cluster count, 8 when unset; it sets how many feature samples are planned.
			int nClusterNum = conf.getInt("NumOfClusters", 8);
			// 2. Load the FeatureFile paths, create the new list.
			Path[] fileFea = FileUtil.stat2Paths(listStatus(job).toArray(new FileStatus[0]));
			// Record the result.
			List<InputSplit> splits = new ArrayList<InputSplit>();
			if (fileFea.length == 0) {
				return splits;
			}
			int nFile = fileFea.length;
			System.out.printf("create splits NumFeaFile: %d, NumClusters: %s\n", nFile, nClusterNum);
			// 3. Create split plan.
			int nRequired = (int)(nClusterNum * 1.05);
			// nRequired is the truncated 5% overshoot, e.g. 8 clusters gives 8.4, so 8, and 100
			// clusters gives 105. With more files than that, nRequired distinct random files are
			// chosen and each gets one feature.
			if (nFile > nRequired) {
				HashSet<Integer> indexUsed = new HashSet<Integer>();
				int iRand = 0;
				Random rnd = new Random();
				for (int i = 0; i < nRequired; ++i) {
					iRand = 0;
					// The loop draws again until it finds an index not yet used; it always ends
					// because nFile > nRequired leaves unused files.
					do {
						iRand = rnd.nextInt(nFile);
					} while (!indexUsed.add(iRand));
					// Create split for this file.
					splits.add(newSplit(fileFea[iRand], conf, 1));
				}
			} else {
				// Maps file index to feature count. The first nFile passes give every file one
				// feature, and the remaining nRequired - nFile features go to random files.
				// Example: 3 files and 8 required gives 1 each, then 5 more spread at random, 8 in
				// total.
				HashMap<Integer, Integer> numFeaOfFile = new HashMap<Integer, Integer>();
				Random rnd = new Random();
				int iFile = 0;
				for (int i = 0; i < nRequired; ++i) {// just ensure to get enough splits.
					if (i < nFile) {
						numFeaOfFile.put(i, 1);
					} else {
						iFile = rnd.nextInt(nFile);
						Integer iUsedCnt = numFeaOfFile.get(iFile);
						numFeaOfFile.put(iFile, iUsedCnt == null ? 1 : iUsedCnt.intValue() + 1);
					}
				}
				Set<Integer> keys = numFeaOfFile.keySet();
				Integer numFea;
				// One split per file, carrying its summed count; the split order follows HashMap
				// iteration.
				for (Integer key: keys) {
					numFea = numFeaOfFile.get(key);
					// Create split for this file.
					splits.add(newSplit(fileFea[key.intValue()], conf, numFea.intValue()));
				}
			}
			// Clear memory.
			fileFea = null;
			return splits;
		}
		
		public ClusterFileSplit newSplit(Path file, Configuration conf, int numFea) throws IOException {
			FileSystem fs = file.getFileSystem(conf);
			FileStatus stat = fs.getFileStatus(file);
			// Hosts are collected from every block of the file, with duplicates removed by the
			// set, so the split can prefer any node that holds part of the file.
			BlockLocation[] locs = fs.getFileBlockLocations(stat, 0, stat.getLen());
			HashSet<String> hosts = new HashSet<String>();
			for (BlockLocation loc: locs) {
				String[] blkHosts = loc.getHosts();
				for (String host: blkHosts) {
					hosts.add(host);
				}
			}
			// Create the new split.
			ClusterFileSplit split = new ClusterFileSplit(file, 0, stat.getLen(), hosts.toArray(new String[0]));
			split.setNumFea(numFea);
			return split;
		}
				
	}
	
	public static class InitMapper {
		static {			
			// The library loads the first time InitMapper is used; NativeMap runs only through
			// InitMapper.map, so loading happens before any native call.
			System.loadLibrary("Clustering");
		}
		
		public Clusters map(IntWritable numFea, MultiBytesArrayWritable value, int dFeature) throws IOException, InterruptedException {
			return NativeMap(numFea, value, dFeature);
		}
		
		/**
		 * idx counts across all image features in the file, walked by cumulative counts. With
		 * counts 3 and 5, idx 4 passes the first (end 3), lands in the second (end 8) and returns
		 * its feature 1. An empty file or an idx out of range gives the default instance.
		 */
		public Feature getFeature(ImgFeatureFile imgFea, int idx) {
			if (imgFea.getImgFeaCount() > 0) {
				int nBeginI = 0;
				int nEndI = 0;
				int iIdx = 0;
				for (iIdx = 0; iIdx < imgFea.getImgFeaCount(); ++iIdx) {
					nBeginI = nEndI;
					nEndI += imgFea.getImgFea(iIdx).getFeaCount();
					if (idx < nEndI) {
						return imgFea.getImgFea(iIdx).getFea(idx - nBeginI);
					}
				}
			}
			return Feature.getDefaultInstance();
		}
	}
		
	public static class MapClusterInit implements Function<
		Tuple2<IntWritable, MultiBytesArrayWritable>, Clusters> {
		
		private static final long serialVersionUID = 1L;
		protected int m_nDimFeature = 0;

		public MapClusterInit(int dimFeature) {
			m_nDimFeature = dimFeature;
		}
		
		@Override
		public Clusters call(Tuple2<IntWritable, MultiBytesArrayWritable> t)
				throws Exception {
			// A fresh InitMapper is made for each record.
			return new InitMapper().map(t._1(), t._2(), m_nDimFeature);
		}
		
	}
	
	public static class ReduceClusterInit implements 
		Function2<Clusters, Clusters, Clusters> {
		
		private static final long serialVersionUID = 1L;
		protected int m_nNumClusters = 0;
		
		public ReduceClusterInit(int numClusters) {
			m_nNumClusters = numClusters;
		}
		
		@Override
		public Clusters call(Clusters clts1, Clusters clts2) throws Exception {
			// If both inputs are below the target and their sum exceeds it, the larger is kept and
			// the smaller's features are added until the target is reached. With a target of 8,
			// counts 5 and 6 give the 6 plus 2 more, so 8. Otherwise both are joined: 3 and 4 give
			// 7, and 4 and 4 give exactly 8.
			if (clts1.getFeaCount() < m_nNumClusters && 
				clts2.getFeaCount() < m_nNumClusters) {
				// Both have fewer features than the number of clusters.
				if ((clts1.getFeaCount() + clts2.getFeaCount()) > m_nNumClusters) {
					Clusters.Builder resBuilder = null;
					Clusters smaller = null;
					// Merge two clusters;
					if (clts1.getFeaCount() > clts2.getFeaCount()) {
						resBuilder = Clusters.newBuilder(clts1);
						smaller = clts2;
					} else {
						resBuilder = Clusters.newBuilder(clts2);
						smaller = clts1;
					}
					for (Feature f: smaller.getFeaList()) {
						resBuilder.addFea(f);
						if (resBuilder.getFeaCount() >= m_nNumClusters) {
							break;
						}
					}
					
					// NumFea is kept equal to the actual number of features.
					resBuilder.setNumFea(resBuilder.getFeaCount());
					return resBuilder.build();
				} else {
					Clusters.Builder resBuilder = Clusters.newBuilder(clts1);
					resBuilder.addAllFea(clts2.getFeaList());
					resBuilder.setNumFea(clts1.getFeaCount() + clts2.getFeaCount());
					return resBuilder.build();
				}
			} else {
				// At least one input has reached the target. That one is kept, clts1 first, and
				// the other is dropped; trailing features are removed down to the target, so 10
				// and 3 with a target of 8 give the first 8 of the 10.
				Clusters.Builder resBuilder = null;
				if (clts1.getFeaCount() >= m_nNumClusters) {
					resBuilder = Clusters.newBuilder(clts1);
				} else if (clts2.getFeaCount() >= m_nNumClusters) {
					resBuilder = Clusters.newBuilder(clts2);
				}
				
				while (resBuilder.getFeaCount() > m_nNumClusters) {
					resBuilder.removeFea(resBuilder.getFeaCount() - 1);
				}
				resBuilder.setNumFea(m_nNumClusters);
				return resBuilder.build();
			}
		}
		
	}
	
	/**
	 * The file is streamed in blocks with increasing indices, then extractFeature runs, then
	 * getFeatureData is called once per wanted feature.
	 */
	private static native boolean pushFeaturesData(byte[] data, int len, int blockIndex);
	private static native boolean extractFeature(int numFeaPerFile);
	private static native byte[] getFeatureData();
	
 	/**
 	 * Streams the file into native code block by block, asks for nNumFea features, then pulls each
 	 * one as a serialized Feature. Empty results are skipped, so fewer than nNumFea features may be
 	 * returned.
 	 */
 	private static Clusters NativeMap(IntWritable numFea, MultiBytesArrayWritable value, int dFeature) throws IOException, InterruptedException {
		int nNumFea = numFea.get();
		// The buffer size comes from getBytesLen; each read passes only its returned len bytes
		// with the block index.
		byte[] fileContent = new byte[MultiBytesArrayWritable.getBytesLen()];// read the data.
		int iBlock = 0;
		int len = 0;// Add the data.
		while (value.available() > 0) {
			len = value.read(fileContent);
			pushFeaturesData(fileContent, len, iBlock);
			iBlock++;
		}
		// Sample the features.
		Clusters.Builder initialClustersBuilder = Clusters.newBuilder();
		// Set dimension.
		initialClustersBuilder.setNumDim(dFeature);
		byte[] featureData;
		int nExistFeature = 0;
		// If extraction fails, no features are added and NumFea stays 0.
		if (extractFeature(nNumFea)) {
			for (int i = 0; i < nNumFea; ++i) {
				featureData = getFeatureData();
				// Null or empty results are skipped and not counted.
				if (null != featureData && featureData.length > 0) {
					initialClustersBuilder.addFea(Feature.parseFrom(featureData));
					// Update the member.
					nExistFeature++;
				}
			}
		}
		initialClustersBuilder.setNumFea(nExistFeature);
		System.out.printf("sample features from this split done! number is %d\n", nExistFeature);
		return initialClustersBuilder.build();
	}
	
 	public static void main(String[] args) {}
 	
 	/**
 	 * Clears /images/out and the whole cluster directory, builds the input list, samples and
 	 * merges features, and writes the result to ClusterPath with ".0" added. That is the file
 	 * ClusteringDriver opens in its first round. Returns true only after the write; an IOException
 	 * or an empty input returns false.
 	 */
 	public static boolean run(Configuration conf, JavaSparkContext jsc) {
		jsc.getConf().setAppName("Init. Clustering");
		boolean status = false;
		FSDataOutputStream outputStream = null;
		try {
			FileSystem fs = FileSystem.get(conf);
			// Prepare the path to store the temp results.
			fs.delete(new Path("/images/out"), true);
			// Prepare the path to store clusters.
			String clusterFile = conf.get("ClusterPath", "/images/clusters/clusters.res");
			// The output dir is clusters.
			Path cltPath = new Path(clusterFile).getParent();
			// Delete the dir for Clusters
			fs.delete(cltPath, true);
			// Deleting the parent directory also removes the numbered files from earlier
			// clustering rounds.
			fs.mkdirs(cltPath);
			// Alloc space for FeatureFile.
			String indir = conf.get("FeatureFileDir", "/images/features");
			Path path = new Path(indir);
			List<String> list = new LinkedList<String>();
			// The input becomes the root directory plus every directory getDirectories adds,
			// joined by commas, e.g. "/images/features,/images/features/a".
			SparkDriver.getDirectories(path, fs, list);
			for (String dir: list) {
				indir = indir + "," + dir;
			}
			// Clear memory.
			path = null;
			list = null;
			// newAPIHadoopRDD reads this list from the same conf, so it must be set before the RDD
			// is created.
			conf.set("mapred.input.dir", indir);// important.
			indir = null;
			// Load the feature files.
			JavaPairRDD<IntWritable, MultiBytesArrayWritable> filesData = jsc.newAPIHadoopRDD(
					conf, 
					ClusterInputFormat.class, 
					IntWritable.class, 
					MultiBytesArrayWritable.class);
			// Sample features from each split.
			int dFeature = conf.getInt("DimFeature", 128);
			// The feature dimension (128 when unset) is stored in each sampled Clusters message.
			JavaRDD<Clusters> initRDD = filesData.map(new ClustersInit.MapClusterInit(dFeature));
			// Merge features to a new cluster file.
			int nClusters = conf.getInt("NumOfClusters", 8);
			// Throws an UnsupportedOperationException if the input is empty, since reduce has no
			// elements.
			Clusters total = initRDD.reduce(new ClustersInit.ReduceClusterInit(nClusters));
			// Write the clusters.
			String initCluster = clusterFile + ".0";
			outputStream = fs.create(new Path(initCluster), true);
			if (null != outputStream) {
				total.writeTo(outputStream);
				System.out.printf("write data to cluster file: %s.0, length: %d\n", clusterFile, outputStream.size());
			}
			outputStream.close();
			System.out.printf("Init. clustering done! number of features = %d\n", total.getFeaCount());
			status = true;
		} catch (IOException | UnsupportedOperationException e) {
			System.out.println(e.getMessage());
		} finally {
			// Closes the stream on the exception paths too, where the close above is skipped.
			IOUtils.closeStream(outputStream);
		}
		
		return status;
 	}
 	
}
