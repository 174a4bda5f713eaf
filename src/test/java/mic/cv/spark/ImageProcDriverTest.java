/*
 * Tests the image-processing stage that turns images into 128-dimensional features. Seeded PNGs
 * are drawn into a scratch "images" folder, ImgRootDir points the driver at it, and every
 * features_*.res file it writes is parsed back. Images are matched by their path below the image
 * root. A separate test calls CombineFeatures directly to check when partial results are written
 * out to a feature file.
 */
package mic.cv.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import tj.mic.cv.features.Features.Feature;
import tj.mic.cv.features.Features.ImgFeature;
import tj.mic.cv.features.Features.ImgFeatureFile;

public class ImageProcDriverTest extends SparkTestBase {

	/**
	 * The same seed always draws the same 200x200 image: a white background with ten random
	 * coloured rectangles and ovals.
	 */
	private static void png(File file, int seed) throws Exception {
		Random rnd = new Random(seed);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		for(int i = 0; i < 10; ++i) {
			g.setColor(new Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)));
			g.fillRect(rnd.nextInt(160), rnd.nextInt(160), 10 + rnd.nextInt(40), 10 + rnd.nextInt(40));
			g.fillOval(rnd.nextInt(160), rnd.nextInt(160), 10 + rnd.nextInt(40), 10 + rnd.nextInt(40));
		}
		// Creates missing parent folders so nested names such as sub/c.png can be written.
		file.getParentFile().mkdirs();
		ImageIO.write(img, "png", file);
	}

	private static List<ImgFeature> readFeatureFiles(Configuration conf) throws Exception {
		List<ImgFeature> imgs = new ArrayList<ImgFeature>();
		for(File f : new File(conf.get("FeatureFileDir")).listFiles()) {
			// Only names of the form features_*.res are parsed; other files in the folder are
			// skipped.
			if(f.getName().startsWith("features_") && f.getName().endsWith(".res"))
				try(InputStream in = new FileInputStream(f)) {
					imgs.addAll(ImgFeatureFile.parseFrom(in).getImgFeaList());
				}
		}
		return imgs;
	}

	private static String names(List<ImgFeature> imgs) {
		List<String> names = new ArrayList<String>();
		for(ImgFeature img : imgs)
			names.add(img.getImgName().replaceFirst(".*/images/", ""));
		Collections.sort(names);
		return names.toString();
	}

	@Test
	public void extractsSiftFeaturesOfEveryImage() throws Exception {
		File imgDir = m_tmp.newFolder("images");
		png(new File(imgDir, "a.png"), 1);
		png(new File(imgDir, "b.png"), 2);
		png(new File(imgDir, "sub/c.png"), 3);
		Configuration conf = conf();
		conf.set("ImgRootDir", imgDir.getPath());

		assertTrue(ImageProcDriver.run(conf, m_ctx));

		List<ImgFeature> imgs = readFeatureFiles(conf);
		for(ImgFeature img : imgs) {
			assertTrue(img.getFeaCount() > 0);
			// NumFea must agree with the length of the feature list.
			assertEquals(img.getFeaCount(), img.getNumFea());
			assertEquals(128, img.getNumDim());
			for(int i = 0; i < img.getFeaCount(); ++i)
				assertEquals(128, img.getFea(i).getDatFeaCount());
		}
		// sub/c.png shows that subfolders of the image root are scanned as well.
		assertEquals("[a.png, b.png, sub/c.png]", names(imgs));
	}

	@Test
	public void reportsMissingImageRootDir() {
		Configuration conf = conf();
		conf.set("ImgRootDir", m_tmp.getRoot().getPath() + "/none");
		// A root folder that does not exist makes the run return false instead of throwing.
		assertFalse(ImageProcDriver.run(conf, m_ctx));
	}

	/**
	 * Partial results past FeatureFileSizeInMB go to a feature file, the rest is handed on.
	 */
	@Test
	public void combineFeaturesFlushesPastTheSizeLimit() throws Exception {
		Configuration conf = conf();
		conf.setInt("FeatureFileSizeInMB", 1);
		new File(conf.get("FeatureFileDir")).mkdirs();
		// About 300 KB an image: 60000 floats of 5 bytes each.
		Feature big = feature(new float[60000]);
		ImgFeatureFile.Builder iff1 = ImgFeatureFile.newBuilder().setCreateTime("t");
		ImgFeatureFile.Builder iff2 = ImgFeatureFile.newBuilder().setCreateTime("t");
		// Of two inputs, the first gets a0 and a1 and the second gets b0, b1 and b2, about 1.5 MB
		// together against a 1 MB limit.
		for(int i = 0; i < 3; ++i) {
			if(i < 2)
				iff1.addImgFea(image("a" + i, big));
			iff2.addImgFea(image("b" + i, big));
		}
		ImageProcDriver.CombineFeatures combine = new ImageProcDriver.CombineFeatures(conf);

		ImgFeatureFile rest = combine.call(iff1.build(), iff2.build());

		// a0, a1, b0 and b1 must reach a feature file, and only b2 is handed back.
		assertEquals("[a0, a1, b0, b1]", names(readFeatureFiles(conf)));
		assertEquals("[b2]", names(rest.getImgFeaList()));
		// buildPartial skips the required-field check that build() makes, giving an uninitialized
		// empty file. Combining two of these yields an uninitialized result, and combining one
		// with rest returns rest's images.
		ImgFeatureFile empty = ImgFeatureFile.newBuilder().buildPartial();
		assertFalse(combine.call(empty, empty).isInitialized());
		assertEquals("[b2]", names(combine.call(empty, rest).getImgFeaList()));
	}
}
