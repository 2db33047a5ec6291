package com.zoho.vault.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helper for the SHA256 login type.
 */
public class JcaUtil {

	private static final String HASH_ALGORITHM = "SHA-256";
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lowercase hex of the SHA-256 digest of the UTF-8 bytes of text; null if the digest is
	 * unavailable.
	 */
	public static String sha256(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
			// A null text throws NullPointerException, which is not caught.
			byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Two hex digits per byte, high nibble first. The & 0x0f drops the sign extension:
				// byte 0xAB (-85) gives "ab". The output is 64 characters.
				hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
