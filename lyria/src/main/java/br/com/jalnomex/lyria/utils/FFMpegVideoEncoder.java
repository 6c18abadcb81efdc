/*
 * Converts a multiframe DICOM file to an MP4 in two calls that share instance fields. exportDicom
 * picks a frames folder and writes every DICOM frame as a numbered JPEG, keeping the frame size.
 * encode then hands that folder, size and rate to FFMpeg and deletes the working folders. encode
 * depends on exportDicom having run first on the same instance.
 */
package br.com.jalnomex.lyria.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che2.util.CloseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFMpegVideoEncoder {
	
	private static Logger log = LoggerFactory.getLogger(FFMpegVideoEncoder.class);
	
	private File sourceFile;
	private File mp4File;
	private File framesFolder;
	private int frameWidth;
	private int frameHeight;
	private int frameRate;
	/**
	 * Never reset, so a second export on one instance continues numbering after the first.
	 */
	private int index;
	
	public FFMpegVideoEncoder() {
		// Passed to ffmpeg as the output frame rate.
		frameRate = 33;
		index = 0;
	}
	
	public int exportDicom(File dicomFile) {    		
		
		sourceFile = dicomFile;
		// For /a/b/c/d/x.dcm this is /a/b/frames; a path with fewer levels makes a getParentFile
		// call return null and this line throw.
		framesFolder = new File(sourceFile.getParentFile().getParentFile().getParentFile().getPath() + "/frames");
		framesFolder.mkdirs();
		
		long t1 = System.currentTimeMillis();
		extractDicomFrames();
		long t2 = System.currentTimeMillis();        		
		log.info("[FFMpeg Encoder] Job finished in " + (float)(t2-t1)/1000 + " seconds");
		
		// Returns 1 even when extraction failed, since extractDicomFrames logs its errors.
		return 1;

	} 
	
	public void extractDicomFrames() {
		
		ImageReader reader = null;
		FileImageInputStream input = null;
		try {
			
		    reader = new DicomImageReaderSpi()
		            .createReaderInstance();
		    
		    input = new FileImageInputStream(sourceFile);
		    
		    reader.setInput(input);
		    		    
		    int numFrames = reader.getNumImages(true);
		    
		    log.info("[FFMpeg Encoder] Reading DICOM image, " + numFrames + " frames.");
		    		    
			log.info("[FFMpeg Encoder] Extracting frames...");
			for (int i=0; i<numFrames; i++) {	
				// Incremented before use so the first file is image1.jpg, matching ffmpeg's
				// image%d input pattern.
				index++;				
		        BufferedImage img = reader.read(i);		        
		        // Overwritten per frame, so the last frame's size is sent to ffmpeg.
		        frameWidth = img.getWidth();
		        frameHeight = img.getHeight();
				ImageIO.write(img, "jpeg", new File(framesFolder, "image" + index + ".jpg"));				
			}        
	        log.info("[FFMpeg Encoder] " + numFrames + " saved");	        
		}
		catch(Exception e) {			
			log.error("[FFMpeg Encoder] Failed to extract frames", e);			
		}
		finally {
			CloseUtils.safeClose(input);
			if (reader != null) {
				reader.dispose();
			}
		}
		
	}
	
	public void encode(String mp4Filename) {		
		try {
        	
        	mp4File = new File(mp4Filename);            	
        	
        	// Blocks until ffmpeg exits.
        	new FFMpeg().encode(FFMpeg.MP4, framesFolder, mp4File, frameWidth, frameHeight, frameRate);
        	
        	try {    					
				// Continuing the example, this empties /a/b and then deletes /a with all its
				// contents.
				org.apache.commons.io.FileUtils.cleanDirectory(framesFolder.getParentFile());
				org.apache.commons.io.FileUtils.deleteDirectory(framesFolder.getParentFile().getParentFile());
				System.out.println("Deleting folder");
			} catch (IOException e) {
				log.error("[FFMpeg Encoder] Failed to delete source frames directory", e);
			}
        	
        } catch (IOException e) {
            log.error("[FFMpeg Encoder] Failed to encode video file", e);
        }				
	}
	
}
