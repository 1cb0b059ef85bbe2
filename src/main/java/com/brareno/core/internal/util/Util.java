package com.brareno.core.internal.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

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
			// A null text throws inside the try and is caught, so the result is null.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, so a digest is 64 characters. For
				// example, byte -1 gives "ff".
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

	/**
	 * Map of the given keys and values, in pairs: newMap("a", 1, "b", 2).
	 */
	public static Map<String, Object> newMap(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Pairs are read only while both halves exist, so an odd trailing key is dropped. A later
		// duplicate key overwrites the earlier one, and a key that is not a String throws
		// ClassCastException.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * The device's first Google account name, null when there is none or it may not be read.
	 */
	public static String getEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			// Only the first account AccountManager lists is used.
			return accounts.length > 0 ? accounts[0].name : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The app's version name, "" when unknown.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Also covers a missing package or PackageManager failure, so callers never get an
			// exception.
			return "";
		}
	}

	public static final class AES {
		private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

		private AES() {
		}

		public static byte[] encrypt(byte[] data, Key key) throws Exception {
			// A new Cipher on each call, since a Cipher holds state between init and doFinal.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		}
	}
}
