package br.com.sellefen.lyria.dvd;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;

/**
 * Test study for the viewer's screens: two CT series of two 64x64 images each, stored in a fresh
 * archive the way the program stores received files, and the viewer opened on it as main opens
 * a study found in the archive (DICOMDIR mode). Also waits on conditions and drives dialogs.
 */
public final class ViewerStudy {
	static final String STUDY = "1.2.826.0.1.3680043.10.999.1";

	private ViewerStudy() {
	}

	/** The four files of the study, written into an archive under dir. */
	static List<File> store(Path dir) throws Exception {
		// what main reads before the splash: language and the viewer's settings (OS, local AE)
		br.com.jalnomex.lyria.config.LyriaConfig.setDefaultOS(0);
		LyriaLanguage.loadLanguage();
		GUISettingsViewer.loadConfig();
		LyriaDicomDirHandler.deleteInstance();
		LyriaAE.setStorageDirectory(dir.toString());
		List<File> files = new ArrayList<File>();
		List<Map<DicomObject, File>> study = new ArrayList<Map<DicomObject, File>>();
		for (int s = 1; s <= 2; s++) {
			Map<DicomObject, File> serie = new HashMap<DicomObject, File>();
			for (int i = 1; i <= 2; i++) {
				DicomObject o = slice(s, i);
				File f = LyriaViewerStorageService.getPathfromDicom(o);
				DicomUtils.writeDicomObject(o, f);
				serie.put(o, f);
				files.add(f);
			}
			study.add(serie);
		}
		LyriaDicomDirHandler.addFileOnFileMap(study);
		return files;
	}

	public static DicomObject slice(int serie, int image) {
		DicomObject o = DicomTestFiles.ctHeader("Doe^Jane", "PID12", STUDY, STUDY + "." + serie, serie, image);
		o.putString(Tag.MediaStorageSOPClassUID, VR.UI, DicomTestFiles.CT);
		o.putString(Tag.WindowCenter, VR.DS, "40");
		o.putString(Tag.WindowWidth, VR.DS, "400");
		DicomTestFiles.pixels(o, 64, 16, true, (x, y) -> (x - 32) * (y - 32) * image / 2 - 100 * serie);
		return o;
	}

	/** Opens the viewer on the stored study and waits until its first series shows. */
	static GUIViewer open() throws Exception {
		new GUISettingsSources(true);
		// main builds the viewer on the event thread
		GUIViewer v = onEdt(() -> new GUIViewer(STUDY, GUIViewer.RETRIEVE_FROM_DICOMDIR, 0));
		await("a series is shown", () -> onEdt(() -> ((br.com.jalnomex.lyria.viewer.image.ImageLayoutManager) field(v, "imageLayoutManager")) != null
				&& ((br.com.jalnomex.lyria.viewer.image.ImageLayoutManager) field(v, "imageLayoutManager")).getImageBoxCount() > 0
				&& ((br.com.jalnomex.lyria.viewer.image.ImageBox) ((br.com.jalnomex.lyria.viewer.image.ImageLayoutManager) field(v, "imageLayoutManager")).getImageBox(0)).fileCount() > 0));
		return v;
	}

	/** A private field of the program's screen (its buttons, lists, layout). */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * Presses a toolbar button or menu item of the viewer. Tests open the study from the local
	 * archive (DICOMDIR mode), where the toolbar greys out the buttons that a study from the PACS
	 * (WADO mode) has, so the press goes to the viewer's action handler the way the button's does.
	 */
	static void press(GUIViewer v, String name) throws Exception {
		onEdt(() -> {
			v.actionPerformed(new java.awt.event.ActionEvent(field(v, name), java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
			return null;
		});
	}

	/** Same as press, but does not wait: for presses that open a modal dialog. */
	static void pressLater(GUIViewer v, String name) throws Exception {
		Object source = field(v, name);
		SwingUtilities.invokeLater(() -> v.actionPerformed(new java.awt.event.ActionEvent(source, java.awt.event.ActionEvent.ACTION_PERFORMED, "")));
	}

	/** The visible window of the given type, waiting for it. */
	static <W extends Window> W window(Class<W> type) throws Exception {
		AtomicReference<W> r = new AtomicReference<W>();
		await(type.getSimpleName(), () -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isVisible())
					r.set(type.cast(w));
			return r.get() != null;
		}));
		return r.get();
	}

	/** Runs on the event thread; fails after 30 s (a modal dialog left open blocks it). */
	static <T> T onEdt(Callable<T> c) throws Exception {
		java.util.concurrent.FutureTask<T> t = new java.util.concurrent.FutureTask<T>(c);
		SwingUtilities.invokeLater(t);
		try {
			return t.get(30, java.util.concurrent.TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	static void await(String what, Callable<Boolean> cond) throws Exception {
		long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting: " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for a visible dialog that matches, closes it with the given option (null: just
	 * closes it) and returns its message text.
	 */
	static String closeDialog(Predicate<JDialog> which, Object option) throws Exception {
		AtomicReference<String> text = new AtomicReference<String>();
		await("a dialog", () -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && which.test((JDialog) w)) {
					JOptionPane p = find((JDialog) w);
					text.set(p == null ? ((JDialog) w).getTitle() : String.valueOf(p.getMessage()));
					if (p != null && option != null)
						p.setValue(option);
					try {
						w.dispose();
					} catch (NullPointerException e) {
						// a window the program is closing meanwhile has no screen left
					}
					return true;
				}
			return false;
		}));
		return text.get();
	}

	static String closeMessage() throws Exception {
		return closeDialog(d -> find(d) != null, null);
	}

	static JOptionPane find(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JOptionPane)
				return (JOptionPane) k;
			if (k instanceof java.awt.Container) {
				JOptionPane p = find((java.awt.Container) k);
				if (p != null)
					return p;
			}
		}
		return null;
	}
}
