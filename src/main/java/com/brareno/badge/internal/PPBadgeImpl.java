/*
 * Sets the launcher badge count now or at a later time, and keeps that schedule across device
 * restarts. setBadgeCount first clears any earlier schedule, then either broadcasts the count
 * right away or arms an alarm whose intent PPReceiver hands back to notifyBadgeCount. A pending
 * schedule is saved as JSON under one cache key and the last applied count under another.
 * notifyBadgeCount removes the saved schedule once it is applied, and reRegisterBadge rebuilds the
 * alarm from it after a boot.
 */
package com.brareno.badge.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.badge.PPBadge;
import com.brareno.badge.model.BadgeSaveData;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.ui.PPAppUtil;

public class PPBadgeImpl implements PPBadge {

	/**
	 * Shared by the scheduled intent and by PPReceiver's dispatch, so both sides must keep the
	 * same value.
	 */
	public static final String ACTION_BADGE = "com.brareno.badge";
	private static final String KEY_BADGE_COUNT = "pp_badge_count";

	private static final String KEY_BADGE = "pp_badge";
	private static PPLogger logger = PPLoggerManager.getLogger(PPBadge.class);
	/**
	 * The same request code and action let later calls find and replace or cancel the one pending
	 * badge alarm.
	 */
	private static final int REQ_BADGE_CODE = 2488;

	@Override
	public void setBadgeCount(Context context, int count, long alive) {
		logger.i("setBadgeCount, count : %d, intervalTime : %d", count, alive);

		//기존 예약 취소
		cancelBadgeCount(context);

		if (alive == 0) {
			//즉시 badge 적용
			notifyBadgeCount(context, count);
		} else {
			//예약
			Intent intent = new Intent(context, PPReceiver.class);
			intent.setAction(PPBadgeImpl.ACTION_BADGE);
			intent.putExtra("badge_count", count);

			// FLAG_CANCEL_CURRENT drops an older matching PendingIntent, so only the newest count
			// is delivered.
			PendingIntent pintent = PendingIntent.getBroadcast(context, REQ_BADGE_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// For example, now = 1,000,000 ms and alive = 60,000 gives a trigger time of 1,060,000
			// ms.
			long aliveTime = System.currentTimeMillis() + alive;
			// RTC alarms use wall-clock time and do not wake the device; they fire at the next
			// wake.
			alarm.set(AlarmManager.RTC, aliveTime, pintent);

			// Stores the absolute trigger time so reRegisterBadge can work out the time left after
			// a restart.
			saveBadgeData(count, aliveTime);
		}
	}

	@Override
	public int getBadgeCount() {
		return PPDataCacheManager.getInt(KEY_BADGE_COUNT, 0);
	}

	private void cancelBadgeCount(Context context) {
		logger.i("cancelBadge");

		Intent intent = new Intent(context, PPReceiver.class);
		intent.setAction(PPBadgeImpl.ACTION_BADGE);

		// cancelling the existing pending intent keeps the scheduled broadcast from firing
		PendingIntent.getBroadcast(context, REQ_BADGE_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);

		// Forgets the saved schedule so a later boot does not bring it back.
		PPDataCacheManager.remove(KEY_BADGE);
	}

	public void notifyBadgeCount(Context context, int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", PPAppUtil.getLauncherClassName(context));
		intent.putExtra("badge_count", count);
		// Sent as an implicit broadcast, so any launcher listening for this action may apply it.
		context.sendBroadcast(intent);

		//local cache 설정
		PPDataCacheManager.putInt(KEY_BADGE_COUNT, count);
		// The count has been applied, so the saved schedule is cleared and a later boot does not
		// apply it again.
		PPDataCacheManager.remove(KEY_BADGE);
	}
	
	public void reRegisterBadge(Context context) {
		BadgeSaveData badgeData = getBadgeData();

		if (badgeData != null) {
			//저장된 badge 재등록
			long alive = badgeData.getAliveTime() - System.currentTimeMillis();

			if (alive < 0) {
				// 시간이 지난 badge 는 재등록 안함 (취소함)
				cancelBadgeCount(context);
			} else {
				// setBadgeCount cancels and re-saves the schedule with the new absolute time.
				setBadgeCount(context, badgeData.getCount(), alive);
			}
		}
	}
	
	//저장된 badge 설정 저장
	private void saveBadgeData(int count, long aliveTime) {
		BadgeSaveData badgeSaveData = new BadgeSaveData(count, aliveTime);
		Gson gson = PPGsonManager.getInstance();
		String badgeJson = gson.toJson(badgeSaveData);

		PPDataCacheManager.putString(KEY_BADGE, badgeJson);
	}
	//저장된 badge 설정 불러오기
	private BadgeSaveData getBadgeData() {
		BadgeSaveData badgeSaveData = null;

		// Returns null when no schedule is pending, and reRegisterBadge then does nothing.
		String cacheData = PPDataCacheManager.getString(KEY_BADGE, null);
		if (cacheData != null) {
			Gson gson = PPGsonManager.getInstance();
			badgeSaveData = gson.fromJson(cacheData, new TypeToken<BadgeSaveData>() {}.getType());
		}

		return badgeSaveData;
	}
	
}
