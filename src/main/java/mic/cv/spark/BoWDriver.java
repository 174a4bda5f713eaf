/*
 * Runs the bag-of-words step as a Spark job. run clears the output directories, builds a
 * comma-separated input list from the feature directory and the directories
 * SparkDriver.getDirectories adds, and reads the input through FeatureFileInputFormat. Each
 * partition is handled by BowMap, which feeds the cluster data captured on the driver and every
 * record into one native BoW session and emits at most one histogram result. The reduce with
 * CombineBowRes merges these into one result written as bow.res. BowFunBase carries the
 * Configuration and the cluster bytes to executors through custom serialization.
 */
package mic.cv.spark;

import static mic.cv.spark.SparkDriver.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;

import scala.Tuple2;

import tj.mic.cv.features.Features.HistogramFile;

public class BoWDriver {
	
	/* sub-classes definition */
	public static class FeatureFileInputFormat extends FeatureCombineInputFormat {
		@Override
    	public int getSplitSizeInMB(JobContext context) {
			Configuration conf = context.getConfiguration();
    		// Split size in MB comes from BowInputSplitSizeInMB, defaulting to 256.
    		return conf.getInt("BowInputSplitSizeInMB", 256);
		}
	}
	
	/**
	 * Reads the whole cluster stream in the constructor, so the caller can close that stream right
	 * after building the function; on any read error the cluster data becomes null.
	 */
	public static class BowFunBase implements Serializable {
		private static final long serialVersionUID = 1L;
		protected Configuration m_conf = null;
		protected MultiBytesArrayWritable m_cCltsOld = null;
		
		public BowFunBase(Configuration conf, InputStream inStream) {
			m_conf = conf;
			m_cCltsOld = new MultiBytesArrayWritable();
			try {
				m_cCltsOld.pushData(inStream);
			} catch (IOException e) {
				m_cCltsOld = null;
				e.printStackTrace();
			} catch (Exception e) {
				m_cCltsOld = null;
				e.printStackTrace();
			}
		}
		
		/**
		 * Both fields are written with their Writable write methods, conf first; readObject must
		 * read them in the same order. A null field is replaced by an empty one, so a failed
		 * cluster read ships as empty data.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			if(null == m_conf) m_conf = new Configuration(); m_conf.write(out);
			if(null == m_cCltsOld) m_cCltsOld = new MultiBytesArrayWritable(); m_cCltsOld.write(out);
		}
		/**
		 * Java deserialization runs neither this class's constructor nor its field initializers,
		 * so both fields arrive null and are created here before readFields fills them.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			if(null == m_conf) m_conf = new Configuration(); m_conf.readFields(in);
			if(null == m_cCltsOld) m_cCltsOld = new MultiBytesArrayWritable();m_cCltsOld.readFields(in);
		}
	}

	public static class BowMap extends BowFunBase implements FlatMapFunction<Iterator<Tuple2<LongWritableSer, MultiBytesArrayWritable>>, MultiBytesArrayWritable> {
		private static final long serialVersionUID = 1L;
		
		public BowMap(Configuration conf, InputStream inStream) {
			super(conf, inStream);
		}

		@Override
		public Iterable<MultiBytesArrayWritable> call(
				Iterator<Tuple2<LongWritableSer, MultiBytesArrayWritable>> t)
				throws Exception {
			// GPU use is taken from BoWUsingGpu, defaulting to false.
			boolean bowUsingGpu = m_conf.getBoolean("BoWUsingGpu", false);

			BoW bowTask = new BoW();
			boolean anyRes = false;
			// A fresh random id per partition keeps concurrent native sessions in one executor
			// apart with high probability.
			int bowId = UUID.randomUUID().hashCode();
			// If pushing cluster data throws, no record is processed and the partition yields an
			// empty list.
			if(bowTask.setClusterData(bowId, m_cCltsOld)) {
				while(t.hasNext()) {
					Tuple2<LongWritableSer, MultiBytesArrayWritable> tuple = t.next();
					// All records of the partition go into the same session; one successful run is
					// enough to fetch a result.
					if(bowTask.runBoW(bowId, bowUsingGpu, tuple._1(), tuple._2())) anyRes = true;
				}
			}
			
			List<MultiBytesArrayWritable> bowResList = new LinkedList<MultiBytesArrayWritable>();
			// The result is fetched once after all records, so each partition contributes at most
			// one element.
			if(anyRes) {
				MultiBytesArrayWritable bowRes = bowTask.getBowResult(bowId);
				if(null != bowRes) bowResList.add(bowRes);
			}
			return bowResList;
		}
	}
	
	/**
	 * Same per-partition flow as BowMap, but emits the result as a pair so a keyed RDD can be
	 * built.
	 */
	public static class BowMapPair extends BowFunBase implements PairFlatMapFunction<Iterator<Tuple2<LongWritable, MultiBytesArrayWritable>>, LongWritable, MultiBytesArrayWritable> {
		private static final long serialVersionUID = 1L;

		public BowMapPair(Configuration conf, InputStream inStream) {
			super(conf, inStream);
		}

		@Override
		public Iterable<Tuple2<LongWritable, MultiBytesArrayWritable>> call(Iterator<Tuple2<LongWritable, MultiBytesArrayWritable>> t) throws Exception {
			boolean bowUsingGpu = m_conf.getBoolean("BoWUsingGpu", false);

			BoW bowTask = new BoW();
			boolean anyRes = false;
			int bowId = UUID.randomUUID().hashCode();
			if(bowTask.setClusterData(bowId, m_cCltsOld)) {
				while(t.hasNext()) {
					Tuple2<LongWritable, MultiBytesArrayWritable> tuple = t.next();
					if(bowTask.runBoW(bowId, bowUsingGpu, tuple._1(), tuple._2())) anyRes = true;
				}
			}
			
			List<Tuple2<LongWritable, MultiBytesArrayWritable>> bowResList = new LinkedList<Tuple2<LongWritable, MultiBytesArrayWritable>>();
			if(anyRes) {
				MultiBytesArrayWritable bowRes = bowTask.getBowResult(bowId);
				// Every result gets key 0, so all of them fall under one key.
				if(null != bowRes) bowResList.add((new Tuple2<LongWritable, MultiBytesArrayWritable>(new LongWritable(0), bowRes)));
			}
			return bowResList;
		}
	}
	
	public static class CombineBowRes implements Function2<MultiBytesArrayWritable, MultiBytesArrayWritable, MultiBytesArrayWritable> {
		private static final long serialVersionUID = 1L;
		protected String m_strBowDirPath;
		
		public CombineBowRes(String bowResDirPath) {
			m_strBowDirPath = bowResDirPath;
		}

		@Override
		public MultiBytesArrayWritable call(MultiBytesArrayWritable hgmF1,
				MultiBytesArrayWritable hgmF2) throws Exception {
			// Passes the directory and a 128 MiB (134,217,728 byte) size to combineBowRes for each
			// pairwise merge.
			return BoW.combineBowRes(hgmF1, hgmF2, m_strBowDirPath, 1024l*1024l*128l);
		}
		
	}
	
	protected static void writeBowResFile(Configuration conf, HistogramFile bow, String fName) throws IOException {
	    Path path = new Path(fName);
	    FileSystem fs = path.getFileSystem(conf);
	    // Creates the file with overwrite enabled and writes the raw serialized message.
	    FSDataOutputStream outStream = fs.create(path, true);
        if(null != outStream) {
        	bow.writeTo(outStream);
        	outStream.close();
        }
	}

	public BoWDriver() {
		super();
	}

	
	public static void main(String []args) {
	}
    
	public static boolean run(Configuration conf, JavaSparkContext ctx) {
		try {
			Log("Start BoW!");
			ctx.getConf().setAppName("BoW");
			
			String bowResDir = conf.get("BowOutDir", "/images/out");
			FileSystem fs = FileSystem.get(conf);
			// The BowOutDir tree, default /images/out, is removed recursively before the job.
			fs.delete(new Path(bowResDir), true);
			
			/* set output path */
			String bowResDirPath = conf.get("BowResultFilePath", "/images/bowresults");
			// The result directory is cleared and recreated so bow.res is written into an empty
			// directory.
			fs.delete(new Path(bowResDirPath), true);
			fs.mkdirs(new Path(bowResDirPath));
			
			/* get features file path and set it as job input path */
			String featureDstPath = conf.get("FeatureFileDir", "/images/features");
			Path featureDir = new Path(featureDstPath);
			
			List<String> dirList = new LinkedList<String>();
			SparkDriver.getDirectories(featureDir, fs, dirList);
			// For example, with dirList holding d1 and d2 the value becomes
			// "/images/features,d1,d2".
			for(String strDir : dirList) featureDstPath += "," + strDir;
			conf.set("mapred.input.dir", featureDstPath);
			
			// Load clusters file
			String cltsFilePath = conf.get("ClusterPath", "/images/clusters/clusters.res");
			// The RDD is lazy; no input is read until reduce runs.
			JavaPairRDD<LongWritableSer, MultiBytesArrayWritable> srcData = ctx.newAPIHadoopRDD(conf, FeatureFileInputFormat.class, LongWritableSer.class, MultiBytesArrayWritable.class);
			
			FSDataInputStream inStream = null;
			JavaRDD<MultiBytesArrayWritable> bowRsltRDD = null;
			
			try {
				 inStream = fs.open(new Path(cltsFilePath));
				 
				// BowMap's constructor reads the cluster file fully here, before the finally block
				// closes the stream.
				bowRsltRDD = srcData.mapPartitions(new BowMap(conf, inStream));
			} finally {
				IOUtils.closeStream(inStream);
			}
			if(null != bowRsltRDD) {
					// reduce starts the job; with no partition producing a result the RDD is empty
					// and Spark's reduce throws UnsupportedOperationException, handled below.
					MultiBytesArrayWritable bowRes = bowRsltRDD.reduce(new CombineBowRes(bowResDirPath));
					if(null != bowRes) {
							// The merged result is saved as bow.res inside the result directory,
							// replacing any existing file.
							String saveStr = String.format("%s/bow.res", bowResDirPath);
							FSDataOutputStream bowResStream = fs.create(new Path(saveStr), true);
							bowRes.write(bowResStream);
							bowResStream.close();
					}
			} 
			Log("BoW Done!");
		} catch(IOException | UnsupportedOperationException e) {
			// Only the message is logged; the failure does not propagate.
			Log(e.getMessage());
		}
		return false;
	}

	
}
