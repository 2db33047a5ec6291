/*
 * Stand-in support, not part of the app: the crypto that the app's asset pages (sjcl.html,
 * decrypt.html), the replacement server's seeding and the tests share. The server itself only
 * stores what clients encrypt; this class plays the client's part when the stand-in seeds data
 * or a test reads it back.
 *   secured key = hex(PBKDF2-HMAC-SHA256(passphrase, SALT, ITERATION, 32 bytes))
 *   token       = base64(nonce(12) | AES-256-GCM ciphertext | tag(16)), "" for ""
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubCrypto {

	private static final SecureRandom RANDOM = new SecureRandom();

	private StubCrypto() {
	}

	public static byte[] pbkdf2(String passphrase, String salt, int iterations) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(passphrase.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			mac.update(salt.getBytes(StandardCharsets.UTF_8));
			// Only the first 32-byte block is computed, so the result is always 32 bytes; standard
			// PBKDF2 adds blocks for longer output.
			byte[] u = mac.doFinal(new byte[] {0, 0, 0, 1});
			byte[] t = u.clone();
			for (int n = 1; n < iterations; n++) {
				u = mac.doFinal(u);
				for (int k = 0; k < t.length; k++) t[k] ^= u[k];
			}
			return t;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** JcaUtil.sha256 as the contract fixes it: lowercase hex. */
	public static String sha256Hex(String s) {
		return hex(sha256(s));
	}

	public static String encrypt(byte[] key, String plaintext) {
		if (plaintext.isEmpty()) return "";
		byte[] nonce = random(12);
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
			byte[] ct = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[12 + ct.length];
			System.arraycopy(nonce, 0, out, 0, 12);
			System.arraycopy(ct, 0, out, 12, ct.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns "" for "" and on any failure, as the pages do. */
	public static String decrypt(byte[] key, String token) {
		if (token == null || token.isEmpty()) return "";
		try {
			byte[] in = Base64.getDecoder().decode(token);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, 0, 12));
			return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		return s.toString();
	}
}
