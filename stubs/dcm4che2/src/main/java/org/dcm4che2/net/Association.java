// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.Association): a DICOM association, requested
// (NetworkApplicationEntity.connect) or accepted (NetworkConnection.bind). The association and PDU
// exchange is pixelmed's com.pixelmed.network.Association; here are the DIMSE messages: requests
// with their responses (DimseRSP, DimseRSPHandler), and incoming requests routed to the services
// registered on the AE. Responses are read on the thread that waits for them (DimseRSP.next,
// waitForDimseRSP); requests that arrive meanwhile are served on that thread.
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.service.CFindSCP;
import org.dcm4che2.net.service.CMoveSCP;
import org.dcm4che2.net.service.CStoreSCP;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.NActionSCP;
import org.dcm4che2.net.service.NEventReportSCU;
import org.dcm4che2.net.service.VerificationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.PresentationContextSelectionPolicy;
import com.pixelmed.network.PresentationDataValue;

public class Association {
	private static final Logger logger = LoggerFactory.getLogger(Association.class);

	/** At most 128 presentation contexts (odd ids 1..255) fit in one A-ASSOCIATE-RQ. */
	private static final int MAX_PC = 128;

	private static final ScheduledExecutorService TIMER = newTimer();

	private final com.pixelmed.network.Association pa;
	private final NetworkApplicationEntity ae;
	/** Accepted presentation contexts: id -> { abstract syntax, transfer syntax }. */
	private final Map<Integer, String[]> contexts;
	private final Collector collector = new Collector();
	private final Map<Integer, Object> pending = new ConcurrentHashMap<Integer, Object>();
	private final AtomicInteger lastMsgId = new AtomicInteger();
	private final Object readLock = new Object();
	private final Object sendLock = new Object();
	/** Message ids of received requests already answered with a final response. */
	private final List<Integer> answered = new ArrayList<Integer>();
	private volatile boolean closed;
	private volatile boolean timedOut;

	private Association(com.pixelmed.network.Association pa, NetworkApplicationEntity ae,
			Map<Integer, String[]> contexts) throws IOException {
		this.pa = pa;
		this.ae = ae;
		this.contexts = contexts;
		try {
			pa.setReceivedDataHandler(collector);
		} catch (DicomNetworkException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static ScheduledExecutorService newTimer() {
		ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, r -> {
			Thread th = new Thread(r, "dimse-timeout");
			th.setDaemon(true);
			return th;
		});
		t.setRemoveOnCancelPolicy(true);
		return t;
	}

	// ---- opening -------------------------------------------------------------------------

	/** Requests an association proposing ae's SCU capabilities, one context per syntax if they fit. */
	static Association request(NetworkApplicationEntity ae, String host, int port, String calledAET)
			throws IOException {
		List<TransferCapability> scu = new ArrayList<TransferCapability>();
		int count = 0;
		for (TransferCapability tc : ae.getTransferCapability()) {
			if (tc != null && !tc.isSCP() && tc.getSopClass() != null) {
				scu.add(tc);
				count += Math.max(1, tc.getTransferSyntax().length);
			}
		}
		LinkedList<PresentationContext> pcs = new LinkedList<PresentationContext>();
		for (TransferCapability tc : scu) {
			String[] ts = tc.getTransferSyntax();
			if (count <= MAX_PC) {
				for (String t : ts)
					propose(pcs, tc.getSopClass(), t);
			} else {
				propose(pcs, tc.getSopClass(), ts);
			}
		}
		if (pcs.isEmpty())
			throw new NoPresentationContextException("No SCU transfer capability to propose");
		if (pcs.size() > MAX_PC)
			throw new IOException("Too many presentation contexts: " + pcs.size());
		com.pixelmed.network.Association pa;
		try {
			pa = AssociationFactory.createNewAssociation(host, port, calledAET, ae.getAETitle(), pcs,
					new LinkedList<Object>(), false);
		} catch (DicomNetworkException e) {
			throw new IOException("Association to " + calledAET + "@" + host + ":" + port
					+ " failed: " + e.getMessage(), e);
		}
		Map<Integer, String[]> accepted = new TreeMap<Integer, String[]>();
		for (PresentationContext pc : pcs) {
			try {
				String ts = pa.getTransferSyntaxForPresentationContextID(pc.getIdentifier());
				if (ts != null)
					accepted.put(pc.getIdentifier() & 0xff, new String[] { pc.getAbstractSyntaxUID(), ts });
			} catch (DicomNetworkException rejected) {
				// not accepted by the peer
			}
		}
		logger.debug("Association {} -> {}: {} of {} contexts accepted", ae.getAETitle(), calledAET,
				accepted.size(), pcs.size());
		return new Association(pa, ae, accepted);
	}

	/** Adds a context for abstract syntax as with transfer syntaxes ts, numbered after the others. */
	private static void propose(LinkedList<PresentationContext> pcs, String as, String... ts) {
		pcs.add(new PresentationContext((byte) (2 * pcs.size() + 1), as, new LinkedList<String>(Arrays.asList(ts))));
	}

	/** Negotiates an association arriving on socket s for ae (called AE title must match). */
	static Association accept(Socket s, NetworkApplicationEntity ae) throws IOException {
		if (ae == null || ae.getAETitle() == null)
			throw new IOException("No AE to accept associations");
		Policy policy = new Policy(ae);
		com.pixelmed.network.Association pa;
		try {
			pa = AssociationFactory.createNewAssociation(s, ae.getAETitle(), policy);
		} catch (DicomNetworkException e) {
			throw new IOException(e.getMessage(), e);
		}
		return new Association(pa, ae, policy.accepted);
	}

	/** Acceptance of proposed contexts: abstract syntax with a transfer capability of the AE. */
	private static final class Policy implements PresentationContextSelectionPolicy {
		private final NetworkApplicationEntity ae;
		final Map<Integer, String[]> accepted = new TreeMap<Integer, String[]>();

		Policy(NetworkApplicationEntity ae) {
			this.ae = ae;
		}

		@SuppressWarnings("rawtypes")
		public LinkedList applyPresentationContextSelectionPolicy(LinkedList l, int n, int debugLevel) {
			return applyPresentationContextSelectionPolicy(l, n);
		}

		@SuppressWarnings("rawtypes")
		public LinkedList applyPresentationContextSelectionPolicy(LinkedList l, int n) {
			for (Object o : l) {
				PresentationContext pc = (PresentationContext) o;
				String as = pc.getAbstractSyntaxUID();
				List<?> offered = new ArrayList<Object>(pc.getTransferSyntaxUIDs());
				boolean known = false;
				String chosen = null;
				for (TransferCapability tc : ae.getTransferCapability()) {
					if (tc == null || !as.equals(tc.getSopClass()))
						continue;
					known = true;
					for (Object ts : offered) {
						if (chosen == null && tc.accepts((String) ts))
							chosen = (String) ts;
					}
				}
				if (!known && UID.Verification.equals(as) && offered.contains(Dimse.IMPLICIT_LE)) {
					for (DicomService s : ae.getServices())
						if (s instanceof VerificationService)
							chosen = Dimse.IMPLICIT_LE;
				}
				pc.newTransferSyntaxUIDs();
				if (chosen != null) {
					pc.addTransferSyntaxUID(chosen);
					pc.setResultReason((byte) 0);
					accepted.put(pc.getIdentifier() & 0xff, new String[] { as, chosen });
				} else {
					pc.addTransferSyntaxUID(offered.isEmpty() ? Dimse.IMPLICIT_LE : (String) offered.get(0));
					pc.setResultReason((byte) (known ? 4 : 3));
				}
			}
			return l;
		}
	}

	// ---- reading -------------------------------------------------------------------------

	private static final class Msg {
		final int pcid;
		final DicomObject cmd;
		final byte[] data;

		Msg(int pcid, DicomObject cmd, byte[] data) {
			this.pcid = pcid;
			this.cmd = cmd;
			this.data = data;
		}
	}

	/** Gathers the fragments of command and data set into whole messages. */
	private static final class Collector extends CompositeResponseHandler {
		final Deque<Msg> ready = new ArrayDeque<Msg>();
		private final ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		/** The command whose data set is being gathered. */
		private DicomObject command;
		private int pcid;

		@Override
		public void sendPDataIndication(PDataPDU pdu, com.pixelmed.network.Association a) throws IOException {
			for (Object o : pdu.getPDVList()) {
				PresentationDataValue v = (PresentationDataValue) o;
				byte[] b = v.getValue();
				pcid = v.getPresentationContextID() & 0xff;
				if (v.isCommand()) {
					cmd.write(b, 0, b.length);
					if (v.isLastFragment()) {
						command = Dimse.decode(cmd.toByteArray(), Dimse.IMPLICIT_LE);
						cmd.reset();
						if (!Dimse.hasDataset(command))
							complete(null);
					}
				} else {
					data.write(b, 0, b.length);
					if (v.isLastFragment())
						complete(data.toByteArray());
				}
			}
		}

		private void complete(byte[] dataset) {
			ready.add(new Msg(pcid, command, dataset));
			data.reset();
			setDone(true);
		}

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
		}
	}

	/**
	 * Reads on the calling thread, unlike dcm4che2, where Association is a Runnable whose own
	 * thread reads every PDU. Here a response or incoming request is only handled while some
	 * thread is inside readUntil or serve.
	 */
	private Msg read() throws IOException {
		while (collector.ready.isEmpty()) {
			if (closed)
				throw new IOException("Association closed");
			collector.setDone(false);
			try {
				pa.waitForPDataPDUsUntilHandlerReportsDone();
			} catch (AReleaseException e) {
				closed = true;
				throw new ReleasedException();
			} catch (DicomNetworkException e) {
				closed = true;
				throw new IOException(e.getMessage(), e);
			}
		}
		return collector.ready.poll();
	}

	private static final class ReleasedException extends IOException {
		private static final long serialVersionUID = 1L;

		ReleasedException() {
			super("Association released by peer");
		}
	}

	/** Reads and handles messages until done says so, each within the DIMSE response timeout. */
	private void readUntil(java.util.function.BooleanSupplier done) throws IOException {
		synchronized (readLock) {
			while (!done.getAsBoolean()) {
				int t = ae.getDimseRspTimeout();
				ScheduledFuture<?> f = t > 0 ? TIMER.schedule(this::timeout, t, TimeUnit.MILLISECONDS) : null;
				Msg m;
				try {
					m = read();
				} catch (IOException e) {
					if (timedOut)
						throw new IOException("No DIMSE response within " + t + " ms", e);
					throw e;
				} finally {
					if (f != null)
						f.cancel(false);
				}
				dispatch(m);
			}
		}
	}

	private void timeout() {
		timedOut = true;
		logger.warn("DIMSE response timeout on {}, aborting", pa);
		abort();
	}

	private void abort() {
		closed = true;
		try {
			pa.abort();
		} catch (DicomNetworkException e) {
			logger.debug("Abort: {}", e.getMessage());
		}
	}

	/** Serves an accepted association until the peer releases or aborts it. */
	void serve() {
		try {
			while (true)
				dispatch(read());
		} catch (ReleasedException e) {
			logger.debug("{} released by {}", ae.getAETitle(), getCallingAET());
		} catch (IOException e) {
			logger.info("Association from {} ended: {}", getCallingAET(), e.getMessage());
		}
	}

	private void dispatch(Msg m) throws IOException {
		String ts = transferSyntaxOf(m.pcid);
		if (Dimse.isResponse(m.cmd))
			onResponse(m.cmd, m.data == null ? null : Dimse.decode(m.data, ts));
		else
			onRequest(m.pcid, m.cmd, m.data, ts);
	}

	private String transferSyntaxOf(int pcid) {
		String[] pc = contexts.get(pcid);
		return pc == null ? Dimse.IMPLICIT_LE : pc[1];
	}

	private void onResponse(DicomObject cmd, DicomObject data) {
		int id = cmd.getInt(Dimse.MessageIDBeingRespondedTo);
		boolean last = !Status.isPending(cmd.getInt(Dimse.Status));
		Object r = last ? pending.remove(id) : pending.get(id);
		if (r instanceof Rsp)
			((Rsp) r).add(cmd, data);
		else if (r instanceof DimseRSPHandler)
			((DimseRSPHandler) r).onDimseRSP(this, cmd, data);
		else
			logger.warn("Response to unknown message id {}", id);
	}

	private void onRequest(int pcid, DicomObject cmd, byte[] data, String ts) throws IOException {
		int field = cmd.getInt(Dimse.CommandField);
		// A C-CANCEL-RQ is dropped here and no running service hears of it. In dcm4che2 it goes to
		// the cancel handler registered for that message id through addCancelRQHandler, so a
		// C-FIND or C-MOVE in progress can be stopped.
		if (field == Dimse.C_CANCEL_RQ)
			return;
		String cuid = cmd.getString(Dimse.AffectedSOPClassUID);
		if (cuid == null)
			cuid = cmd.getString(Dimse.RequestedSOPClassUID);
		DicomService svc = findService(field, cuid);
		try {
			if (svc == null) {
				writeDimseRSP(pcid, CommandUtils.mkRSP(cmd, serves(cuid) ? Status.UnrecognizedOperation
						: Status.SOPclassNotSupported));
				return;
			}
			switch (field) {
			case Dimse.C_ECHO_RQ:
				((VerificationService) svc).cecho(this, pcid, cmd);
				break;
			case Dimse.C_STORE_RQ:
				((CStoreSCP) svc).cstore(this, pcid, cmd, new PDVInputStream(data) {
				}, ts);
				break;
			case Dimse.C_FIND_RQ:
				((CFindSCP) svc).cfind(this, pcid, cmd, decodeOrNull(data, ts));
				break;
			case Dimse.C_MOVE_RQ:
				((CMoveSCP) svc).cmove(this, pcid, cmd, decodeOrNull(data, ts));
				break;
			case Dimse.N_ACTION_RQ:
				((NActionSCP) svc).naction(this, pcid, cmd, decodeOrNull(data, ts));
				break;
			default:
				DicomObject info = decodeOrNull(data, ts);
				((NEventReportSCU) svc).neventReport(this, pcid, cmd, info == null ? new BasicDicomObject() : info);
			}
		} catch (DicomServiceException e) {
			answerFailure(pcid, cmd, e.getStatus(), e.getMessage());
		} catch (RuntimeException e) {
			logger.error("Service failed on " + cuid, e);
			answerFailure(pcid, cmd, Status.ProcessingFailure, e.toString());
		}
	}

	private void answerFailure(int pcid, DicomObject rq, int status, String msg) throws IOException {
		synchronized (answered) {
			if (answered.contains(rq.getInt(Dimse.MessageID)))
				return;
		}
		DicomObject rsp = CommandUtils.mkRSP(rq, status);
		if (msg != null)
			rsp.putString(Dimse.ErrorComment, VR.LO, msg.length() > 64 ? msg.substring(0, 64) : msg);
		writeDimseRSP(pcid, rsp);
	}

	private DicomService findService(int field, String cuid) {
		Class<?> type = serviceType(field);
		if (type == null)
			return null;
		for (DicomService s : ae.getServices())
			if (type.isInstance(s) && s.serves(cuid))
				return s;
		return null;
	}

	/** The service interface that answers requests of this command field, or null for none. */
	private static Class<?> serviceType(int field) {
		switch (field) {
		case Dimse.C_ECHO_RQ:
			return VerificationService.class;
		case Dimse.C_STORE_RQ:
			return CStoreSCP.class;
		case Dimse.C_FIND_RQ:
			return CFindSCP.class;
		case Dimse.C_MOVE_RQ:
			return CMoveSCP.class;
		case Dimse.N_ACTION_RQ:
			return NActionSCP.class;
		case Dimse.N_EVENT_REPORT_RQ:
			return NEventReportSCU.class;
		default:
			return null;
		}
	}

	private boolean serves(String cuid) {
		for (DicomService s : ae.getServices())
			if (s.serves(cuid))
				return true;
		return false;
	}

	private static DicomObject decodeOrNull(byte[] data, String ts) throws IOException {
		return data == null ? null : Dimse.decode(data, ts);
	}

	// ---- sending -------------------------------------------------------------------------

	/** The accepted context for asuid, in tsuid when given (any syntax when strict is false). */
	private int pcFor(String asuid, String tsuid, boolean strict) throws NoPresentationContextException {
		int any = -1;
		for (Map.Entry<Integer, String[]> e : contexts.entrySet()) {
			if (!e.getValue()[0].equals(asuid))
				continue;
			if (tsuid == null || e.getValue()[1].equals(tsuid))
				return e.getKey();
			if (any < 0)
				any = e.getKey();
		}
		if (any >= 0 && !strict)
			return any;
		throw new NoPresentationContextException("No presentation context accepted for " + asuid
				+ (tsuid == null ? "" : " in " + tsuid));
	}

	private int nextMsgId() {
		return lastMsgId.updateAndGet(i -> i >= 0xFFFF ? 1 : i + 1);
	}

	private void send(int pcid, DicomObject cmd, DataWriter data) throws IOException {
		if (closed)
			throw new IOException("Association closed");
		byte[] c = Dimse.encodeCommand(cmd);
		synchronized (sendLock) {
			try {
				pa.send((byte) pcid, c, null);
				if (data != null) {
					OutputStream aos = pa.getAssociationOutputStream((byte) pcid);
					PDVOutputStream out = new PDVOutputStream(aos) {
					};
					data.writeTo(out, transferSyntaxOf(pcid));
					out.close();
				}
			} catch (DicomNetworkException e) {
				closed = true;
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	/** Sends a request whose responses go to receiver (an Rsp or a DimseRSPHandler). */
	private void invoke(int pcid, DicomObject cmd, Object receiver, DataWriter data) throws IOException {
		int id = cmd.getInt(Dimse.MessageID);
		pending.put(id, receiver);
		try {
			send(pcid, cmd, data);
		} catch (IOException e) {
			pending.remove(id);
			throw e;
		}
	}

	private DimseRSP invoke(int pcid, DicomObject cmd, DicomObject data) throws IOException {
		Rsp rsp = new Rsp();
		invoke(pcid, cmd, rsp, data == null ? null : (out, ts) -> out.write(Dimse.encode(data, ts)));
		return rsp;
	}

	/** The responses to one request, read as next() asks for them. */
	private final class Rsp implements DimseRSP {
		private final Deque<DicomObject[]> queue = new ArrayDeque<DicomObject[]>();
		private DicomObject cmd;
		private DicomObject data;
		private boolean finished;

		void add(DicomObject c, DicomObject d) {
			synchronized (queue) {
				queue.add(new DicomObject[] { c, d });
			}
		}

		private boolean hasNext() {
			synchronized (queue) {
				return !queue.isEmpty();
			}
		}

		public boolean next() throws IOException, InterruptedException {
			if (finished)
				return false;
			readUntil(this::hasNext);
			DicomObject[] r;
			synchronized (queue) {
				r = queue.poll();
			}
			cmd = r[0];
			data = r[1];
			finished = !Status.isPending(cmd.getInt(Dimse.Status));
			return true;
		}

		public DicomObject getCommand() {
			return cmd;
		}

		public DicomObject getDataset() {
			return data;
		}
	}

	public DimseRSP cecho() throws IOException, InterruptedException {
		int pcid = pcFor(UID.Verification, null, false);
		return invoke(pcid, Dimse.request(Dimse.C_ECHO_RQ, nextMsgId(), UID.Verification, false, false), null);
	}

	/**
	 * Sends a C-STORE request; w writes the data set in tsuid. The response goes to h when it is
	 * read, at the latest in waitForDimseRSP().
	 */
	public void cstore(String cuid, String iuid, int priority, DataWriter w, String tsuid, DimseRSPHandler h)
			throws IOException, InterruptedException {
		int pcid = pcFor(cuid, tsuid, true);
		DicomObject cmd = Dimse.request(Dimse.C_STORE_RQ, nextMsgId(), cuid, false, true);
		cmd.putString(Dimse.AffectedSOPInstanceUID, VR.UI, iuid);
		cmd.putInt(Dimse.Priority, VR.US, priority);
		invoke(pcid, cmd, h == null ? new DimseRSPHandler() : h, w);
	}

	/** C-FIND: next() gives each pending response with its identifier, then the final one. */
	public DimseRSP cfind(String cuid, int priority, DicomObject keys, String tsuid)
			throws IOException, InterruptedException {
		int pcid = pcFor(cuid, tsuid, false);
		DicomObject cmd = Dimse.request(Dimse.C_FIND_RQ, nextMsgId(), cuid, false, true);
		cmd.putInt(Dimse.Priority, VR.US, priority);
		return invoke(pcid, cmd, keys);
	}

	/** C-MOVE of what keys match to the AE destination; next() gives the progress responses. */
	public DimseRSP cmove(String cuid, int priority, DicomObject keys, String tsuid, String destination)
			throws IOException, InterruptedException {
		int pcid = pcFor(cuid, tsuid, false);
		DicomObject cmd = Dimse.request(Dimse.C_MOVE_RQ, nextMsgId(), cuid, false, true);
		cmd.putInt(Dimse.Priority, VR.US, priority);
		cmd.putString(Dimse.MoveDestination, VR.AE, destination);
		return invoke(pcid, cmd, keys);
	}

	private DicomObject nrequest(int field, String cuid, String iuid, boolean data) {
		DicomObject cmd = Dimse.request(field, nextMsgId(), cuid, true, data);
		cmd.putString(Dimse.RequestedSOPInstanceUID, VR.UI, iuid);
		return cmd;
	}

	/** N-GET of the attributes tags (all when empty) of instance iuid of cuid, on the context of asuid. */
	public DimseRSP nget(String asuid, String cuid, String iuid, int[] tags) throws IOException, InterruptedException {
		int pcid = pcFor(asuid, null, false);
		DicomObject cmd = nrequest(Dimse.N_GET_RQ, cuid, iuid, false);
		if (tags != null && tags.length > 0)
			cmd.putInts(Dimse.AttributeIdentifierList, VR.AT, tags);
		return invoke(pcid, cmd, null);
	}

	/** N-CREATE; an empty or null iuid lets the SCP assign it (see the response's Affected SOP Instance UID). */
	public DimseRSP ncreate(String asuid, String cuid, String iuid, DicomObject attrs, String tsuid)
			throws IOException, InterruptedException {
		int pcid = pcFor(asuid, tsuid, false);
		DicomObject cmd = Dimse.request(Dimse.N_CREATE_RQ, nextMsgId(), cuid, false, attrs != null);
		if (iuid != null && iuid.length() > 0)
			cmd.putString(Dimse.AffectedSOPInstanceUID, VR.UI, iuid);
		return invoke(pcid, cmd, attrs);
	}

	public DimseRSP nset(String asuid, String cuid, String iuid, DicomObject attrs, String tsuid)
			throws IOException, InterruptedException {
		int pcid = pcFor(asuid, tsuid, false);
		return invoke(pcid, nrequest(Dimse.N_SET_RQ, cuid, iuid, true), attrs == null ? new BasicDicomObject() : attrs);
	}

	public DimseRSP naction(String asuid, String cuid, String iuid, int actionTypeId, DicomObject info, String tsuid)
			throws IOException, InterruptedException {
		int pcid = pcFor(asuid, tsuid, false);
		DicomObject cmd = nrequest(Dimse.N_ACTION_RQ, cuid, iuid, info != null);
		cmd.putInt(Dimse.ActionTypeID, VR.US, actionTypeId);
		return invoke(pcid, cmd, info);
	}

	public DimseRSP naction(String cuid, String iuid, int actionTypeId, DicomObject info, String tsuid)
			throws IOException, InterruptedException {
		return naction(cuid, cuid, iuid, actionTypeId, info, tsuid);
	}

	public DimseRSP ndelete(String asuid, String cuid, String iuid) throws IOException, InterruptedException {
		int pcid = pcFor(asuid, null, false);
		return invoke(pcid, nrequest(Dimse.N_DELETE_RQ, cuid, iuid, false), null);
	}

	/** Blocks until every request sent with a handler (or DimseRSP) has its final response. */
	public void waitForDimseRSP() throws IOException, InterruptedException {
		readUntil(pending::isEmpty);
	}

	/** Answers a received request (command only; no data set follows). */
	public void writeDimseRSP(int pcid, DicomObject rsp) throws IOException {
		if (!rsp.contains(Dimse.CommandDataSetType))
			rsp.putInt(Dimse.CommandDataSetType, VR.US, Dimse.NO_DATASET);
		if (!Status.isPending(rsp.getInt(Dimse.Status))) {
			synchronized (answered) {
				answered.add(rsp.getInt(Dimse.MessageIDBeingRespondedTo));
				if (answered.size() > 64)
					answered.remove(0);
			}
		}
		send(pcid, rsp, null);
	}

	// ---- state ---------------------------------------------------------------------------

	/** The requestor's AE title. */
	public String getCallingAET() {
		String s = pa.getCallingAETitle();
		return s == null ? null : s.trim();
	}

	/** The capability accepted for cuid (its accepted syntaxes), or null when the peer rejected it. */
	public TransferCapability getTransferCapabilityAsSCU(String cuid) {
		List<String> ts = new ArrayList<String>();
		for (String[] pc : contexts.values())
			if (pc[0].equals(cuid) && !ts.contains(pc[1]))
				ts.add(pc[1]);
		return ts.isEmpty() ? null : new TransferCapability(cuid, ts.toArray(new String[0]), TransferCapability.SCU);
	}

	/** Releases the association (A-RELEASE-RQ; pixelmed waits for the A-RELEASE-RP). */
	public void release(boolean waitForRSP) throws InterruptedException {
		if (closed)
			return;
		if (waitForRSP) {
			try {
				waitForDimseRSP();
			} catch (IOException e) {
				logger.warn("Waiting for outstanding responses: {}", e.getMessage());
			}
		}
		synchronized (sendLock) {
			if (closed)
				return;
			closed = true;
			try {
				pa.release();
			} catch (DicomNetworkException e) {
				logger.warn("Release: {}", e.getMessage());
			}
		}
	}

	@Override
	public String toString() {
		return "Association[" + pa.getCallingAETitle() + " -> " + pa.getCalledAETitle() + "]";
	}
}
