/*
 * Subclasses call conf() inside a test to get a Configuration whose stage paths all sit under that
 * test's own scratch folder. They then build inputs with feature and image and store them with
 * write. The Spark context is created once before each test class and stopped after it, and every
 * test in the class shares it.
 */
package mic.cv.spark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.google.protobuf.Message;

import tj.mic.cv.features.Features.Feature;
import tj.mic.cv.features.Features.ImgFeature;

/**
 * A local Spark context and a scratch folder for the tests that run a stage.
 */
public abstract class SparkTestBase {
	/**
	 * Static, so one context serves all tests of a class between startSpark and stopSpark.
	 */
	protected static JavaSparkContext m_ctx;
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@BeforeClass
	public static void startSpark() {
		// local[2] runs Spark inside the test JVM with two worker threads.
		m_ctx = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("test"));
	}

	@AfterClass
	public static void stopSpark() {
		m_ctx.stop();
	}

	/**
	 * The keys SparkDriver.main sets, and the stages' folders in the scratch folder.
	 */
	protected Configuration conf() {
		Configuration conf = new Configuration();
		String root = m_tmp.getRoot().getPath();
		for(String key : new String[] {"ImgProcOutDir", "ClusteringOutDir", "BowOutDir"})
			conf.set(key, root + "/out");
		conf.setInt("InitImgProcFlags", 3*4);
		conf.set("FeatureFileDir", root + "/features");
		// ClusterPath names a file, and cluster files for each round add ".N" beside it.
		conf.set("ClusterPath", root + "/clusters/clusters.res");
		conf.set("BowResultFilePath", root + "/bow");
		return conf;
	}

	protected static Feature feature(float... values) {
		Feature.Builder fea = Feature.newBuilder();
		for(float v : values)
			fea.addDatFea(v);
		return fea.build();
	}

	protected static ImgFeature image(String name, Feature... feas) {
		// numDim is taken from the first feature, so at least one feature is required.
		return ImgFeature.newBuilder().setImgName(name).setNumFea(feas.length).setNumDim(feas[0].getDatFeaCount())
			.addAllFea(java.util.Arrays.asList(feas)).build();
	}

	protected static void write(File file, Message msg) throws IOException {
		// Creates missing parent folders, so callers can write to paths such as features/ or
		// clusters/ without setup.
		file.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(file)) {
			msg.writeTo(out);
		}
	}
}
