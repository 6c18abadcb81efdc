package br.com.jalnomex.lyria.dicom.utils;

import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.service.FileSet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.util.CloseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reading and writing of DICOM Part-10 files and objects, and the rendering of their pixel data.
 * Objects read from files hold the file meta information (group 0002) too.
 */
public class DicomUtils {

	private static final Logger logger = LoggerFactory.getLogger(DicomUtils.class);

	/** Connection and read timeout of the WADO request, in milliseconds. */
	private static final int HTTP_TIMEOUT = 30000;

	/**
	 * Reads a whole Part-10 file.
	 */
	public static DicomObject getDicomObject(File file) throws IOException {
		DicomInputStream in = new DicomInputStream(file);
		try {
			return in.readDicomObject();
		} finally {
			CloseUtils.safeClose(in);
		}
	}

	/**
	 * Reads a Part-10 file up to, not including, the first element whose tag is stopTag or
	 * higher, e.g. Tag.PixelData for the header only.
	 */
	public static DicomObject getDicomObject(File file, int stopTag) throws IOException {
		DicomInputStream in = new DicomInputStream(file);
		try {
			in.setHandler(new StopTagInputHandler(stopTag));
			return in.readDicomObject();
		} finally {
			CloseUtils.safeClose(in);
		}
	}

	/**
	 * Writes the object as a Part-10 file, creating the missing parent folders. File meta
	 * information is made from the SOP class and instance when the object has none.
	 */
	public static void writeDicomObject(DicomObject dcm, File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			writeTo(dcm, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Part-10 bytes of the object, with file meta information made when it has none.
	 */
	public static byte[] toByteArray(DicomObject dcm) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(dcm, out);
		return out.toByteArray();
	}

	private static void writeTo(DicomObject dcm, OutputStream out) throws IOException {
		DicomObject obj = dcm;
		if (!dcm.contains(Tag.MediaStorageSOPClassUID) || !dcm.contains(Tag.TransferSyntaxUID)) {
			// a copy, so the caller's object is left as it was
			obj = new BasicDicomObject(dcm);
			obj.initFileMetaInformation(
					dcm.getString(Tag.SOPClassUID),
					dcm.getString(Tag.SOPInstanceUID),
					dcm.getString(Tag.TransferSyntaxUID, UID.ExplicitVRLittleEndian));
		}
		DicomOutputStream dos = new DicomOutputStream(out);
		dos.writeDicomFile(obj);
		dos.flush();
	}

	/**
	 * Part-10 bytes of a data set received by a C-STORE SCP: the preamble and file meta
	 * information made from cuid, iuid and tsuid, followed by the data set bytes exactly as they
	 * came, still encoded in tsuid.
	 */
	public static byte[] toByteArray(PDVInputStream dataStream, String cuid, String iuid,
			String tsuid) throws IOException {
		DicomObject meta = new BasicDicomObject();
		meta.initFileMetaInformation(cuid, iuid, tsuid);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DicomOutputStream dos = new DicomOutputStream(out);
		dos.writeDicomFile(meta);
		dos.flush();
		dataStream.transferTo(out);
		return out.toByteArray();
	}

	/**
	 * Parses Part-10 bytes, meta information included.
	 */
	public static DicomObject toDicomObject(byte[] bytes) throws IOException {
		DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readDicomObject();
		} finally {
			CloseUtils.safeClose(in);
		}
	}

	/**
	 * JPEG bytes of the image, as the pixel data of a JPEG Baseline encoded object.
	 */
	public static byte[] toByteArray(BufferedImage image) throws IOException {
		BufferedImage jpegable = image;
		if (image.getType() != BufferedImage.TYPE_BYTE_GRAY
				&& image.getType() != BufferedImage.TYPE_3BYTE_BGR
				&& image.getType() != BufferedImage.TYPE_INT_RGB) {
			// alpha, palette and 16-bit images are drawn into RGB first
			jpegable = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = jpegable.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(jpegable, "jpeg", out)) {
			throw new IIOException("No JPEG writer installed");
		}
		return out.toByteArray();
	}

	/**
	 * True for a Part-10 file: "DICM" after the 128-byte preamble.
	 */
	public static boolean isDicomFile(File file) {
		if (!file.isFile() || file.length() < 132) {
			return false;
		}
		byte[] head = new byte[132];
		try (InputStream in = new FileInputStream(file)) {
			int n = 0;
			while (n < head.length) {
				int r = in.read(head, n, head.length - n);
				if (r < 0) {
					return false;
				}
				n += r;
			}
		} catch (IOException e) {
			logger.warn("Cannot read " + file + ": " + e.getMessage());
			return false;
		}
		return head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M';
	}

	/**
	 * True when the file's Number of Frames is above 1; false also when it cannot be read.
	 */
	public static boolean isMultiframe(File file) {
		try {
			return getDicomObject(file, Tag.PixelData).getInt(Tag.NumberOfFrames, 1) > 1;
		} catch (IOException e) {
			logger.warn("Cannot read " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The first frame as an 8-bit grey image, in the window of the file (or the range of its
	 * pixel values).
	 */
	public static BufferedImage getPixelDataAsBufferedImage(File file) throws IOException {
		return getPixelDataAsBufferedImage(file, 0.0f, 0.0f);
	}

	/**
	 * The first frame as an 8-bit grey image (TYPE_BYTE_GRAY, backed by bytes) in the window
	 * center/width, given in modality units. A width of 0 or less takes the window of the file,
	 * or the range of its pixel values. Colour frames are turned to grey.
	 */
	public static BufferedImage getPixelDataAsBufferedImage(File file, float center, float width)
			throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("DICOM");
		if (!readers.hasNext()) {
			throw new IIOException("No DICOM image reader installed");
		}
		ImageReader reader = readers.next();
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		if (iis == null) {
			throw new IOException("Cannot open " + file);
		}
		try {
			reader.setInput(iis, false);
			DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();
			param.setWindowCenter(center);
			param.setWindowWidth(width);
			BufferedImage image = reader.read(0, param);
			if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
				return image;
			}
			BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = grey.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			return grey;
		} finally {
			reader.dispose();
			iis.close();
		}
	}

	/**
	 * HTTP GET of a WADO URL answering application/dicom. Null when the request fails or the
	 * answer is not a DICOM object.
	 */
	public static DicomObject dicomHttpRequest(String uri) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			conn.setRequestProperty("Accept", "application/dicom");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				logger.warn("WADO request answered " + code + ": " + uri);
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(body);
			}
			return toDicomObject(body.toByteArray());
		} catch (IOException e) {
			logger.warn("WADO request failed: " + uri + " " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The object of the instance sopIUID in the local archive's file set; null when it is not
	 * there or cannot be read.
	 */
	public static DicomObject findDicom(String sopIUID) {
		File file = findFile(null, sopIUID);
		if (file == null) {
			return null;
		}
		try {
			return getDicomObject(file);
		} catch (IOException e) {
			logger.warn("Cannot read " + file + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * A box holding the series of study studyUID that contains the instance sopIUID (typically
	 * the axial CT slices a structure set refers to), from the local archive's file set; null
	 * when the instance is not there.
	 */
	public static ImageBox findAxialProfile(String studyUID, String sopIUID) {
		FileSet.FileSetSerie serie = findSerie(studyUID, sopIUID);
		if (serie == null) {
			return null;
		}
		ImageBox box = new ImageBox();
		box.setSeriesInstanceUID(serie.getSerieUID());
		for (int i = 0; i < serie.getImagesCount(); i++) {
			box.addFile(new File(serie.getImage(i).getImagePath()));
		}
		box.reorderFiles();
		return box;
	}

	/** The series holding sopIUID, in study studyUID or, when null, in any study. */
	private static FileSet.FileSetSerie findSerie(String studyUID, String sopIUID) {
		LyriaDicomDirHandler.LyriaDicomDirHandlerInstance();
		FileSet fileSet = LyriaDicomDirHandler.getStaticFileSet();
		for (int p = 0; p < fileSet.getPatientsCount(); p++) {
			FileSet.FileSetPatient patient = fileSet.getPatient(p);
			for (int s = 0; s < patient.getStudiesCount(); s++) {
				FileSet.FileSetStudy study = patient.getStudy(s);
				if (studyUID != null && !studyUID.equals(study.getStudyUID())) {
					continue;
				}
				for (int r = 0; r < study.getSeriesCount(); r++) {
					FileSet.FileSetSerie serie = study.getSerie(r);
					for (int i = 0; i < serie.getImagesCount(); i++) {
						if (sopIUID.equals(serie.getImage(i).getImageUID())) {
							return serie;
						}
					}
				}
			}
		}
		return null;
	}

	private static File findFile(String studyUID, String sopIUID) {
		FileSet.FileSetSerie serie = findSerie(studyUID, sopIUID);
		if (serie == null) {
			return null;
		}
		for (int i = 0; i < serie.getImagesCount(); i++) {
			if (sopIUID.equals(serie.getImage(i).getImageUID())) {
				return new File(serie.getImage(i).getImagePath());
			}
		}
		return null;
	}
}
