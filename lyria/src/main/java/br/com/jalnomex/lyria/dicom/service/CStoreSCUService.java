/*
 * Sends DICOM files to a remote application entity with C-STORE and can then ask it for storage
 * commitment. addFile reads each file's header into a FileInfo and records its SOP class and
 * transfer syntax in transferSyntaxesByCuid. initTransferCapability turns that map into
 * presentation contexts, so main runs addFile, initTransferCapability, open, send and close in
 * that order. send stores the queued files one at a time and flags the ones the peer accepted;
 * commit references only those flagged files in an N-ACTION. The commitment result arrives on
 * another thread in commitResult, which waitForStorageCommitmentResult polls. Progress messages go
 * both to stdout and, as JMX notifications, to registered listeners.
 */
package br.com.jalnomex.lyria.dicom.service;

import br.com.jalnomex.lyria.dicom.device.BasicServiceDevice;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.UIDDictionary;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.TranscoderInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.DataWriter;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NoPresentationContextException;
import org.dcm4che2.net.PDVOutputStream;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Adaptação DCM4CHEE PARA LYRIA. 
 * Classe SCU para enviar arquivos dicom.
 *
 */

public class CStoreSCUService extends BasicServiceDevice {

	
	private static Logger log = LoggerFactory.getLogger(CStoreSCUService.class);
	

	/**
	 * Each of these three arrays is the preference order for a file stored in the syntax listed
	 * first, so the file's own encoding wins whenever the peer accepted it.
	 */
	private static final String[] IVLE_TS = {
	    UID.ImplicitVRLittleEndian,
	    UID.ExplicitVRLittleEndian,
	    UID.ExplicitVRBigEndian };

	private static final String[] EVLE_TS = {
	    UID.ExplicitVRLittleEndian,
	    UID.ImplicitVRLittleEndian,
	    UID.ExplicitVRBigEndian };

	private static final String[] EVBE_TS = {
	    UID.ExplicitVRBigEndian,
	    UID.ExplicitVRLittleEndian,
	    UID.ImplicitVRLittleEndian };

	/**
	 * Maps a SOP Class UID to a HashSet of transfer syntax UIDs; addTransferCapability seeds every
	 * set with Implicit VR Little Endian, so no set is ever empty.
	 */
	private HashMap<Object,Object> transferSyntaxesByCuid;

	/**
	 * Set by the response handler in sendFile and returned once waitForDimseRSP comes back; it is
	 * shared across calls and keeps the last copied command.
	 */
	private DicomObject response;

	/**
	 * Files in the order addFile queued them; send and commit both walk it by index.
	 */
	private Vector<FileInfo> files;

	// Tudo relacionado ao STORAGE COMMITMENT
	
	private boolean isStgCommitSameAssoc;
	/**
	 * Written by StorageCommitmentSCU on the thread that receives the report and polled by
	 * waitForStorageCommitmentResult, hence volatile; commit resets it to null before each
	 * request.
	 */
	private volatile DicomObject commitResult;
	private volatile boolean commitResultDone;
	/**
	 * When set, commitment uses its own association to this AE; isStorageCommitmentNewAssociation
	 * is just this null check.
	 */
	private NetworkApplicationEntity remoteStgcmtAE;
	private NetworkConnection remoteStgcmtConn;

	//Implementação para capturar logs
	NotificationBroadcasterSupport logNotificationBroadcaster = new NotificationBroadcasterSupport();
	
	public void addLogListener ( NotificationListener listener ) {
		logNotificationBroadcaster.addNotificationListener( listener, null, null );
	}
	
	public void removeLogListener ( NotificationListener listener ) throws ListenerNotFoundException {
		logNotificationBroadcaster.removeNotificationListener( listener );
	}

	/**
	 * The sequence number is the current time in milliseconds, so two messages in the same
	 * millisecond share it.
	 */
	protected void sendLogNotification ( String message ) {
		long eventID = System.currentTimeMillis();
		Notification notification = new Notification( "cstore#service", this, eventID, message );
		logNotificationBroadcaster.sendNotification( notification );
	}
	
	/**
	 * send passes the C-STORE response command as userData, so listeners can read its status and
	 * other fields.
	 */
	protected void sendLogNotification ( String message, Object userData ) {
		long eventID = System.currentTimeMillis();
		Notification notification = new Notification( "cstore#service", this, eventID, message );
		notification.setUserData(userData);
		logNotificationBroadcaster.sendNotification( notification );
	}
	
	/**
	 * Per-file record: the UIDs come from the header in addFile, and transferred is set only by
	 * send on a success or warning status and read by commit.
	 */
	private class FileInfo {
	    
		File file;
	    String cuid;
	    String iuid;
	    String tsuid;
	    boolean transferred;

	    public FileInfo(File f) {
	        this.file = f;
	        this.cuid = null;
	        this.iuid = null;
	        this.tsuid = null;
	        this.transferred = false;
	    }
	}

	public CStoreSCUService ( String deviceName ) {
		
		super ( deviceName );
		transferSyntaxesByCuid = new HashMap<Object,Object>();
		files = new Vector<FileInfo>(1,1);
		response = null;
		commitResultDone = false;
		remoteStgcmtConn = null;
		remoteStgcmtAE = null;
		setStorageCommitmentSameAssociation(false);
		// DIMSE response timeout of 120000 ms, that is two minutes per response.
		ae.setDimseRspTimeout(120000);
		// Registers the handler whose callback fills commitResult when a storage commitment report
		// comes back.
		ae.register(new StorageCommitmentSCU(ServicesUID.STG_CMT_CUIDS));
		
	}
	
	public void addFile(File file) throws IOException {

		
	    // Directories are walked depth-first; a null listFiles result, such as from an I/O error,
	    // simply adds nothing.
	    if (file.isDirectory()) {
	    		        
	        File[] f = file.listFiles();
	        for (int i = 0; f != null && i < f.length; ++i) {
	        	
	            addFile(f[i]);
	        }
	        return;
	    }
	    
	    // StudyDate (0008,0020) is passed as the limit; the three UIDs read below, (0002,0010),
	    // (0008,0016) and (0008,0018), all come before it.
	    DicomObject obj = DicomUtils.getDicomObject(file, Tag.StudyDate);
	    
	    FileInfo info = new FileInfo(file);
	    info.tsuid = obj.getString(Tag.TransferSyntaxUID);
	    info.cuid = obj.getString(Tag.SOPClassUID);
	    info.iuid = obj.getString(Tag.SOPInstanceUID);
	    
	    // Files without a class or instance UID are skipped with a warning and no exception; a
	    // file without a transfer syntax, such as one with no meta header, is still queued, with
	    // tsuid null.
	    if (info.cuid  == null) {
	        System.err.println("WARNING: Missing SOP Class UID in " + file + " - skipped.");
	        return;
	    }
	    if (info.iuid == null) {
	        System.err.println("WARNING: Missing SOP Instance UID in " + file + " - skipped.");
	        return;
	    }
	    
	    // This must run before initTransferCapability, which builds the contexts from the map as
	    // it stands at that moment.
	    addTransferCapability(info.cuid, info.tsuid);
	    files.add(info);
	}

	/**
	 * Example: two CT files, one Explicit VR Little Endian and one with tsuid null, give the CT
	 * class the set {Implicit VR LE, Explicit VR LE}, since the set drops duplicates and a null
	 * adds nothing.
	 */
	public void addTransferCapability(String cuid, String tsuid) {
	    HashSet ts = (HashSet) transferSyntaxesByCuid.get(cuid);
	    if (ts == null) {
	        transferSyntaxesByCuid.put(cuid, ts = new HashSet());
	        ts.add(UID.ImplicitVRLittleEndian);
	    }
	    if (tsuid != null) ts.add(tsuid);
	}

	/**
	 * Builds one SCU TransferCapability per SOP class, plus one at index 0 for Storage Commitment
	 * Push Model when either commitment mode is on. Example: two classes with commitment on give
	 * an array of three.
	 */
	public void initTransferCapability() {
	    // The commitment setters must therefore be called before this method, or no commitment
	    // context is proposed.
	    int off = isStorageCommitmentSameAssociation() 
	            || isStorageCommitmentNewAssociation() 
		        ? 1 : 0;
	    TransferCapability[] tc = new TransferCapability[off + transferSyntaxesByCuid.size()];
	    if (off > 0) {
	        String[] ivrle = { UID.ImplicitVRLittleEndian }; 
	        tc[0] = new TransferCapability(UID.StorageCommitmentPushModelSOPClass,
	                ivrle, TransferCapability.SCU);
	    }
	    Iterator iter = transferSyntaxesByCuid.entrySet().iterator();
	    // The loop runs exactly transferSyntaxesByCuid.size() times, so iter.next() never runs
	    // past the end.
	    for (int i = off; i < tc.length; ++i) {
	        Map.Entry e = (Map.Entry) iter.next();
	        String cuid = (String) e.getKey();
	        HashSet ts = (HashSet) e.getValue();
	        tc[i] = new TransferCapability(cuid, (String[])
	                ts.toArray(new String[ts.size()]), TransferCapability.SCU);
	    }
	    ae.setTransferCapability(tc);
	}

	/**
	 * Files go out one after another, each waiting for its response before the next starts.
	 */
	public void send() throws DicomServiceException, IOException, InterruptedException {
	    	    
	    for (int i = 0; i < files.size(); ++i) {
	    	
	        FileInfo info = files.get(i);
	        String message = "[C-Store SCU] Sending file [" + info.file.getPath() + "]";
	        sendLogNotification(message);
	        System.out.println( message );
	        DicomObject rsp = sendFile(info);	        
	        int status = rsp.getInt(Tag.Status);
	        
	        switch(status) {
	      
	        // Status 0 is success.
	        case 0:
	        	
	        	
	        	info.transferred = true;
	        	message = "[C-Store SCU] File sent successfully! Response status [" + status + "]" ;
	        	sendLogNotification(message, rsp);
	        	System.out.println( message );
	    	    	break;
	    	    
	        // Standard DICOM warning statuses: 0xB000 coercion of data elements, 0xB006 elements
	        // discarded and 0xB007 data set does not match the SOP class. The instance was still
	        // stored, so it counts as transferred.
	        case 0xb000:
	        case 0xb006:
	        case 0xb007:
	        	
	        	info.transferred = true;
	        	message = "[C-Store SCU] File sent with warnings! Response status [" + status + "]";
	        	sendLogNotification(message, rsp);
	           	System.out.println( message );
	        	break;
	        	
    	    // Failures leave transferred false and the loop carries on; an exception from
    	    // sendFile, such as for an unsupported class, ends the loop and leaves the remaining
    	    // files unsent.
    	    default:
    	    	
    	    	message = "[C-Store SCU] Error, File not sent! Response status [" + status + "]";
    	    	sendLogNotification(message, rsp);
	           	System.out.println( message );
    	    	break;
    	    	
	        }
	    }
	}

	public DicomObject sendFile(FileInfo info) throws DicomServiceException, IOException, InterruptedException {
	    // rq is null, so any DicomServiceException thrown carries no request object.
	    return sendFile(null, info.file, info.cuid, info.iuid, info.tsuid);
	}

	/**
	 * A file sent this way is not added to files, so commit will not reference it.
	 */
	public DicomObject sendFile(DicomObject rq, File file)
	        throws DicomServiceException, IOException, InterruptedException {
	    // read the header up to tag (0040,0310)
	    DicomObject ds = DicomUtils.getDicomObject(file, 0x00400310);
	    String cuid = ds.getString(Tag.SOPClassUID);
	    String iuid = ds.getString(Tag.SOPInstanceUID);
	    String tsuid = ds.getString(Tag.TransferSyntaxUID);
	    return sendFile(rq, file, cuid, iuid, tsuid);
	}

	/**
	 * Finds the presentation context the peer accepted for this class, picks a transfer syntax,
	 * then issues C-STORE and blocks for the response.
	 */
	public DicomObject sendFile(DicomObject rq, File file, String cuid, String iuid, String tsuid)
	throws DicomServiceException, IOException, InterruptedException {
	    
	    
		// These names are only used to build error messages.
		String cuidName = UIDDictionary.getDictionary().prompt(cuid);
	    String tsuidName = UIDDictionary.getDictionary().prompt(tsuid);
	    TransferCapability tc = association.getTransferCapabilityAsSCU(cuid);
	    // Null means the peer accepted no context for this SOP class; 0x0110 is the processing
	    // failure status.
	    if (tc == null) {
	    	
	    	
	        String msg = cuidName + " not supported by " + remoteAE.getAETitle();
	        String message = "[C-Store SCU] Error [" + msg + "]";
	        sendLogNotification(message);
	        System.out.println( message );
	        // 0x0110: processing failure
	        throw new DicomServiceException(rq, 0x0110, message);
	    }
	    String ts = selectTransferSyntax(tc.getTransferSyntax(), tsuid);
	    
	    
	    // This is reachable only for a null or uncompressed tsuid, because selectTransferSyntax
	    // returns any other syntax without checking it against the accepted list.
	    if (ts == null) {
	    	
	        String msg = cuidName + " with " + tsuidName + " not supported by " + remoteAE.getAETitle();
	        String message = "[C-Store SCU] Error [" + msg + "]";
	        sendLogNotification(message);
	        System.out.println( message );
	        throw new DicomServiceException(rq, 0x0110, message);
	    }
	    
	    DimseRSPHandler rspHandler = new DimseRSPHandler() {
	        
	    	@Override
	        public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
	           
	        	// The command is copied into a fresh object, and that copy is what sendFile
	        	// returns.
	        	response = new BasicDicomObject();
	            cmd.copyTo(response);
	        }
	    };
	    
	    // Priority 0 is the DICOM MEDIUM priority; the file itself is read later, by
	    // StoreDataWriter, while the request is being written.
	    association.cstore(cuid, iuid, 0, new StoreDataWriter(file), ts, rspHandler);
	    association.waitForDimseRSP();    
	    return response;
	}
	
	/**
	 * Only the three uncompressed syntaxes get a fallback order; any other transfer syntax is
	 * returned as is, so the file goes out in its own encoding. A null tsuid, as for a file
	 * without a meta header, uses the Implicit VR Little Endian order.
	 */
	private String selectTransferSyntax(String[] available, String tsuid) {
	    if (tsuid == null || tsuid.equals(UID.ImplicitVRLittleEndian)) {
	        return selectTransferSyntax(available, IVLE_TS);
	    }
	    if (tsuid.equals(UID.ExplicitVRLittleEndian)) {
	        return selectTransferSyntax(available, EVLE_TS);
	    }
	    if (tsuid.equals(UID.ExplicitVRBigEndian)) {
	        return selectTransferSyntax(available, EVBE_TS);
	    }
	    return tsuid;
	}

	/**
	 * The outer loop runs over the preference list, so preference order wins over the peer's
	 * order. Example: available {Explicit LE, Implicit LE} with IVLE_TS returns Implicit LE; no
	 * match returns null.
	 */
	private String selectTransferSyntax(String[] available, String[] tsuids) {
	    for (int i = 0; i < tsuids.length; ++i) {
	        for (int j = 0; j < available.length; ++j) {
	            if (available[j].equals(tsuids[i]))
	                return available[j];
	        }
	    }
	    return null;
	}

	/**
	 * Streams the file at send time and re-encodes it into the negotiated syntax, so the file must
	 * still be readable when cstore runs.
	 */
	private class StoreDataWriter implements DataWriter {

	    /**
	     * Buffer size in bytes handed to the TranscoderInputHandler.
	     */
	    private int transcoderBufferSize = 1024;
	    private File fileToStore;

	    public StoreDataWriter(File fileToStore) {
	        this.fileToStore = fileToStore;
	    }

	    @Override
	    public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
	               
	    	
	    	DicomOutputStream dos = new DicomOutputStream(out);
	        dos.setTransferSyntax(tsuid);
	        TranscoderInputHandler handler = new TranscoderInputHandler(dos,
	                transcoderBufferSize);
	        DicomInputStream in = new DicomInputStream(fileToStore);
	        try {
	            in.setHandler(handler);
	            // Reading drives the handler, which writes each parsed element to dos in tsuid, so
	            // reading and sending happen in one pass.
	            in.readDicomObject();
	        } finally {
	            in.close();
	        }
	    }
	}
	
	public void setStorageCommitmentSameAssociation(boolean stgcmt) {
	    isStgCommitSameAssoc = stgcmt;
	}

	public boolean isStorageCommitmentSameAssociation() {
	    return isStgCommitSameAssoc;
	}

	/**
	 * Each call creates a new connection and AE, discarding any hostname or port set earlier, so
	 * call it before the hostname and port setters, which dereference remoteStgcmtConn.
	 */
	public void setRemoteStorageCommitmentAET(String calledAet) {
	    remoteStgcmtConn = new NetworkConnection();
	    remoteStgcmtAE = new NetworkApplicationEntity();
	    remoteStgcmtAE.setInstalled(true);
	    remoteStgcmtAE.setAssociationAcceptor(true);
	    remoteStgcmtAE.setNetworkConnection(new NetworkConnection[] {
	            remoteStgcmtConn });
	    remoteStgcmtAE.setAETitle(calledAet);
	}

	
	public void setRemoteStorageCommitmentHostname(String hostname) {
	    remoteStgcmtConn.setHostname(hostname);
	}

	public void setRemoteStorageCommitmentPort(int port) {
	    remoteStgcmtConn.setPort(port);
	}
	
	public void openToRemoteStorageCommitmentAE() throws IOException,
	InterruptedException, ConfigurationException {
	    // Overwrites the association field, so commit goes over this association and no longer
	    // over the one used for sending.
	    association = ae.connect(remoteStgcmtAE, executor);
	}

	public boolean isStorageCommitmentNewAssociation() {
	    return remoteStgcmtAE != null;
	}
	
	/**
	 * Builds an N-ACTION with a fresh Transaction UID and one Referenced SOP item for each
	 * transferred file; if none were transferred, the sequence is empty.
	 */
	public boolean commit() {
	    DicomObject actionInfo = new BasicDicomObject();
	    actionInfo.putString(Tag.TransactionUID, VR.UI, UIDUtils.createUID());
	    DicomElement refSOPSq = actionInfo.putSequence(Tag.ReferencedSOPSequence);
	    
	    for (int i = 0; i < files.size(); ++i) {
	        FileInfo info = files.get(i);
	        if (!info.transferred) 
	            continue;
	        BasicDicomObject refSOP = new BasicDicomObject();
	        refSOP.putString(Tag.ReferencedSOPClassUID, VR.UI, info.cuid);
	        refSOP.putString(Tag.ReferencedSOPInstanceUID, VR.UI, info.iuid);
	        refSOPSq.addDicomObject(refSOP);
	    }
	    try {
	        // Cleared first, so a result left over from an earlier request is not taken as this
	        // one's.
	        commitResult = null;
	        // Action type 1 is Request Storage Commitment. Only the acceptance status is checked
	        // here; the actual result arrives later as an event report.
	        DimseRSP rsp = association.naction(UID.StorageCommitmentPushModelSOPClass,
	                UID.StorageCommitmentPushModelSOPInstance,
	                1, actionInfo, UID.ImplicitVRLittleEndian);
	        // Blocks until the first response arrives.
	        rsp.next();
	        DicomObject cmd = rsp.getCommand(); 
	        int status = cmd.getInt(Tag.Status);
	        if (status == 0) {
	            return true;
	        } else {
	            String message = "[C-Store SCU] Warning! Storage Commitment request failed with status [" + status + "]";
	            sendLogNotification(message);
	            log.warn( "Storage Commitment request failed with status [" + status + "]");
	        }
	    } catch (NoPresentationContextException e) {
	    	String message = "[C-Store SCU] Warning! Cannot request Storage Commitment. " + e.getMessage();
            sendLogNotification(message);
	        log.error("Cannot request Storage Commitment", e);	        
	    } catch (IOException e) {
	    	String message = "[C-Store SCU] Error! Failed to send Storage Commitment request. " + e.getMessage();
            sendLogNotification(message);
            log.error("Failed to send Storage Commitment request", e);	        
	    } catch (InterruptedException e) {
	    	String message = "[C-Store SCU] Error! Failed to send Storage Commitment request. " + e.getMessage();
            sendLogNotification(message);
            log.error("Failed to send Storage Commitment request", e);	        
	    }
	    return false;
	}
	
	/**
	 * Polls every 100 ms with no timeout and prints a line every ten polls, one per second. The
	 * second loop waits for the done flag, so EventTypeID is present before the result is
	 * returned.
	 */
	public DicomObject waitForStorageCommitmentResult() {
	    int seconds = 0;
		int onesecond = 0;
	    while (commitResult == null) {
	    	ThreadUtils.sleep(100);
	    	onesecond += 100;
	    	if (onesecond==1000) {
	    		onesecond = 0;
	    		++seconds;
	    		System.out.println( seconds + " seconds elapsed...");
	    	}
	    }
	    seconds = 0;
	    onesecond = 0 ;
	    while (!commitResultDone) {
	    	ThreadUtils.sleep(100);
	    	onesecond += 100;
	    	if (onesecond==1000) {
	    		onesecond = 0;
	    		++seconds;
	    		System.out.println( seconds + " seconds elapsed...");
	    	}
	    }
	    return commitResult;
	}
	
	/**
	 * seconds is only printed. A missing sequence prints nothing rather than a zero count.
	 */
	public void promptStorageCommitment(DicomObject result, float seconds) {
	    String message = "[C-Store SCU] Received Storage Commitment result after " + seconds + "s";
	    sendLogNotification(message);
	    System.out.println( message );
	    DicomElement refSOPSq = result.get(Tag.ReferencedSOPSequence);
	    if (refSOPSq != null) {
	    message = "[C-Store SCU] - " + refSOPSq.countItems()+ " Instances [Successful]";	    
	    sendLogNotification(message);
	    System.out.println( message );
	    }
	    
	    DicomElement failedSOPSq = result.get(Tag.FailedSOPSequence);
	    if (failedSOPSq != null) {
	    message = "[C-Store SCU] - " + failedSOPSq.countItems()+ " Instances [Failed]";
        sendLogNotification(message);
	    System.out.println( message );
	    }
	}

	/**
	 * Receives the storage commitment reports; only the RSP callback keeps the result.
	 */
	private class StorageCommitmentSCU extends StorageCommitmentScuScpService {
		
	    public StorageCommitmentSCU(String[] sopClasses) {
	        super(sopClasses);
	    }

	    @Override
	    protected void onNEventReportRQ(Association as, int pcid, 
	            DicomObject rq, DicomObject info, DicomObject rsp) {
	    }
	  
	    @Override
	    protected void onNEventReportRSP(Association as, int pcid, 
	            DicomObject rq, DicomObject info, DicomObject rsp) {
	        // The flag goes false before the result is published and true only after EventTypeID
	        // is added, so the waiter never returns a result that lacks it. EventTypeID is copied
	        // from the request command because the report's dataset does not carry it.
	        commitResultDone = false;
	        commitResult = info;
	        commitResult.putInt(Tag.EventTypeID, VR.US, rq.getInt(Tag.EventTypeID));
	        commitResultDone = true;
	    }
	}	

	/**
	 * Sample run: stores one file, or a directory's files, to a local AE with no storage
	 * commitment. close runs in a finally block even if send fails, and any error is only printed.
	 */
	public static void main (String[] args) {
		
		File dir = new File("c:/4.dcm");
		
		try {
			
			CStoreSCUService store = new CStoreSCUService("CAPSURE");
			store.setCalledAET("DCMRCV", false);
			store.setRemoteHost("localhost");
			store.setRemotePort(107);
			store.addFile(dir);
			store.initTransferCapability();
			
			store.open();
						
			try {
				store.send();
			} finally {
				store.close();
			}
			
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
	}
}
