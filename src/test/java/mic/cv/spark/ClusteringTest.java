/*
 * Tests the clustering stage and its helpers. ClustersInit samples initial centres from the
 * feature files into ClusterPath plus ".0". ClusteringDriver then repeats rounds that write
 * ClusterPath plus ".N" and installs the final centres at ClusterPath itself. The remaining tests
 * call the helpers directly on serialized protobuf messages: partial-result combining, mean
 * computation, the convergence check, the initial-centre reducer and the sampling input format.
 */
package mic.cv.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.junit.Test;

import tj.mic.cv.features.Features.Clusters;
import tj.mic.cv.features.Features.ClustersEx;
import tj.mic.cv.features.Features.Feature;
import tj.mic.cv.features.Features.ImgFeatureFile;

public class ClusteringTest extends SparkTestBase {

	/**
	 * Parses a whole Clusters message from a local file; the stream is closed even if parsing
	 * fails.
	 */
	private static Clusters read(String path) throws Exception {
		try(InputStream in = new FileInputStream(path)) {
			return Clusters.parseFrom(in);
		}
	}

	/**
	 * All 128 elements are equal, so a mean centre can be checked through any single element.
	 */
	private static float[] fill(float value) {
		float[] values = new float[128];
		Arrays.fill(values, value);
		return values;
	}

	/**
	 * numDim is taken from the first feature, so at least one feature is required or feas[0]
	 * throws.
	 */
	private static Clusters clusters(Feature... feas) {
		return Clusters.newBuilder().setNumFea(feas.length).setNumDim(feas[0].getDatFeaCount()).addAllFea(Arrays.asList(feas)).build();
	}

	private static MultiBytesArrayWritable bytes(com.google.protobuf.Message msg) throws Exception {
		MultiBytesArrayWritable mbaw = new MultiBytesArrayWritable();
		msg.writeTo(mbaw.getOutputStream());
		return mbaw;
	}

	/**
	 * Builds a partial result for exactly two clusters: per-cluster sums stored as cluster data,
	 * plus one count per cluster.
	 */
	private static ClustersEx partial(int cnt0, int cnt1, Feature... sums) {
		return ClustersEx.newBuilder().setCltsDat(clusters(sums)).addCltsCnt(cnt0).addCltsCnt(cnt1).build();
	}

	@Test
	public void clustersFeaturesAroundTheGroupMeans() throws Exception {
		Configuration conf = conf();
		conf.setInt("NumOfClusters", 3);
		conf.setInt("ClusteringLoopNum", 5);
		// One file a group, at 0, 100 and 200, of two images with two features each: a group's
		// mean is its base plus 1.5.
		for(int g = 0; g < 3; ++g) {
			ImgFeatureFile.Builder file = ImgFeatureFile.newBuilder().setCreateTime("t");
			for(int i = 0; i < 2; ++i)
				file.addImgFea(image("img" + i, feature(fill(100 * g + 2 * i)), feature(fill(100 * g + 2 * i + 1))));
			write(new File(conf.get("FeatureFileDir"), "features_" + g + ".res"), file.build());
		}
		String clusterPath = conf.get("ClusterPath");

		// Initialisation must report success and write NumOfClusters centres, with a matching
		// NumFea, to the ".0" file.
		assertTrue(ClustersInit.run(conf, m_ctx));
		Clusters init = read(clusterPath + ".0");
		assertEquals(3, init.getNumFea());
		assertEquals(3, init.getFeaCount());
		assertTrue(new ClusteringDriver().run(conf, m_ctx));

		Clusters clts = read(clusterPath);
		List<Float> means = new ArrayList<Float>();
		for(Feature f : clts.getFeaList()) {
			assertEquals(128, f.getDatFeaCount());
			for(float v : f.getDatFeaList())
				assertEquals(f.getDatFea(0), v, 0);
			means.add(f.getDatFea(0));
		}
		Collections.sort(means);
		assertEquals(Arrays.asList(1.5f, 101.5f, 201.5f), means);
		// Round 1 changed nothing, so the loop stopped there instead of running all 5 rounds.
		assertFalse(new File(clusterPath + ".3").exists());
	}

	@Test
	public void withoutFeaturesOrReadableClustersNothingIsInstalled() throws Exception {
		Configuration conf = conf();
		String clusterPath = conf.get("ClusterPath");
		new File(conf.get("FeatureFileDir")).mkdirs();
		assertFalse(ClustersInit.run(conf, m_ctx));

		write(new File(conf.get("FeatureFileDir"), "features_0.res"), ImgFeatureFile.newBuilder().setCreateTime("t")
			.addImgFea(image("img", feature(fill(1)))).build());
		// An empty ".0" file gives the driver no initial centres to read.
		new File(clusterPath + ".0").createNewFile();
		conf.setInt("ClusteringLoopNum", 2);
		// No round gets a partial result, so no round writes a cluster file to install.
		assertFalse(new ClusteringDriver().run(conf, m_ctx));
		assertFalse(new File(clusterPath).exists());
	}

	@Test
	public void combinePartialResAddsSumsAndCountsOfMatchingResults() throws Exception {
		MultiBytesArrayWritable res1 = bytes(partial(3, 1, feature(6, 3), feature(4, 4)));
		MultiBytesArrayWritable res2 = bytes(partial(1, 0, feature(4, 1), feature(0, 0)));
		MultiBytesArrayWritable empty = new MultiBytesArrayWritable();

		// Counts add per cluster: 3+1=4 and 1+0=1. Sums add per element: (6,3)+(4,1)=(10,4).
		ClustersEx sum = ClustersEx.parseFrom(Clustering.combinePartialRes(res1, res2));
		assertEquals(Arrays.asList(4, 1), sum.getCltsCntList());
		assertEquals(Arrays.asList(10f, 4f), sum.getCltsDat().getFea(0).getDatFeaList());
		// An empty side returns a result equal to the other side, as in the BoW combiner.
		assertEquals(res1, Clustering.combinePartialRes(res1, empty));
		assertEquals(res2, Clustering.combinePartialRes(empty, res2));
		MultiBytesArrayWritable oneCluster = bytes(ClustersEx.newBuilder().setCltsDat(clusters(feature(1, 1))).addCltsCnt(1).build());
		// Two clusters against one cannot be matched, so the result is null.
		assertNull(Clustering.combinePartialRes(res1, oneCluster));
		// Two counts but only one feature is rejected the same way.
		assertNull(Clustering.combinePartialRes(res1, bytes(partial(1, 1, feature(1, 1)))));
	}

	@Test
	public void meanClustersExDividesSumsByCounts() throws Exception {
		// Worked: (10,4)/4=(2.5,1) and (8,6)/2=(4,3). The posFea and scale added to the sum must
		// not be carried into the mean.
		Feature sum = Feature.newBuilder(feature(10, 4)).addPosFea(1).setScale(2).build();
		Clusters mean = Clustering.MeanClustersEx(bytes(partial(4, 2, sum, feature(8, 6))));
		assertEquals(Arrays.asList(2.5f, 1f), mean.getFea(0).getDatFeaList());
		assertEquals(Arrays.asList(4f, 3f), mean.getFea(1).getDatFeaList());
		assertEquals(0, mean.getFea(0).getPosFeaCount());
		assertFalse(mean.getFea(0).hasScale());
		assertEquals(2, mean.getNumFea());
		assertEquals(2, mean.getNumDim());
	}

	@Test
	public void isConvergOnlyBelowTheThreshold() throws Exception {
		Configuration conf = conf();
		String clusterPath = conf.get("ClusterPath");
		conf.setInt("IteratorIndex", 1);
		// With IteratorIndex 1, isConverg compares the ".1" file against the ".2" file.
		write(new File(clusterPath + ".1"), clusters(feature(0, 0), feature(1, 1)));
		// The squared distances 0.0625 and 0 average to 0.03125; the third cluster has no partner.
		write(new File(clusterPath + ".2"), clusters(feature(0, 0.25f), feature(1, 1), feature(9, 9)));
		conf.setFloat("Threshold", 0.03125f);
		// A threshold equal to the mean distance is not converged, so the comparison is strictly
		// less-than.
		assertFalse(Clustering.isConverg(conf));
		conf.setFloat("Threshold", 0.04f);
		assertTrue(Clustering.isConverg(conf));
	}

	@Test
	public void reduceClusterInitKeepsAtMostNumOfClusters() throws Exception {
		// The reducer keeps at most 3 features whatever the sizes of its two inputs.
		ClustersInit.ReduceClusterInit reduce = new ClustersInit.ReduceClusterInit(3);
		Clusters two = clusters(feature(1), feature(2));
		// 2+2 features are cut to 3, and NumFea follows the kept count.
		Clusters merged = reduce.call(two, clusters(feature(3), feature(4)));
		assertEquals(3, merged.getFeaCount());
		assertEquals(3, merged.getNumFea());
		// The first argument already fills the limit, so only its first three features stay, in
		// order, and the second's are dropped.
		Clusters cut = reduce.call(clusters(feature(5), feature(6), feature(7), feature(8)), two);
		assertEquals(Arrays.asList(feature(5), feature(6), feature(7)), cut.getFeaList());
		// 2+1 is exactly the limit, so NumFea is 3 with nothing cut.
		assertEquals(3, reduce.call(two, clusters(feature(9))).getNumFea());
	}

	@Test
	public void clusterInputFormatSplitsTheSamplesOverTheFiles() throws Exception {
		Configuration conf = conf();
		File dir = new File(conf.get("FeatureFileDir"));
		for(int i = 0; i < 4; ++i)
			write(new File(dir, "f" + i + ".res"), ImgFeatureFile.newBuilder().setCreateTime("t").build());
		Job job = Job.getInstance(conf);
		FileInputFormat.setInputPaths(job, dir.getPath());
		// 8 clusters ask for 8 samples: every file gets one, the rest go to random files.
		job.getConfiguration().setInt("NumOfClusters", 8);
		List<InputSplit> splits = new ClustersInit.ClusterInputFormat().getSplits(job);
		int nSamples = 0;
		for(InputSplit split : splits) {
			// Each split carries a sample count in getNumFea, and no split may ask for zero
			// samples.
			assertTrue(((ClustersInit.ClusterFileSplit) split).getNumFea() >= 1);
			nSamples += ((ClustersInit.ClusterFileSplit) split).getNumFea();
		}
		assertEquals(4, splits.size());
		assertEquals(8, nSamples);
		// 2 clusters ask for 2 samples: two distinct files, one each.
		job.getConfiguration().setInt("NumOfClusters", 2);
		splits = new ClustersInit.ClusterInputFormat().getSplits(job);
		assertEquals(2, splits.size());
		// The two splits must name different files, and the second asks for one sample.
		assertFalse(((ClustersInit.ClusterFileSplit) splits.get(0)).getPath().equals(((ClustersInit.ClusterFileSplit) splits.get(1)).getPath()));
		assertEquals(1, ((ClustersInit.ClusterFileSplit) splits.get(1)).getNumFea());
	}
}
