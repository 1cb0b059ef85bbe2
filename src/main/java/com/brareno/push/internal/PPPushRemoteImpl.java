/*
 * Implements the remote push interface over a key-value data cache and Firebase Messaging. The
 * push-allow flag is stored as a string, defaulting to true when absent. Topic subscribe and
 * unsubscribe calls catch any exception and report it, with the member id and a device
 * description, through PPCore's custom send. The FCM token is fetched inside a PPTask on the
 * default pool, and the result reaches the caller's callback.
 */
package com.brareno.push.internal;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.task.PPTask;
import com.brareno.push.PPPushRemote;
import com.brareno.push.api.model.PushTopic;
import com.brareno.push.util.PPFcmUtil;

import java.util.List;

import org.json.JSONObject;

public class PPPushRemoteImpl implements PPPushRemote {
    private static PPLogger logger = PPLoggerManager.getLogger(PPPushRemote.class);
    private static final String KEY_PUSH_ALLOW = "isPushAllow";
    private static final String KEY_PUSH_TOKEN = "pp_push_token";
    private static final String KEY_PUSH_TOKEN_UPT_DT = "pp_push_token_upt_dt";

    @Override
    public void updatePushAllow(boolean allow) {
        // Only logs the requested value; it does not write the cache.
        logger.i("updatePushAllow, allow : %b", allow);
    }

    @Override
    public boolean isPushAllow() {
        // Only the exact string "true" counts as allowed, and a missing key reads as "true".
        return "true".equals( PPDataCacheManager.getString(KEY_PUSH_ALLOW, "true") );
    }

    @Override
    public void getSubscribedToTopicPush(PPCallbackAdapter<List<PushTopic>> callback) {

    }

    @Override
    public void subscribeToTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);

        } catch (Exception e) {
            e.printStackTrace();

            try {
                // The device description joins manufacturer, model, release and the name of the
                // VERSION_CODES field at index SDK_INT.
                String deviceinfo = android.os.Build.MANUFACTURER
                        + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE
                        + " " + android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();


                JSONObject message = new JSONObject();
                message.put("member_id", PPCore.getInstance().getMemberId());
                message.put("error_message", e.getMessage().toString());
                message.put("device_info", deviceinfo);

                // The event name passed here tells this failure apart from the unsubscribe failure
                // below.
                PPCore.getInstance().executeElk_CustomSend("subscribeFromTopic",String.valueOf(message));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void unsubscribeFromTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

        } catch (Exception e) {
            e.printStackTrace();

            try {
                // Same device description as in subscribeToTopic.
                String deviceinfo = android.os.Build.MANUFACTURER
                        + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE
                        + " " + android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();


                JSONObject message = new JSONObject();
                message.put("member_id", PPCore.getInstance().getMemberId());
                message.put("error_message", e.getMessage().toString());
                message.put("device_info", deviceinfo);

                PPCore.getInstance().executeElk_CustomSend("unsubscribeFromTopic",String.valueOf(message));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private void setPushAllow(boolean allow) {
        // Boolean.toString writes "true" or "false", the form isPushAllow compares against.
        PPDataCacheManager.putString(KEY_PUSH_ALLOW, Boolean.toString(allow));
    }

    public void removePushAllow() {
        // After removal isPushAllow reads the default and returns true again.
        PPDataCacheManager.remove(KEY_PUSH_ALLOW);
    }

    public void registerPushToken(Context context, PPCallbackAdapter<Boolean> callback) {
    }

    public void deletePushToken() {
        // Removes the token together with its update timestamp so neither remains without the
        // other.
        PPDataCacheManager.remove(KEY_PUSH_TOKEN);
        PPDataCacheManager.remove(KEY_PUSH_TOKEN_UPT_DT);
    }

    @Override
    public void requestFcmToken(Context context, PPCallbackAdapter<String> callback) {
        PPTask<Context, String> pushTask = new PPTask<Context, String>(callback) {
            @Override
            protected String doWork(Context context) throws PPException {
                // Runs in the task's doWork; the token or failure is delivered through the
                // callback given to the task.
                return PPFcmUtil.getFcmToken(context);
            }
        };
        pushTask.executeDefaultTaskPool(context);
    }
}
