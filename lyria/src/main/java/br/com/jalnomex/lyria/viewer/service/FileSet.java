/*
 * An in-memory tree of patients, studies, series and images, built top-down through each level's
 * add method and read back by index and count. Parents fill a new child's private fields directly,
 * which Java allows between nested classes of one outer class. All child classes are non-static
 * inner classes, so each child belongs to the enclosing FileSet. Images within a series are kept
 * ordered by numeric image number, and nothing is ever removed.
 */
package br.com.jalnomex.lyria.viewer.service;

import java.util.Vector;

public class FileSet {
	
	/**
	 * Class FileSetPatient containing Vector of FileSetStudy
	 */
	public class FileSetPatient {
		/**
		 * Vector(1, 1) starts with room for one element and grows by one slot at a time.
		 */
		private Vector<FileSetStudy> fsStd = new Vector<FileSetStudy>(1, 1);

		private String patientID;
		private String patientName;

		/**
		 * An index out of range throws from Vector.get.
		 */
		public FileSetStudy getStudy(int index) {
			return fsStd.get(index);
		}

		public void addStudy(String stdUID, String stdID) {
			FileSetStudy std = new FileSetStudy();
			std.fsSer = new Vector<FileSetSerie>(1, 1);
			std.studyUID = stdUID;
			std.studyID = stdID;
			// There is no duplicate check: adding the same study UID twice gives two entries.
			this.fsStd.add(std);
		}

		public void setPatientID(String id) {
			this.patientID = id;
		}

		public String getPatientID() {
			return this.patientID;
		}

		public void setPatientName(String name) {
			this.patientName = name;
		}

		public String getPatientName() {
			return this.patientName;
		}

		public int getStudiesCount() {
			return fsStd.size();
		}
	}

	/**
	 * Class FileSetStudy containing Vector of FileSetSerie
	 */
	public class FileSetStudy {
		private Vector<FileSetSerie> fsSer = new Vector<FileSetSerie>(1, 1);

		private String studyUID;
		private String studyID;

		public FileSetSerie getSerie(int index) {
			return fsSer.get(index);
		}

		public void addSerie(String serUID, String serNumber) {
			FileSetSerie ser = new FileSetSerie();
			ser.fsImg = new Vector<FileSetImage>(1, 1);
			ser.serieUID = serUID;
			ser.serieNumber = serNumber;
			this.fsSer.add(ser);
		}

		public void setStudyUID(String uid) {
			this.studyUID = uid;
		}

		public String getStudyUID() {
			return this.studyUID;
		}

		public void setStudyID(String id) {
			this.studyID = id;
		}

		public String getStudyID() {
			return this.studyID;
		}

		public int getSeriesCount() {
			return fsSer.size();
		}
	}

	/**
	 * Class FileSetSerie containing Vector of FileSetImage
	 */
	public class FileSetSerie {
		private Vector<FileSetImage> fsImg = new Vector<FileSetImage>(1, 1);

		private String serieUID;
		private String serieNumber;

		public FileSetImage getImage(int index) {
			return this.fsImg.get(index);
		}

		public void addImage(String imgUID, String imgNumber, String imgPath, String instanceType) {
			FileSetImage img = new FileSetImage();
			img.imageUID = imgUID;
			img.imageNumber = imgNumber;
			img.imagePath = imgPath;
			img.instanceType = instanceType;
			
			// Sorted insertion by image number
			
			int i = 0;
			// The new image goes before the first existing image whose number is greater than or
			// equal to its own, so on equal numbers the newcomer comes first; e.g. adding 4 to [1,
			// 3, 5] inserts at index 2. Breaking right after the insert keeps the iterator from
			// advancing over the changed vector, which would throw
			// ConcurrentModificationException.
			for (FileSetImage fsi : fsImg) {
				// Integer.parseInt throws NumberFormatException for a null or non-numeric number
				// and leaves the series unchanged. The very first image skips parsing because the
				// loop does not run.
				if ((Integer.parseInt(fsi.getImageNumber())) >= (Integer.parseInt(imgNumber))) {
					this.fsImg.add(i, img);
					i++;
					break;
				}
				i++;
			}
			// Appends when no existing number was at least as large; e.g. adding 6 to [1, 3, 5]
			// leaves i at 3, equal to the size. After an insert, i is at most the old size and so
			// below the new size, which keeps the image from being added twice.
			if (fsImg.isEmpty() || i == this.fsImg.size()) {
				this.fsImg.add(img);
			}
		
		}

		public void setSerieUID(String uid) {
			this.serieUID = uid;
		}

		public String getSerieUID() {
			return this.serieUID;
		}

		public void setSerieNumber(String number) {
			this.serieNumber = number;
		}

		public String getSerieNumber() {
			return this.serieNumber;
		}

		public int getImagesCount() {
			return (this.fsImg.size());
		}
	}

	/**
	 * Class FileSetImage containing the relevant informations for an Image.
	 */
	public class FileSetImage {
		private String imageUID;
		private String imageNumber;
		private String imagePath;
		private String instanceType;

		public void setImageUID(String uid) {
			this.imageUID = uid;
		}

		public String getImageUID() {
			return this.imageUID;
		}

		public void setImageNumber(String number) {
			this.imageNumber = number;
		}

		public String getImageNumber() {
			return this.imageNumber;
		}

		public void setImagePath(String path) {
			this.imagePath = path;
		}

		public String getImagePath() {
			return this.imagePath;
		}

		public String getInstanceType() {
			return instanceType;
		}

		public void setInstanceType(String instanceType) {
			this.instanceType = instanceType;
		}
	}

	private Vector<FileSetPatient> fsPat;

	/**
	 * Class FileSet containing a vector of FileSetPatient.
	 */
	public FileSet() {
		fsPat = new Vector<FileSetPatient>(1, 1);
	}

	public FileSetPatient getPatient(int index) {
		return fsPat.get(index);
	}

	/**
	 * Patient IDs are not checked for duplicates.
	 */
	public void addPatient(String patID, String name) {
		FileSetPatient pat = new FileSetPatient();
		pat.fsStd = new Vector<FileSetStudy>(1, 1);
		pat.patientID = patID;
		pat.patientName = name;
		this.fsPat.add(pat);
	}

	public int getPatientsCount() {
		return (this.fsPat.size());
	}
}
