package com.brareno.core;

/**
 * Platforms a member can come from; {@code external_platform_code} 0 is BRARENO, 1 KAKAO.
 */
public enum PlatformCode {
	BRARENO("BRARENO"), KAKAO("KAKAO");

	/**
	 * The code the platform's web pages know the platform by.
	 */
	public final String platformCode;

	PlatformCode(String platformCode) {
		this.platformCode = platformCode;
	}
}
