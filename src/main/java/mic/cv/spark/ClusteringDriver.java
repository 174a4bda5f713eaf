package mic.cv.spark;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;

import tj.mic.cv.features.Features;

/**
 * Runs iterative clustering over feature files with Spark. Round i reads clusters from
 * "<ClusterPath>.i" and writes "<ClusterPath>.i+1", and the last file written is renamed to
 * ClusterPath.
 */
public class ClusteringDriver {
	
	/**
	 * Input format for the clustering rounds. The split size comes from
	 * "ClusteringInputSplitSizeInMB" and defaults to 256.
	 */
	public static class ClusteringFeatureInputFormat extends FeatureCombineInputFormat {
		@Override
		public int getSplitSizeInMB(JobContext job) {
			Configuration conf = job.getConfiguration();
			return conf.getInt("ClusteringInputSplitSizeInMB", 256);
		}
	}
	
	/**
	 * Clusters one partition against the old clusters and emits at most one partial result per
	 * partition.
	 */
	public static class PartialClustering implements 
		FlatMapFunction<Iterator<Tuple2<LongWritableSer, MultiBytesArrayWritable>>, MultiBytesArrayWritable> {
		
		private static final long serialVersionUID = 1L;
		protected Configuration m_conf = null;
		protected MultiBytesArrayWritable m_cCltsOld = null;
		
		/**
		 * If the old clusters cannot be read, m_cCltsOld is left null. It is then serialized as an
		 * empty MultiBytesArrayWritable.
		 */
		public PartialClustering(Configuration conf, InputStream cClustersOld) {
			super();
			this.m_conf = conf;
			// Load the old clusters.
			m_cCltsOld = new MultiBytesArrayWritable();
			try {
				m_cCltsOld.pushData(cClustersOld);
			} catch (IOException e) {
				m_cCltsOld = null;
				e.printStackTrace();
			} catch (Exception e1) {
				m_cCltsOld = null;
				e1.printStackTrace();
			}
		}
		
		// Custom serialization for the Configuration and the old clusters.
		private void writeObject(ObjectOutputStream out) throws IOException {
			// Configuration is not Java-serializable, so it is written as a Writable. readObject
			// must read the fields back in this same order.
			if (null == m_conf) {
				m_conf = new Configuration();
			}
			m_conf.write(out);
			if (null == m_cCltsOld) {
				m_cCltsOld = new MultiBytesArrayWritable();
			}
			m_cCltsOld.write(out);
		}
		
		/**
		 * Java deserialization does not run field initializers here, so both fields arrive null
		 * and are created before readFields.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			if (null == m_conf) {
				m_conf = new Configuration();
			}
			m_conf.readFields(in);
			if (null == m_cCltsOld) {
				m_cCltsOld = new MultiBytesArrayWritable();
			}
			m_cCltsOld.readFields(in);
		}
			
		@Override
		public Iterable<MultiBytesArrayWritable> call(Iterator<Tuple2<LongWritableSer, MultiBytesArrayWritable>> it) throws Exception {
			boolean init = false;
			Clustering cluster = new Clustering(m_conf.getBoolean("ClusteringUsingGpu", false));
			// A random id per partition call keeps the state of concurrent partitions apart inside
			// Clustering.
			int _jobId = UUID.randomUUID().hashCode();
			if (cluster.setClusterData(_jobId, m_cCltsOld)) {
				MultiBytesArrayWritable value;
				while (it.hasNext()) {
					Tuple2<LongWritableSer, MultiBytesArrayWritable> t = it.next();
					value = t._2;
					// init becomes true only if at least one record was clustered. An empty
					// partition therefore emits nothing.
					if (cluster.partialClustering(_jobId, t._1, value)) {
						init = true;
					}
				}
			}
			List<MultiBytesArrayWritable> rList = new LinkedList<MultiBytesArrayWritable>();
			// Finish partial Clustering.
			if (init) {
				MultiBytesArrayWritable value = cluster.getPartialResult(_jobId);
				if (null != value) {
					rList.add(value);
				}
			}
			
			return rList;
		}
		
	}
	
	/**
	 * Reduce step that merges the partial results of two partitions into one.
	 */
	public static class CombinePartialRes implements Function2<MultiBytesArrayWritable, MultiBytesArrayWritable, MultiBytesArrayWritable> {
		private static final long serialVersionUID = 1L;
		@Override
		public MultiBytesArrayWritable call(MultiBytesArrayWritable clstRes1, MultiBytesArrayWritable clstRes2) throws Exception {
			return Clustering.combinePartialRes(clstRes1, clstRes2);
		}	
	}
	
	/**
	 * Returns true once the loop finishes and the last cluster file a round wrote has been
	 * renamed to ClusterPath. No such file, or an IOException, returns false.
	 */
	public boolean run(Configuration conf, JavaSparkContext jsc) {
		jsc.getConf().setAppName("Clustering");
		
		boolean status = false;
		try {
			// Delete the output dir anyway.
			String outdir = conf.get("ClusteringOutDir", "/images/out");
			FileSystem fs = FileSystem.get(conf);
			fs.delete(new Path(outdir), true);
			outdir = null;
			String clusterFile = conf.get("ClusterPath", "/images/clusters/clusters.res");
			Path cltPath = new Path(clusterFile).getParent();
			// Delete the lastClusters.
			fs.delete(new Path(cltPath.toString() + "/newclts_mapout"), true);
			// Set the input path.
			String indir = conf.get("FeatureFileDir", "/images/features");
			Path path = new Path(indir);
			List<String> list = new LinkedList<String>();
			// Sub-directories are appended to the input as a comma-separated list. For example
			// "/images/features,/images/features/a".
			SparkDriver.getDirectories(path, fs, list);
			for (String dir: list) {
				indir = indir + "," + dir;
			}
			// Clear memory.
			path = null;
			list = null;
			// Picked up by newAPIHadoopRDD as the input path list.
			conf.set("mapred.input.dir", indir);// important.
			indir = null;
			// Load the same InputSplit
			JavaPairRDD<LongWritableSer, MultiBytesArrayWritable> filesData = jsc.newAPIHadoopRDD(
					conf, 
					ClusteringFeatureInputFormat.class, 
					LongWritableSer.class, 
					MultiBytesArrayWritable.class);
			// # of loop.
			int nLoop = conf.getInt("ClusteringLoopNum", 1);
			// Index of the last cluster file a round wrote; 0 while none has.
			int index = 0;
			InputStream cClustersOld = null;
			MultiBytesArrayWritable buffer = null;
			// Persisted because every loop iteration runs mapPartitions over the same input again.
			filesData.persist(StorageLevel.MEMORY_AND_DISK());
			//////////////////////////////////////////////////////////////////////////////////////////////////////
			// Do clustering in n loops.
			for (int i = 0; i < nLoop; ++i) {
				// Iterative: notify new round of iterative
				conf.setInt("IteratorIndex", i);
				JavaRDD<MultiBytesArrayWritable> partRes = null;
				// Run partial Clustering.
				if (0 == i) {
					// The stream is closed in the finally block right after the function is built.
					// The constructor already copied its contents into m_cCltsOld, so the stream
					// is not needed later.
					try {
						cClustersOld = fs.open(new Path(String.format("%s.%d", clusterFile, i))); 
						partRes = filesData.mapPartitions(new PartialClustering(conf, cClustersOld));
					} finally {
						IOUtils.closeStream(cClustersOld);
					}
				} else {
					// cClustersOld is the buffer from the previous round, or the closed stream if
					// that round produced no clusters.
					partRes = filesData.mapPartitions(new PartialClustering(conf, cClustersOld));
				}
				
				if (null != partRes) {// combine the partial
					// The second Clustering step.
					MultiBytesArrayWritable res = null;
					try {
						res = partRes.reduce(new CombinePartialRes());
					} catch (UnsupportedOperationException e) {
						// Thrown for an empty RDD: no partition emitted a partial result.
					}
					if (null != res) { // Get new clusters for this Clustering.
						Features.Clusters clts = Clustering.MeanClustersEx(res);
						if (null != clts) {
							// Write the new clusters.
							String output = String.format("%s.%d", clusterFile, i + 1);//for reset clustering.
							FSDataOutputStream outputStream = fs.create(new Path(output), true);
							clts.writeTo(outputStream);
							outputStream.close();
							SparkDriver.Log("save the clusters onto HDFS succ.\n");
							index = i + 1;
							status = Clustering.isConverg(conf);
							// Save it as clusters.
							if (null == buffer) {
								buffer = new MultiBytesArrayWritable();
							} else {
								buffer.clear();
							}
							clts.writeTo(buffer.getOutputStream());
							// A new PartialClustering is built from this buffer in the next round.
							cClustersOld = buffer;//for initial clustering.
						}
					} else {
						SparkDriver.Log("no new cluster created!\n");
					}
					// Release memory.
					res = null;
				}
				SparkDriver.Log("Clustering Done %d!\n", i);
				if (status) {
					break;
				}
			}// End of Loop.
			////////////////////////////////////////////////////////////////////////////////////////////////
			cClustersOld = null;
			buffer = null;
			filesData.unpersist();
			filesData = null;
			status = false;
			// Take the last cluster file written, if any, and set it as init in place of an old one.
			if (0 < index) {
				clusterFile = conf.get("ClusterPath", "/images/clusters/clusters.res");
				String sCluster = String.format("%s.%d", clusterFile, index);
				fs.delete(new Path(clusterFile), false);
				status = fs.rename(new Path(sCluster), new Path(clusterFile));
			}
			return status;
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			
		}
		
		return status;
	}
	
	public static void main(String[] args) {}
}
