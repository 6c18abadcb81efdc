// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.ConfigurationException): an AE or connection is
// not set up well enough to open an association.
package org.dcm4che2.net;

public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg) {
		super(msg);
	}
}
