// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.NetworkApplicationEntity): an AE title with its
// connection, transfer capabilities and registered services; connect opens an association to a
// remote AE proposing the SCU capabilities.
package org.dcm4che2.net;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.dcm4che2.net.service.DicomService;

public class NetworkApplicationEntity {
	private String aeTitle;
	private NetworkConnection[] conns = new NetworkConnection[0];
	private TransferCapability[] tcs = new TransferCapability[0];
	private final List<DicomService> services = new CopyOnWriteArrayList<DicomService>();
	private int dimseRspTimeout = 60000;
	private boolean installed = true;
	private boolean acceptor = true;
	private boolean initiator = true;

	public NetworkApplicationEntity() {
	}

	public String getAETitle() {
		return aeTitle;
	}

	public void setAETitle(String s) {
		this.aeTitle = s;
	}

	public void setAssociationAcceptor(boolean b) {
		this.acceptor = b;
	}

	public void setAssociationInitiator(boolean b) {
		this.initiator = b;
	}

	public void setInstalled(boolean b) {
		this.installed = b;
	}

	/** Milliseconds to wait for each DIMSE response. */
	public void setDimseRspTimeout(int t) {
		this.dimseRspTimeout = t;
	}

	int getDimseRspTimeout() {
		return dimseRspTimeout;
	}

	public void setNetworkConnection(NetworkConnection c) {
		this.conns = c == null ? new NetworkConnection[0] : new NetworkConnection[] { c };
	}

	public void setNetworkConnection(NetworkConnection[] c) {
		this.conns = c == null ? new NetworkConnection[0] : c.clone();
	}

	/** Each connect opens a new association here, so the list only names the AEs. */
	public void setReuseAssocationToAETitle(String[] a) {
	}

	/** Replaces the whole set: SCU entries are proposed, SCP entries accepted. */
	public void setTransferCapability(TransferCapability[] tc) {
		this.tcs = tc == null ? new TransferCapability[0] : tc.clone();
	}

	TransferCapability[] getTransferCapability() {
		return tcs;
	}

	public void register(DicomService s) {
		if (!services.contains(s))
			services.add(s);
	}

	public void unregister(DicomService s) {
		services.remove(s);
	}

	List<DicomService> getServices() {
		return services;
	}

	/**
	 * Opens an association from this AE (calling AE title) to remote (called AE title, host and
	 * port of its connection), proposing this AE's SCU transfer capabilities. Responses are read
	 * on the caller's thread, so e is not needed here.
	 */
	public Association connect(NetworkApplicationEntity remote, Executor e)
			throws ConfigurationException, IOException, InterruptedException {
		if (!initiator)
			throw new ConfigurationException(aeTitle + " is not an association initiator");
		if (remote == null || !remote.installed || !remote.acceptor)
			throw new ConfigurationException("Remote AE is not installed as an association acceptor");
		if (remote.conns.length == 0 || remote.conns[0] == null || remote.conns[0].getPort() <= 0)
			throw new ConfigurationException("Remote AE " + remote.aeTitle + " has no connection");
		if (aeTitle == null || remote.aeTitle == null)
			throw new ConfigurationException("Missing AE title");
		NetworkConnection rc = remote.conns[0];
		String host = rc.getHostname() == null ? "localhost" : rc.getHostname();
		return Association.request(this, host, rc.getPort(), remote.aeTitle);
	}

	boolean isAcceptor() {
		return acceptor;
	}
}
