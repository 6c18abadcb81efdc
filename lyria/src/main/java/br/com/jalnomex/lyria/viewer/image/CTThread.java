/*
 * Holds the values given to its package-private constructor for one Runnable task: a thread index,
 * a core count, an image count, a ProfileImageBox, a float, several int values and a
 * DicomRTStructureManager.ROI.
 */
package br.com.jalnomex.lyria.viewer.image;

import br.com.jalnomex.dicom.DicomRTStructureManager;

public class CTThread implements Runnable {
	private int qtdCores;
	private int threadID;
	private int qtdImages;
	private int z;
	private int x;
	private int y;
	private int weight;
	private int height;

	private ProfileImageBox box;
	private float sp1;
	private DicomRTStructureManager.ROI contourn;

	CTThread(int threadID, int qtdCores, int length, ProfileImageBox box, float sp1, int z, int x, int y, int weight, int height, DicomRTStructureManager.ROI contourn) {
		this.threadID = threadID;
		this.qtdCores = qtdCores;
		this.qtdImages = length;
		this.box = box;
		this.sp1 = sp1;
		this.z = z;
		this.x = x;
		this.y = y;
		this.weight = weight;
		this.height = height;
		this.contourn = contourn;
	}

    public void run() {
    }
}
