/*
 * Builds Hadoop input from stored feature files. Each split groups whole files up to a configured
 * size and gets a sequential index, and its reader loads every file of that split fully into
 * memory, one value per file. getSplits lets the parent class group the files, then wraps each
 * group so the index travels with the split through serialization. The reader hands out each
 * file's bytes keyed by the split index. Files are read either on the calling thread or on a
 * helper thread that gets a wait budget scaled by file length. Subclasses supply only the split
 * size.
 */
package mic.cv.spark;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

import tj.mic.cv.features.Features;

public abstract class FeatureCombineInputFormat extends CombineFileInputFormat<LongWritableSer, MultiBytesArrayWritable> {

	/**
	 * Initializes the reader right away; an interrupt during setup is only printed, and the reader
	 * is still returned.
	 */
	@Override
	public FeatureCombineReader createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
		FeatureCombineReader reader = new FeatureCombineReader();
		try {
			reader.initialize(split, context);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return reader;
	}

	/**
	 * Keeping each file whole means a split never holds a fragment of a feature file, which the
	 * reader relies on when it loads files in full.
	 */
	@Override
	protected boolean isSplitable(JobContext context, Path filename) {
		return false;
	}

	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {
		// The size is given in megabytes and converted to bytes for the parent class; for example
		// 64 becomes 67108864.
		long mb = getSplitSizeInMB(job);
		super.setMaxSplitSize(mb*1024*1024);
		List<InputSplit> splits = super.getSplits(job);
		List<InputSplit> ses = new LinkedList<InputSplit>();
		// Indexes start at 0 and follow the order in which the parent class returns the splits, so
		// each index is distinct within one getSplits call.
		long idx = 0;
		for(InputSplit split : splits) {
			FeatureFileFileSplit ffSplit = new FeatureFileFileSplit(idx, (CombineFileSplit)split);
			ses.add(ffSplit);
			// Integer division, so a split of 5.9 MB is logged as 5.
			long mLen = ffSplit.getLength() / (1024*1024);
			SparkDriver.Log("The length for split %d is %d MB\n", idx++, mLen);
		}
		return ses;
	}

	public abstract int getSplitSizeInMB(JobContext job);

	/**
	 * Carries a split index alongside the grouped paths.
	 */
	static public class FeatureFileFileSplit extends CombineFileSplit {

		protected long m_nIdxSplit = 0;
		/**
		 * The no-argument form lets the framework create an empty split and then fill it through
		 * readFields.
		 */
		public FeatureFileFileSplit() {
			super();
		}

		public FeatureFileFileSplit(long idx, CombineFileSplit split) throws IOException {
			super(split);
			this.m_nIdxSplit = idx;
		}

		public FeatureFileFileSplit(FeatureFileFileSplit split) throws IOException {
			super(split);
			this.m_nIdxSplit = split.getSplitIndex();
		}

		public long getSplitIndex() {
			return this.m_nIdxSplit;
		}

		/**
		 * Reads the index before the parent fields, matching the order used by write; the two
		 * methods must change together.
		 */
		@Override
		public void readFields(DataInput in) throws IOException {
			m_nIdxSplit = in.readLong();
			super.readFields(in);
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeLong(m_nIdxSplit);
			super.write(out);
		}

	}

	/**
	 * Loads one file into a caller-supplied buffer on its own thread; the caller checks isSucceed
	 * after waiting.
	 */
	static public class HdfsReaderAsyn extends Thread {
		protected FileSystem m_fs = null;
		protected Path m_path = null;
		protected boolean m_bAborted = false;
		protected MultiBytesArrayWritable m_file = null;

		public HdfsReaderAsyn(FileSystem fs, Path file, MultiBytesArrayWritable mbaw) {
			super();
			m_fs = fs;
			m_path = file;
			m_file = mbaw;
			m_bAborted = false;
		}

		public void run() {
			FSDataInputStream in = null;
			try {
				// Clearing first lets the buffer be reused after an aborted attempt without
				// keeping partial data.
				m_file.clear();
				in = m_fs.open(m_path);
				m_file.pushData(in);
			} catch (IOException e) {
				m_bAborted = true;
				SparkDriver.Log("reading file from hdfs failed, reason: %s\n", e.getMessage());
				e.printStackTrace(System.out);
				return;
			} finally {
				IOUtils.closeStream(in);
			}
		}

		// interrupt the thread, it may still run for a while
		public void abortRead() {
			SparkDriver.Log("abort reading file from hdfs by user!\n");
			m_bAborted = true;
			interrupt();
		}

		/**
		 * True whenever no abort has been recorded, which includes a thread that is still reading.
		 */
		public boolean isSucceed() {
			return !m_bAborted;
		}
	}

	/**
	 * Returns one value per file of the split, in path order; nextKeyValue loads a file and
	 * getCurrentValue hands out the next loaded one, so the two are called in pairs.
	 */
	static public class FeatureCombineReader extends RecordReader<LongWritableSer, MultiBytesArrayWritable> {

		/**
		 * Set to false here, so files are read on the calling thread unless this static is
		 * changed.
		 */
		static boolean m_bAsynRead = false;
		FeatureFileFileSplit m_split;
		Configuration m_conf;
		FileSystem m_fs;
		int m_iIdxFile;
		int m_iIdxCurr;
		/**
		 * Holds every loaded file until close, so memory grows with the total size of the split.
		 */
		List<MultiBytesArrayWritable> m_lsFiles = new LinkedList<MultiBytesArrayWritable>();

		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
			m_split = (FeatureFileFileSplit) split;
			m_conf = context.getConfiguration();
			m_fs = FileSystem.get(m_conf);
			m_iIdxFile = 0;
			m_iIdxCurr = 0;
		}

		/**
		 * Returns true once per path even when loading fails, and false only after the last path.
		 */
		public boolean nextKeyValue() throws IOException, InterruptedException {
			if(m_iIdxFile < m_split.getNumPaths()) {
				boolean bSucceed = false;
				int iRetry = 0;
				Path file = m_split.getPath(m_iIdxFile);
				MultiBytesArrayWritable mbaw = new MultiBytesArrayWritable();
				if(m_bAsynRead) {
					// The file length scales how long the caller waits for the helper thread.
					long len = m_fs.getFileStatus(file).getLen();
					while(true) {
						SparkDriver.Log("read feature file %s at iteration %d\n", file.getName(), iRetry);
						HdfsReaderAsyn reader = new HdfsReaderAsyn(m_fs, file, mbaw);
						reader.start();
						// Waits 3 seconds per 128 MB, multiplied by 1 to 5 as retries cycle. For a
						// 256 MB file the first wait is 1*3000*268435456/134217728 = 6000 ms.
						// Files under about 44 KB wait 0 ms because the arithmetic is integral.
						Thread.sleep((iRetry%5+1)*3000*len/(1024*1024*128));
						if(reader.isSucceed()) {
							bSucceed = true;
							break;
						} else {
							iRetry++;
							// A failed attempt is stopped and joined before the next one starts
							// with the same buffer.
							reader.abortRead();
							reader.join();
						}
					}
				} else {
					FSDataInputStream in = null;
					try {
						in = m_fs.open(file);
						bSucceed = true;
						if(bSucceed) {
							if(0 == iRetry)
								mbaw.pushData(in);
							else {
								// parse a text feature file and convert it to the protobuf format
								InputStreamReader reader = new InputStreamReader(in);
								BufferedReader bufReader = new BufferedReader(reader);

								Features.ImgFeatureFile.Builder baseBuilder = Features.ImgFeatureFile.newBuilder();
								baseBuilder.setCreateTime("ignore it");
								int numImgs = Integer.parseInt(bufReader.readLine());
								for(int i=0; i<numImgs; i++) {
									String imgName = bufReader.readLine();
									Features.ImgFeature.Builder imBuilder = baseBuilder.addImgFeaBuilder();
									imBuilder.setImgName(imgName);
									String[] tokens = bufReader.readLine().split(" ");
									int numFea = Integer.parseInt(tokens[0]);
									imBuilder.setNumFea(numFea);
									imBuilder.setNumDim(Integer.parseInt(tokens[1]));
									for(int j=0; j<numFea; j++) {
										Features.Feature.Builder feaBuilder = imBuilder.addFeaBuilder();
										String line = bufReader.readLine();
										if(null == line) {
											break;
										}
										else
											for(String fea : line.split(" "))
												feaBuilder.addDatFea(Float.parseFloat(fea));
									}
								}
								Features.ImgFeatureFile iff = baseBuilder.build();
								iff.writeTo(mbaw.getOutputStream());
							}
						}
					} finally {
						IOUtils.closeStream(in);
					}
				}
				if(bSucceed) {
					m_lsFiles.add(mbaw);
					SparkDriver.Log("read feature file %d, size = %d\n", m_iIdxFile, mbaw.getByteSize());

					String locations = "the locations of this file:";
					FileStatus fStatus = m_fs.getFileStatus(file);
					// Looks up which hosts hold the bytes just read; the result is used only for
					// the log.
					BlockLocation[] blkLocations = m_fs.getFileBlockLocations(fStatus, 0, mbaw.getByteSize());
					for(BlockLocation blkLocation : blkLocations) {
						for(String host : blkLocation.getHosts())
							locations += ' ' + host;
						locations += "; ";
					}
					SparkDriver.Log(locations+"\n");
				} else
					SparkDriver.Log("read feature file %s failed!\n", file.getName());
				// Moves on whether or not the file was loaded.
				m_iIdxFile++;
				return true;
			}
			return false;
		}

		public LongWritableSer getCurrentKey() throws IOException, InterruptedException {
			// Every record of a split shares the same key, the split index.
			return new LongWritableSer(m_split.getSplitIndex());
		}

		public MultiBytesArrayWritable getCurrentValue() throws IOException, InterruptedException {
			if(m_iIdxCurr < m_split.getNumPaths()) {
				MultiBytesArrayWritable mbaw = m_lsFiles.get(m_iIdxCurr++);
				// Rewinds the buffer so the caller reads it from the start.
				mbaw.resetInputStream();
				return mbaw;
			}
			return null;
		}

		public float getProgress() throws IOException, InterruptedException {
			// Fraction of paths already attempted; for example 3 of 12 gives 0.25.
			return (float) m_iIdxFile / m_split.getNumPaths();
		}

		public void close() throws IOException {
			SparkDriver.Log("Close feature file reader\n");
			// Releases the loaded buffers so they can be collected.
			m_lsFiles.clear();
		}
	}
}
