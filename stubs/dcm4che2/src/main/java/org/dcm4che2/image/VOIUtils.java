// Stand-in for dcm4che2 2.0.x (org.dcm4che2.image.VOIUtils): the range of the stored pixel values
// of a raster read with the DICOM image reader.
package org.dcm4che2.image;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class VOIUtils {

    /**
     * {min, max} of the stored values in band 0 of {@code r}. Rasters of the reader hold the stored
     * values already; a raw raster of unsigned type (byte, ushort) whose header says
     * PixelRepresentation 1 is read as signed values of BitsStored bits.
     */
    public static int[] calcMinMax(DicomObject o, Raster r) {
        int bits = o != null ? o.getInt(Tag.BitsStored, 0) : 0;
        boolean signed = o != null && o.getInt(Tag.PixelRepresentation, 0) == 1;
        int type = r.getDataBuffer().getDataType();
        boolean extend = signed && bits > 0 && bits < 32
                && (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT);
        int shift = 32 - bits;
        int w = r.getWidth();
        int h = r.getHeight();
        int[] row = new int[w];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int y = 0; y < h; y++) {
            r.getSamples(r.getMinX(), r.getMinY() + y, w, 1, 0, row);
            for (int v : row) {
                if (extend) {
                    v = (v << shift) >> shift;
                }
                if (v < min) {
                    min = v;
                }
                if (v > max) {
                    max = v;
                }
            }
        }
        if (min > max) {
            return new int[] { 0, 0 };
        }
        return new int[] { min, max };
    }
}
