/*
 * Sends DICOM files to a remote node as a C-STORE user (SCU), built on the device and association
 * supplied by AbstractDicomDevice. addFile collects each file's SOP class, instance and transfer
 * syntax UIDs, and records per SOP class which transfer syntaxes to offer. initTransferCapability
 * must run after all files are added, so every collected SOP class becomes an SCU capability on
 * the application entity. send then stores each file over the open association, picks an accepted
 * transfer syntax, transcodes the data if needed, and broadcasts one success, warning or failure
 * notification per file.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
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

public class StoreSCUService extends AbstractDicomDevice
{
    /**
     * Preference order used when the file is Implicit VR Little Endian or has no transfer syntax:
     * the first entry the remote side accepted wins.
     */
    private static final String[] IVLE_TS =
    {
        UID.ImplicitVRLittleEndian,
        UID.ExplicitVRLittleEndian,
        UID.ExplicitVRBigEndian
    };

    private static final String[] EVLE_TS =
    {
        UID.ExplicitVRLittleEndian,
        UID.ImplicitVRLittleEndian,
        UID.ExplicitVRBigEndian
    };

    private static final String[] EVBE_TS =
    {
        UID.ExplicitVRBigEndian,
        UID.ExplicitVRLittleEndian,
        UID.ImplicitVRLittleEndian
    };

    /**
     * Maps each SOP class UID to the HashSet of transfer syntax UIDs to offer for it; filled by
     * addTransferCapability and read by initTransferCapability.
     */
    private HashMap<Object, Object> transferSyntaxesByCuid;
    /**
     * Written by the response handler in sendFile and returned once the response arrives, so it
     * holds the command of the most recent C-STORE only.
     */
    private DicomObject response;
    private Vector<FileInfo> files;
    private NotificationBroadcasterSupport broadcaster;

    public StoreSCUService(String deviceName)
    {
        super(deviceName);

        transferSyntaxesByCuid = new HashMap<Object, Object>();
        response = null;
        files = new Vector<FileInfo>(1, 1);
        broadcaster = new NotificationBroadcasterSupport();

        // Waits up to 120000 ms (two minutes) for each C-STORE response.
        ae.setDimseRspTimeout(120000);
    }

    public void addNotificationListener(NotificationListener listener)
    {
        // With no filter, listeners receive every notification sent by send.
        broadcaster.addNotificationListener(listener, null, null);
    }

    private void sendNotification(String message)
    {
        Notification notification = new Notification("storescu#rsp", this, System.currentTimeMillis(), message);
        broadcaster.sendNotification(notification);
    }

    public void addFile(File file) throws IOException
    {
        if (file.isDirectory())
        {
            File[] f = file.listFiles();

            // The null check covers listFiles returning null, for example on an unreadable
            // directory; subdirectories are walked recursively.
            for(int i=0; f != null && i<f.length; i++)
            {
                addFile(f[i]);
            }
        }
        else
        {
            DicomObject obj = DicomUtils.getDicomObject(file, Tag.StudyDate);

            FileInfo info = new FileInfo(file);

            info.tsuid = obj.getString(Tag.TransferSyntaxUID);
            info.cuid = obj.getString(Tag.SOPClassUID);
            info.iuid = obj.getString(Tag.SOPInstanceUID);

            // Files without a SOP class or instance UID are skipped silently, before any
            // capability is recorded.
            if (info.cuid == null) return;
            if (info.iuid == null) return;

            addTransferCapability(info.cuid, info.tsuid);
            files.add(info);
        }
    }

    public void addTransferCapability(String cuid, String tsuid)
    {
        // Every SOP class is always offered Implicit VR Little Endian plus each distinct syntax
        // seen in its files; for example, one Explicit VR Little Endian CT file gives {Implicit
        // LE, Explicit LE}, and a duplicate syntax is absorbed by the set.
        HashSet ts = (HashSet) transferSyntaxesByCuid.get(cuid);

        if (ts == null)
        {
            ts = new HashSet();
            ts.add(UID.ImplicitVRLittleEndian);
            transferSyntaxesByCuid.put(cuid, ts);
        }

        if (tsuid != null)
            ts.add(tsuid);
    }

    public void initTransferCapability()
    {
        int off = 0;

        // Builds one SCU capability per SOP class, each offering every transfer syntax collected
        // for that class.
        TransferCapability[] tc = new TransferCapability[off + transferSyntaxesByCuid.size()];

        if (off > 0)
        {
            String[] ivrle = { UID.ImplicitVRLittleEndian };
            tc[0] = new TransferCapability(UID.StorageCommitmentPushModel, ivrle, TransferCapability.SCU);
        }

        Iterator iter = transferSyntaxesByCuid.entrySet().iterator();
        
        // The iterator yields exactly transferSyntaxesByCuid.size() entries, which matches the
        // slots after off, so next() cannot run past the end.
        for(int i=off; i<tc.length; i++)
        {
            Map.Entry e = (Map.Entry) iter.next();

            String cuid = (String) e.getKey();
            HashSet ts = (HashSet) e.getValue();

            tc[i] = new TransferCapability(cuid, (String[]) ts.toArray(new String[ts.size()]), TransferCapability.SCU);
        }

        // Replaces any capabilities set earlier, so call this after the last addFile.
        ae.setTransferCapability(tc);
    }

    public void send() throws DicomServiceException, IOException, InterruptedException
    {
        DicomObject rsp;

        for(int i=0; i<files.size(); i++)
        {
            FileInfo info = files.get(i);

            rsp = sendFile(info);

            // Status 0 is reported as success, 45056, 45062 and 45063 (0xB000, 0xB006, 0xB007) as
            // warnings, and every other value as failure.
            int status = rsp.getInt(Tag.Status);

            switch (status)
            {
                case 0 :
                    sendNotification("rsp:success");
                    break;
                case 45056 :
                case 45062 :
                case 45063 :
                    sendNotification("rsp:warning");
                    break;
                default :
                    sendNotification("rsp:failed");
                    break;
            }
        }

        // The list is emptied and dropped once every file has been sent.
        files.clear();
        files = null;
    }

    public DicomObject sendFile(FileInfo info) throws DicomServiceException, IOException, InterruptedException
    {
        return sendFile(null, info.file, info.cuid, info.iuid, info.tsuid);
    }

    public DicomObject sendFile(DicomObject rq, File file) throws DicomServiceException, IOException,
            InterruptedException
    {
        // Reads the UIDs from the file itself, for callers that did not go through addFile.
        DicomObject ds = DicomUtils.getDicomObject(file, Tag.StudyDate);

        String cuid = ds.getString(Tag.SOPClassUID);
        String iuid = ds.getString(Tag.SOPInstanceUID);
        String tsuid = ds.getString(Tag.TransferSyntaxUID);

        return sendFile(rq, file, cuid, iuid, tsuid);
    }

    public DicomObject sendFile(DicomObject rq, File file, String cuid, String iuid, String tsuid)
            throws DicomServiceException, IOException, InterruptedException
    {
        String cuidName = UIDDictionary.getDictionary().prompt(cuid);
        String tsuidName = UIDDictionary.getDictionary().prompt(tsuid);
        // A null capability means the remote side did not accept this SOP class during
        // negotiation.
        TransferCapability tc = association.getTransferCapabilityAsSCU(cuid);

        if (tc == null)
        {
            String message = "[C-Store SCU] ERROR: " + cuidName + " not supported by " + remoteAE.getAETitle();
            throw new DicomServiceException(rq, 0x0110, message);
        }

        // Example: a file in Explicit VR Big Endian sent to a peer that accepted only Implicit and
        // Explicit Little Endian gets Explicit Little Endian, and StoreDataWriter re-encodes it.
        String ts = selectTransferSyntax(tc.getTransferSyntax(), tsuid);

        if (ts == null)
        {
            String message = "[C-Store SCU] ERROR: " + cuidName + " with " + tsuidName + " not supported by "
                    + remoteAE.getAETitle();
            throw new DicomServiceException(rq, 0x0110, message);
        }

        DimseRSPHandler rspHandler = new DimseRSPHandler()
        {
            public void onDimseRSP(Association as, DicomObject cmd, DicomObject data)
            {
                // Copies the command set so the response stays readable after the handler returns.
                response = new BasicDicomObject();
                cmd.copyTo(response);
            }
        };

        association.cstore(cuid, iuid, 0, new StoreDataWriter(file), ts, rspHandler);
        // Blocks until the response handler has run, so the returned response belongs to this
        // C-STORE.
        association.waitForDimseRSP();

        return response;
    }

    private String selectTransferSyntax(String[] available, String tsuid)
    {
        // A missing syntax is handled as Implicit VR Little Endian; any syntax other than the
        // three uncompressed ones is returned unchanged.
        if (tsuid == null || tsuid.equals(UID.ImplicitVRLittleEndian))
            return selectTransferSyntax(available, IVLE_TS);

        if (tsuid.equals(UID.ExplicitVRLittleEndian))
            return selectTransferSyntax(available, EVLE_TS);

        if (tsuid.equals(UID.ExplicitVRBigEndian))
            return selectTransferSyntax(available, EVBE_TS);
        else
            return tsuid;
    }

    private String selectTransferSyntax(String[] available, String[] tsuids)
    {
        // The outer loop walks the preference order, so the best-ranked accepted syntax is
        // returned, or null when none match.
        for(int i=0; i<tsuids.length; i++)
            for(int j=0; j<available.length; j++)
                if (available[j].equals(tsuids[i]))
                    return available[j];

        return null;
    }

    private class FileInfo
    {
        File file;
        String cuid;
        String iuid;
        String tsuid;

        public FileInfo(File f)
        {
            file = f;
            cuid = null;
            iuid = null;
            tsuid = null;
        }
    }

    private class StoreDataWriter implements DataWriter
    {
        private int transcoderBufferSize = 1024;
        private File fileToStore;

        public StoreDataWriter(File fileToStore)
        {
            this.fileToStore = fileToStore;
        }

        /**
         * Streams the file through a transcoder into the PDV stream, so the data is re-encoded
         * into the negotiated syntax as it is read, 1024 bytes at a time.
         */
        public void writeTo(PDVOutputStream out, String tsuid) throws IOException
        {
            DicomOutputStream dos = new DicomOutputStream(out);
            dos.setTransferSyntax(tsuid);

            TranscoderInputHandler handler = new TranscoderInputHandler(dos, transcoderBufferSize);
            DicomInputStream in = new DicomInputStream(fileToStore);
            try
            {
                in.setHandler(handler);
                in.readDicomObject();
            }
            finally
            {
                // The input file is closed even when reading or transcoding fails.
                in.close();
            }
        }
    }
}
