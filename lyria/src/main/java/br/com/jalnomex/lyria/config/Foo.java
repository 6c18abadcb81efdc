/*
 * Loads a Properties set from an encrypted class-path resource and checks its date limits and
 * machine binding. Each failure is shown to the user in a Swing error dialog. checkLicense calls
 * loadLicenseFile and then reads entries through getProperty. The static licenseFile field is
 * replaced on each successful load and must be loaded before any getter is used.
 */
package br.com.jalnomex.lyria.config;

import br.com.jalnomex.lyria.utils.DateUtils;
import br.com.jalnomex.lyria.utils.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JOptionPane;

public class Foo {

	/**
	 * Stays null until loadLicenseFile succeeds, so calling a getter earlier throws
	 * NullPointerException.
	 */
	private static Properties licenseFile;
	
	/**
	* Loads encrypted system license file
	* @return true if the file was successfully loaded, false otherwise
	* @throws InvalidKeyException
	* @throws NoSuchAlgorithmException
	* @throws NoSuchPaddingException
	* @throws IllegalBlockSizeException
	* @throws BadPaddingException
	* @throws IOException 
	*/
	public static boolean loadLicenseFile() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		
		String k = "XXXXXXXXXXXXXXXX";
		// An absolute class-path lookup; a missing resource prints "file:null" and returns false
		// without throwing.
		InputStream file = Foo.class.getResourceAsStream("/cfg/lyria.cfg");
		
		if(file == null){
			System.out.println("file:" + file);
			return false;
		} else{
			// The whole stream is decrypted with k into memory before it is parsed as properties.
			byte[] darray = EncryptionUtils.decrypt(file, k);
			InputStream in = new ByteArrayInputStream(darray);
		
			licenseFile = new Properties();
			licenseFile.load(in);
			return true;
		}
	}

	/**
	* Loads property from system license file
	* @param key Key text for the property required
	* @return The value of key text, or null if it is not present
	*/
	public static String getProperty(String key) {
		String property = licenseFile.getProperty(key);
		if (property == null) {
			return null;
		}
		// The value is encoded and decoded with the platform default charset and returned; a
		// missing key gives null.
		byte[] array =  property.getBytes();
		String value = new String(array);
		return value;
	}
	
	/**
	 * A missing key throws NullPointerException here. Example: "AB-12c" gives "ABc".
	 */
	public static String getPropertyOnlyLetter(String key){
		byte[] array =  licenseFile.getProperty(key).getBytes();
		String value = new String(array);
		
		String onlyLetter = "";
		for( int i=0; i<value.length(); i++ )
			if(Character.isLetter(value.charAt(i)))
				onlyLetter += value.charAt(i);
	
		return onlyLetter;
	}
	
	/**
	 * A missing key throws NullPointerException. Example: "AB-12c" gives "12".
	 */
	public static String getPropertyOnlyDigit(String key){
		byte[] array =  licenseFile.getProperty(key).getBytes();
		String value = new String(array);
		
		String onlyDigit = "";
		for( int i=0; i<value.length(); i++ )
			if(Character.isDigit(value.charAt(i)))
				onlyDigit += value.charAt(i);
	
		return onlyDigit;
	}

	/**
	* Verify system license validity
	* @return true if system license is valid, false otherwise
	*/
	public static boolean checkLicense() {

		// Any exception in the checks below, including a date parse failure or a validation value
		// without ":", is caught by the outer handler and reported as an unreadable license file.
		try {
			if (!loadLicenseFile()) {
				String message = "License file not found. Program will exit.";
				JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			if (getProperty("expirationafter") != null) {
				String expiration = getProperty("expirationafter").trim();
				// "unlimited" is compared after trimming and is case-sensitive, so "Unlimited" is
				// parsed as a date.
				if (!expiration.equals("unlimited")) {
					Date expDate = DateUtils.string2date(expiration);
					Date now = new Date();
					// Fails once the current time passes the given date.
					if (now.after(expDate)) {
						String message = "License expired. Program will exit.";
						JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}

			if (getProperty("expirationbefore") != null) {
				String expiration = getProperty("expirationbefore").trim();
				if (!expiration.equals("unlimited")) {
					Date expDate = DateUtils.string2date(expiration);
					Date now = new Date();
					// Fails while the current time is still before the given date, showing the
					// same "expired" message.
					if (now.before(expDate)) {
						String message = "License expired. Program will exit.";
						JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}

			// With no validation entry, the dates alone decide.
			if (getProperty("validation") == null) {
				return true;
			}
			
			// Upper-casing lets "none" or "mac:..." match the checks below.
			String validation = getProperty("validation").trim().toUpperCase();
			
			// Validation NONE will bypass this
			if (validation.equals("NONE")) {
				return true;
			}
			
			// MAC TEST
			if (validation.startsWith("MAC")) {
				// split(":")[1] is the text between the first and second colon, and it is compared
				// exactly with getMacAddress().
				String maclic = validation.split(":")[1];
				String mac = EncryptionUtils.getMacAddress();
				// A matching MAC falls through the IP check, which a "MAC" value never matches, to
				// the final return true.
				if (!mac.equals(maclic)) {
					String message = "MAC address does not match. Program will exit.";
					JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}				
			}
			
			// IP TEST
			if (validation.startsWith("IP")) {
				String iplic = validation.split(":")[1];
				String ip = EncryptionUtils.getIpAddress();
				if (ip.equals(iplic)) {
					return true;
				} else {
					String message = "IP address does not match. Program will exit.";
					JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			
			// Any other validation value is accepted.
			return true;
			
		} catch (Exception e) {
			String message = "Could not read License file. Program will exit.\n"+ e.getMessage();
			JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}
	}
}
