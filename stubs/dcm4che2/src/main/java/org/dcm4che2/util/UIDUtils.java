// Stand-in for dcm4che2 2.0.x (org.dcm4che2.util.UIDUtils): new unique UIDs, made as "2.25." and the
// decimal value of a random UUID (the UUID-derived form of PS3.5 B.2; at most 44 characters).
package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {

	public static String createUID() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
				.array();
		return "2.25." + new BigInteger(1, b);
	}
}
