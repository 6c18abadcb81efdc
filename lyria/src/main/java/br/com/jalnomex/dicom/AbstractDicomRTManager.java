/*
 * Exposes a structure set's ROIs to Swing as a three-level tree. The root is a localized label,
 * its children are the ROI types in roiTree, and each type's children are its ROIs. Subclasses
 * fill roiTree and roiContourMap in loadContourn and implement creating and writing the RT object.
 * fireTreeStructureChange tells every listener that the tree changed and then writes the RT
 * object, so each structural refresh also saves it. The static helper maps a DICOM object to its
 * file under the storage archive.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.config.LyriaAE;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.rt.Contour;
import br.com.jalnomex.lyria.viewer.dicom.LyriaViewerStorageService;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class AbstractDicomRTManager implements TreeModel {

	// =============================================ATTRIBUTES======================================================

	protected File dicomRTFile;
	protected DicomObject dicomRT;
	protected Map<ROI, Boolean> selectedVisualizationROI;
	/**
	 * Built with an empty argument array, so it starts with no extra settings.
	 */
	protected LyriaViewerStorageService lvs = new LyriaViewerStorageService(new String[] {});

	/** List filled by loadContourn() */
	protected Map<ROI.RoiType, List<ROI>> roiTree;

	/** ROIs do contorno desenhadas em cada slice */
	protected Map<ROI, Map<Integer, List<Contour>>> roiContourMap;

	private Vector<TreeModelListener> treeModelListeners = new Vector<TreeModelListener>();

	protected ProfileImageBox mainBox;

	// =============================================METHODS=========================================================

	public AbstractDicomRTManager(ProfileImageBox mainBox) {
		this.roiTree = new TreeMap<ROI.RoiType, List<ROI>>();
		this.roiContourMap = new HashMap<ROI, Map<Integer, List<Contour>>>();
		this.mainBox = mainBox;
	}

	public static File getDicomRTStructureFile(DicomObject ds) {
		// Folder names are the hex String.hashCode of each UID, so different UIDs can share a
		// folder. All three UIDs must be present in ds. Same layout as the archive's
		// (LyriaViewerStorageService.getPathfromDicom).
		String studyPath = Integer.toHexString(ds.getString(Tag.StudyInstanceUID).hashCode()) + "/";
		// Each of the three UIDs is read from ds, so a missing one fails here before any directory
		// is created.
		String seriesPath = Integer.toHexString(ds.getString(Tag.SeriesInstanceUID).hashCode()) + "/";
		String instanceUID = Integer.toHexString(ds.getString(Tag.SOPInstanceUID).hashCode());
		String dirs = studyPath + seriesPath;

		// The path is storage/archive/study/series/instance. Directories are created as a
		// side effect even if the file is never written.
		File mainPath = new File(LyriaAE.getStorageDirectory(), "archive");
		// mkdirs returns false when the folder already exists; the result is ignored because an
		// existing folder is also fine.
		mainPath.mkdirs();
		File filePath = new File(mainPath, dirs);
		filePath.mkdirs();
		return new File(filePath, instanceUID);
	}

	public abstract void loadContourn();

	public abstract void createDicomRT();

	public abstract void writeDicomRT();

	public ProfileImageBox getMainBox() {
		return mainBox;
	}

	@Override
	public Object getRoot() {
		return LyriaLanguage.getString("lyria.gui.GUIRTView.contour");
	}

	@Override
	public Object getChild(Object parent, int index) {
		// The root is matched by equals against a fresh lookup of the localized label, not by
		// identity.
		if (parent.equals(getRoot())) {
			// root: return the ROI type at index
			return new ArrayList<ROI.RoiType>(roiTree.keySet()).get(index);
		} else if (roiTree.containsKey(parent)) {
			// ROI type: return the ROI at index
			return roiTree.get(parent).get(index);
		}
		// Parents that are neither the root nor a known ROI type have no children.
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent.equals(getRoot())) {
			return roiTree.keySet().size();
		} else if (roiTree.containsKey(parent)) {
			return roiTree.get(parent).size();
		}
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		// A node is a leaf only if it is an ROI key in roiContourMap; ROI types and the root are
		// not keys there, so they are never leaves.
		if (roiContourMap.containsKey(node))
			return true;
		return false;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		if (parent.equals(getRoot()))
			return new ArrayList<ROI.RoiType>(roiTree.keySet()).indexOf(child);
		if (roiTree.containsKey(parent))
			return roiTree.get(parent).indexOf(child);
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		treeModelListeners.addElement(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		treeModelListeners.remove(l);
	}

	public void fireTreeStructureChange(Object oldRoot) {
		int size = treeModelListeners.size();
		TreeModelEvent e = new TreeModelEvent(this, new Object[] { oldRoot });
		for (TreeModelListener tml : treeModelListeners) {
			tml.treeStructureChanged(e);
		}
		// Runs after the listeners are notified, so the tree view updates before the RT object is
		// written.
		writeDicomRT();
	}
}
