// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.NetworkConnection): host and port of an AE; the
// local one listens (bind) and hands each accepted socket to its device's AE as an association.
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnection {
	private static final Logger logger = LoggerFactory.getLogger(NetworkConnection.class);

	private String hostname;
	private int port;
	private int acceptTimeout;
	private Device device;
	private volatile ServerSocket server;

	public NetworkConnection() {
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String h) {
		this.hostname = h;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int p) {
		this.port = p;
	}

	/** Milliseconds an accepted peer has to send its A-ASSOCIATE-RQ. */
	public void setAcceptTimeout(int t) {
		this.acceptTimeout = t;
	}

	/** Kept for the callers; pixelmed's association request has no connect timeout. */
	public void setRequestTimeout(int t) {
	}

	void setDevice(Device d) {
		this.device = d;
	}

	public boolean isListening() {
		ServerSocket s = server;
		return s != null && !s.isClosed();
	}

	/**
	 * Listens on the port (on hostname, or on all addresses when it has none) and accepts
	 * associations on executor threads. A port already taken gives java.net.BindException.
	 */
	public synchronized void bind(final Executor executor) throws IOException {
		if (isListening())
			return;
		if (device == null)
			throw new IOException("Connection not attached to a Device");
		final ServerSocket ss = new ServerSocket();
		try {
			ss.setReuseAddress(true);
			ss.bind(hostname == null ? new InetSocketAddress(port) : new InetSocketAddress(hostname, port));
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		server = ss;
		logger.info("Listening on {}", ss.getLocalSocketAddress());
		executor.execute(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						executor.execute(new Runnable() {
							public void run() {
								accept(s);
							}
						});
					} catch (IOException e) {
						if (!ss.isClosed())
							logger.warn("Accept failed on {}: {}", ss.getLocalSocketAddress(), e.getMessage());
					}
				}
			}
		});
	}

	private void accept(Socket s) {
		try {
			NetworkApplicationEntity ae = device.getNetworkApplicationEntity();
			if (ae == null || !ae.isAcceptor())
				throw new IOException("no AE accepts associations here");
			if (acceptTimeout > 0)
				s.setSoTimeout(acceptTimeout);
			Association as = Association.accept(s, ae);
			s.setSoTimeout(0);
			as.serve();
		} catch (Exception e) {
			logger.warn("Association from {} failed: {}", s.getRemoteSocketAddress(), e.toString());
		} finally {
			try {
				s.close();
			} catch (IOException ignore) {
				// already gone
			}
		}
	}

	public synchronized void unbind() {
		ServerSocket s = server;
		server = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				logger.warn("Closing listener failed: {}", e.getMessage());
			}
		}
	}
}
