// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.Device): a named DICOM node with one AE and its
// local connection; startListening accepts associations for the AE on the connection's port.
package org.dcm4che2.net;

import java.util.concurrent.Executor;

public class Device {
	private final String name;
	private NetworkApplicationEntity ae;
	private NetworkConnection conn;

	public Device(String name) {
		this.name = name;
	}

	public void setNetworkApplicationEntity(NetworkApplicationEntity ae) {
		this.ae = ae;
	}

	NetworkApplicationEntity getNetworkApplicationEntity() {
		return ae;
	}

	public void setNetworkConnection(NetworkConnection c) {
		this.conn = c;
		if (c != null)
			c.setDevice(this);
	}

	/** Throws java.net.BindException when the port is taken. */
	public void startListening(Executor e) throws java.io.IOException {
		if (conn == null)
			throw new java.io.IOException("Device " + name + " has no network connection");
		conn.bind(e);
	}

	public void stopListening() {
		if (conn != null)
			conn.unbind();
	}
}
