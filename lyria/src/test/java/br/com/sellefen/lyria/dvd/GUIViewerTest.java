package br.com.sellefen.lyria.dvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.OrthancHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.image.AbstractImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.ImageLayoutManager;
import br.com.jalnomex.lyria.viewer.image.annotation.Ink;
import br.com.jalnomex.stub.portal.PortalStub;
import br.com.jalnomex.utils.FTPUtil;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

/**
 * The study viewer opens a study as GUIViewer.main does after the splash (the licence check stays
 * in front of every real start): from the local archive (DICOMDIR) or over C-FIND and WADO
 * (Orthanc behind nginx), with its saved annotations over FTP (task 0) or the portal's REST.
 */
class GUIViewerTest {

	private static final String STUDY = "1.2.826.0.1.3680043.9.7101.1";
	private static final String[] SERIES = { STUDY + ".2", STUDY + ".3" };
	private static final long WAIT = 60;

	private static OrthancHost orthanc;
	private static ViewerHost nginx;
	private static ViewerHost ftp;
	private static final File CACHE = SerializableUtil.SERIALIZABLE_CACHE_DIR;

	@TempDir
	Path tmp;

	@BeforeAll
	static void hosts() throws Exception {
		orthanc = OrthancHost.start();
		nginx = ViewerHost.nginx(orthanc.httpPort);
		ftp = ViewerHost.ftp();
		// the FTP host's port in place of the settings' ftp-port
		System.setProperty("ftp-port", "" + ftp.port);
		// what GUIViewer.main does before the splash
		LyriaConfig.setDefaultOS(0);
		LyriaLanguage.loadLanguage();
		GUISettingsViewer.loadConfig();
	}

	@AfterAll
	static void stopHosts() throws Exception {
		System.clearProperty("ftp-port");
		ftp.stop();
		nginx.stop();
		orthanc.stop();
	}

	@BeforeEach
	void emptyArchive() {
		// as in a new process: no sources, no archive handler
		new LyriaSourceAEs().clear();
		LyriaDicomDirHandler.finish();
		LyriaAE.setStorageDirectory(tmp.resolve("storage").toString());
		SerializableUtil.SERIALIZABLE_CACHE_DIR = tmp.resolve("annotations.ser").toFile();
		SerializableUtil.read();
	}

	@AfterEach
	void closeAll() throws Exception {
		// the viewer's loading threads are done once its progress dialog has closed
		waitFor(() -> noVisible(GUIInProgress.class));
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				try {
					w.dispose();
				} catch (NullPointerException e) {
					// a window the program is closing meanwhile has no screen left
				}
		});
		FTPUtil.close();
		LyriaDicomDirHandler.deleteInstance();
		new LyriaSourceAEs().clear();
		SerializableUtil.SERIALIZABLE_CACHE_DIR = CACHE;
		GUIViewer.userId = -1;
	}

	@Test
	void studyOfTwoSeriesOpensFromTheArchive() throws Exception {
		archive();
		GUIViewer viewer = open(STUDY, "42", "0").get(WAIT, TimeUnit.SECONDS);
		ImageBox box = shownSeries(viewer);
		assertTrue(box.getFile(1).isFile());
		// the series strip: one button per series, with its thumbnail
		List<JButton> buttons = new ArrayList<>();
		collect(first(viewer.getContentPane(), GUIViewerSeriesPanel.class), JButton.class, buttons);
		buttons.removeIf(b -> b.getText().isEmpty());
		assertEquals(2, buttons.size());
		for (JButton b : buttons) {
			assertNotNull(b.getIcon());
			assertTrue(b.getText().contains("Frames(2)"), b.getText());
		}
		// two series open in 1x1 on the first; once loaded, the strip's second button shows the
		// second there
		assertEquals(seriesOf(buttons.get(0)), box.getSeriesInstanceUID());
		waitFor(() -> noVisible(GUIInProgress.class));
		SwingUtilities.invokeAndWait(buttons.get(1)::doClick);
		assertEquals(seriesOf(buttons.get(1)), shownSeries(viewer).getSeriesInstanceUID());
	}

	@Test
	void studyOpensOverWadoFromThePacs() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		for (DicomObject o : study()) {
			HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + orthanc.httpPort + "/instances"))
					.POST(HttpRequest.BodyPublishers.ofByteArray(DicomUtils.toByteArray(o))).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode(), r.body());
		}
		GUIViewer viewer = open(wadoArgs(STUDY)).get(WAIT, TimeUnit.SECONDS);
		ImageBox box = shownSeries(viewer);
		// the progress dialog closes once every object has come into the archive
		waitFor(() -> noVisible(GUIInProgress.class));
		assertTrue(box.getFile(1).isFile());
		assertNotNull(LyriaDicomDirHandler.getFileSetStudy(STUDY));
	}

	@Test
	void annotationsComeBackOverFtp() throws Exception {
		archive();
		// the FTP host has no copy yet: the local cache stays as it was
		SerializableUtil.write(Map.of("mark", "kept"));
		GUIViewer viewer = open(STUDY, "42", "0").get(WAIT, TimeUnit.SECONDS);
		assertEquals("kept", SerializableUtil.findObject("mark"));
		annotateAndClose(viewer);
		assertTrue(Files.isRegularFile(ftp.dir.resolve("root/odonto/" + STUDY)));

		restart();
		viewer = open(STUDY, "42", "0").get(WAIT, TimeUnit.SECONDS);
		assertOneTraceBy("42", viewer);
	}

	@Test
	void annotationsComeBackOverRest() throws Exception {
		Path folder = Files.createDirectories(tmp.resolve("portal"));
		Files.writeString(folder.resolve("tarefa-7.properties"), "id=7\nalunos=42\n");
		HttpServer portal = PortalStub.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), folder);
		try {
			archive();
			// source 2 of the launch arguments is the portal's web server
			String[] args = { STUDY, "42", "7", "ORTHANC", "127.0.0.1", "" + orthanc.dicomPort, "true", "" + nginx.port,
					"WEB", "127.0.0.1", "1", "false", "" + portal.getAddress().getPort() };
			GUIViewer viewer = open(args).get(WAIT, TimeUnit.SECONDS);
			annotateAndClose(viewer);
			assertTrue(Files.isRegularFile(folder.resolve("tarefa-7/aluno-42")));

			restart();
			viewer = open(args).get(WAIT, TimeUnit.SECONDS);
			assertOneTraceBy("42", viewer);
		} finally {
			portal.stop(0);
		}
	}

	@Test
	void unknownStudyOpensNoSeries() throws Exception {
		// the PACS finds no series: the viewer shows no message and stays open, empty
		GUIViewer viewer = open(wadoArgs("1.2.3.999")).get(WAIT, TimeUnit.SECONDS);
		waitFor(() -> noVisible(GUIInProgress.class));
		assertEquals(0, first(viewer.getContentPane(), GUIViewerSeriesPanel.class).getSeriesCount());
		for (AbstractImageBox box : first(viewer.getContentPane(), ImageLayoutManager.class).getImageBoxVector())
			assertEquals("NONE", box.getSeriesInstanceUID());
		assertTrue(viewer.isShowing());
		assertNull(visible(JDialog.class, d -> first(d.getContentPane(), JOptionPane.class) != null));
	}

	// ---- the program's steps ----

	/**
	 * GUIViewer.main's steps after the splash for a start with arguments: the sources, the mode,
	 * the saved state and the viewer, on the event thread.
	 */
	private static CompletableFuture<GUIViewer> open(String... args) {
		CompletableFuture<GUIViewer> viewer = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);
				int retrieveType = GUIViewer.RETRIEVE_FROM_WADO;
				String studyUIDs = args[0];
				long alunoId = Long.parseLong(args[1]);
				long tarefaId = Long.parseLong(args[2]);
				if (args.length > 4)
					new GUISettingsSources(args);
				else
					new GUISettingsSources(true);
				LyriaDicomDirHandler.LyriaDicomDirHandlerInstance(studyUIDs);
				if (studyUIDs.isEmpty() || LyriaDicomDirHandler.getFileSetStudy(studyUIDs) != null)
					retrieveType = GUIViewer.RETRIEVE_FROM_DICOMDIR;
				if (tarefaId == 0) {
					SerializableUtil.read();
					FTPUtil.login();
					FTPUtil.downloadFile(studyUIDs, SerializableUtil.SERIALIZABLE_CACHE_DIR);
					SerializableUtil.read();
					UserDataUtils.addUser(Integer.parseInt(alunoId + ""));
					viewer.complete(construct(new Class<?>[] { String.class, int.class, long.class }, studyUIDs, retrieveType, alunoId));
				} else {
					viewer.complete(construct(new Class<?>[] { String.class, int.class, int.class, long.class, long.class },
							studyUIDs, retrieveType, 0, tarefaId, alunoId));
				}
			} catch (Throwable e) {
				viewer.completeExceptionally(e);
			}
		});
		return viewer;
	}

	private static GUIViewer construct(Class<?>[] types, Object... args) throws Exception {
		Constructor<GUIViewer> c = GUIViewer.class.getDeclaredConstructor(types);
		c.setAccessible(true);
		return c.newInstance(args);
	}

	/** What closing the window does before the process ends. */
	private static void close(GUIViewer viewer) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				viewer.terminate();
				LyriaDicomDirHandler.finish();
				done.complete(null);
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		done.get(WAIT, TimeUnit.SECONDS);
	}

	/** A new process: nothing in memory, no local cache. */
	private static void restart() throws Exception {
		Files.deleteIfExists(SerializableUtil.SERIALIZABLE_CACHE_DIR.toPath());
		SerializableUtil.read();
		FTPUtil.close();
	}

	/** Draws one ink trace on the box on screen, then closes the viewer. */
	private static void annotateAndClose(GUIViewer viewer) throws Exception {
		ImageBox box = shownSeries(viewer);
		waitFor(() -> box.isShowing() && box.getCanvas().getWidth() > 20 && box.getCanvas().getHeight() > 20);
		SwingUtilities.invokeAndWait(() -> {
			box.enableInkController(0, Color.RED, 2);
			Component c = box.getCanvas();
			long t = System.currentTimeMillis();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 1, InputEvent.BUTTON1_DOWN_MASK, 10, 12, 0, false, MouseEvent.NOBUTTON));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 2, 0, 15, 20, 1, false, MouseEvent.BUTTON1));
		});
		close(viewer);
	}

	/** The reopened viewer's boxes hold the trace drawn before, by that user. */
	private static void assertOneTraceBy(String user, GUIViewer viewer) throws Exception {
		ImageBox box = shownSeries(viewer);
		SwingUtilities.invokeAndWait(box::writeAnnotations);
		Ink ink = (Ink) SerializableUtil.findObject("ink");
		assertEquals(1, ink.getTracesCount());
		assertEquals(user, ink.getTrace(0).getUserId());
	}

	/**
	 * Waits until the 1x1 layout that two series open in holds one series of the study, with its
	 * images (and no other but empty boxes), and returns its box.
	 */
	private static ImageBox shownSeries(GUIViewer viewer) throws Exception {
		ImageLayoutManager layout = first(viewer.getContentPane(), ImageLayoutManager.class);
		return waitFor(() -> {
			List<AbstractImageBox> boxes = new ArrayList<>(layout.getImageBoxVector());
			boxes.removeIf(b -> "NONE".equals(b.getSeriesInstanceUID()));
			return layout.getViewportCount() == 1 && layout.getCenterPanel().getComponentCount() == 1 && boxes.size() == 1
					&& List.of(SERIES).contains(boxes.get(0).getSeriesInstanceUID()) && ((ImageBox) boxes.get(0)).fileCount() == 2
							? (ImageBox) boxes.get(0) : null;
		});
	}

	/** The series a strip button loads. */
	private static String seriesOf(JButton button) throws Exception {
		java.lang.reflect.Method m = button.getClass().getMethod("getSeriesInstanceUID");
		m.setAccessible(true);
		return (String) m.invoke(button);
	}

	// ---- test data and waiting ----

	/** Two series (numbers 2 and 3) of two 4x4 CT slices each. */
	private static List<DicomObject> study() {
		List<DicomObject> objects = new ArrayList<>();
		for (int s = 0; s < SERIES.length; s++) {
			for (int i = 1; i <= 2; i++) {
				DicomObject o = DicomTestFiles.ctHeader("Doe^John", "P1", STUDY, SERIES[s], s + 2, i);
				DicomTestFiles.pixels(o, 4, 8, false, (x, y) -> (y * 4 + x) * 16);
				objects.add(o);
			}
		}
		return objects;
	}

	/** Stores the study in the local archive and lists it in the archive's DICOMDIR. */
	private static void archive() throws Exception {
		Map<DicomObject, File> files = new HashMap<>();
		for (DicomObject o : study()) {
			LyriaViewerStorageService.storeDicomInstance(o, true);
			o.putString(Tag.MediaStorageSOPClassUID, null, o.getString(Tag.SOPClassUID));
			files.put(o, LyriaViewerStorageService.getPathfromDicom(o));
		}
		LyriaDicomDirHandler.addFileOnFileMap(List.of(files));
		LyriaDicomDirHandler.finish();
	}

	private static String[] wadoArgs(String study) {
		return new String[] { study, "42", "0", "ORTHANC", "127.0.0.1", "" + orthanc.dicomPort, "true", "" + nginx.port };
	}

	private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT);
		while (System.currentTimeMillis() < end) {
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		fail("timed out");
		return null;
	}

	private static <T extends Component> T first(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends Component> void collect(Container root, Class<T> type, List<T> found) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				collect((Container) c, type, found);
		}
	}

	private static <T extends Window> T visible(Class<T> type, java.util.function.Predicate<T> test) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
				return type.cast(w);
		return null;
	}

	private static boolean noVisible(Class<? extends Window> type) {
		return visible(type, w -> true) == null;
	}
}
