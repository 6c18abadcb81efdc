/*
 * Turns a set of image files into one multiframe DICOM file, and offers a decode that hands a
 * video to FFMpeg for frame extraction. encodeMultiframe reads the first frame to size a header
 * built by createDicomHeader. It passes that header as stream metadata to a dcm4che2 DICOM ImageIO
 * writer, then appends each frame in array order as one image of the sequence. The header declares
 * a Secondary Capture object with a JPEG baseline transfer syntax. Study, series and instance UIDs
 * are newly generated on each call, so two runs on the same frames give different identifiers.
 */
package br.com.jalnomex.lyria.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.imageio.plugins.dcm.DicomStreamMetaData;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageWriterSpi;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFMpegDicomEncoder {
	
	private static Logger log = LoggerFactory.getLogger(FFMpegDicomEncoder.class);
	
	/**
	 * Blocks until ffmpeg exits, and the PNG frames land in the file's parent folder. A failure to
	 * start ffmpeg is logged and not rethrown.
	 */
	public void decode(File file) {
		try {
			new FFMpeg().decode(file);
		} catch (IOException e) {
			log.error("[FFMpeg Encoder] Failed to decode video file", e);
		}
	}
	
    /**
     * sampleFrame supplies only the size and pixel layout for all frames; numberOfFrames sets
     * NumberOfFrames and the trim range.
     */
    public DicomObject createDicomHeader(BufferedImage sampleFrame, int numberOfFrames) {
    	
    	// Alpha is not counted, so an ARGB frame still gives 3 components and 3 samples per pixel.
    	int colorComponents = sampleFrame.getColorModel().getNumColorComponents();
    	int bitsPerPixel = sampleFrame.getColorModel().getPixelSize();
    	
    	// Bits per sample = size of the first colour component. A 24-bit RGB frame gives 8
    	// bits, 3 samples and high bit 7. An 8-bit grey frame gives 8 bits and 1 sample.
    	int bitsAllocated = sampleFrame.getColorModel().getComponentSize(0);
    	int samplesPerPixel = colorComponents;
    	
        DicomObject dicom = new BasicDicomObject();
        
        dicom.putString(Tag.PatientName, null, "SAMUCS^DEV"); //patient name        
        dicom.putString(Tag.PatientID, null, "1234ID"); //patient id        
        // Birth, study and series dates are all the moment of the call.
        dicom.putDate(Tag.PatientBirthDate, null, new Date()); //patient birthdate        
        dicom.putString(Tag.PatientSex, null, "M"); //patient sex        
        
        dicom.putString(Tag.AccessionNumber, null, "1234AC"); //accession number
        dicom.putString(Tag.StudyID, null, "1"); //study id                
        dicom.putString(Tag.StudyDescription, null, "MULTIFRAME STUDY"); //study description        
        dicom.putDate(Tag.StudyDate, null, new Date()); //study date
        dicom.putDate(Tag.StudyTime,null,new Date()); //study time        
        dicom.putInt(Tag.SeriesNumber, null, 1); //series number        
        dicom.putDate(Tag.SeriesDate, null, new Date()); //series date
        dicom.putDate(Tag.SeriesTime, null, new Date()); //series time                
        dicom.putString(Tag.SeriesDescription, null, "MULTIFRAME SERIES"); //series description        
        dicom.putString(Tag.Modality, null, "SC"); //modality
        dicom.putInt(Tag.InstanceNumber, null, 1); //instance number        
        dicom.putInt(Tag.SamplesPerPixel, null, samplesPerPixel); //pixel samples per pixel        
        // One sample gives MONOCHROME2; a three-sample colour frame is labelled YBR_FULL_422, the
        // colour form JPEG baseline stores.
        dicom.putString(Tag.PhotometricInterpretation,VR.CS, samplesPerPixel == 1 ? "MONOCHROME2" : "YBR_FULL_422"); //color interpretation
        dicom.putInt(Tag.Rows, null, sampleFrame.getHeight()); //image height
        dicom.putInt(Tag.Columns, null, sampleFrame.getWidth()); //image width
        dicom.putInt(Tag.BitsAllocated, null, bitsAllocated); //bitsAllocated        
        dicom.putInt(Tag.BitsStored, null, bitsAllocated); //bits stored        
        dicom.putInt(Tag.HighBit, null, bitsAllocated - 1); //high bit
        // 0 marks the samples as unsigned.
        dicom.putInt(Tag.PixelRepresentation, null, 0); //pixel representation
        dicom.putString(Tag.SOPClassUID, null, "1.2.840.10008.5.1.4.1.1.7"); //SOPClass UID (secondary capture)
        dicom.putString(Tag.StudyInstanceUID,null,UIDUtils.createUID()); //study instance UID
        dicom.putString(Tag.SeriesInstanceUID,null,UIDUtils.createUID()); //series instance UID
        dicom.putString(Tag.SOPInstanceUID,VR.UI,UIDUtils.createUID()); //SOP UID  		        
        // With 90 frames the trim range is 1 to 90, covering the whole sequence.
        dicom.putInt(Tag.StartTrim,null,1); //start trim        
        dicom.putInt(Tag.StopTrim,null,numberOfFrames); //stop trim        
        // 33.33 ms per frame is 1000 / 30, the 30 frames per second at which FFMpeg.decode
        // extracts.
        dicom.putString(Tag.FrameTime,null,"33.33"); //frame duration
        dicom.putString(Tag.FrameDelay,null,"0.0"); //frame delay
        dicom.putInt(Tag.NumberOfFrames,null,numberOfFrames); //number of frames        
        dicom.putInt(Tag.RecommendedDisplayFrameRate,null, 3); //recommended display frame rate        
        // The value is the FrameTime tag itself, telling readers that frames advance by FrameTime.
        dicom.putInt(Tag.FrameIncrementPointer,null,Tag.FrameTime); //frame increment pointer (frame time)        
        dicom.putString(Tag.SpecificCharacterSet,VR.CS,"ISO_IR 100"); //character set        
        
        //initialize metadata        
        dicom.initFileMetaInformation("1.2.840.10008.1.2.4.50"); //transfer Syntax: JPEG baseline
        
        return dicom;
    }
    
    /**
     * frames must hold at least one file: frames[0] is read for the header, so an empty array
     * throws before anything is written. Rows and Columns come from frames[0] only.
     */
    public void encodeMultiframe(File[] frames, File dest) throws IOException {
        
    	log.info("[FFMpeg Encoder] Creating Multiframe File...");
    	    	
        ImageWriter writer = new DicomImageWriterSpi().createWriterInstance();
        FileImageOutputStream output = new FileImageOutputStream(dest);
        try {
        writer.setOutput(output);
        
        BufferedImage sample = ImageIO.read(frames[0]);
        DicomObject ds = createDicomHeader(sample, frames.length);
        // The header must be set in this metadata and passed to prepareWriteSequence before any
        // writeToSequence call; endWriteSequence then finishes the file.
        DicomStreamMetaData writeMeta = (DicomStreamMetaData) writer.getDefaultStreamMetadata(null);
        
        writeMeta.setDicomObject(ds);
        writer.prepareWriteSequence(writeMeta);
        
        log.info("[FFMpeg Encoder] Start of Write Sequence...");
        
        for (int i=0; i<frames.length; i++) {        	
        	log.info("[FFMpeg Encoder] Encoding frame # " + (i+1));        	
        	// Each frame is read again from disk here, so frames[0] is decoded twice.
        	BufferedImage frame = ImageIO.read(frames[i]);            
            IIOImage iioimage = new IIOImage(frame, null, null);              
            writer.writeToSequence(iioimage, null);
        }
        
        log.info("[FFMpeg Encoder] End of Write Sequence.");  		
   		writer.endWriteSequence(); 

        } finally {
   		// Runs on failure too; the exception then propagates, so the log and the tmp cleanup below
   		// happen only after a complete write.
   		output.close();
   		writer.dispose();
        }
   		
   		log.info("[FFMpeg Encoder] Multiframe File Created.");  		
   		
   		try {
			// Empties tmp/ under the working directory, not a folder taken from frames or dest; a
			// failure is only logged.
			org.apache.commons.io.FileUtils.cleanDirectory(new File("tmp/"));
		} catch (IOException e) {
			log.error("[FFMpeg Encoder] Failed to delete source frames directory", e);
		}
   		
    }
	
}
