package com.brareno.device.model;

/**
 * Locale codes the push texts come in.
 */
public enum LocalCd {
	/**
	 * PPDeviceUtil maps ko, ja and zh to the first three; every other language gives ENG.
	 */
	KOR, JPN, ZHO, ENG
}
