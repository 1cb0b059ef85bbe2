/*
 * Handles push messages when they arrive and when the user taps them, keeping click and reward
 * data in PPDataCacheManager. notifyPush parses a JSON message and shows a badge. It then either
 * posts a notification through PPPushMessage or, when the app is in the foreground and the message
 * has user_payload, forwards the payload through notifyPush_gcm to the PPImpl delegate on the main
 * thread. clickPush records the click id and info, calls the click listener, then opens a URL or
 * relaunches the app; getPushClickInfo and getAndRemovePushClickId hand those stored values back
 * once each. checkReceive gates delivery on an access token, the push-allow settings and an hour
 * window for ads.
 */
package com.brareno.push.internal;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPushImpl implements PPPush {

    private static PPLogger logger = PPLoggerManager.getLogger(PPPush.class);
    /**
     * These cache keys are shared by the read and write pairs below. Click info and click id are
     * deleted when read, while the reward is deleted only by removeReward.
     */
    private static final String KEY_PUSH_CLICK_INFO = "pp_push_click_info";
    private static final String KEY_PUSH_REWARD_INFO = "pp_push_reward_info";
    private static final String KEY_PUSH_CLICK_ID = "pp_push_click_id";
    public static final String ACTION_PUSH_CLICK = "com.brareno.push.click";

    private PPCallbackAdapter<String> receivedListener;
    /**
     * clickPush calls this with null after the click info is saved, so the listener can read that
     * info through getPushClickInfo.
     */
    private PPCallbackAdapter<Void> clickedListener;

    @Override
    public void cancelNotification(Context context, String pushType) {
        logger.i("cancelNotification, pushType : %s", pushType);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A non-empty type cancels only the notification tagged "<package>:<type>" with id 0, the
        // same tag format PPPushService builds. A null or empty type cancels every notification of
        // the app.
        if (!TextUtils.isEmpty(pushType)) {
            String notifyTag = context.getPackageName() + ":" + pushType;
            notificationManager.cancel(notifyTag, 0);
        } else {
            notificationManager.cancelAll();
        }
    }

    @Override
    public String getPushClickInfo() {
        logger.i("getPushClickInfoAndRemove");

        // Read and clear: the first call after a click returns the saved JSON and deletes it, and
        // later calls get null until the next click.
        String pushClickInfo = PPDataCacheManager.getString(KEY_PUSH_CLICK_INFO, null);
        if (!TextUtils.isEmpty(pushClickInfo)) {
            PPDataCacheManager.remove(KEY_PUSH_CLICK_INFO);
        }

        logger.i("getPushClickInfoAndRemove, pushClickInfo : %s", pushClickInfo);

        return pushClickInfo;

    }

    /**
     * This method is static, so PPPushService can call it without an instance. The delegate call
     * is posted to the main looper, so onReceiveNotification runs on the UI thread. If PPImpl has
     * no valid instance or no delegate when the post runs, the payload is dropped.
     */
    public static void notifyPush_gcm(final String user_payload) {
        try {
            Log.d("Message Received : %s", user_payload);

            if (!TextUtils.isEmpty(user_payload)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PPImpl pp = (PPImpl) PPImpl.getInstanceIfValid();
                        if (pp == null || pp.getDelegate() == null) {
                            return;
                        }
                        pp.getDelegate().onReceiveNotification(user_payload);
                        PPLog.d("pplus_gcm", "GCM : onReceiveNotification" + user_payload);
                    }
                });
            }
        } catch (Throwable e) {
            Log.e("MessageReceivedError : ", e.toString());
            PPLog.d("pplus_gcm", "GCM : notifyPush exception occur");
        }
    }

    public void notifyPush(Context context, final String message, String from) {
        try {
            logger.d("Message Received : %s", message);

            // A null or empty message is ignored entirely, with no badge and no notification.
            if (!TextUtils.isEmpty(message)) {
                final PPPushMessage pushMessage = new PPPushMessage(context, from, message);
                // The badge is shown before the JSON is parsed, so a message whose JSON then fails
                // to parse has still updated the badge.
                pushMessage.showBadge();
                JSONObject json = new JSONObject(message);
                PPGCMContainer gcm = new PPGCMContainer(context);
                gcm.setGCMMessage(json);
                // Uses the same routing as PPPushService.notifyPush, except that notifications are
                // built by PPPushMessage instead of the gateway activity intent.
                if (!json.has("user_payload")) {
                    pushMessage.generateNotification(gcm);
                    PPLog.d("pplus_gcm", "GCM : There is no user_payload");
                } else {
                    String string_payload = json.getString("user_payload");
                    if (isAppForeground(context)) {
                        PPPushImpl.notifyPush_gcm(json.getString("user_payload"));
                        PPLog.d("pplus_gcm", "GCM : ForegroundApp, " + string_payload);
                    } else {
                        pushMessage.generateNotification(gcm);
                        PPLog.d("pplus_gcm", "GCM : BackgroundApp, " + string_payload);
                    }
                }
            }
        } catch (Throwable e) {
            logger.e("Message Received Error : ", e);
        }
    }

    /**
     * Stores a reward only when the message type is "reward" and extra_info is itself JSON with a
     * reward field. For example, {"type":"reward","extra_info":"{\"reward\":\"10\"}"} saves "10".
     * Parse errors are logged and leave the cache unchanged.
     */
    private void setReward(String message) {
        try {
            JSONObject json = new JSONObject(message);
            /*Check Contain Type & extra_info*/
            if (json.has("type") && json.has("extra_info")) {
                String messageType = json.optString("type");
                if (messageType.equals("reward")) {
                    /*extra_info*/
                    String extra_info = json.optString("extra_info");
                    if (!extra_info.isEmpty()) {
                        JSONObject info_json = new JSONObject(extra_info);
                        if (info_json.has("reward")) {
                            PPDataCacheManager.putString(KEY_PUSH_REWARD_INFO,
                                    info_json.optString("reward"));
                        }
                    }
                }

            }
        } catch (JSONException e) {
            logger.e("Check Reward Error ", e);
        }
    }

    public void removeReward() {

        PPDataCacheManager.remove(KEY_PUSH_REWARD_INFO);

    }

    /**
     * Reads the reward saved by setReward; an empty value means none is stored. The parsed reward
     * is only logged here and stays cached until removeReward is called.
     */
    public void sendReward() {
        String rewardInfo = PPDataCacheManager.getString(KEY_PUSH_REWARD_INFO, "");
        if (!rewardInfo.isEmpty()) {
            try {
                JSONObject reward = new JSONObject(rewardInfo);
                logger.i("reward info : " + reward);

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * The message is the JSON of the tapped push. A click id is saved only for remote pushes with
     * a non-zero id; for example, {"from":"remote","id":42} stores 42. Local pushes, or a missing
     * id (optLong gives 0), leave any earlier id in place.
     */
    public void clickPush(Context context, String message) {

        try {
            JSONObject json = new JSONObject(message);
            long id = json.optLong("id");
            String from = json.optString("from", "");

            if ("remote".equals(from) && 0 != id) {
                PPDataCacheManager.putLong(KEY_PUSH_CLICK_ID, id);
            }

            // The info is stored before the listener fires, so the listener can fetch it through
            // getPushClickInfo.
            PPDataCacheManager.putString(KEY_PUSH_CLICK_INFO, json.toString());
            if (clickedListener != null) {
                clickedListener.onSuccess(null);
            }

            String type = json.optString("type");
            if (type.equals("reward")) {
                sendReward();
            }

            // click push to open url
            if ("ad".equals(json.optString("type"))) {

                String url = json.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    UIHelper.openUrlWithInternalBrowser(context.getApplicationContext(), url);
                    return;
                }
            }

            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // These flags bring the existing task forward and reuse the top activity instead of
            // stacking a new copy. NEW_TASK is needed because the activity is started from the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.getApplicationContext().startActivity(intent);

        } catch (Throwable e) {
            logger.e("Click Push Error: ", e);
        }
    }

    /**
     * Same check as in PPPushService: on Lollipop and newer it looks for a foreground process
     * named after the package, and on older releases it checks the package of the top task's top
     * activity.
     */
    private static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        boolean isForeground = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && packageName.equals(process.processName)) {
                        isForeground = true;
                        break;
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            isForeground = packageName.equals(componentInfo.getPackageName());
        }

        return isForeground;
    }

    /**
     * get id & then remove saved id
     *
     * @return event id
     */
    public long getAndRemovePushClickId() {
        // 0 serves as the "no id" value, which matches clickPush, since clickPush never stores a
        // zero id.
        long id = PPDataCacheManager.getLong(KEY_PUSH_CLICK_ID, 0);
        if (id != 0) {
            PPDataCacheManager.remove(KEY_PUSH_CLICK_ID);
        }
        return id;
    }

    /**
     * True exactly when PPCore holds a non-empty access token.
     */
    private boolean checkBadge() {
        if (TextUtils.isEmpty(PPCore.getInstance().getAccessToken())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false when there is no access token. An "ad" message needs either Utility's
     * night-term flag or a local hour from 8 through 21 inclusive (21:59 passes, 22:00 fails), and
     * then the remote or local allow setting chosen by from. Non-ad remote messages always pass,
     * and any from value other than "remote" is treated as local.
     */
    private boolean checkReceive(String messageType, String from) {
        if (TextUtils.isEmpty(PPCore.getInstance().getAccessToken())) {
            return false;
        } else {
            if ("ad".equals(messageType)) {
                // Calendar.getInstance() refers default time zone
                Calendar curTime = Calendar.getInstance();
                curTime.setTime(new Date());
                int hour = curTime.get(Calendar.HOUR_OF_DAY);
                if (Utility.isAdvertiseNightTerm() || (8 <= hour && hour <= 21)) {
                    return "remote".equals(from) ? PPPushRemote.Factory.getInstance().isPushAllow() :
                            PPPushLocal.Factory.getInstance().isPushAllow();
                } else {
                    return false;
                }
            } else {
                if ("remote".equals(from)) {
                    return true;
                } else { // local
                    return PPPushLocal.Factory.getInstance().isPushAllow();
                }
            }
        }
    }

    public void setOnReceivedListener(PPCallbackAdapter<String> callback) {
        receivedListener = callback;
    }

    public void setOnClickedListener(PPCallbackAdapter<Void> callback) {
        clickedListener = callback;
    }

}
