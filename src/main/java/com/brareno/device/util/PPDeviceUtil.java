package com.brareno.device.util;

import com.brareno.device.model.LocalCd;

import java.util.Locale;

/**
 * Device facts the SDK reads.
 */
public final class PPDeviceUtil {
	private PPDeviceUtil() {
	}

	/**
	 * The device language as a {@link LocalCd}; any language without its own code is ENG.
	 */
	public static LocalCd getLocaleCode() {
		// Only the language is compared, so the region never matters: zh-TW and zh-CN both give
		// ZHO.
		String language = Locale.getDefault().getLanguage();
		if ("ko".equals(language)) {
			return LocalCd.KOR;
		} else if ("ja".equals(language)) {
			return LocalCd.JPN;
		} else if ("zh".equals(language)) {
			return LocalCd.ZHO;
		}
		return LocalCd.ENG;
	}
}
