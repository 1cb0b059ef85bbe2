package com.brareno.core;

import android.content.pm.ActivityInfo;

/**
 * SDK settings: the app's credentials, the platform server to use and the optional settings that
 * {@code PP.setProperties} fills.
 */
public class PPConfig {
	/**
	 * Platform servers. Numbers given for {@code target_server} are these ordinals: 0 QA (the
	 * SDK's placeholder server), 1 DEV (host, port and URL prefix from the
	 * {@code develop_env_server_*} settings), 2 TQ, 3 NEON_QA (the neon game's test server, which
	 * the sample game selects), 4 NEON_REAL, 5 REAL, 6 REAL_GLOBAL.
	 */
	public enum ApiServer {
		QA, DEV, TQ, NEON_QA, NEON_REAL, REAL, REAL_GLOBAL
	}

	/**
	 * Payment markets; {@code android_target_market} 0 is GOOGLEPLAY.
	 */
	public enum PG {
		GOOGLEPLAY
	}

	/**
	 * Orientations of the SDK screens; {@code android_screen_orientation} 0 is SENSOR_LANDSCAPE
	 * (a landscape game turned either way), 1 LANDSCAPE, 2 PORTRAIT.
	 */
	public enum ScreenOrientation {
		SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
		LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
		PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/**
		 * The {@link ActivityInfo} orientation a screen applies.
		 */
		public final int configOrientation;

		ScreenOrientation(int configOrientation) {
			this.configOrientation = configOrientation;
		}
	}

	public static class OptionalConfig {
		public LogLevel logLevel = LogLevel.INFO;
		public ScreenOrientation screenOrientation = ScreenOrientation.SENSOR_LANDSCAPE;
		public ScreenOrientation csboardOrientation = ScreenOrientation.SENSOR_LANDSCAPE;
		public boolean allowVm;
		public boolean shareUdid;
		public boolean useAnalytics;
		public boolean useImei;
		public String gcmSenderId;
		public PG pg = PG.GOOGLEPLAY;
		public boolean checkCrackTools = true;
		public boolean useRetryUnfinishedPurchaseOnlogin;
		public String developEnvServerHost;
		public int developEnvServerPort;
		public String developEnvUrlPrefix;
	}

	public final long appId;
	public final String appKey;
	public final String appSecret;
	public final ApiServer targetServer;
	public final boolean adultAuthRequired;
	public final OptionalConfig optionalConfig;

	public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer, boolean adultAuthRequired,
			OptionalConfig optionalConfig) {
		this.appId = appId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.targetServer = targetServer;
		this.adultAuthRequired = adultAuthRequired;
		this.optionalConfig = optionalConfig;
	}
}
