package com.brareno.device;

import com.brareno.core.internal.PPCore;

/**
 * Device settings of the SDK.
 */
public final class PPDevice {
	private PPDevice() {
	}

	/**
	 * True when the app uses the shared membership ({@code share_udid}): one guest member for the
	 * device across the platform's apps.
	 */
	public static boolean getShareUdid() {
		// Read from the current config on every call, so PPCore's instance and config must already
		// exist.
		return PPCore.getInstance().getConfig().optionalConfig.shareUdid;
	}
}
