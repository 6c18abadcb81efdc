package br.com.jalnomex.lyria.utils;

import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDirHandler;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.service.FileSet;

import java.io.File;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class BoxUtil {

    /**
     * Builds a new ImageBox of the series of dcm, with the files the local archive holds for that
     * series (none when the archive does not list it), in slice order.
     */
    public static ImageBox findImageBox(DicomObject dcm) {
        ImageBox axial = new ImageBox();
        String serUID = dcm.getString(Tag.SeriesInstanceUID);
        String ultID = dcm.getString(Tag.StudyInstanceUID);
        axial.setSeriesInstanceUID(serUID);
        FileSet.FileSetStudy study = LyriaDicomDirHandler.getFileSetStudy(ultID);
        for (int r = 0; study != null && r < study.getSeriesCount(); r++) {
            FileSet.FileSetSerie serie = study.getSerie(r);
            if (serie.getSerieUID().equals(serUID)) {
                for (int i = 0; i < serie.getImagesCount(); i++) {
                    axial.addFile(new File(serie.getImage(i).getImagePath()));
                }
            }
        }
        axial.reorderFiles();
        return axial;
    }

}
