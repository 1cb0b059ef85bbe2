/*
 * Builds and posts a system notification from a JSON push payload, and also derives a launcher
 * badge count and a click-info JSON from it. The constructor parses the message into a
 * PushContainer that every other method reads. generateNotification cancels any earlier
 * notification of the same push type, creates the Oreo channel when needed, applies defaults, a
 * click intent and flags on the calling thread, then sets the text and icons inside a PPTask and
 * posts the result in its success callback. The click intent carries getPushInfo() as a string, so
 * the receiver gets the same fields this class exposes.
 */
package com.brareno.push.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.brareno.PPReceiver;
import com.brareno.badge.PPBadge;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.task.PPTask;
import com.brareno.core.internal.util.PPLog;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.push.PPPushService;
import com.brareno.push.model.PushContainer;
import com.brareno.ui.PPAppUtil;

import org.json.JSONException;
import org.json.JSONObject;

class PPPushMessage {

    private static PPLogger logger = PPLoggerManager.getLogger(PPPushService.class);

    private final Context mContext;
    private final String mFrom;
    private final PushContainer pushContainer;

    static final String CHANNEL_ID = "nwz_notify";

    /**
     * Throws JSONException when message is not a JSON object, so no instance exists for malformed
     * payloads.
     */
    PPPushMessage(Context context, String from, String message) throws JSONException {
        mContext = context;
        mFrom = from;
        pushContainer = new PushContainer(mContext, new JSONObject(message));
    }

    boolean isAvailable() {
        return pushContainer.isAvailable();
    }

    String getPushType() {
        return pushContainer.getType();
    }

    void showBadge() {
        // A badge of 0 leaves the count untouched; otherwise isIncr adds one to the current count,
        // ignoring the badge value, and the else branch sets the count to the badge value exactly.
        if (pushContainer.getBadge() != 0) {
            if (pushContainer.isIncr()) {
                PPBadge.Factory.getInstance().setBadgeCount(mContext,
                        PPBadge.Factory.getInstance().getBadgeCount() + 1, 0);
            } else {
                PPBadge.Factory.getInstance().setBadgeCount(mContext, pushContainer.getBadge(), 0);
            }
        }
    }

    JSONObject getPushInfo() {
        JSONObject pushClickInfo = new JSONObject();
        try {
            pushClickInfo.put("from", mFrom);
            pushClickInfo.put("id", pushContainer.getId());
            pushClickInfo.put("type", pushContainer.getType());
            pushClickInfo.put("title", pushContainer.getTitleForHtml());
            pushClickInfo.put("content", pushContainer.getContentForHtml());
            pushClickInfo.put("url", pushContainer.getUrl());
            pushClickInfo.put("extra_info", pushContainer.getExtraInfo());
        } catch(JSONException e) {e.printStackTrace();}
        return pushClickInfo;
    }

    void generateNotification(PPGCMContainer gcm) {
        final String notifyTag;
        final NotificationManager notificationManager;
        NotificationCompat.Builder builder = null;

        try {
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // One notification slot per push type: for package com.example.app and type event the
            // tag is com.example.app:event, always with id 0, so a new push of that type replaces
            // the old one.
            notifyTag = mContext.getPackageName() + ":" + pushContainer.getType();
            notificationManager.cancel(notifyTag, 0);

            // From API 26 a builder must name a channel, so the channel is made first; older
            // versions use the channel-less constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PPLog.e("setChannel 시작");
                setChannel(notificationManager, CHANNEL_ID,gcm);
                builder = new NotificationCompat.Builder(mContext,CHANNEL_ID);
            }else{
                builder = new NotificationCompat.Builder(mContext);
            }

            setNotifyDefaults(builder);
            setContentIntent(builder);
            setNotifyConfigure(builder);

            // setNotifyView runs in doWork and only onSuccess posts, so a failure there means no
            // notification is shown.
            new PPTask<NotificationCompat.Builder, Notification>(new PPCallbackAdapter<Notification>()) {
                @Override
                protected Notification doWork(NotificationCompat.Builder builder) throws PPException {
                    return setNotifyView(builder);
                }

                @Override
                protected void onSuccess(Notification notification) {
                    notificationManager.notify(notifyTag, 0, notification);
                }
            }.execute(builder);


        } catch (Exception e) {
            logger.e("MessageReceived : ",e);
        }
    }

    /**
     * The defaults word is set first, then each flag test below reads the container value, not the
     * builder.
     */
    private void setNotifyDefaults(NotificationCompat.Builder builder) {
        builder.setDefaults(pushContainer.getDefaults());

        // OR-ing a flag leaves the value unchanged only if that bit is already set; with defaults
        // 3 (sound and vibrate) the lights test gives 7 and is skipped.
        if((pushContainer.getDefaults() | Notification.DEFAULT_SOUND) == pushContainer.getDefaults()) {
            int res = mContext.getResources().getIdentifier("gcm_notification_sound", "raw", mContext.getPackageName());
            if(res != 0) {
                builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + res));
            }
        }

        if((pushContainer.getDefaults() | Notification.DEFAULT_VIBRATE) == pushContainer.getDefaults()) {
            if(hasPermission(mContext, Manifest.permission.VIBRATE)) {
                if(pushContainer.getVibrates() != null) {
                    builder.setVibrate(pushContainer.getVibrates());
                }
            } else {
                // Without the VIBRATE permission the vibrate bit is removed from the defaults set
                // above instead of adding a pattern.
                builder.setDefaults(pushContainer.getDefaults() & ~Notification.DEFAULT_VIBRATE);
            }
        }

        if((pushContainer.getDefaults() | Notification.DEFAULT_LIGHTS) == pushContainer.getDefaults()) {
            int[] lights = pushContainer.getLights();
            if(lights != null) {
                // Reads indexes 0 to 2 as colour, on time and off time, so the array needs at
                // least three entries.
                builder.setLights(lights[0], lights[1], lights[2]);
            }
        }
    }

    private void setContentIntent(NotificationCompat.Builder builder) throws JSONException {
        Intent i = new Intent(mContext, PPReceiver.class);
        i.setAction(PPPushImpl.ACTION_PUSH_CLICK);
        i.putExtra("push_click_info", getPushInfo().toString());

        // Using the type's hash as request code gives one PendingIntent per type, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest click info.
        int requestCode = pushContainer.getType().hashCode();

        builder.setContentIntent(PendingIntent.getBroadcast(mContext, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void setNotifyConfigure(NotificationCompat.Builder builder) {
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(pushContainer.isOnGoing());
        builder.setAutoCancel(pushContainer.isAutoCancel());
        builder.setOnlyAlertOnce(pushContainer.isOnlyAlertOnce());
        builder.setPriority(pushContainer.getPriority());
    }

    private Notification setNotifyView(NotificationCompat.Builder builder) {
        builder.setTicker(pushContainer.getTitleForHtml());
        builder.setContentTitle(pushContainer.getTitleForHtml());
        builder.setContentText(pushContainer.getContentForHtml());

        // getIdentifier returns 0 when the app has no drawable of this name.
        int notifyIcon =
                mContext.getResources().getIdentifier(
                        "gcm_notification_icon", "drawable",
                        mContext.getPackageName());
        builder.setSmallIcon(notifyIcon);


        Bitmap notifyLargeIcon =
                this.getBitmapByUri(
                        pushContainer.getGcmNotificationLargeIcon(),
                        "gcm_notification_large_icon");

        // When the named resource yields no bitmap, the app icon is used, but only if it is a
        // BitmapDrawable; otherwise no large icon is set.
        if (notifyLargeIcon == null) {
            Drawable appIcon = PPAppUtil.getAppIcon(mContext);
            notifyLargeIcon = appIcon instanceof BitmapDrawable ? ((BitmapDrawable) appIcon).getBitmap() : null;
        }

        builder.setLargeIcon(notifyLargeIcon);

        return builder.build();
    }

    //채널 셋팅
    @TargetApi(Build.VERSION_CODES.O)
    public static void setChannel(NotificationManager notificationManager, String channelId, PPGCMContainer gcm){

        // Existing channels are left as they are, so a later change to the priority has no effect
        // on a channel already created with this id.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            // 채널이 생성 되었는지 확인
            NotificationChannel mChannel = new NotificationChannel(channelId, "Game", gcm.getNotificationPriority() + 3);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    private Bitmap getBitmapByUri(String iconUrl, String iconResource) {
        Bitmap bitmap = null;
        int icon = 0;

        if(!TextUtils.isEmpty(iconUrl)) {
            // loading the icon from iconUrl is not supported
        }

        // Only the resource name decides the result; the URL argument does not change the bitmap.
        if(!TextUtils.isEmpty(iconResource)) {
            icon = mContext.getResources().getIdentifier(iconResource, "drawable", mContext.getPackageName());
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), icon);
        }

        return bitmap;
    }

    private Bitmap convertColorToBitmap(int color) {
        Bitmap bitmap = null;
        // A color of 0 yields null; otherwise a 1x1 RGB_565 bitmap is made, and Color.rgb drops
        // the alpha channel.
        if(color != 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            bitmap.setPixel(0, 0, Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        }
        return bitmap;
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
