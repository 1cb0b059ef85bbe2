/*
 * Builds a sorted, semicolon-separated list of non-system packages that have a launcher activity,
 * and packs it in several forms. It can gzip and Base64 the list, gzip it, encrypt it with a given
 * key and Base64 it, or return it with its SHA-256 hash. The hash form returns a result only when
 * the hash differs from the one cached by the last call. A separate check reports whether any
 * installed package name contains one of a given set of names.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.model.PackageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PackageSurvey {
	/**
	 * Cache key under which the hash of the last returned list is stored.
	 */
	private static final String KEY_PACKAGES_HASH = "packages_hash";
	public static String getAllNonSystemPackages(Context context) {
		String encodedPackageList = null;
		try {
			String packageList = getPackageList(context);
			// A list that is all digits is left unencoded, so the method returns null; it also
			// returns null when compression throws.
			if (!TextUtils.isDigitsOnly(packageList)) {
				encodedPackageList = Base64.encodeToString(compress(packageList), Base64.NO_WRAP);
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);			
		}
		return encodedPackageList;
	}
	
    public static String gzipAndEncryptPackageList(String packageList, Key secretKey) {
    	String encPackageList = null;
		try {
			// getBytes uses the platform default charset; the gzipped bytes are encrypted, then
			// Base64'd without line breaks.
			byte[] gzippedPackageList = compress(packageList.getBytes());
			encPackageList = Base64.encodeToString(Util.AES.encrypt(gzippedPackageList, secretKey), Base64.NO_WRAP);					
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return encPackageList;
    }
		
	public static PackageInfo getPackageListWithHash(Context context) {
		PackageInfo packageListWithHash = null;
		String packageList = getPackageList(context);
		if (!TextUtils.isEmpty(packageList)) {
			String packageListHash = Util.getSha256(packageList);
			String oldPackageListHash = PPDataCacheManager.getString(KEY_PACKAGES_HASH, null);
			// The new hash is cached at once, so a second call with the same package list returns
			// null until the list changes.
			if (packageListHash == null || !packageListHash.equals(oldPackageListHash)) {
				PPDataCacheManager.putString(KEY_PACKAGES_HASH, packageListHash);
				packageListWithHash = new PackageInfo(packageList, packageListHash);
			}	
		}
		return packageListWithHash;
	}

    private static String getPackageList(Context context) {
    	
    	PackageManager pm = context.getPackageManager();
    	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	
    	List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
    	// Sorting by package name gives the same string, and so the same hash, for the same set of
    	// apps, whatever order the query returns.
    	Collections.sort(list, new Comparator<ResolveInfo>() {
			
			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				return lhs.activityInfo.packageName.compareTo(rhs.activityInfo.packageName);
			}
		});
    	StringBuilder sb = new StringBuilder();
    	
    	for (ResolveInfo info: list) {
    		// Non-system apps only; an app with several launcher activities appears once for each
    		// of them.
    		if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
    			sb.append(info.activityInfo.packageName);
    			// Each name ends with ';', e.g. "com.a;com.b;"; with no matches the result is an
    			// empty string.
    			sb.append(';');
    		}
    	}
    	return sb.toString();

    }
    
    public static boolean isInstalledPackage(Context context, List<String> infectedPackages) {
        boolean isInstalled = false;
        try
        {
        	PackageManager pm = context.getPackageManager();
        	List<android.content.pm.PackageInfo> packs = pm.getInstalledPackages(0);
        	for (android.content.pm.PackageInfo pack : packs) {
        		for (String infectedPackage : infectedPackages) {
        			// Substring match: an entry "com.foo" also matches an installed "com.foobar";
        			// the first hit returns true.
        			if (pack.packageName.contains(infectedPackage)) {
        				isInstalled = true;
                    	return isInstalled;
                    }
        		}
        	}
        }
        catch (Exception e)
        {
                ThrowableExtension.printStackTrace(e);
        }
        return isInstalled;
    }
    
    private static byte[] compress(byte[] str) throws IOException {    	
    	ByteArrayOutputStream os = new ByteArrayOutputStream(str.length);
    	GZIPOutputStream gos = new GZIPOutputStream(os);

    	try {
        	gos.write(str);
        	// Closing the gzip stream writes its trailer; reading the buffer before this would
        	// give incomplete output.
        	gos.close();
        	// Nulled after a successful close, so the finally block only has to close it when
        	// writing failed.
        	gos = null;
        	return os.toByteArray();			
		} finally {
			Util.closeQuietly(gos);
			Util.closeQuietly(os);
		}
    }
    
    private static byte[] compress(String str) throws IOException {
    	byte[] compressed;
    	// The buffer's starting size is only an estimate; the output stream grows as needed.
    	ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
    	GZIPOutputStream gos = new GZIPOutputStream(os);
    	try {
        	gos.write(str.getBytes());
        	gos.close();
        	gos = null;
        	compressed = os.toByteArray();			
		} finally {
			Util.closeQuietly(gos);
			Util.closeQuietly(os);
		}
    	return compressed;
    }

    
    private static String decompress(byte[] src) throws IOException {
    	StringBuilder sb = new StringBuilder();
    	ByteArrayInputStream is = new ByteArrayInputStream(src);
    	GZIPInputStream gis = new GZIPInputStream(is, 1024);
		try {
			final int BUFFER_SIZE = 1024;
	    	byte[] buffer = new byte[BUFFER_SIZE];
	        int len;
	    	while ((len = gis.read(buffer)) != -1) {
	            sb.append(new String(buffer, 0, len));
	        }			
		} finally {
	    	gis.close();
	    	is.close();
		}
        return sb.toString();
    }
}
