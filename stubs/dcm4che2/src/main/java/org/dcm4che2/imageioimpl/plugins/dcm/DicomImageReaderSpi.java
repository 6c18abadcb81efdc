// Stand-in for dcm4che2 2.0.x (org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi): the
// ImageIO service provider of the DICOM image reader. Registered in
// META-INF/services/javax.imageio.spi.ImageReaderSpi, so ImageIO.read(File) decodes DICOM Part-10
// files ("DICM" after the 128-byte preamble).
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DicomImageReaderSpi extends ImageReaderSpi {

    static final String[] NAMES = { "dicom", "DICOM" };
    static final String[] SUFFIXES = { "dcm", "dic", "dicom" };
    static final String[] MIME_TYPES = { "application/dicom" };

    public DicomImageReaderSpi() {
        super("dcm4che2 stand-in", "2.0", NAMES, SUFFIXES, MIME_TYPES,
                DicomImageReader.class.getName(), new Class<?>[] { ImageInputStream.class },
                new String[] { DicomImageWriterSpi.class.getName() },
                false, null, null, null, null, false, null, null, null, null);
    }

    /** True for a Part-10 file: "DICM" at offset 128. The stream position is kept. */
    public boolean canDecodeInput(Object o) {
        if (!(o instanceof ImageInputStream)) {
            return false;
        }
        ImageInputStream in = (ImageInputStream) o;
        byte[] b = new byte[132];
        in.mark();
        try {
            in.readFully(b);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                // the mark was set above; nothing to restore
            }
        }
        return b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M';
    }

    public ImageReader createReaderInstance(Object e) {
        return new DicomImageReader(this);
    }

    public String getDescription(Locale l) {
        return "DICOM image reader (uncompressed and JPEG-encapsulated pixel data)";
    }
}
