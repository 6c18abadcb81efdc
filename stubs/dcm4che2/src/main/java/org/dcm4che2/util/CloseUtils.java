// Stand-in for dcm4che2 2.0.x (org.dcm4che2.util.CloseUtils): close without caring about null or errors.
package org.dcm4che2.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

	public static void safeClose(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do: the stream is given up either way
		}
	}
}
