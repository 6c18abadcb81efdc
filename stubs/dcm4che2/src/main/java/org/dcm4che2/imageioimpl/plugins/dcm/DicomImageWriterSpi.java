// Stand-in for dcm4che2 2.0.x (org.dcm4che2.imageioimpl.plugins.dcm.DicomImageWriterSpi): the
// ImageIO service provider of the DICOM image writer (multi-frame JPEG Baseline files written as a
// sequence, see DicomImageWriter).
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public class DicomImageWriterSpi extends ImageWriterSpi {

    public DicomImageWriterSpi() {
        super("dcm4che2 stand-in", "2.0", DicomImageReaderSpi.NAMES, DicomImageReaderSpi.SUFFIXES,
                DicomImageReaderSpi.MIME_TYPES, DicomImageWriter.class.getName(),
                new Class<?>[] { ImageOutputStream.class },
                new String[] { DicomImageReaderSpi.class.getName() },
                false, null, null, null, null, false, null, null, null, null);
    }

    /** 8-bit grey or colour images, the ones a JPEG Baseline frame holds. */
    public boolean canEncodeImage(ImageTypeSpecifier t) {
        int bands = t.getSampleModel().getNumBands();
        int bits = t.getSampleModel().getSampleSize(0);
        return bits == 8 && (bands == 1 || bands == 3 || bands == 4);
    }

    public ImageWriter createWriterInstance(Object e) {
        return new DicomImageWriter(this);
    }

    public String getDescription(Locale l) {
        return "DICOM image writer (JPEG Baseline frames)";
    }
}
