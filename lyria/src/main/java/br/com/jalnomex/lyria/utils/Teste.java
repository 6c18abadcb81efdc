/*
 * Wraps a JPEG file in a DICOM secondary-capture file as encapsulated pixel data, copying the
 * compressed bytes unchanged. The image is decoded only to read its size and colour layout, which
 * set the image attributes. Patient, study and series attributes get placeholder text, the current
 * date and fresh UIDs. The dataset and its file meta information are written first, then the pixel
 * data element is built by hand, so the order of writes below must be kept.
 */
package br.com.jalnomex.lyria.utils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

public class Teste {

    /**
     * Wraps a JPEG file as encapsulated pixel data in a secondary capture DICOM file.
     */
    public static void main(String[] args) {
        File dcmDestination = new File("c:/temp/picture.dcm");
        File jpgSource = new File("c:/temp/picture.jpg");
                
        BufferedImage jpegImage = null;
        try {
            jpegImage = ImageIO.read(jpgSource);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        
        // ImageIO.read returns null when no installed reader recognises the file, so an
        // unsupported format ends the program with no output.
        if (jpegImage == null) {
            return;
        }
        
        // A typical colour JPEG reports 24 bits over 3 components, giving 8 bits allocated and 3
        // samples; an 8-bit greyscale one gives 8 bits and 1 sample.
        int colorComponents = jpegImage.getColorModel().getNumColorComponents();
        int bitsPerPixel = jpegImage.getColorModel().getPixelSize();
        int bitsAllocated = (bitsPerPixel / colorComponents);
        int samplesPerPixel = colorComponents;
        

        // to fill in
        DicomObject dicom = new BasicDicomObject();
        dicom.putString(Tag.PatientName, null, "PATIENT_NAME");
        dicom.putString(Tag.PatientID, null, "PATIENT_ID");
        dicom.putDate(Tag.PatientBirthDate, null, new Date());
        dicom.putString(Tag.PatientSex, null, "M");
        dicom.putString(Tag.AccessionNumber, null, "ACC_NUMBER");

        // to fill in
        dicom.putString(Tag.StudyID, null, "STUDY_ID");
        dicom.putString(Tag.StudyDescription, null, "STUDY_DESCRIPTION");

        // to fill in
        dicom.putInt(Tag.SeriesNumber, null, 1);
        dicom.putInt(Tag.InstanceNumber, null, 1);


        // maybe we have that info in the JPG itself?
        dicom.putDate(Tag.StudyDate, null, new Date());
        dicom.putDate(Tag.StudyTime, null, new Date());
        dicom.putDate(Tag.SeriesDate, null, new Date());
        dicom.putDate(Tag.SeriesTime, null, new Date());
        
        // to fill in
        dicom.putString(Tag.SeriesDescription, null, "SERIES_DESCRIPTION");
        dicom.putString(Tag.StudyInstanceUID, null, UIDUtils.createUID());
        dicom.putString(Tag.SeriesInstanceUID, null, UIDUtils.createUID());

        dicom.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());

        // to fill in
        dicom.putString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
        dicom.putString(Tag.SOPClassUID, null, UID.SecondaryCaptureImageStorage);

        // to fill in
        dicom.putString(Tag.Modality, null, "SC");

        // to fill in. Must match JPG data!
        dicom.putInt(Tag.SamplesPerPixel, null, samplesPerPixel);
        dicom.putString(Tag.PhotometricInterpretation, VR.CS, samplesPerPixel == 3 ? "YBR_FULL_422" : "MONOCHROME2");
        dicom.putInt(Tag.Rows,                 null,  jpegImage.getHeight());
        dicom.putInt(Tag.Columns,              null,  jpegImage.getWidth());

        // to fill in. Must match JPG data!
        dicom.putInt(Tag.BitsAllocated,        null, bitsAllocated);
        dicom.putInt(Tag.BitsStored,           null, bitsAllocated);
        // Stored bits equal allocated bits, so the high bit is the top bit of each sample, 7 for
        // 8-bit samples; representation 0 marks samples unsigned.
        dicom.putInt(Tag.HighBit,              null, bitsAllocated - 1);
        dicom.putInt(Tag.PixelRepresentation,  null, 0);
        
        // This runs after the SOP Class and Instance UIDs are set, because the meta information
        // takes them from the dataset; JPEGBaseline1 declares the pixel data as baseline JPEG.
        dicom.initFileMetaInformation(UID.JPEGBaseline1);

        try {
            FileOutputStream fos = new FileOutputStream(dcmDestination);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DicomOutputStream dos = new DicomOutputStream(bos);

            
            dos.writeDicomFile(dicom);
            // Encapsulated pixel data needs the undefined length -1; its first item, with length
            // 0, is an empty basic offset table.
            dos.writeHeader(Tag.PixelData, VR.OB, -1);
            dos.writeHeader(Tag.Item, null, 0);

            // write JPG length, making sure we pad to an even size
            int jpgLen = (int) jpgSource.length();
            // Item lengths must be even: a 1001-byte JPEG gives 1002 & ~1 = 1002, a 1000-byte one
            // stays 1000.
            dos.writeHeader(Tag.Item, null, (jpgLen + 1) & ~1);

            // write JPG data
            FileInputStream fis = new FileInputStream(jpgSource);
            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bis);
            byte[] buffer = new byte[0x10000];

            for (int b; (b = dis.read(buffer)) > 0;) {
                dos.write(buffer, 0, b);
            }
            dis.close();

            // did we read an odd number? -> pad to even
            if ((jpgLen & 1) != 0) {
                dos.write(0);
            }

            // The delimiter ends the undefined-length pixel data element; without it a reader
            // cannot tell where the fragments stop.
            dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
            dos.close(); // flush and close

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
