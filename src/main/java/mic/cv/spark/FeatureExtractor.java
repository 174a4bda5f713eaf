package mic.cv.spark;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;

/**
 * Java side of the native ImageProc library, which is loaded once when the class is loaded.
 */
public class FeatureExtractor {
    static {
		System.loadLibrary("ImageProc");
	}

	private native void initImageProc(int iFlagsImgProc);

	/**
	 * process image by image proc tool
	 * @param imgName the img is saved at local disk with this file name
	 * @param data image data
	 * @param nFlagsImageProc flag to control image proc tool
	 * @return length of the descriptor in bytes, negative on failure
	 */
	private native int processImage(String imgName, byte[] data, int nFlagsImageProc);
	private native int getImgFeature(byte[] data);

	private long iImg = 0;
	private boolean bInitImgProc = false;
	/**
	 * Native init runs on the first call per instance only; a negative result from processImage
	 * ends the whole JVM with code 154.
	 */
	public BytesWritable extract(Path imgPath, BytesWritable imgData, int nFlagsImageProc) {
		if(!bInitImgProc) {
			initImageProc(nFlagsImageProc);
			bInitImgProc = true;
		}
		System.out.printf("Start processing image %s..., ", imgPath.toString());
		iImg++;
		// The caller's flags are used only for init; zero is always passed here.
		int feaBytes = processImage(imgPath.toString(), imgData.copyBytes(), 0);
		if(feaBytes >= 0) {
			System.out.printf("successfully, len: %d bytes\n", feaBytes);
			byte[] fea = new byte[feaBytes];
			feaBytes = getImgFeature(fea);
			// A zero or negative feature length returns null, which callers skip.
			if(feaBytes > 0)
				return new BytesWritable(fea);
		} else {
			System.out.printf("failed\n");
			System.exit(154);
		}
		return null;
	}
}
