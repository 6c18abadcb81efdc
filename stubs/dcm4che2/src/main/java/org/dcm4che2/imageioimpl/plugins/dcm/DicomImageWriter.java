// Stand-in for dcm4che2 2.0.x (org.dcm4che2.imageioimpl.plugins.dcm.DicomImageWriter): the
// javax.imageio writer of DICOM files that DicomImageWriterSpi creates, for the sequence use:
// prepareWriteSequence(DicomStreamMetaData) writes the Part-10 file of the metadata's DicomObject
// (preamble, file meta information, data set, by org.dcm4che2.io.DicomOutputStream) and opens
// encapsulated Pixel Data with an empty offset table; writeToSequence appends each image as one
// JPEG Baseline fragment (the JDK's JPEG writer); endWriteSequence closes the pixel data. The
// data set's transfer syntax must be JPEG Baseline (1.2.840.10008.1.2.4.50).
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.imageio.plugins.dcm.DicomStreamMetaData;
import org.dcm4che2.io.DicomOutputStream;

public class DicomImageWriter extends ImageWriter {

    static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";

    private boolean inSequence;

    DicomImageWriter(ImageWriterSpi spi) {
        super(spi);
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        return new DicomStreamMetaData();
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        return inData instanceof DicomStreamMetaData ? inData : null;
    }

    @Override
    public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType,
            ImageWriteParam param) {
        return null;
    }

    @Override
    public boolean canWriteSequence() {
        return true;
    }

    /** A file of one frame. */
    @Override
    public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
        prepareWriteSequence(streamMetadata);
        writeToSequence(image, param);
        endWriteSequence();
    }

    @Override
    public void prepareWriteSequence(IIOMetadata streamMetadata) throws IOException {
        ImageOutputStream out = output();
        if (!(streamMetadata instanceof DicomStreamMetaData)
                || ((DicomStreamMetaData) streamMetadata).getDicomObject() == null) {
            throw new IIOException("The stream metadata must be a DicomStreamMetaData holding the data set");
        }
        DicomObject ds = ((DicomStreamMetaData) streamMetadata).getDicomObject();
        String ts = ds.getString(Tag.TransferSyntaxUID);
        if (!JPEG_BASELINE.equals(ts)) {
            throw new IIOException("Unsupported transfer syntax for the DICOM writer: " + ts);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DicomOutputStream(header).writeDicomFile(ds);
        out.write(header.toByteArray());
        // Pixel Data (7FE0,0010) OB, undefined length, explicit VR little endian
        out.write(new byte[] { (byte) 0xE0, 0x7F, 0x10, 0x00, 'O', 'B', 0, 0, -1, -1, -1, -1 });
        item(out, 0);
        inSequence = true;
    }

    @Override
    public void writeToSequence(IIOImage image, ImageWriteParam param) throws IOException {
        if (!inSequence) {
            throw new IllegalStateException("prepareWriteSequence was not called");
        }
        ImageOutputStream out = output();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!ImageIO.write(jpegable(image.getRenderedImage()), "jpeg", jpeg)) {
            throw new IIOException("No JPEG writer installed");
        }
        int length = jpeg.size();
        item(out, length + (length & 1));
        out.write(jpeg.toByteArray());
        if ((length & 1) != 0) {
            out.write(0);
        }
    }

    @Override
    public void endWriteSequence() throws IOException {
        if (!inSequence) {
            throw new IllegalStateException("prepareWriteSequence was not called");
        }
        ImageOutputStream out = output();
        // Sequence Delimitation Item (FFFE,E0DD)
        out.write(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xDD, (byte) 0xE0, 0, 0, 0, 0 });
        out.flush();
        inSequence = false;
    }

    @Override
    public void reset() {
        super.reset();
        inSequence = false;
    }

    private ImageOutputStream output() {
        Object o = getOutput();
        if (o == null) {
            throw new IllegalStateException("No output set");
        }
        return (ImageOutputStream) o;
    }

    /** Item tag (FFFE,E000) and its length, little endian. */
    private static void item(ImageOutputStream out, int length) throws IOException {
        out.write(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xE0,
                (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
    }

    /** Grey and RGB images as they are; others (alpha, palette, 16-bit) drawn into RGB. */
    private static RenderedImage jpegable(RenderedImage img) {
        if (img instanceof BufferedImage) {
            int type = ((BufferedImage) img).getType();
            if (type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_3BYTE_BGR
                    || type == BufferedImage.TYPE_INT_RGB) {
                return img;
            }
        }
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = rgb.createGraphics();
        g.drawRenderedImage(img, new java.awt.geom.AffineTransform());
        g.dispose();
        return rgb;
    }
}
