package org.dcm4che2.imageioimpl.plugins.dcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.image.VOIUtils;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

class DicomImageReaderTest {

    @TempDir
    File dir;

    /** Part-10 file (explicit VR little endian) written by pixelmed from tag/value pairs. */
    static File dicomFile(File f, Attribute pixelData, Object... pairs) throws Exception {
        AttributeList list = new AttributeList();
        list.put(value(TagFromName.SOPClassUID, "1.2.840.10008.5.1.4.1.1.7"));
        list.put(value(TagFromName.SOPInstanceUID, "1.2.3.4"));
        for (int i = 0; i < pairs.length; i += 2) {
            list.put(value((AttributeTag) pairs[i], pairs[i + 1].toString()));
        }
        list.put(pixelData);
        FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
        list.write(f, TransferSyntax.ExplicitVRLittleEndian, true, true);
        return f;
    }

    static Attribute value(AttributeTag tag, String v) throws Exception {
        Attribute a = AttributeFactory.newAttribute(tag);
        for (String s : v.split("\\\\")) {
            a.addValue(s);
        }
        return a;
    }

    static int[] grey(BufferedImage img) {
        return img.getRaster().getSamples(0, 0, img.getWidth(), img.getHeight(), 0, (int[]) null);
    }

    @Test
    void ctImageReadsUnderParamWindowAndFileWindow() throws Exception {
        // signed stored values; HU = stored - 1024: -3024 -1024 -24 0 / 40 80 976 2047
        short[] stored = { -2000, 0, 1000, 1024, 1064, 1104, 2000, 3071 };
        OtherWordAttribute px = new OtherWordAttribute(TagFromName.PixelData);
        px.setValues(stored);
        File f = dicomFile(new File(dir, "ct.dcm"), px, TagFromName.Rows, 2, TagFromName.Columns, 4,
                TagFromName.SamplesPerPixel, 1, TagFromName.PhotometricInterpretation, "MONOCHROME2",
                TagFromName.BitsAllocated, 16, TagFromName.BitsStored, 16, TagFromName.HighBit, 15,
                TagFromName.PixelRepresentation, 1, TagFromName.RescaleSlope, 1,
                TagFromName.RescaleIntercept, -1024, TagFromName.WindowCenter, "500\\40",
                TagFromName.WindowWidth, "2001\\80");

        ImageReader reader = new DicomImageReaderSpi().createReaderInstance();
        reader.setInput(new FileImageInputStream(f));
        assertEquals(1, reader.getNumImages(true));
        DicomImageReadParam brain = new DicomImageReadParam();
        brain.setWindowCenter(40);
        brain.setWindowWidth(80);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 129, 255, 255, 255 }, grey(reader.read(0, brain)));

        Raster raster = reader.readRaster(0, brain);
        assertEquals(-2000, raster.getSample(0, 0, 0));
        assertArrayEquals(new int[] { -2000, 3071 }, VOIUtils.calcMinMax(new BasicDicomObject(), raster));

        // no window in the param: the file's first window (500/2001), through the ImageIO registry
        assertArrayEquals(new int[] { 0, 0, 61, 64, 69, 74, 188, 255 }, grey(ImageIO.read(f)));
    }

    @Test
    void multiFrameRgbReportsFramesAndReadsFrameTwo() throws Exception {
        // 2 frames of 1x2 pixels, plane interleaved: R plane, G plane, B plane for each frame
        byte[] planes = { 1, 2, 3, 4, 5, 6, /* frame 2 */ 10, 20, 30, 40, (byte) 250, 60 };
        OtherByteAttribute px = new OtherByteAttribute(TagFromName.PixelData);
        px.setValues(planes);
        File f = dicomFile(new File(dir, "mf.dcm"), px, TagFromName.Rows, 1, TagFromName.Columns, 2,
                TagFromName.NumberOfFrames, 2, TagFromName.SamplesPerPixel, 3,
                TagFromName.PhotometricInterpretation, "RGB", TagFromName.PlanarConfiguration, 1,
                TagFromName.BitsAllocated, 8, TagFromName.BitsStored, 8, TagFromName.HighBit, 7,
                TagFromName.PixelRepresentation, 0);

        ImageReader reader = new DicomImageReaderSpi().createReaderInstance();
        reader.setInput(new FileImageInputStream(f));
        assertEquals(2, reader.getNumImages(true));
        BufferedImage frame2 = reader.read(1);
        assertEquals(0x0A1EFA, frame2.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x14283C, frame2.getRGB(1, 0) & 0xFFFFFF);
    }
}
