package com.brareno.badge;

import android.content.Context;

import com.brareno.badge.internal.PPBadgeImpl;

/**
 * Launcher badge count, applied now or later; obtain the implementation through Factory.
 */
public interface PPBadge {

	class Factory {
		private static volatile PPBadge instance;

		public static PPBadge getInstance() {
			if (instance == null) {
				synchronized (PPBadge.class) {
					if (instance == null) {
						instance = new PPBadgeImpl();
					}
				}
			}

			return instance;
		}
	}

	void setBadgeCount(Context context, int count, long alive);

	int getBadgeCount();
}
