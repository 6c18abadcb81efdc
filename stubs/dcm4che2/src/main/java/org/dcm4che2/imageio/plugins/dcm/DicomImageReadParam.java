// Stand-in for dcm4che2 2.0.x (org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam): the read
// parameter of the DICOM image reader, carrying the VOI window (centre/width, in modality units)
// that read() applies. A width <= 0 means "no window set": the reader then uses the file's own
// window, or the pixel range of the frame.
package org.dcm4che2.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

public class DicomImageReadParam extends ImageReadParam {

    private float windowCenter;
    private float windowWidth;

    public DicomImageReadParam() {
    }

    public void setWindowCenter(float f) {
        windowCenter = f;
    }

    public void setWindowWidth(float f) {
        windowWidth = f;
    }

    /** Used by the reader of this stand-in. */
    public float getWindowCenter() {
        return windowCenter;
    }

    /** Used by the reader of this stand-in; <= 0 when no window was set. */
    public float getWindowWidth() {
        return windowWidth;
    }
}
