/*
 * Hashes a string to lowercase hex with MessageDigest, falling back through a fixed list of
 * algorithms when the requested one fails; md5 returns a caller-supplied default when every
 * attempt fails.
 */
package com.fentavik.lib;

import java.security.MessageDigest;

public class SecurityUtils {

	protected static String algorithms[] = {
			  "MD5",
			  "SHA",
			  "SHA-1",
			  "SHA-256",
			  "SHA-384",
			  "SHA-512"
	};

	public static String md5(String in) {
		return md5(in, "failedMD5");
	}

	public static String md5(String in, String def) {
		String md5 = makeHash(in, "MD5", true);
		md5 = md5 == null ? def : md5;
		MightyLog.dd("debug", "md5 returns " + md5);
		return md5;
	}

	/**
	 * With tryOtherAlgorithms false the result is null on any failure; a null input also fails
	 * here, at getBytes, and takes the same path.
	 */
	public static String makeHash(String in, final String algorithm, final boolean tryOtherAlgorithms) {
		MightyLog.dd("debug", "Using encryption algorithm " + algorithm + ". String is " + (in == null ? "null" : (in.length() + " chars long")) + ".");

		String hash;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			String text = in;
			md.update(text.getBytes());

			byte[] sha1hash = md.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < sha1hash.length; i++) {
				// Masking with 0xff stops sign extension and the padding keeps two digits per
				// byte, e.g. byte -1 gives "ff" and byte 10 gives "0a".
				StringBuffer hexString = new StringBuffer(Integer.toHexString(0xff & sha1hash[i]));
				while (hexString.length() < 2) {
					hexString.insert(0, '0');
				}
				buf.append(hexString);
			}

			hash = buf.toString();
		}
		catch (Exception e) {
			MightyLog.dd("debug", "Encryption error for algorithm " + algorithm + ": ");
			MightyLog.dd("debug", e.getMessage());
			e.printStackTrace();
			if (tryOtherAlgorithms) {
				hash = makeHashWithAnyAvailableAlgorithm(in);
			}
			else {
				MightyLog.dd("debug", "Returning null from makeHash");
				hash = null;
			}
		}
		return hash;
	}

	public static String makeHashWithAnyAvailableAlgorithm(String in) {
		MightyLog.dd("debug", "Using any encryption algorithm.");
		String hash = null;
		for (String algorithm : algorithms) {
			 if (hash != null) {
				 break;
			 }
			 // Passes false so a failing algorithm moves on to the next instead of recursing; the
			 // loop stops at the first non-null hash.
			 hash = makeHash(in, algorithm, false);
		}
		return hash;
	}

}
