/*
 * Schedules local pushes with AlarmManager and keeps a copy of each in PPDataCacheManager so they
 * can be restored. registerPush writes the id into the JSON, sets an RTC_WAKEUP alarm that
 * broadcasts ACTION_PUSH_LOCAL to PPReceiver, and records the absolute fire time; cancelPush drops
 * that record. reRegisterPush replays the saved records, re-arming future ones with their
 * remaining delay and sending expired ones to cancelPush. The whole map is serialized with Gson
 * under one key, so every change reads, modifies and rewrites that map.
 */
package com.brareno.push.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.push.PPPushLocal;
import com.brareno.push.model.PushSaveData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPushLocalImpl implements PPPushLocal {

    private static PPLogger logger = PPLoggerManager.getLogger(PPPushLocal.class);
    public static final String ACTION_PUSH_LOCAL = "com.brareno.push.local";

    private static final String KEY_LOCAL_PUSH_ALLOW = "isLocalPushAllow";
    private static final String KEY_LOCAL_PUSH = "pp_local_push_msg";

    @Override
    public void setPushAllow(boolean allow) {
        logger.i("updatePushAllow, allow : %b", allow);

        // The setting is stored as the string "true" or "false".
        PPDataCacheManager.putString(KEY_LOCAL_PUSH_ALLOW, Boolean.toString(allow));
    }

    @Override
    public boolean isPushAllow() {

        // A missing key defaults to "true", so local pushes count as allowed until
        // setPushAllow(false) is called.
        String isAllow = PPDataCacheManager.getString(KEY_LOCAL_PUSH_ALLOW, "true");

        return "true".equals(isAllow);
    }

    /**
     * After removal, isPushAllow falls back to its default and reports true.
     */
    public void removePushAllow() {

        PPDataCacheManager.remove(KEY_LOCAL_PUSH_ALLOW);
    }

    @Override
    public void registerPush(Context context, int pushId, long intervalMillis, String jsonMessage) {
        logger.i("registerPush, pushId : %d, intervalTime : %d, jsonMessage : %s", pushId, intervalMillis, jsonMessage);

        // The id is written into the message JSON. If the message is not valid JSON, the error is
        // logged and the message is scheduled unchanged.
        try {
            JSONObject json = new JSONObject(jsonMessage);
            json.put("id", pushId);

            jsonMessage = json.toString();
        } catch (JSONException e) {
            logger.e("invalid jsonMessage format: ", e);
        }

        Intent intent = new Intent(context, PPReceiver.class);
        intent.setAction(ACTION_PUSH_LOCAL);
        intent.putExtra("push_id", pushId);
        intent.putExtra("message", jsonMessage);

        // pushId is the request code, so each id has its own PendingIntent. FLAG_CANCEL_CURRENT
        // replaces an earlier one for the same id, so the new extras take effect.
        PendingIntent pi = PendingIntent.getBroadcast(context, pushId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The absolute wall-clock time is saved instead of the interval, so reRegisterPush can
        // work out how much time remains.
        long aliveTime = System.currentTimeMillis() + intervalMillis;

        am.set(AlarmManager.RTC_WAKEUP, aliveTime, pi);

        logger.d("Local push registered , pushId : %d, intervalTime :%d, jsonMessage %s", pushId, intervalMillis,
                jsonMessage);

        savePushMsg(pushId, aliveTime, jsonMessage);
    }

    @Override
    public void cancelPush(Context context, int pushId) {
        logger.i("cancelPush, pushId : %d", pushId);

        Intent intent = new Intent(context, PPReceiver.class);
        intent.setAction(ACTION_PUSH_LOCAL);

        PendingIntent.getBroadcast(context, pushId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT |
                        PendingIntent.FLAG_NO_CREATE);

        logger.d("Local push cancel, pushId : %d", pushId);

        // The saved record is removed here, whatever the PendingIntent lookup above returned.
        removePushMsg(pushId);
    }

    public void reRegisterPush(Context context) {
        Map<Integer, PushSaveData> pushMap = getPushMsg();
        for (Integer pushId : pushMap.keySet()) {
            PushSaveData save = pushMap.get(pushId);

            // The remaining delay comes from the saved fire time. For example, a fire time 30000
            // ms after now gives 30000, while a time already past gives a negative value and goes
            // to cancelPush.
            long intervalTime = save.getAliveTime() - System.currentTimeMillis();
            if (intervalTime < 0) {
                cancelPush(context, pushId);
            } else {
                // registerPush saves the record again with a freshly computed fire time, replacing
                // the old one. The loop is not disturbed by these cache rewrites, because
                // savePushMsg and removePushMsg each deserialize their own map.
                registerPush(context, pushId, intervalTime, save.getJsonMessage());
            }

        }
    }

    public void cancelAllPush(Context context) {
        Map<Integer, PushSaveData> pushMap = getPushMsg();
        for (Integer pushId : pushMap.keySet()) {
            cancelPush(context, pushId);
        }
    }

    private void savePushMsg(int pushId, long aliveTime, String jsonMessage) {
        Map<Integer, PushSaveData> pushMap = getPushMsg();
        pushMap.put(pushId, new PushSaveData(pushId, aliveTime, jsonMessage));

        String json = PPGsonManager.getInstance().toJson(pushMap);
        PPDataCacheManager.putString(KEY_LOCAL_PUSH, json);
    }

    public void removePushMsg(int pushId) {
        Map<Integer, PushSaveData> pushMap = getPushMsg();
        pushMap.remove(pushId);

        String json = PPGsonManager.getInstance().toJson(pushMap);
        PPDataCacheManager.putString(KEY_LOCAL_PUSH, json);
    }

    /**
     * A missing key yields a new empty map. Otherwise Gson rebuilds the map through the TypeToken,
     * so the keys come back as Integer.
     */
    private Map<Integer, PushSaveData> getPushMsg() {
        String jsonMap = PPDataCacheManager.getString(KEY_LOCAL_PUSH, null);
        Map<Integer, PushSaveData> pushMap = null;
        if (jsonMap == null) {
            pushMap = new HashMap<Integer, PushSaveData>();
        } else {
            Type type = new TypeToken<Map<Integer, PushSaveData>>() {
            }.getType();

            pushMap = PPGsonManager.getInstance().fromJson(jsonMap, type);
        }
        return pushMap;
    }
}
