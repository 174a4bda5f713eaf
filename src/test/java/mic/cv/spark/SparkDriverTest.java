/*
 * Tests SparkDriver.toolset, which packs small feature files in FeatureFileDir into one file whose
 * name ends in ".com.res". Every test starts with three attempt_N.res files of one image each and
 * a 1 MB limit. No Spark context is used, so this class has its own scratch folder rule.
 */
package mic.cv.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tj.mic.cv.features.Features.ImgFeatureFile;

public class SparkDriverTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private Configuration conf() throws Exception {
		Configuration conf = new Configuration();
		conf.set("FeatureFileDir", m_tmp.getRoot().getPath());
		conf.setInt("FeatureFileSizeInMB", 1);
		for(int i = 0; i < 3; ++i)
			SparkTestBase.write(m_tmp.newFile("attempt_" + i + ".res"), ImgFeatureFile.newBuilder().setCreateTime("t")
				.addImgFea(SparkTestBase.image("img" + i, SparkTestBase.feature(i))).build());
		return conf;
	}

	private String[] names() {
		// Names starting with a dot are left out of the listing.
		String[] names = m_tmp.getRoot().list((dir, name) -> !name.startsWith("."));
		java.util.Arrays.sort(names);
		return names;
	}

	@Test
	public void toolsetCombinesSmallFeatureFiles() throws Exception {
		SparkDriver.toolset(conf());

		// Named after the first file packed, which depends on the listing order.
		String[] names = names();
		assertEquals(1, names.length);
		// The three small files must be replaced by a single file holding all three images.
		assertTrue(names[0].matches("attempt_[0-2]\\.res\\.com\\.res"));
		try(InputStream in = new FileInputStream(new File(m_tmp.getRoot(), names[0]))) {
			assertEquals(3, ImgFeatureFile.parseFrom(in).getImgFeaCount());
		}
	}

	@Test
	public void toolsetLeavesFilesOfEightyPercentOfTheLimit() throws Exception {
		Configuration conf = conf();
		File big = m_tmp.newFile("attempt_big.res");
		// (int)(1048576 * 0.8) = 838860 bytes, the same as 1024*1024*8/10 in integer arithmetic
		// below.
		Files.write(big.toPath(), new byte[(int) (1024 * 1024 * 0.8)]);

		SparkDriver.toolset(conf);

		String[] names = names();
		// Only the three small files are packed; the large file must keep its name and length.
		assertEquals(2, names.length);
		assertTrue(names[0].endsWith(".com.res"));
		assertEquals("attempt_big.res", names[1]);
		assertEquals(1024 * 1024 * 8 / 10, big.length());
	}
}
