package br.com.jalnomex.lyria.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Licence helpers for Foo.checkLicense: the licence file reader and the local MAC and IP that a
 * licence may be bound to.
 */
public class EncryptionUtils {

	/**
	 * The licence key of the program is not part of this source (Foo holds a placeholder), so no
	 * licence file can be read: this always throws, after closing the stream, and
	 * Foo.checkLicense reports the licence as unreadable.
	 */
	public static byte[] decrypt(InputStream in, String key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		in.close();
		throw new InvalidKeyException("No licence key is available to read the licence file");
	}

	/**
	 * Hardware address of the first interface that is up, not loopback and has one, as upper-case
	 * hex without separators (e.g. "0011AABBCCDD"); "" when there is none.
	 */
	public static String getMacAddress() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
				continue;
			}
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * First IPv4 address of an interface that is up and not loopback, else the local host's
	 * address.
	 */
	public static String getIpAddress() throws SocketException, UnknownHostException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					return address.getHostAddress();
				}
			}
		}
		return InetAddress.getLocalHost().getHostAddress();
	}
}
