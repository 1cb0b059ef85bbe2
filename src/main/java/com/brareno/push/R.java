package com.brareno.push;

public final class R {

	public static final class drawable {
		//noti drawable
		public static final int gcm_notification_icon = 0x7f060084;
		public static final int gcm_notification_large_icon = 0x7f060085;
	}

	public static final class raw {
		public static final int gcm_notification_sound = 0x7f0c0000;
	}
}
