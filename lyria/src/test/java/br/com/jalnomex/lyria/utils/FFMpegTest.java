/*
 * Turns DICOM slices into video and back by running ffmpeg, and ffprobe in the second test, as
 * outside programs found on the PATH. The first test writes two slices into folders laid out like
 * an export and hands each one to FFMpegVideoEncoder. It encodes them into an MP4 beside that
 * folder, then decodes the MP4 into PNG frames and packs those into one multi-frame DICOM whose
 * frame count and size it checks. The second test writes two blank JPEG frames and reads ffprobe's
 * CSV output to check that FFMpeg.encode gave the width, height and frame rate it was asked for.
 */
package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

/**
 * Video export through the ffmpeg on the PATH: a study's images become an MP4 (as the export
 * service's video type joins the encoder), and a video becomes a multi-frame DICOM again.
 */
class FFMpegTest {
	@TempDir
	Path tmp;

	@Test
	void imagesBecomeAVideoAndTheVideoAMultiframeImage() throws Exception {
		// laid out as the export writes files: <export>/<patient>/<study>/<series>/<instance>
		File export = new File(tmp.toFile(), "lyria_exp_1");
		// One encoder collects every slice through exportDicom, and encode is called once after
		// the loop, so the video holds both slices.
		FFMpegVideoEncoder encoder = new FFMpegVideoEncoder();
		for (int i = 1; i <= 2; i++) {
			File f = new File(export, "p/s/r/i" + i);
			// No folders are made here, so the test relies on writeDicomObject creating p/s/r
			// under the export folder.
			DicomUtils.writeDicomObject(br.com.sellefen.lyria.dvd.ViewerStudy.slice(1, i), f);
			encoder.exportDicom(f);
		}
		// The video is named after the export folder plus .mp4, so it sits in tmp beside the
		// folder and is still there after the folder is removed.
		encoder.encode(export.getPath() + ".mp4");
		File mp4 = new File(export.getPath() + ".mp4");
		assertTrue(mp4.length() > 0);
		// the frames and the exported files are cleared away
		assertFalse(export.exists());

		// decode gets only the MP4, and the frames are then looked for in tmp as images*.png, so
		// they are expected next to the video.
		new FFMpegDicomEncoder().decode(mp4);
		File[] frames = tmp.toFile().listFiles((d, n) -> n.startsWith("images") && n.endsWith(".png"));
		// listFiles promises no order, so the frames are sorted by name before they are packed.
		Arrays.sort(frames);
		// Two slices come back as more than two frames, so only a lower bound is checked.
		assertTrue(frames.length > 2, "frames: " + frames.length);
		File dcm = new File(tmp.toFile(), "video.dcm");
		new FFMpegDicomEncoder().encodeMultiframe(frames, dcm);
		DicomObject o = DicomUtils.getDicomObject(dcm);
		// The multi-frame object holds exactly one frame for each PNG file.
		assertEquals(frames.length, o.getInt(Tag.NumberOfFrames));
		assertEquals(480, o.getInt(Tag.Rows));
		assertEquals(640, o.getInt(Tag.Columns));
	}

	@Test
	void videoHasTheAskedSizeAndRate() throws Exception {
		File frames = tmp.resolve("frames").toFile();
		frames.mkdirs();
		for (int i = 1; i <= 2; i++) {
			ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpeg", new File(frames, "image" + i + ".jpg"));
		}
		File mp4 = tmp.resolve("out.mp4").toFile();
		// Two 16x16 frames are scaled to 32 wide and 24 high at 10 frames per second, which is the
		// order the ffprobe line below reports them in.
		new FFMpeg().encode(FFMpeg.MP4, frames, mp4, 32, 24, 10);
		// ffprobe prints the first video stream's width, height and r_frame_rate as one bare CSV
		// line (csv=p=0), for example 32,24,10/1.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=width,height,r_frame_rate", "-of", "csv=p=0", mp4.getPath()).start();
		assertEquals("32,24,10/1", new String(probe.getInputStream().readAllBytes()).trim());
	}
}
