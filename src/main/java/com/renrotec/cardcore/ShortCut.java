package com.renrotec.cardcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.util.Log;

/**
 * Lazily created singleton holding the last activity passed in; getInstance is unsynchronized, so
 * callers are expected to use it from one thread.
 */
public class ShortCut {

	private static ShortCut instance;
	public  static ShortCut getInstance()
	{
		if (instance == null) {
			instance = new ShortCut();
		}

		return instance;
	}
	
	private Activity context;
	
	private static final String PREFS_NAME = "Prefs";
	private static final String PREFS_SHORT_CUT = "ShortCut";
	
	/**
	 * Same as createOnce but the shortcut launches cls instead of the calling activity's class.
	 * Does nothing once the "ShortCut" flag is set, so a second call with a different cls is
	 * ignored.
	 */
	public void createCmccShortCut(Activity activity, Class<?> cls) {
		context = activity;
		
		if(isShortCutCreated()==true) {
			return;
		}
		
        ApplicationInfo ai = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        String name = (String) packageManager.getApplicationLabel(ai);
        int icon = ai.icon;
        
        // Legacy launcher broadcast; "duplicate" false asks the launcher not to add a second icon
        // with the same name.
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 不允许重复创建
        shortcutintent.putExtra("duplicate", false);
        // 需要现实的名称
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // 快捷图片
        Parcelable ico = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
        // 点击快捷图片，运行的程序主入口
		Intent intent = new Intent(context.getApplicationContext(), cls);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		
        //发送广播。
        context.sendBroadcast(shortcutintent);
        
        // The flag is set right after the broadcast is sent, whether or not a launcher handled it,
        // so a failed install is never retried.
        setShortCutCreated();
	}
	
	public void createOnce(Activity activity) {
		context = activity;
		
		// Logs which activity class the shortcut will target, since createShortCut uses
		// context.getClass() as the launch component.
		Log.i("ShortCut", context.getClass().toString());
		
		if(isShortCutCreated()==true) {
			return;
		}		
		createShortCut();
		setShortCutCreated();
	}
	
	/**
	 * Sends the install broadcast unconditionally; requires createOnce or createCmccShortCut to
	 * have set context first, or it throws on a null context.
	 */
	public void createShortCut() {
        ApplicationInfo ai = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        String name = (String) packageManager.getApplicationLabel(ai);
        int icon = ai.icon;
        
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 不允许重复创建
        shortcutintent.putExtra("duplicate", false);
        // 需要现实的名称
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // 快捷图片
        Parcelable ico = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
        // 点击快捷图片，运行的程序主入口
		Intent intent = new Intent(context.getApplicationContext(), context.getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		
        //发送广播。
        context.sendBroadcast(shortcutintent);
	}
	
	private boolean isShortCutCreated() {
		// A missing key reads as false, so a fresh install always creates the shortcut once.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean bCreated = settings.getBoolean(PREFS_SHORT_CUT, false);
		return bCreated;
	}
	
	private void setShortCutCreated() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_SHORT_CUT, true);
		// commit writes synchronously, so the flag is on storage before this returns.
		editor.commit();
	}
}
