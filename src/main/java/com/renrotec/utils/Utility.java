/*
 * Static Android helpers for assets, device identifiers, the clipboard, storage paths, app version
 * and store or mail intents, reading one static context set by setContext, which must run before
 * any method that uses it. sendMail and rate cast that context to Activity, so it has to be one
 * for them; setClipboard instead posts its work to the UI thread of CoreActivity.instance. Several
 * methods catch failures and return a fallback such as 0, "", null or -1.
 */
package com.renrotec.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

import com.renrotec.cardcore.CoreActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utility {
	private static Context context = null;
	public static void setContext(Context c) {
		context = c;
	}

	public static int getChannelId() {
		int channelId = 0;
		try {
			InputStream is = context.getResources().getAssets().open("channel.txt");
			// available() is treated as the whole asset size; the file must hold only digits and
			// surrounding white space, or parseInt throws and 0 is returned.
			int size = is.available();
			char[] buffer = new char[size];
			InputStreamReader reader = new InputStreamReader(is);
			try {
				// Bytes are decoded with the default charset; for an asset holding 12 and a
				// newline, trim drops the newline and any unfilled zero chars left in the buffer,
				// and 12 is returned.
				if (reader.read(buffer) != -1) {
					String string = String.valueOf(buffer);
					channelId = Integer.parseInt(string.trim());
				}
			} finally {
				reader.close();
				// Closed in finally, so a parse failure still releases the stream.
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return channelId;
	}

	/**
	 * True only when the asset opens; the stream is closed at once without reading.
	 */
	public static boolean existsAsset(String path) {
		boolean result = false;
		try {
			InputStream is = context.getResources().getAssets().open(path);
			if (is != null) {
				is.close();
				result = true;
			}
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * Sizes the buffer by available() and reads once; returns null when the asset is missing or
	 * cannot be read.
	 */
	public static byte[] readAsset(String path) {
		byte[] buffer = null;

		try {
			InputStream is = context.getResources().getAssets().open(path);
			if (is != null) {
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
			}
		} catch (IOException e) {
			Log.e("Unity Android", "Utility.readAsset() | " + e.getMessage() + " | " + path);
			e.printStackTrace();
			buffer = null;
		}

		return buffer;
	}

	/**
	 * Returns "" when there is no connection info or no address, rather than null.
	 */
	public static String getMacAddress() {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = "";
		if (wifiInf == null) {
			return macAddr;
		}
		macAddr = wifiInf.getMacAddress();
		if (macAddr == null)
			macAddr = "";

		return macAddr;
	}

	/**
	 * Falls back to ANDROID_ID when no device id is available or the app may not read it; never
	 * returns null.
	 */
	public static String getIMEI() {
		String szImei = null;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				szImei = tm.getDeviceId();
			} catch (SecurityException e) {
				// From Android 10 only privileged apps may read it; ANDROID_ID is used below.
			}
		}

		if (TextUtils.isEmpty(szImei)) {
			szImei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (szImei == null)
			szImei = "";

		return szImei;
	}

	public static int getOSVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Opens a mail app addressed to sendTo with content as body; the cast throws
	 * ClassCastException when the context is not an Activity.
	 */
	public static void sendMail(String sendTo, String content) {
		Uri uri = Uri.parse("mailto:" + sendTo);
		Intent t = new Intent(Intent.ACTION_SENDTO, uri);
		t.putExtra(Intent.EXTRA_TEXT, content);
		Activity a = (Activity) context;
		a.startActivity(t);
	}

	@SuppressLint("NewApi")
	public static String getClipboard() {
		String clipboard = "";
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard = cmb.getText().toString();
			} else {
				android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard = cmb.getText().toString();
			}
		} catch (Exception e) {
			Log.w("Utility-setClipboard", e.toString());
		}
		return clipboard;
	}

	@SuppressLint("NewApi")
	public static void setClipboard(final String text) {
		// Runs later on the UI thread, so this method returns before the clipboard changes; empty
		// text leaves the clipboard as it was.
		CoreActivity.instance.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						if (text != "") {
							cmb.setText(text);
						}
					} else {
						android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						if (!text.isEmpty()) {
							// The app label becomes the clip's user-visible label.
							cmb.setPrimaryClip(ClipData.newPlainText(getApplicationLabel(), text));
						}
					}
				} catch (Exception e) {
					Log.w("Utility-setClipboard", e.toString());
				}
			}
		});

	}

	public static String getApplicationLabel() {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		PackageManager pm = context.getPackageManager();
		CharSequence c = pm.getApplicationLabel(applicationInfo);
		return c.toString();
	}

	/**
	 * Prefers the app's directory on mounted external storage, then internal storage; returns null
	 * when neither gives a directory.
	 */
	public static String getFilesDir() {
		File d = null;
		try {
			String state = Environment.getExternalStorageState();
			if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
				d = context.getExternalFilesDir("/");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 没sd卡
		if (d == null) {
			try {
				d = context.getFilesDir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String path = null;
		if (d != null) {
			path = d.getAbsolutePath();
		}

		return path;
	}

	/**
	 * Opens the store page for this package through a market: URI; the context must be an
	 * Activity.
	 */
	public static void rate() {
		Activity a = (Activity) context;
		String packageName = a.getPackageName();
		Log.d("packageName", packageName);
		String uri = "market://details?id=" + packageName;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NO_HISTORY keeps the store page out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		a.startActivity(intent);
	}

	/**
	 * Returns -1 if the package info cannot be found.
	 */
	public static int getVersionCode() {
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		int versionCode = -1;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Returns "" if the package info cannot be found.
	 */
	public static String getVersionName() {
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		String version = "";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
