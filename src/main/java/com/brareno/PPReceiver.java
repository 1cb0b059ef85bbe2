/*
 * Receives system boot and this SDK's own broadcasts and routes each to the push or badge
 * component by its intent action. On boot it restores saved local pushes and the pending badge
 * schedule, because alarms are cleared when the device restarts. A local-push alarm is shown only
 * if the user allows local pushes, and is then removed from storage. A push click is passed on
 * with its stored click info, and a badge alarm applies the scheduled count.
 */
package com.brareno;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.brareno.badge.PPBadge;
import com.brareno.badge.internal.PPBadgeImpl;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushLocalImpl;
import com.brareno.ui.internal.Utility;

public class PPReceiver extends WakefulBroadcastReceiver {
	@SuppressWarnings("unused")
	private static final String ACTION_REFERRER = "com.android.vending.INSTALL_REFERRER";
	/**
	 * One logger per class, tagged with the class's simple name.
	 */
	private static PPLogger logger = PPLoggerManager.getLogger(PPReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("receive action : %s", intent.getAction());
		// Runs before any branch so that each handler below works on an initialized base.
		PPBase.initialize(context);
		try {

			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				//bootcomplete push 등록
				PPPushLocalImpl ppPushLocal = (PPPushLocalImpl)PPPushLocal.Factory.getInstance();
				// Re-arms each stored local push and then the saved badge schedule.
				ppPushLocal.reRegisterPush(context);

				//badge 등록
				PPBadgeImpl ppBadge = (PPBadgeImpl)PPBadge.Factory.getInstance();
				ppBadge.reRegisterBadge(context);
			} else if (PPPushLocalImpl.ACTION_PUSH_LOCAL.equals(intent.getAction())) {
				//local push
				if (!Utility.isLocalPushAllow(context)) {
					PPLog.d("pplus_gcm", "Local Push Allow : false");
				} else {
					PPPushImpl ppPush = (PPPushImpl)PPPush.Factory.getInstance();
					// The "local" source tag lets notifyPush tell alarm-fired messages apart from
					// remote ones.
					ppPush.notifyPush(context, intent.getStringExtra("message"), "local");

					PPPushLocalImpl ppPushLocal = (PPPushLocalImpl)PPPushLocal.Factory.getInstance();
					// Removes the shown message from storage; a missing push_id falls back to 0.
					ppPushLocal.removePushMsg(intent.getIntExtra("push_id", 0));
				}
			} else if (PPPushImpl.ACTION_PUSH_CLICK.equals(intent.getAction())) {
				//push click
				PPPushImpl ppPush = (PPPushImpl)PPPush.Factory.getInstance();
				ppPush.clickPush(context, intent.getStringExtra("push_click_info"));
			} else if (PPBadgeImpl.ACTION_BADGE.equals(intent.getAction())) {
				PPBadgeImpl ppBadge = (PPBadgeImpl)PPBadge.Factory.getInstance();
				// The count comes from the extra that setBadgeCount put on the scheduled intent; a
				// missing extra gives 0.
				ppBadge.notifyBadgeCount(context, intent.getIntExtra("badge_count", 0));
			}
		} catch (Exception e) {
			// Any exception from a handler is caught and logged, so one failing branch does not
			// end the receiver with an error.
			logger.e("Receiver Error : ", e);
		}
	}
	
}
