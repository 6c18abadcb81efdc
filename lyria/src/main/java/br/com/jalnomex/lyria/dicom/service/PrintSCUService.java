/*
 * Drives one grayscale film print over an already open DICOM association, acting as the print
 * client. Files queued by addFiles become image box positions in order, with directories expanded
 * recursively and null entries kept as blank cells. print runs a fixed sequence: read printer
 * status, create a film session, create a film box whose response lists the image box instances,
 * fill each box with pixel data, ask the printer to print the box, then delete it. The session
 * UID, film box UID and image box UID list are fields that carry state from one step to the next,
 * so the private steps only work in that order.
 */
package br.com.jalnomex.lyria.dicom.service;

import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.device.BasicServiceDevice;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;

public class PrintSCUService extends BasicServiceDevice {
    
    /**
     * Both syntaxes offered for the print meta class are uncompressed little endian; every request
     * below is encoded in the implicit one.
     */
    public static final String[] NATIVE_LE_TS = { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian };
    /**
     * Set from the film session N-CREATE response and referenced when the film box is created.
     */
    private String             filmSessionIUID;
    /**
     * Set when the film box is created; the N-ACTION and N-DELETE both address this instance.
     */
    private String             filmBoxIUID;
    /**
     * Image box instance UIDs in the order the printer returned them; index i serves image box
     * position i+1.
     */
    private Vector<String>     imageBoxUIDs;
    /**
     * Queued inputs in print order; a file's index plus one is its image box position.
     */
    private Vector<File>       files = new Vector<File> (1,1);
    
    public PrintSCUService(String deviceName) {
        super(deviceName);
        imageBoxUIDs = new Vector<String> (1,1);
    }
    
    /**
     * Directory recursion follows listFiles, whose order the platform does not guarantee, so files
     * from one directory may land on positions in any order. A directory that cannot be listed
     * gives null children and adds nothing.
     */
    public void addFiles(File file) {
        // A null file is an empty layout cell: it keeps its position and gets no image.
        if (file != null && file.isDirectory()) {
            File []children = file.listFiles();
            for(int i = 0; children != null && i< children.length;i++)
                addFiles(children[i]);
        }
        else files.add(file);
    }

    /**
     * Offers only the grayscale print meta SOP class, as SCU, on the inherited application entity;
     * it has to be set before the association is negotiated so the print requests have an accepted
     * presentation context.
     */
    public void initTransferCapability() {
        TransferCapability []transferCapability = new TransferCapability[1];
        transferCapability[0] = new TransferCapability(
                UID.BasicGrayscalePrintManagementMetaSOPClass, 
                NATIVE_LE_TS, 
                TransferCapability.SCU);
        this.ae.setTransferCapability( transferCapability );
    }

    private void sendNGetPrinter() throws IOException, InterruptedException
    {
        // No attribute list asks for every Printer attribute the printer holds. Only the status
        // ones are required of a printer, and a printer may fail a request that names others.
        int[] tags = {};

        DimseRSP rsp = association.nget (UID.BasicGrayscalePrintManagementMetaSOPClass, "1.2.840.10008.5.1.1.16", "1.2.840.10008.5.1.1.17", tags);
        // next() waits for the single response; its dataset holds the printer attributes that were
        // read.
        rsp.next();
        DicomObject ds= rsp.getDataset();

        String printerName 	 = ds.getString (Tag.PrinterName);
        String printerStatus = ds.getString (Tag.PrinterStatus);
        String statusInfo    = ds.getString (Tag.PrinterStatusInfo);

        // NORMAL and WARNING only log; FAILURE aborts the print before any film session exists, so
        // nothing is left to delete on the printer.
        if (printerStatus.equals("NORMAL")) {
            System.out.println ("Printer ["+ printerName +"] status is NORMAL.");
        } else if (printerStatus.equals("WARNING")) {
            System.out.println ("Printer ["+ printerName +"] status is WARNING.\nPrint quality may not be optimal [" + statusInfo + "].");
        } else if (printerStatus.equals("FAILURE")) {
            String message = "Printer ["+ printerName +"] status is FAILURE.\nCannot print [" + statusInfo + "].";
            throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message);
        }
    }

    /**
     * Opens one session for a single copy at medium priority; the destination is upper-cased
     * because it is sent as a code string of upper-case terms.
     */
    private void sendNCreateFilmSession(String destination, String paper) throws IOException, InterruptedException
    {
        DicomObject ds = new BasicDicomObject();

        ds.putInt (Tag.NumberOfCopies, null, 1);
        ds.putString (Tag.PrintPriority, null, "MED");
        ds.putString (Tag.MediumType, null, paper);
        ds.putString (Tag.FilmDestination, null, destination.toUpperCase());

        ds.putString (Tag.FilmSessionLabel, null, "Lyria PACS");
        ds.putString (Tag.OwnerID, null, "Lyria PACS");

        // No instance UID is sent, so the session UID is read back from the response's Affected
        // SOP Instance UID.
        DimseRSP rsp = association.ncreate (UID.BasicGrayscalePrintManagementMetaSOPClass, UID.BasicFilmSessionSOPClass, "", ds, UID.ImplicitVRLittleEndian);
        rsp.next();

        filmSessionIUID = rsp.getCommand().getString (Tag.AffectedSOPInstanceUID);
        int status = rsp.getCommand().getInt (Tag.Status);

        // Only success and the 0xB600 warning are logged; the session UID is kept whatever the
        // status.
        switch (status)
        {
            case Status.Success : System.out.println ("Film session successfully created."); break;
            case 0xB600         : System.out.println ("Film session created. Memory allocation not supported."); break;
        }
    }

    /**
     * Needs filmSessionIUID from sendNCreateFilmSession. Example: cols 3 and rows 2 give display
     * format STANDARD\3,2, a film of six image boxes, and the printer answers with six image box
     * references that fill imageBoxUIDs.
     */
    public void sendNCreateFilmBox(String orientation, String size, int cols, int rows) throws IOException, InterruptedException
    {
        DicomObject ds = new BasicDicomObject();

        ds.putString (Tag.ImageDisplayFormat, null, "STANDARD\\" + cols + "," + rows);
        ds.putString (Tag.FilmOrientation, null, orientation.toUpperCase());
        // Film sizes are defined terms without blanks: "14IN x 17IN" goes as "14INX17IN".
        ds.putString (Tag.FilmSizeID, null, size.replace(" ", "").toUpperCase());

        // Referenced Film Session Sequence
        DicomElement filmSessionSeq = ds.putSequence (Tag.ReferencedFilmSessionSequence);

        DicomObject filmSessionItem = new BasicDicomObject();
        filmSessionItem.putString (Tag.ReferencedSOPClassUID, null, UID.BasicFilmSessionSOPClass);
        filmSessionItem.putString (Tag.ReferencedSOPInstanceUID, null, filmSessionIUID);
        filmSessionSeq.addDicomObject (filmSessionItem);

        DimseRSP rsp = association.ncreate (UID.BasicGrayscalePrintManagementMetaSOPClass, UID.BasicFilmBoxSOPClass, "", ds, UID.ImplicitVRLittleEndian);
        rsp.next();

        // Clearing drops boxes of an earlier film box, so positions map into the film box just
        // created.
        if (imageBoxUIDs.isEmpty() == false)
        {
        	imageBoxUIDs.clear();
        }

        DicomObject dataset = rsp.getDataset();
        // A missing dataset or sequence leaves the list empty.
        DicomElement imageBoxSeq = dataset == null ? null : dataset.get (Tag.ReferencedImageBoxSequence);
        for (int i=0; imageBoxSeq != null && i<imageBoxSeq.countItems(); i++)
        {
            DicomObject item = imageBoxSeq.getDicomObject (i);
            String cuid = item.getString (Tag.ReferencedSOPClassUID);
            String iuid = item.getString (Tag.ReferencedSOPInstanceUID);
            // References of any other class are skipped and take no position, so grayscale boxes
            // keep their order.
            if (cuid.equals(UID.BasicGrayscaleImageBoxSOPClass) == true) this.imageBoxUIDs.add (iuid);
        }

        filmBoxIUID = rsp.getCommand().getString (Tag.AffectedSOPInstanceUID);
        int status = rsp.getCommand().getInt (Tag.Status);

        // 0xB605 only logs; 0xC616 becomes a processing failure thrown to the caller of print.
        switch (status)
        {
            case Status.Success                                : System.out.println ("Film box successfully created."); break;
            case 0xB605                                        : System.out.println ("Requested Min Density or Max Density outside of printer\u0092s operating range.\nThe printer will use its respective minimum or maximum density value instead."); break;
            case 0xC616                                        : String message = "There is an existing Film Box that has not been printed and N-ACTION at the Film Session level is not supported. A new Film Box will not be created when a previous Film Box has not been printed."; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message);
        }
    }

    /**
     * param carries ImageBoxPosition as a 1-based decimal string and Polarity; print supplies both
     * for each file.
     */
    private void sendNSetImageBox(Properties param, File dicomFile) throws IOException, InterruptedException
    {
        int    position = Integer.parseInt (param.getProperty ("ImageBoxPosition"));
        String boxIUID = "";

        // Position 1 picks index 0; a position past the end of the list leaves boxIUID empty.
        for (int i=0; i<imageBoxUIDs.size(); i++)
            if (position == i+1)
            {
                boxIUID = imageBoxUIDs.get (i);
                break;
            }

        // Decodes the file's pixels into a BufferedImage; the cast below requires that image to be
        // backed by a byte buffer.
        BufferedImage image = DicomUtils.getPixelDataAsBufferedImage(dicomFile, 0.0f, 0.0f); 

        DataBufferByte imageBytes = (DataBufferByte) image.getRaster().getDataBuffer();

        int colorComponents = image.getColorModel().getNumColorComponents();
		int bitsPerPixel = image.getColorModel().getPixelSize();
		// Example: an 8-bit gray image has pixel size 8 and one component, so bits allocated, bits
		// stored and high bit become 8, 8 and 7.
		int bitsAllocated = bitsPerPixel / colorComponents;
		int samplesPerPixel = colorComponents;

        // Rows and columns come from the file header, while the sample layout comes from the
        // decoded image: rendered 8-bit gray, so unsigned MONOCHROME2.
        DicomObject dicom = DicomUtils.getDicomObject(dicomFile, Tag.BitsAllocated);
        DicomObject ds = new BasicDicomObject();

        ds.putInt (Tag.ImageBoxPosition, null, position);
        ds.putString (Tag.Polarity, null, param.getProperty ("Polarity"));

        DicomElement imageSeq = ds.putSequence (Tag.BasicGrayscaleImageSequence);

        DicomObject imageItem = new BasicDicomObject();
        imageItem.putInt (Tag.SamplesPerPixel, null, samplesPerPixel);
        imageItem.putString (Tag.PhotometricInterpretation, null, "MONOCHROME2");
        // The header's rows and columns must match the decoded raster, because the pixel bytes
        // sent are the raster's own, rows times columns of them for 8-bit gray.
        imageItem.putInt (Tag.Rows, null, dicom.getInt(Tag.Rows));
        imageItem.putInt (Tag.Columns, null, dicom.getInt(Tag.Columns));
        imageItem.putInt (Tag.BitsAllocated, null, bitsAllocated);
        imageItem.putInt (Tag.BitsStored, null, bitsAllocated);
        imageItem.putInt (Tag.HighBit, null, bitsAllocated - 1);
        imageItem.putInt (Tag.PixelRepresentation, null, 0);
        imageItem.putBytes (Tag.PixelData, null, imageBytes.getData());

        // The aspect ratio is copied as its two values joined by a backslash when the header has
        // it; otherwise the attribute is left out.
        String[] par = dicom.getStrings(Tag.PixelAspectRatio); 
        if (par != null)
        {
          imageItem.putString (Tag.PixelAspectRatio, null, par[0] + "\\" + par[1]);
        }

        imageSeq.addDicomObject (imageItem);

        DimseRSP rsp = association.nset (UID.BasicGrayscalePrintManagementMetaSOPClass,
                UID.BasicGrayscaleImageBoxSOPClass, boxIUID, ds, UID.ImplicitVRLittleEndian);
        rsp.next();
        int status = rsp.getCommand().getInt (Tag.Status);

        // Warnings only log and the image stays in its box; the three failure codes throw, which
        // skips the remaining boxes and the print action.
        switch (status)
        {
            case Status.Success                                : System.out.println ("Image successfully stored in Image Box."); break;
            case 0xB604                                        : System.out.println ("Warning Image size larger than image box size, the image has been demagnified."); break;
            case 0xB605                                        : System.out.println ("Requested Min Density or Max Density outside of printer\u0092s operating range. The printer will use its respective minimum or maximum density value instead."); break;
            case 0xB609                                        : System.out.println ("Image size is larger than the Image Box size. The Image has been cropped to fit."); break;
            case 0xB60A                                        : System.out.println ("Image size or Combined Print Image size is larger than the Image Box size. The Image or Combined Print Image has been decimated to fit."); break;
            case 0xC603                                        : String message = "Image size is larger than image box size."; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message);
            case 0xC605                                        : String message2 = "Insufficient memory in printer to store the image."; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message2);
            case 0xC613                                        : String message3 = "Combined Print Image size is larger than the Image Box size."; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message3);
        }
    }

    /**
     * Prints the film box addressed by filmBoxIUID with action type 1; each listed outcome is
     * logged and also shown to the user in a dialog with localized text.
     */
    private void sendNActionFilmBox() throws IOException, InterruptedException
    {
        DimseRSP rsp = association.naction (UID.BasicGrayscalePrintManagementMetaSOPClass,
                UID.BasicFilmBoxSOPClass, filmBoxIUID, 1, null, UID.ImplicitVRLittleEndian);
        rsp.next();
        int status = rsp.getCommand().getInt (Tag.Status);        

        switch (status)
        {
            case Status.Success                                : System.out.println ("Film accepted for printing."); GUIMessageDlg.showInformationMessage(null,
            		LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.successSending"));  break;
            case 0xB603                                        : System.out.println ("Film Box SOP Instance hierarchy does not contain Image Box SOP Instances (empty page)"); GUIMessageDlg.showWarningMessage(null,
            		LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.emptyPage")); break;
            case 0xB604                                        : System.out.println ("Image size is larger than image box size, the image has been demagnified."); GUIMessageDlg.showWarningMessage(null,
            		LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.imageLarger")); break;
            case 0xB609                                        : System.out.println ("Image size is larger than the Image Box size. The Image has been cropped to fit."); GUIMessageDlg.showWarningMessage(null,
            		LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.imageLargerCropped")); break;
            case 0xB60A                                        : System.out.println ("Image size or Combined Print Image size is larger than the Image Box size. Image or Combined Print Image has been decimated to fit."); GUIMessageDlg.showWarningMessage(null,
            		LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.imageLargerDecimated")); break;
            case 0xC602                                        : String message = "Unable to create Print Job SOP Instance; print queue is full"; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message);
            case 0xC613                                        : String message2 = "Combined Print Image size is larger than the Image Box size"; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message2);
            case 0xC603                                        : String message3 = "Image size is larger than image box size"; throw new DicomServiceException(rsp.getCommand(), Status.ProcessingFailure, message3);
        }
    }

    /**
     * A non-success status only logs, so a failed delete does not fail the print.
     */
    private void sendNDeleteFilmBox() throws IOException, InterruptedException
    {
        DimseRSP rsp = association.ndelete (UID.BasicGrayscalePrintManagementMetaSOPClass, UID.BasicFilmBoxSOPClass, filmBoxIUID);
        rsp.next();
        int status = rsp.getCommand().getInt (Tag.Status);        

        switch (status)
        {
            case Status.Success                                       : System.out.println ("Film Box deleted."); break;
            default                                                   : System.out.println ("Could not delete Film Box."); break;
        }
    }

    /**
     * Each call opens a new film session and film box on a fixed paper type. Example: files [a,
     * null, b] fill positions 1 and 3 and leave 2 blank. A thrown DicomServiceException stops the
     * sequence before the film box is deleted.
     */
    public void print (String destination, String orientation, String size,
            int cols, int rows) throws IOException, InterruptedException {

        sendNGetPrinter();
        sendNCreateFilmSession (destination, "MAMMO BLUE FILM");
        sendNCreateFilmBox (orientation, size, cols, rows);
        for (int i=0; i<files.size(); i++) {
            // A fresh Properties per file carries that file's position and NORMAL polarity.
            Properties p = new Properties(); 
            p.put ("ImageBoxPosition", (i+1) + "");
            p.put("Polarity", "NORMAL"); 
            if (files.get (i) != null)
                sendNSetImageBox (p, files.get (i));
        }
        sendNActionFilmBox();
        sendNDeleteFilmBox();

    }
}
