/*
 * Builds coronal and sagittal reformatted series and digitally reconstructed radiograph style
 * projections from an axial series held by a ProfileImageBox, caching results under an auxImg
 * directory in the storage area. configOrientation must run first: it sets the output size,
 * scales, transpose steps, rotation angle and directory suffix that generateProfile and
 * generateDRR read. generateProfile rotates each axial slice, copies its rows into output-image
 * rows at the slice's depth, resamples, and writes each result as a JPEG wrapped in a DICOM file.
 * generateDRR rotates each slice by an angle, counts bright pixels per column, and stacks those
 * columns into one projection saved as JPEG.
 */
package br.com.jalnomex.lyria.utils;

import br.com.sellefen.lyria.dvd.GUIRTStructurePanel;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaRTConfigUtil;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox.SliceOrientation;

import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

public class MRPGenerator {

    private ProfileImageBox imageBox;
    /**
     * Output image width, output image height and number of output images, set by
     * configOrientation from the source dimensions.
     */
    private int width;
    private int height;
    private int length;
    /**
     * Physical extent (voxel count times spacing) along output width, height and depth;
     * genPixelSpacing and generateDicomObject() divide its first two entries in place, turning
     * them into per-pixel spacing.
     */
    private double[] realSpace;
    /**
     * scaleY stretches the stacked-slice axis, e.g. 100 slices at spacing 3 with in-plane spacing
     * 1 give 300 / 1 / 100 = 3.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Transpose steps that rotateImage applies to each axial slice before its rows are copied.
     */
    private TransposeType[] operations;
    /**
     * Root cache directory; each orientation and each DRR writes into a subdirectory named after
     * the series UID plus a suffix.
     */
    private File MPR_CACHE_DIR;
    /**
     * Appended to the series UID: .2 for coronal, .3 for sagittal.
     */
    private String suffix;
    /**
     * Projection rotation in degrees chosen by configOrientation: 0 for coronal, 270 for sagittal.
     */
    private double angle;
    private DicomObject dicom;

    /**
     * Per-pixel spacing written into generated DICOM headers; after genPixelSpacing it is the same
     * array as realSpace.
     */
    private double dimensionSlice[];
    /**
     * Output columns and rows used for resampling and for the Rows and Columns tags; set by
     * genPixelSpacing.
     */
    private int dimension[];
    
    /**
     * Set when the box is not axial; generateDRR then only reads a cached image and never computes
     * one.
     */
    private boolean justLoad = false;
    
    public MRPGenerator(ProfileImageBox imageBox) {
        if(imageBox.getOrientation() != SliceOrientation.AXIAL)
            justLoad = true;
        this.imageBox = imageBox;

        MPR_CACHE_DIR = new File(LyriaAE.getStorageDirectory(), "auxImg");
        if (!MPR_CACHE_DIR.exists()) {
            MPR_CACHE_DIR.mkdirs();
            System.out.println("creating: " + MPR_CACHE_DIR);
        }

    }

    /**
     * Sets every per-orientation field the generators read, so it must run before writeBlock,
     * genPixelSpacing or generateDRR(angle). An orientation other than coronal or sagittal leaves
     * the earlier fields unchanged and realSpace all zero.
     */
    public void configOrientation(SliceOrientation orientation) {

        imageBox.updateDefaults();
        int[] dim = imageBox.getDimension();
        double[] dimSpace = imageBox.getDimensionSpacing();
        realSpace = new double[3];

        // Coronal: output images run along the source's second axis, each one width by slice
        // count, e.g. a 512×512×100 volume gives 512 images of 512×100 before resampling.
        if (orientation.equals(ProfileImageBox.SliceOrientation.CORONAL)) {
            this.width = imageBox.getDimension()[0];
            this.height = imageBox.getDimension()[2];
            this.length = imageBox.getDimension()[1];
            operations = new TransposeType[]{};
            angle = 0D;
            suffix = ".2";
            realSpace[0] = dim[0] * dimSpace[0];
            realSpace[1] = dim[2] * dimSpace[2];
            realSpace[2] = dim[1] * dimSpace[1];
        } else if (orientation.equals(ProfileImageBox.SliceOrientation.SAGITTAL)) {
            this.width = imageBox.getDimension()[1];
            this.height = imageBox.getDimension()[2];
            this.length = imageBox.getDimension()[0];
            angle = 270D;

            operations = new TransposeType[]{TransposeDescriptor.ROTATE_270};

            suffix = ".3";
            realSpace[0] = dim[1] * dimSpace[1];
            realSpace[1] = dim[2] * dimSpace[2];
            realSpace[2] = dim[0] * dimSpace[0];
        }

        // Both scales divide by the first spacing, so the rows end up in first-axis pixel units;
        // for coronal, scaleX equals 1 up to rounding, since realSpace[0] / dimSpace[0] equals
        // width.
        scaleX = (float) Math.abs(realSpace[0] / dimSpace[0]) / this.width;
        scaleY = (float) Math.abs(realSpace[1] / dimSpace[0]) / this.height;
    }

    /**
     * Returns a box over one file per output image. The files are written only when all source
     * files exist; otherwise the header is built from the source header instead of being read from
     * disk.
     */
    public ProfileImageBox generateProfile(SliceOrientation orientation) throws IOException {
        long startTime = System.nanoTime();

        configOrientation(orientation);

        File[] secSeries = new File[length];

        File dir = new File(MPR_CACHE_DIR, imageBox.getSeriesInstanceUID() + this.suffix);
        dir.mkdirs();

        for (int i = 0; i < secSeries.length; i++) {
            // Files are named mpr_1 to mpr_length inside the series-specific directory.
            secSeries[i] = new File(dir, "mpr_" + (i + 1));
        }

        Vector<File> profileFiles = new Vector<>(Arrays.asList(secSeries));

        if (isImageBoxWithImages()) {
            writeBlock(secSeries, operations);
            // The header is read back from the first output file, so that file must exist after
            // writeBlock.
            dicom = DicomUtils.getDicomObject(profileFiles.firstElement());
        } else {
            dicom = generateDicomObject();
        }

        long endTime = System.nanoTime();

        long duration = endTime - startTime;
        // Integer division keeps whole seconds only, so a run under one second prints 0.
        duration /= 1000000000L;

        System.out.println(orientation + " generation(seg):" + duration);

        // writeBlock stores image i in file length-1-i; reversing puts the coronal files back in
        // image-index order, while sagittal keeps the reversed order.
        if (orientation.equals(SliceOrientation.CORONAL)) {

            Collections.reverse(profileFiles);
        }
        return new ProfileImageBox(profileFiles, orientation, dicom);
    }

    /**
     * Builds all output images in memory, one per row of the rotated axial slice, then resamples
     * and writes them; nothing is written when every target file already exists.
     */
    private void writeBlock(File[] newSeries,
            TransposeType[] operations) throws IOException {
        BufferedImage newImages[] = new BufferedImage[length];

        for (int i = 0; i < newSeries.length; i++) {
            newImages[i] = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        }

        // existMPRFiles is true when at least one target file is missing.
        if (existMPRFiles(newSeries)) {
            BufferedImage image = null;
            DicomObject firstObject = DicomUtils.getDicomObject(imageBox.getFiles().firstElement());

            // Each pass pairs a slice with its successor, so the slice fills every row between its
            // own depth and the next slice's depth; a missing file on either side skips the pair.
            for (int i = 0; i < imageBox.getFiles().size() - 1; i++) {
                
                File file = imageBox.getFiles().get(i);
                File file2 = imageBox.getFiles().get(i + 1);
                
                if (!file.exists() || !file2.exists()) {
                    continue;
                }
                
                DicomObject o1 = DicomUtils.getDicomObject(file);
                DicomObject o2 = DicomUtils.getDicomObject(file2);
                
                // Pixel data comes from the first file of the pair only; the second supplies just
                // its depth.
                image = DicomUtils.getPixelDataAsBufferedImage(file);

                if (image == null) {
                    throw new IIOException("Cannot read an image!");
                }

                image = rotateImage(image);

                // Depth is the third ImagePositionPatient value measured from the first file, e.g.
                // first at 0, slice at -5 and next at -7.5 with spacing 2.5 give rows 2 up to 3,
                // so only row 2 is filled.
                float sl0 = firstObject.getFloats(Tag.ImagePositionPatient)[2];
                float sl1 = o1.getFloats(Tag.ImagePositionPatient)[2];
                float sl2 = o2.getFloats(Tag.ImagePositionPatient)[2];

                int pos1 = (int) Math.abs((sl0 - sl1) / imageBox.getDimensionSpacing()[2]);
                int pos2 = (int) Math.abs((sl0 - sl2) / imageBox.getDimensionSpacing()[2]);

                fillNewImages(image, pos1, pos2, newImages);

            }

            // The last file has no successor, so it fills only the bottom row, height-1; this runs
            // only when the loop read at least one image.
            if (image != null) {
                image = DicomUtils.getPixelDataAsBufferedImage(imageBox.getFiles().lastElement());
                if (image == null) {
                    throw new IIOException("Cannot read an image!");
                }
                image = rotateImage(image);
                fillNewImages(image, height - 1, height, newImages);
            }
            String std = imageBox.getDicomHeader().getString(Tag.StudyInstanceUID);
            String ser = imageBox.getDicomHeader().getString(Tag.SeriesInstanceUID);

            // genPixelSpacing must run before generateDicomObject(image, ...), which reads
            // dimension and dimensionSlice.
            genPixelSpacing();
            for (int i = 0; i < newImages.length; i++) {
                // Only non-square images are resampled to dimension, with a Lanczos3 filter;
                // square ones keep their size.
                if (newImages[i].getWidth() != newImages[i].getHeight()) {

                    ResampleOp resampleOp = new ResampleOp(dimension[0], dimension[1]);
                    resampleOp.setFilter(ResampleFilters.getLanczos3Filter());
                    newImages[i] = resampleOp.filter(newImages[i], null);
                }
                // The JPEG is a temporary file: generateDicomObject embeds it in the DICOM file at
                // the same path without .jpg and then deletes it. Image i goes to file length-1-i
                // and gets instance number i.
                ImageIO.write(newImages[i], "jpg", new File(newSeries[newImages.length - 1 - i].getPath() + ".jpg"));
                generateDicomObject(newImages[i], newSeries[newImages.length - 1 - i], imageBox.getDicomHeader(), std, ser, i);
            }
        }
    }

    /**
     * Removes the whole cache root, so the outputs of every series are deleted, not only this
     * box's.
     */
    public boolean deleteProfiles() {
        return FileUtils.deleteDirectory(MPR_CACHE_DIR);
    }

    /**
     * Passes the transpose steps as parameters to JAI's transpose operator; with no steps the
     * slice is returned unchanged.
     */
    private BufferedImage rotateImage(BufferedImage image) {

        if (operations.length == 0) {
            return image;
        }

        ParameterBlock pb = new ParameterBlock();

        for (TransposeType op : operations) {
            pb.add(op);
        }

        pb.addSource(image);

        return JAI.create("transpose", pb).getAsBufferedImage();
    }

    /**
     * Scatters one slice: row y of the slice becomes rows posIni to posFin-1 of output image y,
     * copying band 0 only. There must be at least as many output images as the slice has rows, and
     * each output must be taller than posFin-1.
     */
    private void fillNewImages(BufferedImage img, int posIni, int posFin, BufferedImage[] newImages) throws IOException {
        WritableRaster raster = img.getRaster();

        for (int y = 0; y < img.getHeight(); y++) {
            WritableRaster targetRaster = newImages[y].getRaster();
            for (int x = 0; x < img.getWidth(); x++) {
                for (int i = posIni; i < posFin; i++) {
                    targetRaster.setSample(x, i, 0, raster.getSample(x, y, 0));
                }
            }
        }
    }

    private double[] getPixelSpacing(BufferedImage bimg) {
        return new double[]{0D,0D}
        ;
    }

    /**
     * Columns keep the output width and rows are scaled by scaleY, e.g. height 100 and scaleY 3
     * give 300. Dividing realSpace in place turns it into per-pixel spacing, so a second call
     * needs a fresh configOrientation first.
     */
    private void genPixelSpacing() {
        dimension = new int[2];
        dimensionSlice = realSpace;

        dimension[0] = width;
        dimension[1] = Math.round(height * scaleY);

        dimensionSlice[0] /= dimension[0];
        dimensionSlice[1] /= dimension[1];
    }

    /**
     * Header for when source files are missing: only series UID, size, spacing, thickness and
     * position, taken from the source header. Like genPixelSpacing, it divides realSpace in place,
     * but it keeps the size in a local array.
     */
    private DicomObject generateDicomObject() {
        DicomObject newHeader = new BasicDicomObject();
        int dimension[] = new int[2];
        double dimensionSlice[] = realSpace;

        dimension[0] = width;
        dimension[1] = Math.round(height * scaleY);

        dimensionSlice[0] /= dimension[0];
        dimensionSlice[1] /= dimension[1];

        newHeader.putString(Tag.SeriesInstanceUID, VR.AE, imageBox.getDicomHeader().getString(Tag.SeriesInstanceUID));

        newHeader.putInt(Tag.Rows, VR.IS, dimension[1]);
        newHeader.putInt(Tag.Columns, VR.IS, dimension[0]);
        newHeader.putDoubles(Tag.PixelSpacing, VR.FD, dimensionSlice);
        newHeader.putDouble(Tag.SliceThickness, VR.FD, dimensionSlice[0]);

        newHeader.putFloats(Tag.ImagePositionPatient, VR.FL, imageBox.getDicomHeader().getFloats(Tag.ImagePositionPatient));

        return newHeader;

    }

    /**
     * Writes one secondary-capture DICOM file whose pixel data is the JPEG at file plus .jpg.
     * Patient and study fields are copied from dataset, and descriptive fields are read from
     * /cfg/settings.properties. Any exception is printed and swallowed, so the caller moves on to
     * the next image.
     */
    private void generateDicomObject(BufferedImage image, File file, DicomObject dataset, String studyUID, String serieUID, int number) {
        File im = null;
        try {
            int colorComponents = image.getColorModel().getNumColorComponents();
            int bitsPerPixel = image.getColorModel().getPixelSize();
            // Bits per sample come from the colour model, e.g. an 8-bit gray image gives 8 / 1 =
            // 8.
            int bitsAllocated = (bitsPerPixel / colorComponents);
            int samplesPerPixel = colorComponents;

            Properties p = new Properties();
            try (InputStream in = LyriaRTConfigUtil.class.getResourceAsStream("/cfg/settings.properties")) {
                p.load(in);
            }

            DicomObject ds = new BasicDicomObject();
            ds.putString(Tag.SOPClassUID, null, UID.SecondaryCaptureImageStorage);
            ds.putString(Tag.SpecificCharacterSet, null, "ISO_IR 100");
            ds.putString(Tag.PatientName, null, dataset.getString(Tag.PatientName));
            ds.putString(Tag.PatientID, null, dataset.getString(Tag.PatientID));
            ds.putDate(Tag.PatientBirthDate, null, dataset.getDate(Tag.PatientBirthDate));
            ds.putString(Tag.PatientSex, null, dataset.getString(Tag.PatientSex));
            ds.putString(Tag.PatientComments, null, "");
            ds.putString(Tag.StudyInstanceUID, null, studyUID);

            ds.putDate(Tag.StudyDate, null, new Date());
            ds.putDate(Tag.StudyTime, null, new Date());
            ds.putString(Tag.StudyID, null, p.getProperty("secondary-study-id"));
            ds.putString(Tag.AccessionNumber, null, dataset.getString(Tag.AccessionNumber));
            ds.putString(Tag.StudyDescription, null, p.getProperty("secondary-study-description"));
            ds.putString(Tag.Modality, null, p.getProperty("secondary-modality"));
            ds.putString(Tag.SeriesInstanceUID, null, serieUID);
            // Integer.parseInt throws if the property is absent or not numeric; the outer catch
            // then skips this file.
            ds.putInt(Tag.SeriesNumber, null, Integer.parseInt(p.getProperty("secondary-series-number")));
            ds.putString(Tag.SeriesDescription, null, p.getProperty("secondary-series-description"));
            ds.putString(Tag.Manufacturer, null, p.getProperty("secondary-manufacturer"));
            ds.putString(Tag.InstitutionName, null, p.getProperty("secondary-institution-name"));
            ds.putString(Tag.StationName, null, p.getProperty("secondary-station-name"));
            ds.putString(Tag.ManufacturerModelName, null, p.getProperty("secondary-manufacturer-model"));
            ds.putString(Tag.SoftwareVersions, null, "1.0");
            ds.putString(Tag.ConversionType, null, "DI");

            String imageUID = UIDUtils.createUID();
            ds.putInt(Tag.InstanceNumber, null, number);

            ds.putString(Tag.PatientOrientation, null, "");
            ds.putString(Tag.SOPInstanceUID, null, imageUID);

            //image Pixel
            ds.putInt(Tag.SamplesPerPixel, null, samplesPerPixel);
            ds.putString(Tag.PhotometricInterpretation, null, dataset.getString(Tag.PhotometricInterpretation));

            // Rows and Columns come from the shared dimension, not from the image passed in.
            ds.putInt(Tag.Rows, VR.IS, dimension[1]);
            ds.putInt(Tag.Columns, VR.IS, dimension[0]);

            ds.putInt(Tag.BitsAllocated, null, bitsAllocated);
            ds.putInt(Tag.BitsStored, null, bitsAllocated);
            ds.putInt(Tag.HighBit, null, (bitsAllocated - 1));
            ds.putDouble(Tag.WindowCenter, null, 127D);
            ds.putDouble(Tag.WindowWidth, null, 214D);
            ds.putInt(Tag.PixelRepresentation, null, 0);
            ds.putInt(Tag.PlanarConfiguration, null, 0);

            ds.putDoubles(Tag.PixelSpacing, null, dimensionSlice);
            ds.putDouble(Tag.SliceThickness, null, dimensionSlice[0]);

            ds.putFloats(Tag.ImagePositionPatient, null, imageBox.getDicomHeader().getFloats(Tag.ImagePositionPatient));

            // The transfer syntax declares JPEG Baseline, matching the JPEG that writeBlock wrote.
            ds.initFileMetaInformation(UID.JPEGBaseline1);

            // Write DICOM file
            im = new File(file.getAbsolutePath() + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try (DicomOutputStream dos = new DicomOutputStream(bos)) {
            dos.writeDicomFile(ds);
            // Encapsulated pixel data: an undefined-length element, an empty offset-table item,
            // then one fragment holding the whole JPEG, closed by a sequence delimiter.
            dos.writeHeader(Tag.PixelData, VR.OB, -1);
            dos.writeHeader(Tag.Item, null, 0);
            int jpgLen = (int) im.length();
            // Item lengths must be even, so an odd JPEG length is rounded up, e.g. 1001 becomes
            // 1002, and one zero byte is written after the data.
            dos.writeHeader(Tag.Item, null, (jpgLen + 1) & ~1); // 1 [Pad]
            FileInputStream fis = new FileInputStream(im);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try (DataInputStream dis = new DataInputStream(bis)) {
            byte[] buffer = new byte[65536];
            int b;
            while ((b = dis.read(buffer)) > 0) {
                dos.write(buffer, 0, b);
            }
            }
            if ((jpgLen & 1) != 0) // 1 [Pad] 
            {
                dos.write(0);
            }
            dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
            }

            im.delete(); //deletando o jpg intermediario
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Configures the orientation, then projects at its angle: 0 for coronal, 270 for sagittal.
     */
    public BufferedImage generateDRR(SliceOrientation orientation) throws IOException {
        configOrientation(orientation);
        return generateDRR(angle);

    }

    /**
     * Returns null if any source file is missing, or if the box is not axial and no cached image
     * exists for this angle. Otherwise it reads the cached JPEG, or builds, equalizes, resamples
     * and caches a new projection.
     */
    public BufferedImage generateDRR(double angle) throws IOException {

        ProfileImageBox imageBox = this.imageBox;
        Vector<File> ctFiles = imageBox.getFiles();

        for (File ctFile : ctFiles) {

            if (!ctFile.exists()) {
                return null;
            }
        }

        // The canvas is the rotated slice's bounding box, e.g. 512×400 at 270 degrees becomes 400
        // wide by 512 tall.
        double sin = Math.abs(Math.sin(angle * Math.PI / 180));
        double cos = Math.abs(Math.cos(angle * Math.PI / 180));
        int originalDimension[] = imageBox.getDimension();
        double pixelData[] = imageBox.getDimensionSpacing();

        int w = originalDimension[0];
        int h = originalDimension[1];
        int width = (int) Math.floor(w * cos + h * sin);
        int height = (int) Math.floor(h * cos + w * sin);

        int length = originalDimension[2];

        File dir = new File(MPR_CACHE_DIR, imageBox.getSeriesInstanceUID() + ".drr");

        // The cache key is the angle with two decimals in US format, e.g. 270.00.jpg.
        File file = new File(dir, String.format(Locale.US, "%.2f.jpg", angle));

        if (file.exists()) {
            // A cached image comes back as read from the JPEG, without the alpha channel a freshly
            // built result has.
            return ImageIO.read(file);
        }

        if(justLoad)
            return null;
        
        // One row per source slice; each column holds the projection of the matching column of the
        // rotated canvas.
        BufferedImage drrImage = new BufferedImage(width, length, BufferedImage.TYPE_INT_ARGB);

        float sl0 = imageBox.getDicomHeader().getFloat(Tag.SliceLocation);
        DicomObject o1 = DicomUtils.getDicomObject(ctFiles.firstElement());
        DicomObject o2 = DicomUtils.getDicomObject(ctFiles.lastElement());

        sl0 = o1.getFloat(Tag.SliceLocation);
        float sl1 = o1.getFloat(Tag.SliceLocation);
        float sl2 = o2.getFloat(Tag.SliceLocation);

        // The walk starts at whichever end has the higher SliceLocation, so sl0 is that end and
        // row positions grow away from it. The slice at lastI serves only as the neighbour o2; its
        // pixels are not drawn.
        int i = 0;
        int lastI = ctFiles.size() - 1;
        int cnt = 1;

        if (sl2 > sl1) {
            i = ctFiles.size() - 1;
            lastI = 0;
            cnt = -1;
            sl0 = o2.getFloat(Tag.SliceLocation);
        }

        BufferedImage image = null;
        BufferedImage imageTmp = null;

        while (i != lastI) {
            o1 = DicomUtils.getDicomObject(ctFiles.get(i));
            o2 = DicomUtils.getDicomObject(ctFiles.get(i + cnt));
            image = DicomUtils.getPixelDataAsBufferedImage(ctFiles.get(i));

            if (image == null) {
                throw new IIOException("Cannot read an image!");
            }

            imageTmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = imageTmp.createGraphics();
            AffineTransform at = new AffineTransform();
            // Centres the slice in the larger canvas and rotates it about its own centre; the
            // integer halves can shift it by one pixel.
            at.translate((width - w) / 2, (height - h) / 2);
            at.rotate(angle * Math.PI / 180, w / 2, h / 2);
            g2d.setTransform(at);
            g2d.drawImage(image, 0, 0, null);
            g2d.dispose();

            sl1 = o1.getFloat(Tag.SliceLocation);
            sl2 = o2.getFloat(Tag.SliceLocation);

            // Rows follow the slice's distance from sl0 divided by the slice spacing, as in
            // writeBlock.
            int pos1 = (int) Math.abs((sl0 - sl1) / imageBox.getDimensionSpacing()[2]);
            int pos2 = (int) Math.abs((sl0 - sl2) / imageBox.getDimensionSpacing()[2]);

            fillDRR(drrImage, imageTmp, pos1, pos2);

            i += cnt;
        }

        drrImage = HistogramaUtil.equalizacao(drrImage);

        // Stretches the rows to the in-plane scale, e.g. 100 slices at spacing 3 with pixel
        // spacing 1 give 300 rows.
        length = (int) Math.abs(Math.round((length * pixelData[2] / pixelData[0])));
        ResampleOp resampleOp = new ResampleOp(width, length);
        resampleOp.setFilter(ResampleFilters.getLanczos3Filter());
        drrImage = resampleOp.filter(drrImage, null);

        dir.mkdirs();
        // JPEG has no alpha: the cache gets the image drawn on an opaque copy.
        BufferedImage jpgImage = new BufferedImage(drrImage.getWidth(), drrImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        jpgImage.createGraphics().drawImage(drrImage, 0, 0, null);
        ImageIO.write(jpgImage, "jpg", file);

        return drrImage;

    }

    /**
     * Projects one rotated slice: per column it counts pixels whose mean RGB is at least 200,
     * normalises by the largest count in this slice, and paints that gray with alpha 0.4 into rows
     * posIni to posFin-1.
     */
    private void fillDRR(BufferedImage drrImage, BufferedImage img, int posIni, int posFin) {

        int threshold = 200;
        int thresholdLow = 10;

        int rep[] = new int[drrImage.getWidth()];
        int maxVal = -1;
        Color c = null;
        int r = 0, g = 0, b = 0;
        float avg = 0;

        for (int x = 0; x < img.getWidth(); x++) {
            int cnt = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                c = new Color(img.getRGB(x, y));

                avg = 1F * (c.getRed() + c.getGreen() + c.getBlue()) / 3;

                if (avg >= threshold) {
                    cnt++;
                }

            }
            rep[x] = cnt;
            maxVal = Math.max(maxVal, cnt);
        }

        for (int x = 0; x < img.getWidth(); x++) {
            for (int i = posIni; i < posFin; i++) {
                // e.g. 30 of a maximum of 60 gives 0.5, which is gray 128; 1 of 60 gives gray 4,
                // below thresholdLow 10, so that column stays unpainted.
                float clr = 1F * rep[x] / maxVal;
                c = new Color(clr, clr, clr, 0.4F);
                avg = 1F * (c.getRed() + c.getGreen() + c.getBlue()) / 3;
                if (avg >= thresholdLow) {
                    drrImage.setRGB(x, i, c.getRGB());
                }

            }

        }

    }

    /**
     * Rebuilds all auxiliary images for an axial box: clears the whole cache root, then builds the
     * coronal profile and DRR, then the sagittal ones. An IOException stops the remaining steps
     * and is logged.
     */
    public static void generateAuxiliarImages(ProfileImageBox axialProfileImage) {
        MRPGenerator gen = new MRPGenerator(axialProfileImage);

        boolean deleted = gen.deleteProfiles();
        System.out.println("deleted auxiliar: " + deleted);

        try {
            gen.generateProfile(SliceOrientation.CORONAL);
            gen.generateDRR(SliceOrientation.CORONAL);

            gen.generateProfile(SliceOrientation.SAGITTAL);
            gen.generateDRR(SliceOrientation.SAGITTAL);
        } catch (IOException ex) {
            Logger.getLogger(GUIRTStructurePanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True as soon as one file is missing; false when every file exists or the array is empty.
     */
    private boolean existMPRFiles(File[] files) {

        for (File file : files) {
            if (!file.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when every source file exists; an empty file list also gives true.
     */
    private boolean isImageBoxWithImages() {
        for (File file : imageBox.getFiles()) {
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }
}
