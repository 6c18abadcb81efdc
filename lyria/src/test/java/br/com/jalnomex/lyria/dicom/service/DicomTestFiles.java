package br.com.jalnomex.lyria.dicom.service;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javax.management.NotificationListener;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Small DICOM files for the tests (CT slices made of a header and an image), a collector of service
 * notifications, and a closer of the message dialogs the services show.
 */
public final class DicomTestFiles {

	public static final String CT = "1.2.840.10008.5.1.4.1.1.2";

	private DicomTestFiles() {
	}

	/** A 4x4 CT slice of study studyUID (series studyUID.1), signed 16-bit, a ramp -1000..1250. */
	public static DicomObject ct(String studyUID, int number) {
		DicomObject o = ctHeader("Doe^John", "P" + studyUID.hashCode(), studyUID, studyUID + ".1", 1, number);
		o.putString(Tag.StudyDate, VR.DA, "20240102");
		o.putString(Tag.WindowCenter, VR.DS, "40");
		o.putString(Tag.WindowWidth, VR.DS, "400");
		pixels(o, 4, 16, true, (x, y) -> -1000 + 150 * (y * 4 + x));
		return o;
	}

	/** The header of CT slice number instance of a series (SOP instance seriesUID.instance), study ID 1. */
	public static DicomObject ctHeader(String patientName, String patientID, String studyUID, String seriesUID, int seriesNumber,
			int instance) {
		DicomObject o = new BasicDicomObject();
		o.putString(Tag.SOPClassUID, VR.UI, CT);
		o.putString(Tag.SOPInstanceUID, VR.UI, seriesUID + "." + instance);
		o.putString(Tag.PatientName, VR.PN, patientName);
		o.putString(Tag.PatientID, VR.LO, patientID);
		o.putString(Tag.StudyInstanceUID, VR.UI, studyUID);
		o.putString(Tag.StudyID, VR.SH, "1");
		o.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
		o.putString(Tag.SeriesNumber, VR.IS, Integer.toString(seriesNumber));
		o.putString(Tag.Modality, VR.CS, "CT");
		o.putString(Tag.InstanceNumber, VR.IS, Integer.toString(instance));
		return o;
	}

	/**
	 * Puts a monochrome image of size x size pixels into o: bitsStored of 8 bits allocated (OB) when
	 * bitsStored is at most 8, else of 16 (OW, little endian), signed or not, pixel (x, y) holding
	 * value(x, y). Frame f of a multi-frame object (NumberOfFrames set) holds rows y = f * size ..
	 * f * size + size - 1.
	 */
	public static void pixels(DicomObject o, int size, int bitsStored, boolean signed, IntBinaryOperator value) {
		int bytes = bitsStored > 8 ? 2 : 1;
		int frames = o.getInt(Tag.NumberOfFrames, 1);
		o.putInt(Tag.SamplesPerPixel, VR.US, 1);
		o.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		o.putInt(Tag.Rows, VR.US, size);
		o.putInt(Tag.Columns, VR.US, size);
		o.putInt(Tag.BitsAllocated, VR.US, 8 * bytes);
		o.putInt(Tag.BitsStored, VR.US, bitsStored);
		o.putInt(Tag.HighBit, VR.US, bitsStored - 1);
		o.putInt(Tag.PixelRepresentation, VR.US, signed ? 1 : 0);
		byte[] b = new byte[size * size * frames * bytes];
		for (int y = 0, i = 0; y < size * frames; y++)
			for (int x = 0; x < size; x++, i += bytes) {
				int v = value.applyAsInt(x, y);
				b[i] = (byte) v;
				if (bytes == 2)
					b[i + 1] = (byte) (v >> 8);
			}
		o.putBytes(Tag.PixelData, bytes == 2 ? VR.OW : VR.OB, b);
	}

	/** Writes n CT slices of studyUID into dir as 1.dcm..n.dcm and returns them. */
	public static List<File> study(File dir, String studyUID, int n) throws IOException {
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			files[i] = new File(dir, (i + 1) + ".dcm");
			DicomUtils.writeDicomObject(ct(studyUID, i + 1), files[i]);
		}
		return List.of(files);
	}

	/** Collects the messages of the notifications a service sends. */
	public static final class Messages {
		private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		public final NotificationListener listener = (n, h) -> queue.add(n.getMessage());

		/** The next message starting with prefix (earlier ones are dropped); fails after 30 s. */
		public String await(String prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			for (String m; (m = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
				if (m.startsWith(prefix))
					return m;
			throw new AssertionError("no notification " + prefix);
		}
	}

	/** Closes every message dialog that shows up (OK), keeping its message; stop() ends it. */
	public static final class Dialogs {
		private final BlockingQueue<String> shown = new LinkedBlockingQueue<String>();
		private final Thread closer;

		public Dialogs() {
			closer = new Thread(() -> {
				try {
					while (true) {
						SwingUtilities.invokeAndWait(this::closeShowing);
						Thread.sleep(50);
					}
				} catch (Exception e) {
					// stopped
				}
			}, "dialog-closer");
			closer.setDaemon(true);
			closer.start();
		}

		private void closeShowing() {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					shown.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
					w.dispose();
				}
		}

		/** The next dialog's message; fails after 30 s. */
		public String await() throws InterruptedException {
			String m = shown.poll(30, TimeUnit.SECONDS);
			if (m == null)
				throw new AssertionError("no dialog");
			return m;
		}

		public void stop() {
			closer.interrupt();
		}
	}
}
