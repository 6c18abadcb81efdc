// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.service.DicomService): a service registered on an
// AE; it carries the SOP classes by which incoming requests are routed to it.
package org.dcm4che2.net.service;

public class DicomService {
	private final String[] sopClasses;

	public DicomService(String[] sopClasses) {
		this(sopClasses, null);
	}

	/** serviceClass (e.g. the Storage Service Class UID) only names the service. */
	public DicomService(String[] sopClasses, String serviceClass) {
		this.sopClasses = sopClasses == null ? new String[0] : sopClasses.clone();
	}

	/** True when requests for SOP class cuid belong to this service. */
	public boolean serves(String cuid) {
		for (String s : sopClasses)
			if (s.equals(cuid))
				return true;
		return false;
	}
}
