/*
 * Receives Firebase data messages and sends each one either to the app's delegate or to a system
 * notification. onMessageReceived initializes PPBase, turns the data map into a JSONObject and
 * passes it to notifyPush, which wraps it in a PPGCMContainer. A message with user_payload that
 * arrives while the app is in the foreground goes to PPPushImpl.notifyPush_gcm. Every other
 * message goes through doGCMIntent, where a background task fills an Intent for
 * PPGCMGatewayActivity from the container and posts it as an expanded notification.
 */
package com.brareno.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.util.PPLog;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PPPushService extends FirebaseMessagingService {

    private static PPLogger logger = PPLoggerManager.getLogger(PPPushService.class);
    private static PowerManager powerManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        logger.d("From: %s", remoteMessage.getFrom());

        // Runs on every message before the payload is handled, so the code below works with PPBase
        // set up against this service's context.
        PPBase.initialize(this);

        Map<String, String> dataMap = remoteMessage.getData();
        try {
            // Each data entry becomes a string-valued JSON field, so reads such as
            // getString("user_payload") below see string values.
            JSONObject data = new JSONObject(dataMap);
            PPLog.e(data.toString());

            // If parsing or dispatch throws, the stack trace is printed and the message is
            // dropped.
            notifyPush(this, data, "PPG_FCM");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message without user_payload always goes to a notification. A message with user_payload
     * goes to the in-app delegate when the app is in the foreground, and to a notification
     * otherwise.
     */
    public void notifyPush(Context context, JSONObject jsonData, String from) {
        try {
            PPGCMContainer gcm = new PPGCMContainer(context);
            gcm.setGCMMessage(jsonData);

            if (!jsonData.has("user_payload")) {
                doGCMIntent(context, gcm);
                PPLog.d("pplus_gcm", "GCM : There is no user_payload");
            } else {
                String string_payload = jsonData.getString("user_payload");
                // The foreground check decides whether the payload reaches app code at once or
                // waits for the user to tap a notification.
                if (isAppForeground(context)) {
                    PPPushImpl.notifyPush_gcm(jsonData.getString("user_payload"));

                    PPLog.d("pplus_gcm", "GCM : ForegroundApp, " + string_payload);
                } else {
                    doGCMIntent(context, gcm);
                    PPLog.d("pplus_gcm", "GCM : BackgroundApp, " + string_payload);
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so a malformed payload or a failing notification call does not
            // escape this method.
            logger.e("Message Received Error : ", e);
        }

    }

    private static void doGCMIntent(final Context context, final PPGCMContainer gcm) {
        // If the container reports it is not available, no notification is produced.
        if (!gcm.available()) {
            return;
        }

        ResourceUtil.init(context);

        final Intent intent = new Intent(context, PPGCMGatewayActivity.class);
        startGCMCommonAction(context, intent, gcm);
    }

    private static void startGCMCommonAction(final Context context, final Intent intent, final PPGCMContainer gcm) {

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        doGCMCommonActionAsync(context, intent, gcm);
    }

    private static void doGCMCommonActionAsync(final Context context, final Intent intent, final PPGCMContainer gcm) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The type picks the MSGTYPE and also forms the notification tag. For example,
                // package com.example.app with type "gift" gives "com.example.app:gift", which is
                // the same format PPPushImpl.cancelNotification builds to cancel by type.
                final String type = gcm.getType();
                final String notiId = context.getPackageName() + ":" + type;
                PPGCMGatewayActivity.MSGTYPE msgType;
                // Only these five type strings lead to a notification. Any other value is logged
                // as unsupported and returns before the intent is touched. A null type throws
                // here; get() surfaces that as an exception, and the catch below prints it.
                if (type.equals("ad")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.AD;
                } else if (type.equals("game")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.GAME;
                } else if (type.equals("gift")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.GIFT;
                } else if (type.equals("fight")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.FIGHT;
                } else if (type.equals("alarm")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.ALARM;
                } else {
                    PPLog.w("pplus_gcm", "PP_SDK doesn't support for this type : " + type);
                    return null;
                }

                intent.putExtra("gcm_type", msgType);
                intent.putExtra("gcm_title", gcm.getTitle());
                intent.putExtra("gcm_content", gcm.getContent());
                intent.putExtra("gcm_noti_id", notiId);
                // The gcm_url extra is added only when the URL is non-empty, so an empty URL is
                // never passed on.
                if (!TextUtils.isEmpty(gcm.getURL())) {
                    intent.putExtra("gcm_url", gcm.getURL());
                }

                // NEW_TASK lets the intent be launched from a non-activity context such as this
                // service. CLEAR_TOP removes any activities above an existing gateway instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Any notification already posted under this tag is cancelled first. The expanded
                // notification built below then uses the same tag.
                UIHelper.cancelNotification(context, notiId);
                // Below Honeycomb nothing is posted; this branch only logs.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    PPLog.d("pplus_gcm", "old notification...");
                } else {
                    PPLog.d("pplus_gcm", "new notification...");
                    UIHelper.generateExpandNotification(context, gcm, intent, notiId);
                }

                return null;
            }

        };
        try {
            // waits until the task has finished
            task.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Lollipop and newer, this scans running processes for one whose name equals the package
     * and whose importance is foreground. Older releases instead compare the package of the top
     * activity in the most recent task.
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

}
