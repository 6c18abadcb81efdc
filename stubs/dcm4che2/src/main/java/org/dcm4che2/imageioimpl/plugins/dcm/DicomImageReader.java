// Stand-in for dcm4che2 2.0.x (org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReader): the
// javax.imageio reader of DICOM images that DicomImageReaderSpi creates. The data set is parsed
// with pixelmed (com.pixelmed.dicom.AttributeList), the stream metadata (the header without pixel
// data) with org.dcm4che2.io.DicomInputStream; frames are decoded here:
// - monochrome 8/16-bit, signed or unsigned: readRaster gives the stored values, read gives an
//   8-bit grey image through Modality LUT (rescale slope/intercept) and a linear VOI window (the
//   read param's window, else the file's first window, else the frame's value range);
//   MONOCHROME1 is inverted;
// - RGB, YBR_FULL and YBR_FULL_422 colour, pixel or plane interleaved: read gives an RGB image;
// - single and multi-frame; native (uncompressed) pixel data, and encapsulated frames that an
//   installed ImageIO reader decodes (JPEG Baseline with the JDK's reader).
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.data.Tag;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che2.imageio.plugins.dcm.DicomStreamMetaData;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.OtherByteAttributeMultipleCompressedFrames;
import com.pixelmed.dicom.TagFromName;

/**
 * Parses the data set lazily and only once: setInput records the stream position and clears any
 * cached state, and every size, type, raster or image call goes through checkIndex to readDataSet,
 * which reads the whole data set, pixel data included, into memory and fills the shared geometry,
 * rescale and window fields. getStreamMetadata seeks back to that recorded position and parses
 * again with the dcm4che-style stream, stopping at Pixel Data. Compressed frames are handed to the
 * first other installed ImageIO reader that accepts them. Per-image metadata is always null here.
 */
public class DicomImageReader extends ImageReader {

    private static final Logger logger = LoggerFactory.getLogger(DicomImageReader.class);

    private long start;
    private AttributeList attributes;
    private DicomStreamMetaData streamMetaData;

    private int rows;
    private int columns;
    private int frames;
    private int samples;
    private int bitsAllocated;
    private int bitsStored;
    private int highBit;
    private boolean signed;
    private boolean byPlane;
    private String photometric;
    private double slope;
    private double intercept;
    private double[] fileCenters;
    private double[] fileWidths;

    /** Native pixel data: words when BitsAllocated is 16, bytes when 8. */
    private short[] words;
    private byte[] bytes;
    /** Encapsulated pixel data, one byte string per frame. */
    private byte[][] compressed;

    DicomImageReader(ImageReaderSpi spi) {
        super(spi);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        clear();
        start = 0;
        if (input != null) {
            try {
                start = ((ImageInputStream) input).getStreamPosition();
            } catch (IOException e) {
                logger.warn("Cannot get the position of the DICOM input stream", e);
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        clear();
    }

    @Override
    public void dispose() {
        clear();
    }

    private void clear() {
        attributes = null;
        streamMetaData = null;
        words = null;
        bytes = null;
        compressed = null;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        readDataSet();
        return frames;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return columns;
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return rows;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        int type = samples == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(type)).iterator();
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new DicomImageReadParam();
    }

    /** A DicomStreamMetaData holding the data set without its pixel data. */
    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        readDataSet();
        if (streamMetaData == null) {
            ImageInputStream in = (ImageInputStream) getInput();
            in.seek(start);
            DicomInputStream dis = new DicomInputStream(new Source(in));
            dis.setHandler(new StopTagInputHandler(Tag.PixelData));
            streamMetaData = new DicomStreamMetaData();
            streamMetaData.setDicomObject(dis.readDicomObject());
        }
        return streamMetaData;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return null;
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    /** The stored values of frame {@code imageIndex} (colour: the file's colour space). */
    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        checkIndex(imageIndex);
        if (compressed != null) {
            return decodeCompressed(imageIndex).getRaster();
        }
        return samples == 1 ? monochromeRaster(imageIndex) : colourRaster(imageIndex);
    }

    /** Frame {@code imageIndex} for display: 8-bit grey after the window, or RGB. */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        checkIndex(imageIndex);
        if (compressed != null) {
            BufferedImage decoded = decodeCompressed(imageIndex);
            if (samples != 1) {
                // the decoder gives RGB already
                return decoded;
            }
            return windowed(decoded.getRaster(), param);
        }
        if (samples == 1) {
            return windowed(monochromeRaster(imageIndex), param);
        }
        return toRGB(colourRaster(imageIndex));
    }

    private void checkIndex(int imageIndex) throws IOException {
        readDataSet();
        if (imageIndex < 0 || imageIndex >= frames) {
            throw new IndexOutOfBoundsException("Frame " + imageIndex + " of " + frames);
        }
    }

    private void readDataSet() throws IOException {
        if (attributes != null) {
            return;
        }
        ImageInputStream in = (ImageInputStream) getInput();
        if (in == null) {
            throw new IllegalStateException("No input set");
        }
        in.seek(start);
        AttributeList list = new AttributeList();
        list.setDecompressPixelData(false);
        try {
            list.read(new com.pixelmed.dicom.DicomInputStream(new BufferedInputStream(new Source(in))));
        } catch (DicomException e) {
            throw new IIOException("Cannot read the DICOM data set: " + e.getMessage(), e);
        }
        rows = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
        columns = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
        samples = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);
        bitsAllocated = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 16);
        bitsStored = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsStored, bitsAllocated);
        highBit = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.HighBit, bitsStored - 1);
        signed = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PixelRepresentation, 0) == 1;
        byPlane = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PlanarConfiguration, 0) == 1;
        photometric = Attribute.getSingleStringValueOrDefault(list, TagFromName.PhotometricInterpretation,
                samples == 1 ? "MONOCHROME2" : "RGB").trim();
        slope = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleSlope, 1.0);
        intercept = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, 0.0);
        if (slope == 0) {
            slope = 1;
        }
        fileCenters = doubles(list.get(TagFromName.WindowCenter));
        fileWidths = doubles(list.get(TagFromName.WindowWidth));
        int declared = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);

        Attribute pixelData = list.get(TagFromName.PixelData);
        if (pixelData == null || rows <= 0 || columns <= 0) {
            throw new IIOException("The DICOM data set holds no image");
        }
        if (samples != 1 && samples != 3) {
            throw new IIOException("Unsupported samples per pixel: " + samples);
        }
        if (samples == 1 && !photometric.startsWith("MONOCHROME")) {
            throw new IIOException("Unsupported photometric interpretation: " + photometric);
        }
        try {
            if (pixelData instanceof OtherByteAttributeMultipleCompressedFrames) {
                compressed = ((OtherByteAttributeMultipleCompressedFrames) pixelData).getFrames();
                frames = Math.min(Math.max(declared, 1), compressed.length);
            } else {
                if (bitsAllocated != 8 && bitsAllocated != 16) {
                    throw new IIOException("Unsupported bits allocated: " + bitsAllocated);
                }
                int available;
                if (bitsAllocated == 16) {
                    words = "OW".equals(pixelData.getVRAsString()) ? pixelData.getShortValues()
                            : littleEndianWords(pixelData.getByteValues());
                    available = words.length;
                } else {
                    bytes = "OW".equals(pixelData.getVRAsString()) ? pixelData.getByteValues(false)
                            : pixelData.getByteValues();
                    available = bytes.length;
                }
                frames = Math.min(Math.max(declared, 1), available / frameLength());
            }
        } catch (DicomException e) {
            throw new IIOException("Cannot read the pixel data: " + e.getMessage(), e);
        }
        if (frames < declared) {
            logger.warn("Pixel data holds {} of {} frames", frames, declared);
        }
        if (frames <= 0) {
            throw new IIOException("The pixel data is shorter than one frame");
        }
        attributes = list;
    }

    /** Samples in one native frame. */
    private int frameLength() {
        int n = rows * columns;
        if (samples == 1) {
            return n;
        }
        return photometric.equals("YBR_FULL_422") ? n * 2 : n * 3;
    }

    private static double[] doubles(Attribute a) {
        if (a == null || a.getVM() == 0) {
            return null;
        }
        try {
            return a.getDoubleValues();
        } catch (DicomException | NumberFormatException e) {
            logger.warn("Unreadable {}", a);
            return null;
        }
    }

    private static short[] littleEndianWords(byte[] b) {
        short[] w = new short[b.length / 2];
        for (int i = 0; i < w.length; i++) {
            w[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] & 0xff) << 8);
        }
        return w;
    }

    private int rawSample(int index) {
        return words != null ? words[index] & 0xffff : bytes[index] & 0xff;
    }

    /** Stored values of a monochrome frame: the BitsStored bits ending at HighBit, sign-extended. */
    private WritableRaster monochromeRaster(int frame) {
        int n = rows * columns;
        int offset = frame * n;
        int shift = highBit + 1 - bitsStored;
        int mask = bitsStored >= 32 ? -1 : (1 << bitsStored) - 1;
        int extend = 32 - bitsStored;
        DataBuffer buffer;
        if (bitsAllocated == 8 && !signed) {
            byte[] d = new byte[n];
            for (int p = 0; p < n; p++) {
                d[p] = (byte) ((rawSample(offset + p) >> shift) & mask);
            }
            buffer = new DataBufferByte(d, n);
        } else {
            short[] d = new short[n];
            for (int p = 0; p < n; p++) {
                int v = (rawSample(offset + p) >> shift) & mask;
                if (signed) {
                    v = (v << extend) >> extend;
                }
                d[p] = (short) v;
            }
            buffer = signed ? new DataBufferShort(d, n) : new DataBufferUShort(d, n);
        }
        return raster(buffer, 1);
    }

    /** Samples of a colour frame, pixel interleaved, 3 a pixel (YBR_FULL_422 pairs expanded). */
    private WritableRaster colourRaster(int frame) {
        int n = rows * columns;
        int offset = frame * frameLength();
        int[] s = new int[n * 3];
        if (photometric.equals("YBR_FULL_422")) {
            // Y1 Y2 Cb Cr for each pair of pixels on a row
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    int pair = offset + (y * columns + (x & ~1)) * 2;
                    int p = (y * columns + x) * 3;
                    s[p] = rawSample(pair + (x & 1));
                    s[p + 1] = rawSample(pair + 2);
                    s[p + 2] = rawSample(pair + 3);
                }
            }
        } else {
            for (int p = 0; p < n; p++) {
                for (int c = 0; c < 3; c++) {
                    s[p * 3 + c] = rawSample(offset + (byPlane ? c * n + p : p * 3 + c));
                }
            }
        }
        WritableRaster r = raster(bitsAllocated == 8 ? new DataBufferByte(n * 3) : new DataBufferUShort(n * 3), 3);
        r.setPixels(0, 0, columns, rows, s);
        return r;
    }

    private WritableRaster raster(DataBuffer buffer, int bands) {
        int[] offsets = new int[bands];
        for (int b = 0; b < bands; b++) {
            offsets[b] = b;
        }
        ComponentSampleModel model = new ComponentSampleModel(buffer.getDataType(), columns, rows, bands,
                columns * bands, offsets);
        return Raster.createWritableRaster(model, buffer, null);
    }

    private BufferedImage decodeCompressed(int frame) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(compressed[frame]));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        while (readers.hasNext()) {
            ImageReader reader = readers.next();
            if (reader instanceof DicomImageReader) {
                continue;
            }
            try {
                reader.setInput(in);
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
        throw new IIOException("No decoder for the compressed pixel data of transfer syntax "
                + Attribute.getSingleStringValueOrEmptyString(attributes, TagFromName.TransferSyntaxUID));
    }

    /** Grey image of a monochrome raster of stored values, through rescale and the VOI window. */
    private BufferedImage windowed(Raster raster, ImageReadParam param) {
        int w = raster.getWidth();
        int h = raster.getHeight();
        int[] v = raster.getSamples(raster.getMinX(), raster.getMinY(), w, h, 0, (int[]) null);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int s : v) {
            min = Math.min(min, s);
            max = Math.max(max, s);
        }
        double center;
        double width;
        float paramWidth = param instanceof DicomImageReadParam ? ((DicomImageReadParam) param).getWindowWidth() : 0;
        if (paramWidth > 0) {
            center = ((DicomImageReadParam) param).getWindowCenter();
            width = paramWidth;
        } else if (fileCenters != null && fileWidths != null && fileWidths[0] > 0) {
            center = fileCenters[0];
            width = fileWidths[0];
        } else {
            double a = min * slope + intercept;
            double b = max * slope + intercept;
            double low = Math.min(a, b);
            double high = Math.max(a, b);
            center = (low + high) / 2 + 0.5;
            width = high - low + 1;
        }
        width = Math.max(width, 1);
        boolean invert = photometric.equals("MONOCHROME1");
        byte[] lut = new byte[max - min + 1];
        for (int s = min; s <= max; s++) {
            int y = linear(s * slope + intercept, center, width);
            lut[s - min] = (byte) (invert ? 255 - y : y);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] out = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int p = 0; p < v.length; p++) {
            out[p] = lut[v[p] - min];
        }
        return image;
    }

    /** DICOM PS3.3 C.11.2.1.2.1 linear VOI function to 0..255. */
    static int linear(double x, double center, double width) {
        if (x <= center - 0.5 - (width - 1) / 2) {
            return 0;
        }
        if (x > center - 0.5 + (width - 1) / 2) {
            return 255;
        }
        long y = Math.round(((x - (center - 0.5)) / (width - 1) + 0.5) * 255);
        return (int) Math.max(0, Math.min(255, y));
    }

    /** TYPE_3BYTE_BGR image (byte-backed, bands R G B) of a colour raster of stored values. */
    private BufferedImage toRGB(Raster raster) {
        int[] s = raster.getPixels(0, 0, columns, rows, (int[]) null);
        int down = Math.max(0, bitsStored - 8);
        boolean ybr = photometric.startsWith("YBR_FULL");
        for (int p = 0; p < s.length; p++) {
            s[p] = (s[p] >> down) & 0xff;
        }
        if (ybr) {
            for (int p = 0; p < s.length; p += 3) {
                int y = s[p];
                double cb = s[p + 1] - 128;
                double cr = s[p + 2] - 128;
                s[p] = clamp(y + 1.402 * cr);
                s[p + 1] = clamp(y - 0.344136 * cb - 0.714136 * cr);
                s[p + 2] = clamp(y + 1.772 * cb);
            }
        }
        BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_3BYTE_BGR);
        image.getRaster().setPixels(0, 0, columns, rows, s);
        return image;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** The ImageInputStream as an InputStream, from its current position. */
    private static final class Source extends InputStream {
        private final ImageInputStream in;

        Source(ImageInputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }
    }
}
