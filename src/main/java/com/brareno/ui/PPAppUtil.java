/*
 * Static helpers that read facts about the running app from the Android PackageManager and
 * resources: version name and code, icon, manifest metadata, string resources, a
 * signing-certificate digest and the launcher activity's class name. The package lookups share the
 * private getPackageInfo overloads. Most helpers log a failed lookup through the shared logger and
 * return null instead of throwing, so callers must handle a null result.
 */
package com.brareno.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.brareno.base.exception.PPInitException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class PPAppUtil {
	/**
	 * Shared by the helpers below to report failed lookups as warnings or errors.
	 */
	private static PPLogger logger = PPLoggerManager.getLogger(PPAppUtil.class);

	/**
	 * Reads versionName from the flag-less PackageInfo of this app's own package.
	 */
	public static String getAppVerName(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return packageInfo.versionName;
	}

	public static int getAppVerCode(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return packageInfo.versionCode;
	}

	public static Drawable getAppIcon(Context context) {
		Drawable dr = null;
		try {
			dr = context.getPackageManager().getApplicationIcon(context.getPackageName());
		} catch (NameNotFoundException e) {
			logger.w("Unable to get PackageInfo e: ", e);
		}
		return dr;
	}

	/**
	 * Resolves a class by its fully qualified name, so a class that is not on the classpath yields
	 * a logged warning and null instead of an exception.
	 */
	public static Class<?> loadClass(String classPath) {
		Class<?> classType = null;
		try {
			classType = Class.forName(classPath);
		} catch (ClassNotFoundException e) {
			logger.w(e);
		}
		return classType;
	}

	private static PackageInfo getPackageInfo(Context context) {
		return getPackageInfo(context, 0);
	}

	/**
	 * The flags select extra data to fill in: 0 gives only the basic fields, and getAppSignature
	 * passes GET_SIGNATURES. Returns null when the package name cannot be found.
	 */
	private static PackageInfo getPackageInfo(Context context, int flags) {
		PackageInfo packageInfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), flags);
		} catch (NameNotFoundException e) {
			logger.w("Unable to get PackageInfo e: ", e);
		}
		return packageInfo;
	}

	/**
	 * Reads one manifest meta-data entry. A missing key raises PPInitException, which the catch
	 * below logs, so the caller gets null both when the key is absent and when the lookup fails.
	 */
	public static String getAppMetadata(Context context, String key) {
		String value = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null) {
				Object o = ai.metaData.get(key);
				if (o == null) {
					throw new PPInitException(String.format("Metadata['%s'] cannot be found, Please specify in the AndroidManiifest", key));
				}

				if (o instanceof String) {
					String strValue = ((String) o);

					// A String value that starts with "pp" in any case loses those two characters,
					// so "PP12345" gives "12345" while "12345" is returned unchanged; values of
					// other types, such as an Integer, go through toString.
					value = strValue.toLowerCase(Locale.ROOT).startsWith("pp") ? strValue.substring(2) : strValue;
				} else {
					value = o.toString();
				}				
			}
		} catch (Exception e) {
			logger.w("MetaData key Exception: %s", e, key);
		}
		return value;
	}

	/**
	 * Resolves the resource id by name at runtime. An id of 0 means no such string exists; that
	 * case is thrown, logged as an error and returned as null.
	 */
	public static String getString(Context context, String name) {
		String value = null;
		try {
			int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
			if (resId != 0) {
				value = context.getString(resId);
			} else {
				throw new PPInitException(String.format("'%s' cannot be found, Please specify in the strings.xml", name));
			}
		} catch (Exception e) {
			logger.e("'%s' import failed", e, name);
		}
		return value;
	}

	/**
	 * Returns the Base64 form, without line breaks, of the "SHA" (SHA-1 in the standard JCA)
	 * digest of the first signing certificate. It returns from inside the loop, so a later
	 * signature is tried only if digest creation fails. Returns null when the package info cannot
	 * be read.
	 */
	public static String getAppSignature(Context context) {
		String result = null;
		PackageInfo p = getPackageInfo(context, PackageManager.GET_SIGNATURES);
		if (p != null) {
			for (Signature signature : p.signatures) {
				try {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				} catch (NoSuchAlgorithmException e) {
					logger.w("Unable to get MessageDigest. signature: %s, e: ", e, signature);
				}
			}
		}
		return result;
	}

	/**
	 * Queries every activity on the device that handles MAIN with the LAUNCHER category. Returns
	 * the class name of the first one owned by this package, comparing package names without case,
	 * or null if none matches.
	 */
	public static String getLauncherClassName(Context context){

	    //create the intent with default start activity for your application
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

	    PackageManager pManager = context.getPackageManager();
	    //get all launcher activities
	    List<ResolveInfo> appList = pManager.queryIntentActivities(mainIntent, 0);
	    for (ResolveInfo resolveInfo : appList) {
	         //get the package name of your application
	        String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
	        if(packageName.equalsIgnoreCase(context.getPackageName()))
	        {
	            //return the launcher activity class name
	            return resolveInfo.activityInfo.name;
	        }
	    }
	    return null;
	}	
}
