/*
 * Builds an 8-bit, three-sample header for two 24 by 16 frames and writes two solid-colour frames
 * through prepareWriteSequence, one writeToSequence per frame, then endWriteSequence. It then
 * reads the file back and checks the frame count, the second frame's colour within 8 per channel,
 * and two header values.
 */
package org.dcm4che2.imageioimpl.plugins.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.imageio.plugins.dcm.DicomStreamMetaData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomImageWriterTest {

    @TempDir
    File dir;

    /** The sequence use of the video encoder: a multi-frame JPEG Baseline file, read back. */
    @Test
    void jpegSequenceReadsBackFrameByFrame() throws Exception {
        DicomObject ds = new BasicDicomObject();
        ds.putString(Tag.SOPClassUID, null, "1.2.840.10008.5.1.4.1.1.7");
        ds.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5");
        ds.putInt(Tag.SamplesPerPixel, null, 3);
        ds.putString(Tag.PhotometricInterpretation, VR.CS, "YBR_FULL_422");
        ds.putInt(Tag.Rows, null, 16);
        ds.putInt(Tag.Columns, null, 24);
        ds.putInt(Tag.BitsAllocated, null, 8);
        ds.putInt(Tag.BitsStored, null, 8);
        ds.putInt(Tag.HighBit, null, 7);
        ds.putInt(Tag.PixelRepresentation, null, 0);
        ds.putInt(Tag.NumberOfFrames, null, 2);
        ds.initFileMetaInformation("1.2.840.10008.1.2.4.50");

        File f = new File(dir, "video.dcm");
        ImageWriter writer = new DicomImageWriterSpi().createWriterInstance();
        FileImageOutputStream out = new FileImageOutputStream(f);
        writer.setOutput(out);
        DicomStreamMetaData meta = (DicomStreamMetaData) writer.getDefaultStreamMetadata(null);
        meta.setDicomObject(ds);
        writer.prepareWriteSequence(meta);
        for (Color c : new Color[] { Color.RED, new Color(20, 200, 40) }) {
            BufferedImage frame = new BufferedImage(24, 16, BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = frame.getGraphics();
            g.setColor(c);
            g.fillRect(0, 0, 24, 16);
            g.dispose();
            writer.writeToSequence(new IIOImage(frame, null, null), null);
        }
        writer.endWriteSequence();
        out.close();

        ImageReader reader = new DicomImageReaderSpi().createReaderInstance();
        reader.setInput(new FileImageInputStream(f));
        assertEquals(2, reader.getNumImages(true));
        Color second = new Color(reader.read(1).getRGB(5, 5));
        assertEquals(20, second.getRed(), 8);
        assertEquals(200, second.getGreen(), 8);
        assertEquals(40, second.getBlue(), 8);
        DicomObject header = ((DicomStreamMetaData) reader.getStreamMetadata()).getDicomObject();
        assertEquals(24, header.getInt(Tag.Columns));
        assertEquals("1.2.840.10008.1.2.4.50", header.getString(Tag.TransferSyntaxUID));
    }
}
