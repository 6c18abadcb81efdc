/*
 * Tests the export service end to end on files written into temporary folders: a DICOM copy
 * carrying a DICOMDIR, a second run on the same service object, a file whose Patient ID is empty,
 * and image export in four formats. Each case goes through the private export helper, which
 * registers two listeners, starts the export and blocks until the "dicom-export-done" message,
 * then returns the folder that message carried. The image case also runs a background thread that
 * waits for the export's file chooser and answers it, because that case gives the service no
 * destination.
 */
package br.com.jalnomex.lyria.viewer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.DicomTestFiles;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.management.NotificationListener;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export of a study: a DICOM copy with a DICOMDIR, and images in the format picked in the chooser. */
class LyriaExportServiceTest {

	/**
	 * Runs once before every test of the class, so the language is loaded before any service is
	 * created.
	 */
	@BeforeAll
	static void language() throws Exception {
		LyriaLanguage.loadLanguage();
	}

	/** Runs the export and waits for its end; returns the export folder. */
	private static File export(Path from, File destination, boolean dicomdir) throws Exception {
		// Writes a fresh two-instance study into the source folder and exports it with a new
		// service, so each call starts from a service with no earlier runs.
		return export(new LyriaExportService(), DicomTestFiles.study(from.toFile(), "1.2.826.0.1.3680043.2.1143.31", 2),
				destination, dicomdir);
	}

	private static File export(LyriaExportService service, List<File> files, File destination, boolean dicomdir)
			throws Exception {
		// A one-element array lets the listener lambda hand the folder back to this method.
		File[] done = new File[1];
		NotificationListener end = (n, h) -> {
			if ("dicom-export-done".equals(n.getMessage()))
				done[0] = (File) n.getUserData();
		};
		// the folder is kept before the message is handed on
		service.addNotificationListener(end);
		DicomTestFiles.Messages messages = new DicomTestFiles.Messages();
		service.addNotificationListener(messages.listener);
		service.export(new Vector<File>(files), destination, dicomdir);
		messages.await("dicom-export-done");
		return done[0];
	}

	private static List<Path> filesIn(File dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// Files.walk keeps directory handles open until the stream is closed, hence the
			// try-with-resources; it descends into subfolders, and only regular files are kept, so
			// folders are not counted.
			return s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	@Test
	void copiesTheStudyWithADicomdir(@TempDir Path from, @TempDir Path to) throws Exception {
		File out = export(from, to.toFile(), true);

		// The export result is opened read-only as a DICOMDIR; its first patient, study and series
		// must list both instances.
		LyriaDicomDirHandler dcmdir = new LyriaDicomDirHandler(out);
		dcmdir.openRO();
		dcmdir.dump();
		assertEquals(2, dcmdir.getFileSet().getPatient(0).getStudy(0).getSerie(0).getImagesCount());
		assertEquals(2, dcmdir.getFilesVector().size());
		// Each path the DICOMDIR lists must exist as a file in the copy.
		for (File f : dcmdir.getFilesVector())
			assertEquals(true, f.isFile(), f.toString());
		dcmdir.close();
	}

	@Test
	void exportsAgainOnTheSameService(@TempDir Path from, @TempDir Path first, @TempDir Path second) throws Exception {
		List<File> study = DicomTestFiles.study(from.toFile(), "1.2.826.0.1.3680043.2.1143.32", 2);
		// One service object is reused, so anything it keeps from the first run would show up in
		// the second folder.
		LyriaExportService service = new LyriaExportService();
		export(service, study, first.toFile(), true);
		File out = export(service, study, second.toFile(), true);

		// Two instances exported with a DICOMDIR are expected to make three regular files in the
		// new folder; the file list is printed if the count differs.
		assertEquals(3, filesIn(out).size(), filesIn(out).toString());
	}

	@Test
	void exportsAFileWithAnEmptyPatientId(@TempDir Path from, @TempDir Path to) throws Exception {
		DicomObject noPatientId = DicomTestFiles.ct("1.2.826.0.1.3680043.2.1143.33", 1);
		// The tag is kept but set to an empty string, so the attribute is present and blank rather
		// than absent.
		noPatientId.putString(Tag.PatientID, VR.LO, "");
		File f = from.resolve("1.dcm").toFile();
		DicomUtils.writeDicomObject(noPatientId, f);

		File out = export(new LyriaExportService(), List.of(f), to.toFile(), false);

		List<Path> files = filesIn(out);
		assertEquals(1, files.size(), files.toString());
		// The blank Patient ID does not stop the copy: exactly one file comes out, under the
		// asserted name.
		assertEquals("1.2.826.0.1.3680043.2.1143.33.1.1", files.get(0).getFileName().toString());
	}

	@Test
	void writesTheImageFormatPickedInTheChooser(@TempDir Path from, @TempDir Path to) throws Exception {
		// Each pair holds the chooser button's text and the extension every written file must end
		// with.
		String[][] formats = { { "JPG", ".jpg" }, { "BMP", ".bmp" }, { "PNG", ".png" }, { "TIF", ".tif" } };
		for (String[] format : formats) {
			File picked = to.resolve(format[0]).toFile();
			// Each format gets its own folder, so files from earlier rounds are not counted again.
			picked.mkdirs();
			Thread chooser = answerChooser(picked, format[0]);
			// No destination is given; the chooser thread supplies the folder and the format.
			File out = export(from, null, false);
			// Waits at most 30 s, about as long as the chooser thread's 600 polls of 50 ms.
			chooser.join(30000);

			List<Path> files = filesIn(out);
			assertEquals(2, files.size(), files.toString());
			for (Path p : files) {
				assertEquals(true, p.toString().endsWith(format[1]), p.toString());
				BufferedImage image = ImageIO.read(p.toFile());
				assertNotNull(image, p.toString());
				// Every file must be readable by ImageIO, and each decoded image must be 4 pixels
				// wide.
				assertEquals(4, image.getWidth());
			}
		}
	}

	/** Picks folder and format in the export chooser once it shows, and approves. */
	private static Thread answerChooser(File folder, String format) {
		Thread t = new Thread(() -> {
			try {
				// Polls up to 600 times, 50 ms apart, because this thread starts before the export
				// opens its chooser.
				for (int i = 0; i < 600; i++) {
					boolean[] answered = { false };
					// Swing components are read and changed on the event dispatch thread, so the
					// search and the clicks run there.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class, null) : null;
							if (fc != null) {
								fc.setSelectedFile(folder);
								// The format is picked by clicking the accessory button whose text
								// matches, such as "PNG"; if none matches, find returns null and
								// the click throws.
								find(fc.getAccessory(), AbstractButton.class, format).doClick();
								fc.approveSelection();
								answered[0] = true;
							}
						}
					});
					if (answered[0])
						return;
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// An exception here ends only this thread; the test itself then fails on its own
				// assertions.
				throw new IllegalStateException(e);
			}
		});
		t.start();
		return t;
	}

	/**
	 * Depth-first search returning the first component of the type; a non-null text is compared
	 * through AbstractButton.getText, so text may be given only when the type is a button class.
	 */
	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
