package br.com.sellefen.lyria.dvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import br.com.jalnomex.dicom.RtData;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Shared fixture of the RT viewer tests: a small CT series (a water disc in air with a dense
 * square in the middle) and a structure set with one ROI, stored in a local archive the way a
 * retrieve stores them; and what GUIRTViewerFrame.main does before and after the splash.
 */
final class RtCase {

	static final String STUDY = "1.2.826.0.1.3680043.9.7.1";
	static final String CT_SERIES = STUDY + ".1";
	static final String RT_SERIES = STUDY + ".2";
	static final String FRAME = STUDY + ".9";
	static final int SLICES = 12;
	static final int SIZE = 64;
	/** Slice i lies at z = -THICKNESS * i; pixels are 1 mm. */
	static final double THICKNESS = 2;
	/** The structure set's ROI: a 10 mm square round the centre on slices 1 to 3. */
	static final String ROI_NAME = "Heart";

	final List<File> ctFiles = new ArrayList<File>();
	File rtFile;

	private RtCase() {
	}

	/** What main runs before the splash, with the archive in storage. */
	static void settings(File storage) throws Exception {
		LyriaConfig.setDefaultOS(0);
		LyriaLanguage.loadLanguage();
		GUISettingsViewer.loadConfig();
		LyriaAE.setStorageDirectory(storage.getAbsolutePath());
		// the splash as showSplash leaves it once the licence check passed (the check itself
		// stays closed: no licence ships)
		BufferedImage image = ImageIO.read(GUISplash.class.getResource("/img/lyria-viewer-splash.jpg"));
		splash("splash", new JDialog());
		splash("image", image);
		splash("buffer", ImageIO.read(GUISplash.class.getResource("/img/lyria-viewer-splash.jpg")));
		splash("label", new JLabel());
		// the viewer ends the process on its error paths: here that throws instead
		if (!(System.getSecurityManager() instanceof NoExit)) {
			System.setSecurityManager(new NoExit());
		}
	}

	/** Lets the program end the process again (each test class calls it when done). */
	static void allowExit() {
		if (System.getSecurityManager() instanceof NoExit) {
			System.setSecurityManager(null);
		}
	}

	/** Refuses the program's System.exit, counting the calls; allows everything else. */
	static final class NoExit extends SecurityManager {
		static final AtomicInteger EXITS = new AtomicInteger();

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// only an exit the program asks for (a close operation is only checked)
			if (!StackWalker.getInstance().walk(f -> f.anyMatch(x -> x.getMethodName().equals("exit")))
					|| !StackWalker.getInstance().walk(f -> f.anyMatch(x -> x.getClassName().startsWith("br.com.") && !x.getClassName().startsWith(RtCase.class.getName())))) {
				return;
			}
			EXITS.incrementAndGet();
			throw new SecurityException("System.exit(" + status + ")");
		}
	}

	private static void splash(String field, Object value) throws Exception {
		java.lang.reflect.Field f = GUISplash.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Writes the series and, if withStructureSet, the structure set into the archive and its
	 * DICOMDIR; listedOnly are instances the DICOMDIR lists without their files.
	 */
	@SafeVarargs
	static RtCase store(boolean withStructureSet, Map<DicomObject, File>... listedOnly) throws Exception {
		RtCase c = new RtCase();
		LyriaDicomDirHandler.deleteInstance();
		Map<DicomObject, File> ct = new LinkedHashMap<DicomObject, File>();
		List<DicomObject> slices = new ArrayList<DicomObject>();
		for (int i = 0; i < SLICES; i++) {
			DicomObject s = ctSlice(i);
			File f = LyriaViewerStorageService.getPathfromDicom(s);
			DicomUtils.writeDicomObject(s, f);
			ct.put(s, f);
			slices.add(s);
			c.ctFiles.add(f);
		}
		List<Map<DicomObject, File>> study = new ArrayList<Map<DicomObject, File>>();
		study.add(ct);
		if (withStructureSet) {
			DicomObject rt = structureSet(slices);
			c.rtFile = LyriaViewerStorageService.getPathfromDicom(rt);
			DicomUtils.writeDicomObject(rt, c.rtFile);
			Map<DicomObject, File> rtSeries = new HashMap<DicomObject, File>();
			rtSeries.put(rt, c.rtFile);
			study.add(rtSeries);
		}
		study.addAll(java.util.Arrays.asList(listedOnly));
		LyriaDicomDirHandler.addFileOnFileMap(study);
		LyriaDicomDirHandler.finish();
		return c;
	}

	static DicomObject ctSlice(int i) {
		DicomObject o = common("1.2.840.10008.5.1.4.1.1.2", CT_SERIES + "." + (i + 1), CT_SERIES, "CT");
		o.putString(Tag.InstanceNumber, VR.IS, String.valueOf(i + 1));
		o.putString(Tag.FrameOfReferenceUID, VR.UI, FRAME);
		o.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { -SIZE / 2, -SIZE / 2, -THICKNESS * i });
		o.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
		o.putDouble(Tag.SliceLocation, VR.DS, -THICKNESS * i);
		o.putDouble(Tag.SliceThickness, VR.DS, THICKNESS);
		o.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 1, 1 });
		o.putString(Tag.RescaleIntercept, VR.DS, "0");
		o.putString(Tag.RescaleSlope, VR.DS, "1");
		o.putString(Tag.WindowCenter, VR.DS, "40");
		o.putString(Tag.WindowWidth, VR.DS, "400");
		DicomTestFiles.pixels(o, SIZE, 16, true, (x, y) -> {
			double r = Math.hypot(x - SIZE / 2 + 0.5, y - SIZE / 2 + 0.5);
			return r > 26 ? -1000 : Math.abs(x - SIZE / 2) < 8 && Math.abs(y - SIZE / 2) < 8 ? 1000 : 0;
		});
		return o;
	}

	/** RtData's common header, in this case's study, patient and series numbers. */
	private static DicomObject common(String cuid, String iuid, String series, String modality) {
		DicomObject o = RtData.common(cuid, iuid, series, modality);
		o.putString(Tag.PatientID, VR.LO, "RT1");
		o.putString(Tag.StudyInstanceUID, VR.UI, STUDY);
		o.putString(Tag.SeriesNumber, VR.IS, modality.equals("CT") ? "1" : "2");
		return o;
	}

	/** One ORGAN ROI, a 10 mm square (x, y in -5..5) on slices 1, 2 and 3. */
	static DicomObject structureSet(List<DicomObject> slices) {
		DicomObject rt = common("1.2.840.10008.5.1.4.1.1.481.3", RT_SERIES + ".1", RT_SERIES, "RTSTRUCT");
		rt.putString(Tag.InstanceNumber, VR.IS, "1");
		rt.putString(Tag.StructureSetLabel, VR.SH, "CT_1");
		DicomObject serie = new BasicDicomObject();
		serie.putString(Tag.SeriesInstanceUID, VR.UI, CT_SERIES);
		DicomElement images = serie.putSequence(Tag.ContourImageSequence);
		for (DicomObject s : slices) {
			images.addDicomObject(imageRef(s));
		}
		DicomObject refStudy = new BasicDicomObject();
		refStudy.putString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.3.1.2.3.2");
		refStudy.putString(Tag.ReferencedSOPInstanceUID, VR.UI, STUDY);
		refStudy.putSequence(Tag.RTReferencedSeriesSequence).addDicomObject(serie);
		DicomObject frame = new BasicDicomObject();
		frame.putString(Tag.FrameOfReferenceUID, VR.UI, FRAME);
		frame.putSequence(Tag.RTReferencedStudySequence).addDicomObject(refStudy);
		rt.putSequence(Tag.ReferencedFrameOfReferenceSequence).addDicomObject(frame);

		DicomObject roi = new BasicDicomObject();
		roi.putInt(Tag.ROINumber, VR.IS, 1);
		roi.putString(Tag.ReferencedFrameOfReferenceUID, VR.UI, FRAME);
		roi.putString(Tag.ROIName, VR.LO, ROI_NAME);
		rt.putSequence(Tag.StructureSetROISequence).addDicomObject(roi);
		DicomObject roiContour = new BasicDicomObject();
		roiContour.putInts(Tag.ROIDisplayColor, VR.IS, new int[] { 255, 0, 0 });
		roiContour.putInt(Tag.ReferencedROINumber, VR.IS, 1);
		DicomElement contours = roiContour.putSequence(Tag.ContourSequence);
		for (int i = 1; i <= 3; i++) {
			double z = -THICKNESS * i;
			DicomObject c = new BasicDicomObject();
			c.putSequence(Tag.ContourImageSequence).addDicomObject(imageRef(slices.get(i)));
			c.putString(Tag.ContourGeometricType, VR.CS, "CLOSED_PLANAR");
			c.putInt(Tag.NumberOfContourPoints, VR.IS, 4);
			c.putDoubles(Tag.ContourData, VR.DS, new double[] { -5, -5, z, 5, -5, z, 5, 5, z, -5, 5, z });
			contours.addDicomObject(c);
		}
		rt.putSequence(Tag.ROIContourSequence).addDicomObject(roiContour);
		DicomObject obs = new BasicDicomObject();
		obs.putInt(Tag.ObservationNumber, VR.IS, 1);
		obs.putInt(Tag.ReferencedROINumber, VR.IS, 1);
		obs.putString(Tag.RTROIInterpretedType, VR.CS, "ORGAN");
		rt.putSequence(Tag.RTROIObservationsSequence).addDicomObject(obs);
		return rt;
	}

	private static DicomObject imageRef(DicomObject slice) {
		DicomObject ref = new BasicDicomObject();
		ref.putString(Tag.ReferencedSOPClassUID, VR.UI, slice.getString(Tag.SOPClassUID));
		ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, slice.getString(Tag.SOPInstanceUID));
		return ref;
	}

	// ---- driving the screens ----

	/** Runs on the event thread and gives back its result; fails after the timeout. */
	static <T> T onEdt(Callable<T> task) {
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return task.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			AtomicReference<T> result = new AtomicReference<T>();
			AtomicReference<Exception> error = new AtomicReference<Exception>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(task.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
			if (error.get() != null) {
				throw error.get();
			}
			return result.get();
		});
	}

	/** Waits until the condition holds, checked on the event thread. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static GUIRTStructurePanel openedPanel() throws Exception {
		return openedPanel(true);
	}

	/** The structure panel of the one open frame; with download, once the background download has ended. */
	static GUIRTStructurePanel openedPanel(boolean download) throws Exception {
		List<GUIRTViewerFrame> frames = frames();
		assertEquals(1, frames.size());
		GUIRTStructurePanel panel = onEdt(() -> find(frames.get(0).getContentPane(), GUIRTStructurePanel.class, p -> true));
		GUIStatusBar status = onEdt(() -> find(frames.get(0).getContentPane(), GUIStatusBar.class, p -> true));
		String online = LyriaLanguage.getString("lyria.gui.GUIStatusBar.online");
		waitFor("download ended", () -> !download || online.equals(status.getOnlineMessage()) && panel.toolbar.isVisible());
		return panel;
	}

	/** The panel's toolbar button with the tool tip of the key. */
	static AbstractButton button(GUIRTStructurePanel panel, String tooltipKey) {
		String tip = LyriaLanguage.getString(tooltipKey);
		AbstractButton b = find(panel.toolbar, AbstractButton.class, x -> tip.equals(x.getToolTipText()));
		assertNotNull(b, tooltipKey);
		return b;
	}

	/** The visible frames of the RT viewer. */
	static List<GUIRTViewerFrame> frames() {
		return onEdt(() -> {
			List<GUIRTViewerFrame> list = new ArrayList<GUIRTViewerFrame>();
			for (Frame f : Frame.getFrames()) {
				if (f instanceof GUIRTViewerFrame && f.isDisplayable()) {
					list.add((GUIRTViewerFrame) f);
				}
			}
			return list;
		});
	}

	/** Closes the showing dialog whose title is title by pressing its button named button. */
	static void answer(String title, String button) throws Exception {
		AtomicReference<AbstractButton> found = new AtomicReference<AbstractButton>();
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					found.set(find((Container) w, AbstractButton.class, b -> button.equals(b.getText())));
					return found.get() != null;
				}
			}
			return false;
		});
		onEdt(() -> {
			found.get().doClick();
			return null;
		});
	}

	/** The first component of the type under root that passes the test, or null. */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type, test);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Disposes every window, without the viewer's close handler. */
	static void closeAll() {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				try {
					w.dispose();
				} catch (NullPointerException e) {
					// a window the program is closing meanwhile has no screen left
				}
			}
			return null;
		});
	}
}
