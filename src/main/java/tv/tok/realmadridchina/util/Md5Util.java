/*
 * Computes MD5 digests of strings or byte arrays as lowercase hex text, and returns an empty
 * string for null input or when MD5 is unavailable.
 */
package tv.tok.realmadridchina.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	
	public static String md5(String text) {
		return text == null ? "" : md5(text.getBytes());
	}
	
	public static String md5(byte[] bytes) {
		String result = "";
		if (bytes != null) {
			try {
				MessageDigest digester = MessageDigest.getInstance("MD5");
				digester.update(bytes);
				byte[] data = digester.digest();
				StringBuilder builder = new StringBuilder();
				for (byte i : data) {
					// Masking turns a negative byte such as -1 into 255, giving "ff", and the loop
					// pads single digits, so 10 becomes "0a".
					String hex = Integer.toHexString(((int) i) & 0xFF);
					while (hex.length() < 2) {
						hex = "0" + hex;
					}
					builder.append(hex);
				}
				result = builder.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
