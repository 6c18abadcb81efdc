package br.com.jalnomex.dicom;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.VerificationService;

/**
 * Base for dcm4che2 network nodes. It builds one local AE that can both initiate and accept
 * associations, plus a description of a single remote AE to connect to.
 */
public class AbstractDicomDevice {
	protected Device device;
	protected Executor executor;
	protected Association association;

	protected NetworkConnection remoteConn;
	protected NetworkConnection localConn;
	protected NetworkApplicationEntity remoteAE;
	protected NetworkApplicationEntity ae;

	public AbstractDicomDevice(String deviceName)
	{
		// Runs each network task on a new thread named after the device.
		executor = new NewThreadExecutor(deviceName);

		remoteConn = new NetworkConnection();
		localConn = new NetworkConnection();
		localConn.setAcceptTimeout(60000); // makes the server side connection
		// not blocked for too long
		localConn.setRequestTimeout(60000); // makes the client side connection
		// not blocked for too long

		remoteAE = new NetworkApplicationEntity();
		// remoteAE only describes the peer. It must be installed and an acceptor to be a valid
		// target for connect().
		remoteAE.setInstalled(true);
		remoteAE.setAssociationAcceptor(true);
		remoteAE.setNetworkConnection(remoteConn);

		ae = new NetworkApplicationEntity();
		ae.setNetworkConnection(localConn);
		ae.setAssociationInitiator(true);
		ae.setAssociationAcceptor(true);
		ae.register(new VerificationService()); // Registers the DICOM
		// verification (echo) service
		device = new Device(deviceName);
		device.setNetworkApplicationEntity(ae);
		device.setNetworkConnection(localConn);

		association = null;
		// The calling AET defaults to the device name. setCalling is private, so later changes go
		// through getNetworkApplicationEntity().
		setCalling(deviceName);
	}

	public NetworkApplicationEntity getNetworkApplicationEntity() {
		return ae;
	}

	/**
	 * Set the hostname of the DICOM installation
	 * 
	 * @param hostname
	 *            hostname of local machine
	 */
	public void setLocalHost(String hostname) {
		localConn.setHostname(hostname);
	}

	/**
	 * Get the hostname of the local machine
	 * 
	 * @return Hostname of the local machine
	 */
	public String getLocalHost() {
		return localConn.getHostname();
	}

	/**
	 * Set the port of the local DICOM installation
	 * 
	 * @param port
	 *            port to take DICOM command
	 */
	public void setLocalPort(int port) {
		localConn.setPort(port);
	}

	/**
	 * Get the DICOM port of the local machine
	 * 
	 * @return Port to take DICOM commands
	 */
	public int getLocalPort() {
		return localConn.getPort();
	}

	/**
	 * Set the hostname of the remote DICOM device
	 * 
	 * @param hostname
	 *            hostname of the remote machine
	 */
	public void setRemoteHost(String hostname) {
		remoteConn.setHostname(hostname);
	}

	/**
	 * Get the hostname of the remote machine
	 * 
	 * @return Hostname of the remote machine
	 */
	public String getRemoteHost() {
		return remoteConn.getHostname();
	}

	/**
	 * Set the port of the remote DICOM installation
	 * 
	 * @param port
	 *            port to take DICOM command
	 */
	public void setRemotePort(int port) {
		remoteConn.setPort(port);
	}

	/**
	 * Get the DICOM port of the remote machine
	 * 
	 * @return Port to take DICOM commands
	 */
	public int getRemotePort() {
		return remoteConn.getPort();
	}

	/**
	 * Set the application entity title of the remote DICOM device
	 * 
	 * @param called
	 *            AET of the remote machine
	 * @param reuse
	 *            whether associations to this AET are reused
	 */
	public void setCalledAET(String called, boolean reuse) {
		// The called AET is always set. reuse only adds it to the reuse list, and passing false
		// later does not remove an earlier entry.
		remoteAE.setAETitle(called);
		if (reuse) {
			String[] calledAET = { called };
			ae.setReuseAssocationToAETitle(calledAET);
		}
	}

	/**
	 * Get the application entity title of the remote DICOM device
	 * 
	 * @return AET of the remote machine
	 */
	public String getCalledAET() {
		return remoteAE.getAETitle();
	}

	/**
	 * Set the AET of this site (used to connect to a remote site)
	 * 
	 * @param calling
	 *            AET name of this site
	 */
	private void setCalling(String calling) {
		ae.setAETitle(calling);
	}

	/**
	 * Get the AET of this site (used to connect to a remote site)
	 * 
	 * @return AET name of this site
	 */
	public String getCallingAET() {
		return ae.getAETitle();
	}

	/**
	 * Sets the transfer capability of the AE.
	 * 
	 * @param transferCapability
	 *            array of supported transfer capabilities
	 */
	public void setTransferCapability(TransferCapability[] transferCapability) {
		ae.setTransferCapability(transferCapability);
	}

	// WORKING WITH BINDINGS
	public void startListening() throws IOException {
		// Accepted connections are served through the same executor as outgoing associations.
		device.startListening(executor);
	}

	public void stopListening() {
		device.stopListening();
	}

	public void bind() throws IOException {
		if (localConn.isListening())
			localConn.bind(executor);
	}

	public void unbind() {
		if (localConn.isListening())
			localConn.unbind();
	}

	// WORKING WITH ASSOCIATIONS

	/**
	 * Open an association to the specified AE
	 * 
	 * @throws IOException
	 * @throws ConfigurationException
	 * @throws InterruptedException
	 */
	public void open() throws IOException, ConfigurationException, InterruptedException {
		// Remote host, port and called AET must be set first. Each call replaces the association
		// field and does not release any earlier association.
		association = ae.connect(remoteAE, executor);
	}

	/**
	 * Closes an association
	 * 
	 * @throws InterruptedException
	 */
	public void close() throws InterruptedException {
		// Requires a successful open(). association is null from construction until then.
		association.release(false);
	}

}
