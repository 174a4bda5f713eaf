/*
 * Groups image files into splits of a configurable size and reads each file whole with
 * ImageFileRecordReader.
 */
package mic.cv.spark;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;

public class ImageInputFormat extends CombineFileInputFormat<Path, BytesWritable> {

	@Override
	public ImageFileRecordReader createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {

		System.out.print("Create recoder reader of image input...\n");
		ImageFileRecordReader reader = null;
		// Setup failures are ignored, so a reader whose setup failed is still returned.
		try {
			reader = new ImageFileRecordReader();
			reader.initialize(split, context);
			System.out.print("done!");

		} catch (IOException | InterruptedException e) {
		}
		System.out.print("\n");
		return reader;
	}

	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {

		// ImageProcInputSplitSizeMB defaults to 20, which gives a maximum of 20971520 bytes per
		// split.
		int splitSizeMB = job.getConfiguration().getInt("ImageProcInputSplitSizeMB", 20);
		super.setMaxSplitSize(splitSizeMB * 1024 * 1024);
		List<InputSplit> splits = super.getSplits(job);
		System.out.printf("Image input format creates %d splits, max size %d\n", splits.size(), splitSizeMB);
		return splits;
	}
}
