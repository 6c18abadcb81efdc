package br.com.jalnomex.lyria.utils;

import br.com.jalnomex.lyria.viewer.image.ImageBox;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class BoxUtil {

    /**
     * Builds a new ImageBox whose only field set is the series instance UID taken from dcm.
     */
    public static ImageBox findImageBox(DicomObject dcm) {
        ImageBox axial = new ImageBox();
        String serUID = dcm.getString(Tag.SeriesInstanceUID);
        String ultID = dcm.getString(Tag.StudyInstanceUID);
        axial.setSeriesInstanceUID(serUID);
        return axial;
    }

}
