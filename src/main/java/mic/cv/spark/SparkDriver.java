/*
 * Entry point that loads a Hadoop Configuration, picks pipeline stages from the comma-separated
 * AlgorithmsName setting and runs them in a fixed order on one JavaSparkContext. Image processing,
 * cluster initialisation and clustering each return a success flag that gates the stages after
 * them. The toolset stage runs apart from that chain: it packs small feature result files in one
 * directory into larger protobuf files and deletes the merged sources.
 */
package mic.cv.spark;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

import tj.mic.cv.features.Features;

public class SparkDriver  {
	public static final boolean debug=true;
	/**
	 * Depth-first walk; each directory's path is added before it is descended into, and plain
	 * files are never added.
	 */
	public static void getDirectories(Path path, FileSystem fs, List<String> fileName) throws IOException
	{  
	  FileStatus[] fstatus = fs.listStatus(path);  //read lower level directories
	  if (fstatus==null) return;  //exit if there are no directories
	  for (int i=0;i<fstatus.length;i++)  //read all directories
	    if (fstatus[i].isDir()){  //if this is a directory, recursively scan it
	      fileName.add(fstatus[i].getPath().toString());  //add full path name
	      getDirectories(fstatus[i].getPath(),fs,fileName);
	    }//for i
	} //getDirectories
	/**
	 * No newline is appended, so msg must carry its own.
	 */
	public static void Log(String msg,Object... args ){
		Date d = new Date();
		System.out.print(d.toString()+": "+String.format(msg, args));
	}
	/**
	 * The JVM runs the programme launcher here by default
	 * @param args File name of configuration file, set parameters for HDFS
	 */
	public static void main(String[] args) {
		int nExitCode = 0;
		try {
			/**** 1. Load and parse configurations ****/
			Configuration conf = new Configuration();
			// Generic Hadoop options are consumed here; the first leftover argument, if any, is
			// loaded as an extra configuration resource.
			String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
			int iMapredInputs = 0;
			if(otherArgs.length > iMapredInputs){
				String configFile = otherArgs[iMapredInputs++];
				conf.addResource(new Path(configFile));		
			}
			final String tmpPath = "/chcf-mapred-out";
			 conf.set("ImgProcOutDir",tmpPath);
			 conf.set("ClusteringOutDir",tmpPath);
			 conf.set("BowOutDir",tmpPath);
			
			conf.setInt("InitImgProcFlags", 3*4);
			int progFlags=0;
			// Bits: ImgProc 1, Clustering 6 (both bit 2 for initialisation and bit 4 for
			// clustering), BoW 8, Toolset 0x100; "ImgProc,BoW" gives 9, and unknown names are
			// ignored.
			String[] jobList = conf.get("AlgorithmsName").split(",");
			for(String job : jobList){
				if(job.equals("ImgProc"))
					progFlags |= 1;
				else if(job.equals("Clustering"))
					progFlags |= 6;
				else if (job.equals("BoW"))
					progFlags |= 8;
				else if (job.equals("Toolset"))
					progFlags |= 0x100;
			}
			SparkConf sparkConf = new SparkConf().setAppName("SparkCV");
		    JavaSparkContext ctx = new JavaSparkContext(sparkConf);
		    boolean preGoodPro = true;
		    if( 1 == (progFlags & 1)){
				System.out.print("Starting Image Processing Program\n");
				preGoodPro = ImageProcDriver.run(conf, ctx);
				System.out.println("Image Processing Done!");
			}
			if(preGoodPro && 2 == (progFlags & 2)){
				// Each stage sets the task timeout from its own key, defaulting to 60000.
				conf.setInt("mapred.task.timeout", conf.getInt("ClusteringTimeout", 60000));
				preGoodPro = ClustersInit.run(conf, ctx);
			}
			if(preGoodPro && 4 == (progFlags & 4)){
				conf.setInt("mapred.task.timeout", conf.getInt("ClusteringTimeout", 60000));
				ClusteringDriver clsDr = new ClusteringDriver();
				preGoodPro = clsDr.run(conf, ctx);
			}
			if(preGoodPro && 8 == (progFlags &8)){
				conf.setInt("mapred.task.timeout", conf.getInt("BowTimeout", 60000));
				// The BoW result is not kept, and nothing after it checks preGoodPro.
				BoWDriver.run(conf, ctx);
			}
			if(256 == (progFlags &0x100)){
				toolset(conf);
			}
			ctx.stop();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			nExitCode = 1;
		}
		// Exits with status 1 after an IOException.
		System.exit(nExitCode); 
	}
	/**
	 * Accepts names starting "attempt" and ending "res" whose length is below the limit; a failed
	 * status lookup prints the trace and rejects the path.
	 */
	public static class FeatureFileFilter implements PathFilter{
		protected FileSystem fs = null;
		protected long maxSize = 0;
		public FeatureFileFilter(FileSystem fs, long fileMaxSize){
			this.fs = fs;
			maxSize = fileMaxSize;
		}
		@Override
		public boolean accept(Path path) {
			boolean findFlag = false;
			String fileName = path.getName();
			if(fileName.startsWith("attempt") && fileName.endsWith("res")){
				try {
					FileStatus fileStatus = fs.getFileStatus(path);
					if(fileStatus.getLen()<maxSize)
						findFlag = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return findFlag;
		}
		
	}
	/**
	 * Greedy packing: each file not yet absorbed starts a group and takes later unabsorbed files
	 * while the total stays under the limit; a group is merged only if it gained a partner. With a
	 * 48 MB limit and files of 20, 20 and 20 MB, file 0 takes file 1 (40) but not file 2 (60), and
	 * file 2 is left alone.
	 */
	public static void toolset(Configuration conf) throws IOException{
		FileSystem fs = FileSystem.get(conf);
		String fileDir = conf.get("FeatureFileDir","/images/features");
		int fileSizeLimitMB = conf.getInt("FeatureFileSizeInMB", 48);
		System.out.printf("Start combining feature file in %s\n", fileDir);
		List<FileStatus> cList = new LinkedList<FileStatus>();
		// Candidates must be under 80% of the limit: 48 MiB gives 50331648 * 0.8 = 40265318.4,
		// truncated to 40265318 bytes.
		FileStatus[] folder =  fs.listStatus(new Path(fileDir), new FeatureFileFilter(fs, (long)(fileSizeLimitMB*1024*1024*0.8)));
		if(null==folder || folder.length<=0)	return ;
		// A flag of 1 marks a file already placed in an earlier group.
		int flags[] = new int[folder.length];
		for(int i=0;i<flags.length;++i){
			flags[i]=0;
		}
		for(int ik=0;ik<folder.length;++ik){
			FileStatus fileStatusK = folder[ik];
			if(flags[ik]>0) continue;
			long freeSize = fileStatusK.getLen();
			cList.clear();
			for(int ip = ik+1; ip<folder.length ; ++ip){
				if(flags[ip]>0)continue;
				FileStatus fileStatusP = folder[ip];
				if(freeSize+fileStatusP.getLen() < fileSizeLimitMB*1024*1024){
					freeSize+=fileStatusP.getLen();
					flags[ip] = 1;
					cList.add(fileStatusP);
				}
			}
			if(!cList.isEmpty()){
				// K goes last, so the output is named after the first partner it took.
				cList.add(fileStatusK);
				combineFeaFiles(cList, fs);
			}
		}
	}
	protected static boolean combineFeaFiles(List<FileStatus> srcFiles, FileSystem fs) throws IOException{
		List<FileStatus> comSrcFiles = new LinkedList<FileStatus>();
		Features.ImgFeatureFile.Builder combinePb = Features.ImgFeatureFile.newBuilder();
		combinePb.setCreateTime(new Date().toString());
		for(FileStatus fstat : srcFiles){
			FSDataInputStream fin = fs.open(fstat.getPath());
			CodedInputStream cin = CodedInputStream.newInstance(fin);
			// Raises the protobuf message size limit to 1500 MiB for large inputs.
			cin.setSizeLimit(1500*1024*1024);
			System.out.printf("combining file: %s, %d bytes\n", fstat.getPath().getName(), fstat.getLen());
			Features.ImgFeatureFile ofiles = Features.ImgFeatureFile.parseFrom(cin);
			fin.close();
			if(null!=ofiles){
				combinePb.addAllImgFea(ofiles.getImgFeaList());
				comSrcFiles.add(fstat);
			}
		}
		if(combinePb.getImgFeaCount()==0)return false;
		// The name still starts with "attempt" and ends with "res", so a small enough result
		// passes the filter on a later run.
		String saveFile = srcFiles.get(0).getPath().toString()+".com.res";
		FSDataOutputStream cout = fs.create(new Path(saveFile), true);
		if(null==cout) return false;
		combinePb.setInfo(saveFile);
		combinePb.build().writeTo(cout);
		cout.close();
		//already save the combined file
		for(FileStatus fstat : comSrcFiles){
			fs.delete(fstat.getPath(),false);
			System.out.println("deleting file: "+fstat.getPath().getName());
		}
		return true;
	}
}
