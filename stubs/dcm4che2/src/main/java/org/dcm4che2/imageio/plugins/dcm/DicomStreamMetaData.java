// Stand-in for dcm4che2 2.0.x (org.dcm4che2.imageio.plugins.dcm.DicomStreamMetaData): the stream
// metadata of the DICOM image reader and writer, holding the data set (the header) as a
// DicomObject. It has no IIOMetadata tree format.
package org.dcm4che2.imageio.plugins.dcm;

import javax.imageio.metadata.IIOMetadata;

import org.dcm4che2.data.DicomObject;
import org.w3c.dom.Node;

public class DicomStreamMetaData extends IIOMetadata {

    private DicomObject dicomObject;

    public DicomStreamMetaData() {
        super(false, null, null, null, null);
    }

    public boolean isReadOnly() {
        return true;
    }

    public Node getAsTree(String f) {
        throw new IllegalArgumentException("No metadata tree format " + f);
    }

    public void mergeTree(String f, Node n) {
        throw new IllegalStateException("DICOM stream metadata has no tree to merge");
    }

    public void reset() {
        dicomObject = null;
    }

    public void setDicomObject(DicomObject o) {
        dicomObject = o;
    }

    public DicomObject getDicomObject() {
        return dicomObject;
    }
}
