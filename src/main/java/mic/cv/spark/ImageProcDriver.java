/*
 * Extracts image features on Spark and writes them to HDFS in size-bounded files. run lists the
 * image directories, reads every image whole through ImageInputFormat, and aggregates.
 * ExtractFeatures adds one image's features to a partition's accumulator, and CombineFeatures
 * merges accumulators, writing a file whenever the buffered features pass the size limit. Whatever
 * is left after aggregation is written as one last file. Each file is named from the host name and
 * a random UUID.
 */
package mic.cv.spark;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.util.StringUtils;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

import tj.mic.cv.features.Features.ImgFeature;
import tj.mic.cv.features.Features.ImgFeatureFile;
import tj.mic.cv.features.Features.ImgFeatureFile.Builder;

public class ImageProcDriver {
	/**
	 * extract features from images one by one
	 */
	public static class ExtractFeatures implements Function2<ImgFeatureFile, Tuple2<Path, BytesWritable>, ImgFeatureFile> {
		private static final long serialVersionUID = 1L;
		protected int nFlagsImageProc = 0;
		public ExtractFeatures(int nFlagsImgProc) {
			nFlagsImageProc = nFlagsImgProc;
		}
		/**
		 * Runs the native extractor on one image, parses the returned bytes as one image feature
		 * and places it ahead of the features already accumulated. If extraction yields nothing or
		 * parsing fails, the accumulator comes back unchanged.
		 */
		public ImgFeatureFile call(ImgFeatureFile iffInput, Tuple2<Path, BytesWritable> kv) throws Exception {
			// A new extractor is made for each image, so its one-time native setup runs on every
			// call.
			BytesWritable fea = new FeatureExtractor().extract(kv._1(), kv._2(), nFlagsImageProc);
			if(null != fea) {
				ImgFeatureFile.Builder iffBuilder = ImgFeatureFile.newBuilder();
				try {
					iffBuilder.addImgFeaBuilder().mergeFrom(fea.getBytes());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					return iffInput;
				}
				iffBuilder.setCreateTime(new Date().toString());
				// Earlier features are appended only when the accumulator reports itself
				// initialized, which keeps an unfilled partial seed out.
				if(iffInput.isInitialized())
					iffBuilder.addAllImgFea(iffInput.getImgFeaList());
				return iffBuilder.build();
			}
			return iffInput;
		}
	}

	/**
	 * Merges two accumulators and flushes to HDFS whenever the buffered size passes
	 * FeatureFileSizeInMB.
	 */
	public static class CombineFeatures implements Function2<ImgFeatureFile, ImgFeatureFile, ImgFeatureFile> {
		private static final long serialVersionUID = 1L;
		protected Configuration m_conf;

		public CombineFeatures(Configuration conf) {
			m_conf = conf;
		}

		/**
		 * The configuration is carried through its own Writable form during Java serialization, so
		 * the function can be shipped with it.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			if(null == m_conf)
				m_conf = new Configuration();
			m_conf.write(out);
		}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			if(null == m_conf)
				m_conf = new Configuration();
			m_conf.readFields(in);
		}
		public ImgFeatureFile call(ImgFeatureFile iff1, ImgFeatureFile iff2) throws Exception {
			ImgFeatureFile iffOther = null;
			long nSerBuffer = 0;
			Builder iffBuffer;
			// Whichever side is initialized becomes the buffer; if neither is, an empty partial
			// result is returned.
			if(iff1.isInitialized()) {
				nSerBuffer = iff1.getSerializedSize();
				iffBuffer = ImgFeatureFile.newBuilder(iff1);
				iffOther = iff2;
			} else {
				if(!iff2.isInitialized())
					return ImgFeatureFile.newBuilder().buildPartial();
				nSerBuffer = iff2.getSerializedSize();
				iffBuffer = ImgFeatureFile.newBuilder(iff2);
				iffOther = iff1;
			}

			// Defaults to 48 MB, which is 50331648 bytes; the long multipliers keep large settings
			// from overflowing int.
			long nMaxSer = m_conf.getInt("FeatureFileSizeInMB", 48) * 1024L*1024L;
			// A buffer already over the limit is written first. The count resets only if the write
			// succeeded, so after a failed write the features stay buffered.
			if(nSerBuffer > nMaxSer && writeFeasFile(iffBuffer, m_conf))
				nSerBuffer = 0;

			if(iffOther.isInitialized()) {
				if(nSerBuffer + iffOther.getSerializedSize() > nMaxSer) {
					// combined size exceeds the limit, add features one by one and flush to a file whenever the limit is passed
					for(ImgFeature fea : iffOther.getImgFeaList()) {
						iffBuffer.addImgFea(fea);
						// Adds each feature's own size, so the total tracks the file size roughly.
						// Example: with a 48 MB limit, a 40 MB buffer and twelve 1 MB features,
						// the total reaches 49 MB after the ninth, the buffer is written and
						// reset, and the last three stay buffered.
						nSerBuffer += fea.getSerializedSize();

						if(nSerBuffer > nMaxSer && writeFeasFile(iffBuffer, m_conf))
							nSerBuffer = 0;
					}
				} else {
					iffBuffer.addAllImgFea(iffOther.getImgFeaList());
				}
			}

			// buildPartial returns the buffer without checking required fields.
			return iffBuffer.buildPartial();
		}
		/**
		 * Writes the builder's features to a newly named file and clears them from the builder
		 * only after the write; returns false on any I/O error.
		 */
		public static boolean writeFeasFile(Builder iff, Configuration conf) {
			boolean bResult = true;
			// Used in the file name when the host name cannot be resolved.
			String hostName = "unknown_host";
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			try {
				FileSystem fs = FileSystem.get(conf);
				String featureDirPath = conf.get("FeatureFileDir", "/images/features");
				String pathFeaFile = featureDirPath + "/features_" + hostName + "_" + UUID.randomUUID().toString() + ".res";
				Path pFeaFile = new Path(pathFeaFile);
				// Overwrites any file with the same name, though the UUID makes a clash unlikely.
				FSDataOutputStream fso = fs.create(pFeaFile, true);
				iff.build().writeTo(fso);
				iff.clearImgFea();
				fso.close();
			} catch (IOException e) {
				bResult = false;
				e.printStackTrace();
			}
			return bResult;
		}
	}

	/**
	 * extract features from images by spark
	 * @param conf user-defined configurations
	 * @param sc spark context
	 * @return succeed or failed
	 */
	public static boolean run(Configuration conf, JavaSparkContext sc) {
		sc.getConf().setAppName("ImageProc");
		boolean bResult = false;
		try {
			String imgRootDir = conf.get("ImgRootDir", "/images/train");

			String outFile = conf.get("ImgProcOutDir", "/images/out");

			FileSystem fs = FileSystem.get(conf);
			// Deletes earlier output and feature files, then recreates the empty feature directory
			// so that only this run's files end up there.
			fs.delete(new Path(outFile), true); // output dir must be removed before
			String featureDirPath = conf.get("FeatureFileDir", "/images/features");
			fs.delete(new Path(featureDirPath), true);
			fs.mkdirs(new Path(featureDirPath));

			String sDirs = null;
			// Roots are separated by ';'. Each qualified root is escaped and joined with commas,
			// together with the directories SparkDriver.getDirectories lists under it.
			for(String strRootDir : imgRootDir.split(";")) { // root directory may be sub directory of HDFS, get all its children
				List<String> lsSplitDirs = new LinkedList<String>();
				Path subDir = new Path(strRootDir);
				FileSystem ffs = subDir.getFileSystem(conf);
				SparkDriver.getDirectories(subDir, ffs, lsSplitDirs);

				if(null == sDirs)
					sDirs = StringUtils.escapeString(fs.makeQualified(subDir).toString());
				else
					sDirs += "," + StringUtils.escapeString(fs.makeQualified(subDir).toString());
				for (String dr : lsSplitDirs) {
					sDirs += "," + dr;
				}
			}
			// The comma-joined list becomes the input directories read by ImageInputFormat.
			conf.set("mapred.input.dir", sDirs);

			@SuppressWarnings("resource")
			JavaPairRDD<Path, BytesWritable> val = sc.newAPIHadoopRDD(conf, ImageInputFormat.class, Path.class, BytesWritable.class);

			// An empty partial message serves as the zero value for every partition.
			ImgFeatureFile iffBase = ImgFeatureFile.newBuilder().buildPartial();
			ImgFeatureFile ff = val.aggregate(iffBase, new ExtractFeatures(conf.getInt("InitImgProcFlags", 0)), new CombineFeatures(conf));
			// Writes whatever remains after the last merge; true is returned once aggregation
			// finishes.
			if(ff.isInitialized())
				CombineFeatures.writeFeasFile(ImgFeatureFile.newBuilder(ff), conf);
			bResult = true;
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		return bResult;
	}

	public static void main(String[] args) {
	}
}
