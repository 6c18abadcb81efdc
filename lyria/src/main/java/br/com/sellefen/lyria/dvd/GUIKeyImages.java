/*
 * Shows captured canvases as key-image boxes, with a Browse tab for laying them out and a Preview
 * tab for one image, and sends them as DICOM files to a configured AE. The Send button rebuilds a
 * popup with one item per configured destination. Choosing one runs sendSelectedItems, which
 * converts each box into a Secondary Capture file in one new series and passes the files, with the
 * chosen AE title, host and port, to GUITransfer. The files vector is shared state: each send
 * clears it, and encapsuleKeyImage fills it in box order. A "preview-box" notification from the
 * layout manager switches to the Preview tab.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.gui.custom.AbstractJFrame;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.keyImages.KeyImageBox;
import br.com.jalnomex.lyria.viewer.keyImages.KeyImageLayoutManager;
import br.com.jalnomex.lyria.viewer.keyImages.KeyImagePreview;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI for the configuration of the Key-Images
 */

public class GUIKeyImages extends AbstractJFrame implements ActionListener,
		NotificationListener {

	private static Logger log = LoggerFactory.getLogger(GUIKeyImages.class);

	// ///////////////////////////////////////////
	// attributes

	private static final long serialVersionUID = 1L;

	/**
	 * List of keyimageBox
	 */
	private Vector<KeyImageBox> keyImagesVector;

	private JToolBar toolbar;

	private JButton toolbarSaveButton;

	/**
	 * Main panel to configure the keyimages from the list
	 */

	private KeyImageLayoutManager keyImageLayoutManager;

	private String studyUID;

	/**
	 * TABBED PANE
	 * 
	 */
	private JTabbedPane tabbedPane;

	/**
	 * Single key-image preview
	 */
	private KeyImagePreview keyImagePreview;

	private JPopupMenu sendPopUpMenu;

	private JButton sendButton;

	/**
	 * DICOM files produced by the current send, in box order; sendSelectedItems clears it before
	 * each run.
	 */
	private Vector<File> files;

	/**
	 * Builds the frame and shows it at once. The toolbar is created first so the send button
	 * exists when the content pane is filled.
	 */
	public GUIKeyImages(String studyUID, Vector<CaptureCanvas> keyImages) throws SQLException, IOException {
		super(LyriaLanguage.getString("lyria.gui.GUIKeyImages.frameTitle"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		createToolBar();

		this.studyUID = studyUID;

		// vector of the Image-boxes shown in the layout manager

		this.keyImagesVector = new Vector<KeyImageBox>(1, 1);
		// Each box records its position in the list. encapsuleKeyImage uses the same index to find
		// the box, name its temporary JPEG and set its instance number.
		for (int i = 0; i < keyImages.size(); i++) {
			KeyImageBox keyBox = new KeyImageBox(keyImages.get(i));
			keyBox.setDatabasePkIndex(i);
			keyImagesVector.add(keyBox);
		}

		files = new Vector<File>();

		/**
		 * TAB PANES
		 * 
		 */
		tabbedPane = new JTabbedPane();

		keyImagePreview = new KeyImagePreview();

		// KEY IMAGE LAYOUT MANAGER
		keyImageLayoutManager = new KeyImageLayoutManager(keyImagesVector,
				keyImagePreview);
		// The frame listens so the layout manager can ask for the Preview tab through
		// handleNotification.
		keyImageLayoutManager.addNotificationListener(this);

		tabbedPane.add(keyImageLayoutManager, "Browse");
		tabbedPane.add(keyImagePreview, "Preview");

		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame takes 80% of each screen dimension, e.g. 1920x1080 gives 1536x864.
		int width = (int) (screen.getWidth() / 1.25);
		int height = (int) (screen.getHeight() / 1.25);
		setSize(width, height);
		setLocationRelativeTo(null);
		setVisible(true);

	}

	private void createToolBar() {
		toolbar = new JToolBar();

		// This frame is the button's action listener, so its clicks reach actionPerformed.
		sendButton = GUIUtils.createNewJButton(LyriaLanguage
				.getString("lyria.gui.GUISearchPanel.sendButton"),
				110,
				40,
				"/img/search-toolbar-send.png", null, null, this);

		toolbar.add(sendButton);
	}

	// ////////////////////////////////////////
	// implements the action listener

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(this.toolbarSaveButton)) {

		}

		if (e.getSource().equals(this.sendButton)) 
			{
			
				// The popup is rebuilt on every click from the current LyriaSourceAEs entries.
				createSendPopPup();
			
				return;
		
		}

	}

	/**
	 * Encapsule the key image
	 * 
	 * @param pathFile
	 * @param index
	 * @param seriesInstanceUID
	 */
	public void encapsuleKeyImage(String pathFile, int index,
			String seriesInstanceUID) throws IOException {

		// Writes the box at index as a JPEG-LS temp file under tmp and builds a Secondary Capture
		// header with patient and study fields copied from the DICOM file at pathFile. It then
		// appends the temp file as one encapsulated pixel fragment to tmp/image-<new SOP UID>.dcm.
		// The result is added to files only if every step succeeds; an IOException propagates to
		// the caller.
		CaptureCanvas canvas = this.keyImagesVector.get(index).getCanvas();
		
		BufferedImage jpegImage = canvas.getImage();
		new File("tmp").mkdirs();
		// The temp name depends only on the index, so a later call with the same index reuses it;
		// it is deleted once the DICOM file is written.
		ImageIO.write(jpegImage, "jpeg-ls", new File("tmp/key"+index+".jpg"));
		File jpgSource = new File("tmp/key"+index+".jpg");
		
		// obtain the information for the jpeg: bits allocated , samples per
		// pixel

		int colorComponents = jpegImage.getColorModel().getNumColorComponents();
		int bitsPerPixel = jpegImage.getColorModel().getPixelSize();
		// Bits per sample are the pixel size split evenly over the color components, e.g. a 24-bit
		// RGB image gives 24 / 3 = 8 bits allocated and stored, and a high bit of 7.
		int bitsAllocated = bitsPerPixel / colorComponents;
		int samplesPerPixel = colorComponents;

		// obtain the information for the dicom image

		File file = new File(pathFile);
		DicomObject dicomHeader = DicomUtils.getDicomObject(file);

		DicomObject dicom = new BasicDicomObject();
		dicom.putString(Tag.PatientName, null,
				dicomHeader.getString(Tag.PatientName));
		dicom.putString(Tag.PatientID, null,
				dicomHeader.getString(Tag.PatientID));
		dicom.putDate(Tag.PatientBirthDate, null,
				dicomHeader.getDate(Tag.PatientBirthDate));
		dicom.putString(Tag.PatientSex, null,
				dicomHeader.getString(Tag.PatientSex));
		dicom.putString(Tag.AccessionNumber, null,
				dicomHeader.getString(Tag.AccessionNumber));
		dicom.putString(Tag.StudyID, null, dicomHeader.getString(Tag.StudyID));
		dicom.putString(Tag.StudyDescription, null,
				dicomHeader.getString(Tag.StudyDescription));
		// All key images share series number 1000 and the caller's series UID. Instance numbers
		// start at 1, so index 0 becomes instance 1.
		dicom.putInt(Tag.SeriesNumber, null, 1000);

		dicom.putInt(Tag.InstanceNumber, null, index + 1);
		dicom.putDate(Tag.StudyDate, null, new Date());
		dicom.putDate(Tag.StudyTime, null, new Date());
		dicom.putDate(Tag.SeriesDate, null, new Date());
		dicom.putDate(Tag.SeriesTime, null, new Date());
		dicom.putString(Tag.SeriesDescription, null, "Key Images");
		dicom.putString(Tag.StudyInstanceUID, null,
				dicomHeader.getString(Tag.StudyInstanceUID));
		dicom.putString(Tag.SeriesInstanceUID, null, seriesInstanceUID);
		// Each call creates a new SOP instance UID, which also names the output file, so output
		// file names differ between calls.
		String iUID = UIDUtils.createUID();
		dicom.putString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
		dicom.putString(Tag.SOPClassUID, null, UID.SecondaryCaptureImageStorage);
		dicom.putString(Tag.SOPInstanceUID, VR.UI, iUID);
		dicom.putString(Tag.Modality, null, "SC");
		dicom.putInt(Tag.SamplesPerPixel, null, samplesPerPixel);
		dicom.putString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		dicom.putInt(Tag.Rows, null, jpegImage.getHeight());
		dicom.putInt(Tag.Columns, null, jpegImage.getWidth());
		dicom.putInt(Tag.BitsAllocated, null, bitsAllocated);
		dicom.putInt(Tag.BitsStored, null, bitsAllocated);
		dicom.putInt(Tag.HighBit, null, bitsAllocated - 1);
		dicom.putInt(Tag.PixelRepresentation, null, 0);

		// The file meta information declares JPEG-LS Lossless as the transfer syntax, the same
		// format the temp image was written in.
		dicom.initFileMetaInformation(UID.JPEGLSLossless);

		File f = new File("tmp/image-" + iUID + ".dcm");
		FileOutputStream fos = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DicomOutputStream dos = new DicomOutputStream(bos);
		FileInputStream fis = null;
		try {
		dos.writeDicomFile (dicom);
		// Pixel Data is written last because its tag sorts after every element set above. The
		// length -1 marks it as undefined length, closed by the sequence delimiter below.
		dos.writeHeader(Tag.PixelData, VR.OB, -1);

		// empty basic offset table followed by the single jpeg fragment
		dos.writeHeader(Tag.Item, null, 0);
		int jpgLen = (int) jpgSource.length();
		// Fragment lengths must be even, so an odd length is rounded up, e.g. 1001 bytes gives
		// 1002, and one zero pad byte follows the data.
		dos.writeHeader(Tag.Item, null, (jpgLen + 1) & ~1);
		fis = new FileInputStream(jpgSource);
		BufferedInputStream bis = new BufferedInputStream(fis);
		DataInputStream dis = new DataInputStream(bis);
		byte[] buffer = new byte[65536];
		int bytesRead;
		while ((bytesRead = dis.read(buffer)) > 0) {
			dos.write(buffer, 0, bytesRead);
		}
		if ((jpgLen & 1) != 0)
			dos.write(0);
		dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} finally {
			try {
				// Closing the DICOM stream first flushes the buffered output. The input stream is
				// closed next, and the temp JPEG is removed even if writing failed.
				dos.close();
			} finally {
				if (fis != null)
					fis.close();
				// The temporary JPEG is deleted after the streams are closed.
				jpgSource.delete();
			}
		}
		
		files.add(f);

	}

	// /////////////////////////////////////////////
	// send the images to the PACS

	private void createSendPopPup() {
		// Each item's name stores its destination index as "<index>:MenuItem". The listener splits
		// it on ':' to get the index back, e.g. "2:MenuItem" gives 2.
		sendPopUpMenu = new JPopupMenu();
		for (int i = 0; i < LyriaSourceAEs.getItemCount(); i++) 
		    {
			String itemDesc = LyriaLanguage.getString("lyria.gui.GUISearchPanel.send.to");

		    itemDesc += " " + LyriaSourceAEs.getDescription(i);
		    JMenuItem menuItem = new JMenuItem(itemDesc, new ImageIcon(
					GUIKeyImages.class
							.getResource("/img/search-toolbar-send.png")));
		
	    menuItem.setName(i + ":MenuItem");
		menuItem.addActionListener(new ActionListener() 
		   {
		    @Override
		    public void actionPerformed(ActionEvent e)
		      {
		        JMenuItem item = (JMenuItem) e.getSource();
		        String[] name = item.getName().split(":");
				int index = Integer.parseInt(name[0]);
				try {
					sendSelectedItems(index);
				} catch (Exception ex) {
					log.error("Error sending key images to the server", ex);
				}
			}
		  });
		sendPopUpMenu.add(menuItem);
	  }
		// Opened at y 40, just below the 40-pixel-high send button.
		sendPopUpMenu.show(sendButton, 0, 40);
   }

	/**
	 * The header source is the first image of the study's first series, so every key image gets
	 * that file's patient and study fields. A failure on any image stops the send and is shown in
	 * an error dialog, which also writes to the GUI log. GUITransfer is created only after every
	 * image is converted.
	 */
	private void sendSelectedItems(int aetIndex) {
		try 
			{
				// The key images are encapsulated into one new series, with the patient and study
				// of the study's first file.
				files.clear();
				String seriesUID = UIDUtils.createUID();
				String studyFile = LyriaDicomDirHandler.getFileSetStudy(studyUID).getSerie(0).getImage(0).getImagePath();
				for (int i = 0; i < keyImagesVector.size(); i++)
					encapsuleKeyImage(studyFile, i, seriesUID);
				System.out.println(files.size());
				// The AE title, host and port are read at the same index as the chosen menu item.
				String destAet = LyriaSourceAEs.getAE(aetIndex);
				String destHostname = LyriaSourceAEs.getHostname(aetIndex);
				int destPort = LyriaSourceAEs.getPort(aetIndex);

				new GUITransfer(files, destAet, destHostname, destPort);
		    } 
		catch (Exception ex)
			{
				GUIMessageDlg
					.showErrorMessage(
						null,
						LyriaLanguage
								.getString("lyria.gui.GUISearchPanel.send.messageDialog.sendError")
								+ "\n" + ex.getMessage());
				ex.printStackTrace();
		    }
	   }

	
	// ////////////////////////////////////////////
	/**
	 * Implements the @NotificationListener
	 */

	@Override
	public void handleNotification(Notification notification, Object handback) {
		String message = notification.getMessage();
		// Tab 1 is the Preview tab, the second tab added in the constructor.
		if (message.equals("preview-box"))
			this.tabbedPane.setSelectedIndex(1);

	}

}
