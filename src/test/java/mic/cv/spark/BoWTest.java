/*
 * Tests the bag-of-words stage end to end, plus its result combiner. The end-to-end tests write a
 * Clusters file and an ImgFeatureFile under the paths from conf(). They then run BoWDriver on the
 * shared local Spark context and read bow.res back through a MultiBytesArrayWritable before
 * parsing it as a HistogramFile. The combiner test gives BoW.combineBowRes serialized histogram
 * files directly, with no Spark job.
 */
package mic.cv.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import tj.mic.cv.features.Features.Clusters;
import tj.mic.cv.features.Features.HistogramFile;
import tj.mic.cv.features.Features.ImgFeatureFile;
import tj.mic.cv.features.Features.ImgHistogram;

public class BoWTest extends SparkTestBase {

	/**
	 * Serializes a HistogramFile with one entry per name, each holding a one-bin histogram, into a
	 * new buffer's output stream.
	 */
	private static MultiBytesArrayWritable histograms(String... names) throws Exception {
		HistogramFile.Builder hgmF = HistogramFile.newBuilder();
		for(String name : names)
			hgmF.addImgHgmBuilder().setImgName(name).addHgm(1);
		MultiBytesArrayWritable mbaw = new MultiBytesArrayWritable();
		hgmF.build().writeTo(mbaw.getOutputStream());
		return mbaw;
	}

	@Test
	public void countsEachImagesFeaturesByNearestCluster() throws Exception {
		Configuration conf = conf();
		// Centres are (0,0), (10,10) and (20,0). For image a, (1,1), (-1,0) and (0,2) are nearest
		// centre 0 and (9,11) is nearest centre 1, giving [3, 1, 0]. For image b, (11,9) goes to
		// centre 1 and (19,1) to centre 2, giving [0, 1, 1].
		write(new File(conf.get("ClusterPath")), Clusters.newBuilder().setNumFea(3).setNumDim(2)
			.addFea(feature(0, 0)).addFea(feature(10, 10)).addFea(feature(20, 0)).build());
		write(new File(conf.get("FeatureFileDir"), "features_1.res"), ImgFeatureFile.newBuilder().setCreateTime("t")
			.addImgFea(image("a", feature(1, 1), feature(-1, 0), feature(9, 11), feature(0, 2)))
			.addImgFea(image("b", feature(11, 9), feature(19, 1))).build());

		BoWDriver.run(conf, m_ctx);

		MultiBytesArrayWritable bowRes = new MultiBytesArrayWritable();
		try(DataInputStream in = new DataInputStream(new FileInputStream(conf.get("BowResultFilePath") + "/bow.res"))) {
			bowRes.readFields(in);
		}
		// readFields fills the buffer, and resetInputStream rewinds the read position so parsing
		// starts at its first byte.
		bowRes.resetInputStream();
		HistogramFile hgmF = HistogramFile.parseFrom(bowRes);
		List<String> hgms = new ArrayList<String>();
		for(ImgHistogram hgm : hgmF.getImgHgmList())
			hgms.add(hgm.getImgName() + "=" + hgm.getHgmList());
		// Sorting makes the check independent of the order in which images come out of the job.
		Collections.sort(hgms);
		assertEquals("[a=[3, 1, 0], b=[0, 1, 1]]", hgms.toString());
	}

	@Test
	public void writesNoResultWithoutFeatures() throws Exception {
		Configuration conf = conf();
		write(new File(conf.get("ClusterPath")), Clusters.newBuilder().setNumFea(1).setNumDim(2).addFea(feature(0, 0)).build());
		new File(conf.get("FeatureFileDir")).mkdirs();
		BoWDriver.run(conf, m_ctx);
		// An empty feature folder still lets the driver run, but it must leave no bow.res behind.
		assertFalse(new File(conf.get("BowResultFilePath") + "/bow.res").exists());
	}

	@Test
	public void combineBowResAppendsTheSecondFilesHistograms() throws Exception {
		MultiBytesArrayWritable hgm1 = histograms("a", "b");
		MultiBytesArrayWritable hgm2 = histograms("c");
		MultiBytesArrayWritable empty = new MultiBytesArrayWritable();

		// The second file's entries are expected after the first's, so "c" lands at index 2. An
		// empty side yields a result equal to the other argument, and two empty sides yield null.
		MultiBytesArrayWritable combined = BoW.combineBowRes(hgm1, hgm2, "", 0);
		combined.resetInputStream();
		HistogramFile hgmF = HistogramFile.parseFrom(combined);
		assertEquals(3, hgmF.getImgHgmCount());
		assertEquals("c", hgmF.getImgHgm(2).getImgName());
		assertEquals(hgm1, BoW.combineBowRes(hgm1, empty, "", 0));
		assertEquals(hgm2, BoW.combineBowRes(empty, hgm2, "", 0));
		assertNull(BoW.combineBowRes(empty, empty, "", 0));
	}
}
