/*
 * Fetches or deletes the Firebase Cloud Messaging token for the app's sender id. Both public
 * methods pass the same gates in order: Play Services usable, a non-empty "google_app_id" string
 * resource, a non-empty "gcm_defaultSenderId" string resource, then a default FirebaseApp
 * initialized if none exists, before calling FirebaseInstanceId with the "FCM" scope. A failed
 * gate only logs an error, and any exception is caught and logged, so neither method throws. The
 * instance-id calls block, hence the @WorkerThread marks.
 */
package com.brareno.push.util;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.ui.PPAppUtil;

import java.util.List;

public class PPFcmUtil {
    private static PPLogger logger = PPLoggerManager.getLogger(PPFcmUtil.class);

    /**
     * Returns null whenever a gate fails or the Firebase call throws, so callers must handle a
     * null token.
     */
    @WorkerThread
    public static String getFcmToken(final Context context) {
        String token = null;

        try {
            if (!checkPlayServices(context)) {
                logger.e("Firebase error, Google Play service is not available.");
            } else {
                // The app id is only checked for emptiness, as a sign that Firebase configuration
                // is present; its value is not passed on.
                String firebaseAppId = PPAppUtil.getString(context, "google_app_id");
                if (TextUtils.isEmpty(firebaseAppId)) {
                    logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
                } else {
                    String firebaseSenderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
                    if (TextUtils.isEmpty(firebaseSenderId)) {
                        logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
                    } else {
                        // Initializes the default app when none exists, so that
                        // FirebaseInstanceId.getInstance has an app to bind to.
                        List<FirebaseApp> result =  FirebaseApp.getApps(context);
                        if (result.isEmpty()) {
                            FirebaseApp.initializeApp(context);
                        }

                        // Blocking network call; the token is scoped to the configured sender id.
                        token = FirebaseInstanceId.getInstance().getToken(firebaseSenderId, "FCM");
                    }
                }
            }
        } catch (Exception e) {
            logger.e("Failed to complete fcm token", e);
        }

        return token;
    }

    @WorkerThread
    public static void deleteFcmToken(final Context context) {
        try {
            if (!checkPlayServices(context)) {
                logger.e("Firebase error, Google Play service is not available.");
            } else {
                String firebaseAppId = PPAppUtil.getString(context, "google_app_id");
                if (TextUtils.isEmpty(firebaseAppId)) {
                    logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
                } else {
                    String firebaseSenderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
                    if (TextUtils.isEmpty(firebaseSenderId)) {
                        logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
                    } else {
                        List<FirebaseApp> result =  FirebaseApp.getApps(context);
                        if (result.isEmpty()) {
                            FirebaseApp.initializeApp(context);
                        }

                        // Uses the same sender id and scope as getFcmToken, so it removes the
                        // token that method obtains.
                        FirebaseInstanceId.getInstance().deleteToken(firebaseSenderId, "FCM");
                    }
                }
            }
        } catch (Exception e) {
            logger.e("Failed to delete gcm token", e);
        }
    }

    /**
     * Checks whether Google Play Services is usable on this device.
     * A user-resolvable error is only logged and still counts as available.
     */
    private static boolean checkPlayServices(Context context) {
        boolean result = true;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A resolvable code, for example Play Services needing an update, is only logged as a
            // warning and still passes, so later Firebase calls may throw and end up in the
            // callers' catch blocks.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                logger.w("checkPlayService, resultCode : %d", resultCode);
            } else {
                logger.e("checkPlayService, This device is not supported.");
                result = false;
            }
        }
        return result;
    }
}
