/*
 * Starts the PP SDK once when the app process is created, registers a PPDelegateNeon to receive
 * its callbacks, and passes the SDK a JSON configuration string. The application context is kept
 * in a static field so the delegate, which has no context of its own, can show toasts. The other
 * lifecycle overrides only log before deferring to the framework.
 */
package com.prilevik.game.fantasyworld;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PPApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getSimpleName(), "PPApplication onCreate!");

        // This must be assigned before any delegate callback runs, because PPDelegateNeon reads it
        // to show toasts.
        context = getApplicationContext();
        // A Handler built with no arguments binds to the calling thread's looper, which is the
        // main thread in onCreate, and it is handed to the SDK.
        Handler handler = new Handler();
        PP ppSDK = PPImpl.initialize(getApplicationContext(), handler);
        PPDelegate delegate = new PPDelegateNeon();
        ppSDK.setMainDelegate(delegate);

        JSONObject properties = new JSONObject();
        try {
            properties.put("app_id", 0);
            properties.put("app_key", "YOUR_APP_KEY");
            properties.put("app_secret", "YOUR_APP_SECRET");

            getSharedPreferences("pp_shared", Context.MODE_PRIVATE);

            properties.put("target_server", 3);
            properties.put("android_screen_orientation", 0);
            properties.put("android_csboard_orientation", 0);
            properties.put("android_target_market", 0);
            properties.put("android_gcm_sender_id", "YOUR_GCM_SENDER_ID");
            properties.put("log_level", 0);
            properties.put("enable_camera_gallery_profile", true);
            properties.put("share_udid", false);
            properties.put("use_imei", true);

        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "JSONException : " + e);
        }

        // This runs even when a put threw, so the SDK then receives only the keys added before the
        // exception.
        ppSDK.setProperties(properties.toString());
        ppSDK.getTimeZoneOffset();

    }

    @Override
    public void onTerminate() {
        Log.d(getClass().getSimpleName(), "onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.d(getClass().getSimpleName(), "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(getClass().getSimpleName(), "onLowMemory");
        super.onTrimMemory(level);
    }
}
