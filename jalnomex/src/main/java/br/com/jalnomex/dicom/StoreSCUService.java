/*
 * Sends DICOM files to a remote node as a C-STORE client and reports each outcome as a JMX
 * notification. addFile queues files, reading each header for its SOP class, instance and transfer
 * syntax UIDs and recording which syntaxes to offer per SOP class in hashMap.
 * initTransferCapability then turns hashMap into the SCU capabilities of ae. send pushes each
 * queued file over the inherited association and waits for each reply. The reply command is handed
 * back through the shared response field set by the response handler. After sending, send clears
 * the queue.
 */
package br.com.jalnomex.dicom;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.UIDDictionary;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.TranscoderInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DataWriter;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.PDVOutputStream;
import org.dcm4che2.net.TransferCapability;

/**
 * Implementacao do servico DICOM STORE SCU
 */
public class StoreSCUService extends AbstractDicomDevice {

    /**
     * Preference order used when the file is Implicit VR Little Endian: its own syntax first, then
     * Explicit Little Endian, then Explicit Big Endian.
     */
    private static final String[] IVLE_TS = {
            UID.ImplicitVRLittleEndian,
            UID.ExplicitVRLittleEndian,
            UID.ExplicitVRBigEndian
    };

    /**
     * Same idea for Explicit VR Little Endian files: the file's own syntax is tried first.
     */
    private static final String[] EVLE_TS = {
            UID.ExplicitVRLittleEndian,
            UID.ImplicitVRLittleEndian,
            UID.ExplicitVRBigEndian
    };

    /**
     * Same idea for Explicit VR Big Endian files.
     */
    private static final String[] EVBE_TS = {
            UID.ExplicitVRBigEndian,
            UID.ExplicitVRLittleEndian,
            UID.ImplicitVRLittleEndian
    };

    /**
     * Maps a SOP class UID to the HashSet of transfer syntax UIDs to offer for it;
     * addTransferCapability writes it and initTransferCapability reads it.
     */
    private HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
    /**
     * Files queued by addFile; send empties the queue and then sets this field to null.
     */
    private Vector<FileInfo> files;
    /**
     * The last response command, written by the handler in sendFile and returned once
     * waitForDimseRSP comes back, so it holds only the most recent reply.
     */
    private DicomObject response;
    private NotificationBroadcasterSupport broadcaster;

    public StoreSCUService(String deviceName) {
        super(deviceName);
        this.files = new Vector<FileInfo>(1, 1);
        this.broadcaster = new NotificationBroadcasterSupport();
        this.response = null;
        // 120000 ms, so each response may take up to two minutes.
        ae.setDimseRspTimeout(120000);
    }

    public void addNotificationListener(NotificationListener listener) {
        broadcaster.addNotificationListener(listener, null, null);
    }

    private void sendNotification(String message) {
        // Every notification has type "storescu#rsp"; the message carries the outcome.
        Notification notification = new Notification("storescu#rsp", this, System.currentTimeMillis(), message);
        broadcaster.sendNotification(notification);
    }

    public void addFile(File file) throws IOException {
        if (file.isDirectory()) {
            File f[] = file.listFiles();
            for (int i = 0; i < f.length; i++)
                addFile(f[i]);
            return;
        }
        // The header from DicomUtils supplies the three UIDs used below.
        DicomObject obj = DicomUtils.getDicomObject(file, Tag.StudyDate);
        FileInfo info = new FileInfo(file);
        info.tsuid = obj.getString(Tag.TransferSyntaxUID);
        info.cuid = obj.getString(Tag.SOPClassUID);
        info.iuid = obj.getString(Tag.SOPInstanceUID);
        // A file without a SOP class or instance UID is dropped silently and registers no
        // capability.
        if (info.cuid == null) return;
        if (info.iuid == null) return;
        addTransferCapability(info.cuid, info.tsuid);
        files.add(info);
    }

    /**
     * Each SOP class always offers Implicit VR Little Endian plus every syntax seen in its files,
     * and the set removes duplicates. For example, two files of one class in Explicit LE and in
     * JPEG yield {Implicit LE, Explicit LE, JPEG}.
     */
    public void addTransferCapability(String cuid, String tsuid) {
        HashSet ts = (HashSet) hashMap.get(cuid);
        if (ts == null) {
            ts = new HashSet();
            ts.add(UID.ImplicitVRLittleEndian);
            hashMap.put(cuid, ts);
        }
        ts.add(tsuid);
    }

    public void initTransferCapability() {
        int off = 0;
        TransferCapability[] tc = new TransferCapability[off + hashMap.size()];
        if (off > 0) {
            String[] ivrle = {UID.ImplicitVRLittleEndian};
            tc[0] = new TransferCapability("1.2.840.10008.1.20.1", ivrle, TransferCapability.SCU);
        }
        // The iterator yields exactly hashMap.size() entries, which matches the loop length.
        Iterator iter = hashMap.entrySet().iterator();
        for (int i = off; i < tc.length; i++) {
            Map.Entry e = (Map.Entry) iter.next();
            String cuid = (String) e.getKey();
            HashSet ts = (HashSet) e.getValue();
            // The offered syntax order follows HashSet iteration, not the order in which files
            // were added.
            tc[i] = new TransferCapability(cuid, (String[]) ts.toArray(new String[ts.size()]), TransferCapability.SCU);
        }
        // Replaces the AE's capability list, so call this after every addFile and before the
        // association is negotiated.
        ae.setTransferCapability(tc);
    }

    public void send() throws DicomServiceException, IOException, InterruptedException {
        for (int i = 0; i < this.files.size(); i++) {
            FileInfo info = (FileInfo) this.files.get(i);
            DicomObject rsp = sendFile(info);
            // 0x0000 is success; 0xB000, 0xB006 and 0xB007 are DICOM C-STORE warning statuses;
            // anything else counts as failure.
            int status = rsp.getInt(Tag.Status);
            switch (status) {
                case 0x0000:
                    sendNotification("rsp:success");
                    break;
                case 0xB000:
                case 0xB006:
                case 0xB007:
                    sendNotification("rsp:warning");
                    break;
                default:
                    sendNotification("rsp:failed");
            }
        }
        this.files.clear();
        this.files = null;
    }

    public DicomObject sendFile(FileInfo info) throws DicomServiceException, IOException, InterruptedException {
        // Uses the UIDs cached by addFile instead of rereading the file; the request is null.
        return sendFile(null, info.file, info.cuid, info.iuid, info.tsuid);
    }

    public DicomObject sendFile(DicomObject rq, File file) throws DicomServiceException, IOException, InterruptedException {
        // Rereads the header to obtain the UIDs.
        DicomObject ds = DicomUtils.getDicomObject(file, Tag.StudyDate);
        String cuid = ds.getString(Tag.SOPClassUID);
        String iuid = ds.getString(Tag.SOPInstanceUID);
        String tsuid = ds.getString(Tag.TransferSyntaxUID);
        return sendFile(rq, file, cuid, iuid, tsuid);
    }

    public DicomObject sendFile(DicomObject rq, File file, String cuid, String iuid, String tsuid) throws DicomServiceException, IOException, InterruptedException {
        String cuidName = UIDDictionary.getDictionary().prompt(cuid);
        String tsuidName = UIDDictionary.getDictionary().prompt(tsuid);
        // Null when the remote accepted no presentation context for this SOP class; 0x0110 is the
        // DICOM processing-failure status.
        TransferCapability tc = association.getTransferCapabilityAsSCU(cuid);
        if (tc == null) {
            String message = "[C-Store SCU] ERROR: " + cuidName + " not supported by " + remoteAE.getAETitle();
            throw new DicomServiceException(rq, 0x0110, message);
        }
        // A null result means the file's uncompressed syntax matched none of the accepted ones.
        String ts = selectTransferSyntax(tc.getTransferSyntax(), tsuid);
        if (ts == null) {
            String message = "[C-Store SCU] ERROR: " + cuidName + " with " + tsuidName + " not supported by " + remoteAE.getAETitle();
            throw new DicomServiceException(rq, 0x0110, message);
        }
        // Keeps only the response command; the data set argument is ignored.
        DimseRSPHandler rspHandler = new DimseRSPHandler() {
            @Override
            public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
                response = new BasicDicomObject();
                cmd.copyTo(response);
            }
        };
        // Priority 0 is DICOM medium priority; the file is written in the chosen syntax ts.
        association.cstore(cuid, iuid, 0, new StoreDataWriter(file), ts, rspHandler);
        // Blocks until the response has arrived, so response is set before it is returned.
        association.waitForDimseRSP();
        return response;
    }

    /**
     * For the three uncompressed syntaxes, returns the first entry in the preference list that the
     * remote accepted. For example, an Explicit Big Endian file sent to a remote accepting only
     * Implicit LE walks EVBE_TS and returns Implicit LE on the third try. Any other syntax is
     * returned unchanged.
     */
    private String selectTransferSyntax(String[] available, String tsuid) {
        if (tsuid.equals(UID.ImplicitVRLittleEndian))
            return selectTransferSyntax(available, IVLE_TS);
        if (tsuid.equals(UID.ExplicitVRLittleEndian))
            return selectTransferSyntax(available, EVLE_TS);
        if (tsuid.equals(UID.ExplicitVRBigEndian))
            return selectTransferSyntax(available, EVBE_TS);
        return tsuid;
    }

    /**
     * The outer loop runs over the preference list, so our order wins over the remote's order;
     * returns null when nothing matches.
     */
    private String selectTransferSyntax(String[] available, String[] tsuids) {
        for (int i = 0; i < tsuids.length; i++)
            for (int j = 0; j < available.length; j++)
                if (available[j].equals(tsuids[i]))
                    return available[j];
        return null;
    }

    /**
     * Streams the file into the association, re-encoding it on the fly into the negotiated syntax.
     */
    private class StoreDataWriter implements DataWriter {
        /**
         * Buffer size handed to TranscoderInputHandler.
         */
        private int transcoderBufferSize = 1024;
        private File fileToStore;

        public StoreDataWriter(File fileToStore) {
            this.fileToStore = fileToStore;
        }

        @Override
        public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
            // As in parses the file, the handler forwards each element to dos, which is set to the
            // negotiated syntax, so readDicomObject drives the whole copy. Only the input file is
            // closed here.
            DicomOutputStream dos = new DicomOutputStream(out);
            dos.setTransferSyntax(tsuid);
            TranscoderInputHandler handler = new TranscoderInputHandler(dos, transcoderBufferSize);
            DicomInputStream in = new DicomInputStream(fileToStore);
            in.setHandler(handler);
            try {
                in.readDicomObject();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Holds a queued file and its UIDs, which addFile fills in after construction.
     */
    private class FileInfo {
        File file;
        String cuid, iuid, tsuid;

        public FileInfo(File f) {
            this.file = f;
            this.cuid = null;
            this.iuid = null;
            this.tsuid = null;
        }
    }
}
