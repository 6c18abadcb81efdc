package br.com.jalnomex.lyria.viewer.image;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * What the image-tool tests share: a series written by the test, a viewer layout in a frame
 * holding boxes loaded the way GUIViewer loads a series, and mouse input on a canvas.
 */
final class ViewerBench {

	static final int SIZE = 64;

	private ViewerBench() {
	}

	/**
	 * A CT slice of SIZE x SIZE at 0.5 mm pixel spacing: pixel (x, y) holds x * 16 + value, so
	 * columns ramp from value to value + 1008. frames > 1 makes frame f hold value + f * 100.
	 */
	static DicomObject slice(String series, int n, int value, boolean windowTags, int frames) {
		DicomObject o = new BasicDicomObject();
		o.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		o.putString(Tag.SOPInstanceUID, VR.UI, series + "." + n);
		o.putString(Tag.StudyInstanceUID, VR.UI, "1.2.826.0.1.3680043.2.1");
		o.putString(Tag.SeriesInstanceUID, VR.UI, series);
		o.putString(Tag.SeriesNumber, VR.IS, "1");
		o.putString(Tag.InstanceNumber, VR.IS, String.valueOf(n));
		o.putString(Tag.Modality, VR.CS, "CT");
		o.putString(Tag.PatientName, VR.PN, "Test^Tools");
		o.putString(Tag.ImagePositionPatient, VR.DS, "-16\\-16\\" + n);
		o.putString(Tag.ImageOrientationPatient, VR.DS, "1\\0\\0\\0\\1\\0");
		o.putString(Tag.PixelSpacing, VR.DS, "0.5\\0.5");
		if (windowTags) {
			o.putString(Tag.WindowCenter, VR.DS, "1000");
			o.putString(Tag.WindowWidth, VR.DS, "2000");
		}
		if (frames > 1) {
			o.putString(Tag.NumberOfFrames, VR.IS, String.valueOf(frames));
		}
		DicomTestFiles.pixels(o, SIZE, 12, false, (x, y) -> value + y / SIZE * 100 + x * 16);
		return o;
	}

	/** Writes slices 1..count (slice n holds base value n * 10) and returns their files. */
	static File[] series(File dir, String uid, int count, boolean windowTags) throws Exception {
		File[] files = new File[count];
		for (int n = 1; n <= count; n++) {
			files[n - 1] = new File(dir, uid + "-" + n + ".dcm");
			DicomUtils.writeDicomObject(slice(uid, n, n * 10, windowTags, 1), files[n - 1]);
		}
		return files;
	}

	private static final java.util.List<JFrame> frames = new java.util.ArrayList<>();

	/** Closes the frames layout() opened. */
	static void closeFrames() throws Exception {
		run(() -> {
			for (JFrame f : frames) {
				f.dispose();
			}
			frames.clear();
		});
	}

	/** A frame of 800 x 600 holding a new viewer layout. */
	static ImageLayoutManager layout() throws Exception {
		LyriaLanguage.loadLanguage();
		return edt(() -> {
			ImageLayoutManager ilm = new ImageLayoutManager();
			ilm.configureLayout(1, 1);
			JFrame frame = new JFrame();
			frame.getContentPane().add(ilm);
			frame.setSize(800, 600);
			frame.setVisible(true);
			frames.add(frame);
			return ilm;
		});
	}

	/** GUIViewer.loadSeriesDicomdir's steps: add the files, sort, show slice 0, add to the layout. */
	static ImageBox load(ImageLayoutManager ilm, File... files) throws Exception {
		ImageBox loaded = edt(() -> {
			ImageBox box = new ImageBox();
			box.setSeriesInstanceUID(DicomUtils.getDicomObject(files[0]).getString(Tag.SeriesInstanceUID));
			for (File f : files) {
				box.addFile(f);
			}
			box.reorderFiles();
			box.showImage(0);
			ilm.addImageBox(box);
			box.setSelected(true);
			box.enableKeyImageButton(false);
			box.revalidate();
			box.repaint();
			return box;
		});
		settle(ilm);
		return loaded;
	}

	/** Lets the layout's resize events and revalidations run, so each canvas has its fitted size. */
	static void settle(Component c) throws Exception {
		for (int i = 0; i < 3; i++) {
			run(() -> SwingUtilities.getWindowAncestor(c).validate());
		}
	}

	static <T> T edt(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static void run(Runnable job) throws Exception {
		edt(() -> {
			job.run();
			return null;
		});
	}

	/** Left-button press, drags through the points and release at the last one. */
	static void drag(Component c, int... xy) throws Exception {
		run(() -> {
			mouse(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
			for (int i = 2; i < xy.length; i += 2) {
				mouse(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
			}
			mouse(c, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
		});
	}

	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The grey value the canvas image holds at (x, y). */
	static int grey(CaptureCanvas canvas, int x, int y) {
		BufferedImage img = canvas.getImage();
		return img.getRaster().getNumBands() == 1 ? img.getRaster().getSample(x, y, 0) : img.getRGB(x, y) & 0xff;
	}
}
