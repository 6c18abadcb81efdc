// Stand-in for dcm4che2 2.0.x (org.dcm4che2.data.UIDDictionary): readable names of UIDs for log and
// error text. Names come from pixelmed's SOP class and transfer syntax tables, then from the
// constant names of UID; an unknown UID comes back as itself.
package org.dcm4che2.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.pixelmed.dicom.SOPClassDescriptions;

public class UIDDictionary {

	private static final UIDDictionary INSTANCE = new UIDDictionary();

	public static UIDDictionary getDictionary() {
		return INSTANCE;
	}

	/** A readable name for uid; the uid itself when none is known, "(no UID)" for null. */
	public String prompt(String uid) {
		if (uid == null) {
			return "(no UID)";
		}
		String u = uid.trim();
		String name = SOPClassDescriptions.getDescriptionFromUID(u);
		if (name == null || name.isEmpty()) {
			com.pixelmed.dicom.TransferSyntax ts = new com.pixelmed.dicom.TransferSyntax(u);
			name = ts.isRecognized() ? ts.getDescription() : null;
		}
		if (name == null || name.isEmpty()) {
			name = constantName(u);
		}
		return name == null || name.isEmpty() ? uid : name;
	}

	private static String constantName(String uid) {
		for (Field f : UID.class.getFields()) {
			try {
				if (Modifier.isStatic(f.getModifiers()) && uid.equals(f.get(null))) {
					return f.getName();
				}
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		return null;
	}
}
