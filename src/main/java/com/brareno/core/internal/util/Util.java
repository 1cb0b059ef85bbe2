package com.brareno.core.internal.util;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;

/**
 * Small helpers of the SDK core.
 */
public final class Util {
	private Util() {
	}

	/**
	 * Hex SHA-256 of the UTF-8 bytes; null when the digest is not available.
	 */
	public static String getSha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static final class AES {
		private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

		private AES() {
		}

		public static byte[] encrypt(byte[] data, Key key) throws Exception {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		}
	}
}
