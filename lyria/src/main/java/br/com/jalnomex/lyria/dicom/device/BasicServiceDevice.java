/*
 * Wraps the dcm4che2 objects needed for one DICOM peer link: a local application entity that can
 * both start and accept associations and answers verification requests, a remote entity describing
 * the peer, and the device and executor that run them. Callers set hosts, ports, the called AE
 * title and transfer capabilities, then call open to connect and close to release.
 * startListening/stopListening and bind/unbind drive the accepting side. Subclasses work through
 * the protected fields, above all the association that open sets.
 */
package br.com.jalnomex.lyria.dicom.device;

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

public class BasicServiceDevice
{
    protected Device device;
    protected Executor executor;
    /**
     * Null until open succeeds; close checks for that case.
     */
    protected Association association;

    protected NetworkConnection remoteConn;
    protected NetworkConnection localConn;

    protected NetworkApplicationEntity remoteAE;
    protected NetworkApplicationEntity ae;
    
    public BasicServiceDevice(String deviceName) {
        executor = new NewThreadExecutor(deviceName);

        // Define RemoteConnection
        remoteConn = new NetworkConnection();

        // Define Local Connection
        localConn = new NetworkConnection();

        // Create a RemoteAE representing the SCP
        remoteAE = new NetworkApplicationEntity();
        // The peer is described as installed and accepting associations over remoteConn, which
        // open uses to reach it.
        remoteAE.setInstalled(true);
        remoteAE.setAssociationAcceptor(true);
        remoteAE.setNetworkConnection(remoteConn);

        // Create the local AE, acting as initiator and acceptor
        ae = new NetworkApplicationEntity();
        ae.setNetworkConnection(localConn);
        ae.setAssociationInitiator(true);
        ae.setAssociationAcceptor(true);
        // Registering the verification service lets this entity answer incoming C-ECHO requests.
        ae.register(new VerificationService());

        // Create a device according to the arguments
        device = new Device(deviceName);
        device.setNetworkApplicationEntity(ae);
        device.setNetworkConnection(localConn);

        // Associate as null
        association = null;
        
        // Initialize the Calling AET
        setCalling(deviceName);
    }

    public NetworkApplicationEntity getNetworkApplicationEntity() {
        return ae;
    }

    public void setLocalHost(String hostname) {
        localConn.setHostname(hostname);
    }

    public String getLocalHost() {
        return localConn.getHostname();
    }

    public void setLocalPort(int port) {
        localConn.setPort(port);
    }

    public int getLocalPort() {
        return localConn.getPort();
    }

    public void setRemoteHost(String hostname) {
        remoteConn.setHostname(hostname);
    }

    public String getRemoteHost() {
        return remoteConn.getHostname();
    }

    public void setRemotePort(int port) {
        remoteConn.setPort(port);
    }

    public int getRemotePort() {
        return remoteConn.getPort();
    }

    public void setCalledAET(String called, boolean reuse) {
        remoteAE.setAETitle(called);
        // With reuse, the local entity is told to reuse an existing association to this AE title
        // rather than open another.
        if (reuse) {
            String[] calledAET = { called };
            ae.setReuseAssocationToAETitle(calledAET);
        }
    }

    public String getCalledAET() {
        return remoteAE.getAETitle();
    }

    private void setCalling(String calling) {
        ae.setAETitle(calling);
    }

    public String getCallingAET() {
        return ae.getAETitle();
    }

    public void setTransferCapability(TransferCapability[] transferCapability) {
        ae.setTransferCapability(transferCapability);
    }

    public void startListening() throws IOException {
        device.startListening(executor);
    }

    public void stopListening() {
        device.stopListening();
    }

    public void bind() throws IOException {
        // Binding and unbinding act only when the local connection reports itself listening;
        // otherwise both return without doing anything.
        if (localConn.isListening()) {
            localConn.bind(executor);
        }
    }

    public void unbind() {
        if (localConn.isListening()) {
            localConn.unbind();
        }
    }

    public void open() throws IOException, ConfigurationException,
                              InterruptedException {
        // Connects to remoteAE with the local entity's transfer capabilities, so remote host,
        // port, called AET and capabilities must be set before this call.
        association = ae.connect(remoteAE, executor);
    }

    public void close() throws InterruptedException {
        if (association != null) {
            // The field is not cleared after release, so it still refers to the released
            // association.
            association.release(false);
        }
    }
}
