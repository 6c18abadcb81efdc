/*
 * Scores, for one ROI, how closely two sets of contours agree on each slice level in this worker's
 * share of nivelSet. For each level it either reads the stored score from compareStored or
 * computes one with SetUtil.compareArea and stores it. It then adds the score to the shared
 * GUIRTStructurePanel.media total and appends a row of ROI name, instance number and percentage to
 * GUIRTStructurePanel.threadResults[threadID]. Workers built with the same nivelSet and qtdCores
 * but different threadIDs share compareStored and those static fields, so the map and the total
 * are updated under locks.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.utils.SetUtil;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Pair;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class JaccardThread implements Runnable {

    private ArrayList<Pair<String, Pair<Integer, Integer>>> nivelSet;
    private int qtdCores;
    private int threadID;
    private Map<Integer, List<Contour>> contourPoints1;
    private Map<Integer, List<Contour>> contourPoints2;
    private Map<String, Map<Integer, Float> > compareStored;
    private DicomRTStructureManager.ROI roi1;
    private ProfileImageBox axialBox;
    private ProfileImageBox axialProfileImage;

    JaccardThread(ArrayList<Pair<String, Pair<Integer, Integer>>> nivelSet, int qtdCores, Map<Integer, List<Contour>> contourPoints1, Map<Integer, List<Contour>> contourPoints2, Map<String, Map<Integer, Float> > compareStored, DicomRTStructureManager.ROI roi1, ProfileImageBox axialBox, int threadID, ProfileImageBox axialProfileImage) {
        this.nivelSet = nivelSet;
        this.qtdCores = qtdCores;
        this.contourPoints1 = contourPoints1;
        this.contourPoints2 = contourPoints2;
        this.compareStored = compareStored;
        this.roi1 = roi1;
        this.axialBox = axialBox;
        this.threadID = threadID;
        this.axialProfileImage = axialProfileImage;
    }

    public void run() {
        int contNivel = nivelSet.size();
        int k = 0;

        // Each thread takes a contiguous block of size/qtdCores entries starting at
        // threadID*block, the last thread also the remainder. For example, 10 entries on 3 cores
        // gives indices 0–2, 3–5 and 6–9. qtdCores must be positive.
        int qtdImgCore = nivelSet.size() / qtdCores;

        int first = threadID * qtdImgCore;
        int last = threadID == qtdCores - 1 ? nivelSet.size() : (threadID * qtdImgCore) + qtdImgCore;

        // Walks the whole list but works only on entries whose position k falls in [first, last).
        // k must therefore advance for every entry, whether skipped or not.
        for (Pair<String, Pair<Integer, Integer>> pair : nivelSet) {

            // The slice level is the first Integer of the pair's value. It keys both contour maps,
            // the score cache and the image lookup.
            int nivel = pair.getValue().getKey();
            if (k >= first && k < last) {

                List<Contour> nivelPoints1 = contourPoints1.get(nivel);
                // A level with no contours on one side is compared as an empty outline.
                if (nivelPoints1 == null) {

                    nivelPoints1 = new ArrayList<Contour>();

                }

                List<Contour> nivelPoints2 = contourPoints2.get(nivel);
                if (nivelPoints2 == null) {

                    nivelPoints2 = new ArrayList<Contour>();

                }

                int[] areaAnalysis;
                float jcdArea = 0;

                Float stored;
                // compareStored must already hold an inner map for the upper-cased ROI name;
                // otherwise this lookup throws NullPointerException.
                synchronized (compareStored) {
                    stored = compareStored.get(roi1.getRoiName().toUpperCase()).get(nivel);
                }
                if (stored != null) {

                    jcdArea = stored;

                } else {

                    areaAnalysis = SetUtil.compareArea(nivelPoints1, nivelPoints2, axialBox);

                    // The middle count over the sum of all three. For example, {30, 50, 20} gives
                    // 50/100 = 0.5. Two empty outlines agree: 1.
                    int total = areaAnalysis[0] + areaAnalysis[1] + areaAnalysis[2];
                    jcdArea = total == 0 ? 1f : 1f * areaAnalysis[1] / total;

                    synchronized (compareStored) {
                        compareStored.get(roi1.getRoiName().toUpperCase()).put(nivel, jcdArea);
                    }

                }

                // media is a static total shared by every worker, so the update is locked on the
                // class. Cached scores and fresh scores both count.
                synchronized (JaccardThread.class) {
                    GUIRTStructurePanel.media += jcdArea;
                }
                DicomObject dcm = null;
                try {

                    dcm = DicomUtils.getDicomObject(axialProfileImage.getFile(nivel));

                } catch (IOException ex) {

                    Logger.getLogger(JaccardThread.class.getName()).log(Level.SEVERE, null, ex);
                    // continue skips the k++ at the bottom of the loop, so k is advanced here to
                    // keep positions aligned with first and last.
                    k++;
                    continue;

                }

                String[] line = new String[3];
                line[0] = roi1.getRoiName();
                // Parsing and reprinting normalizes the instance number; for example, "012"
                // becomes "12".
                line[1] = Integer.parseInt(dcm.getString(Tag.InstanceNumber))+"";
                // Scales the fraction to a percentage; in the default locale, 0.5 gives "50.00 %".
                line[2] = String.format("%.2f %%", 100.0*jcdArea);

                // Each worker appends only to the list at its own threadID index.
                GUIRTStructurePanel.threadResults[threadID].add(line);

            }

            k++;
        }

    }

}
