package com.brareno.core.model;

/**
 * Account providers a member can log in with.
 */
public enum SnsService {
	/**
	 * Constants are lower case so that name() gives the provider string, for example "googleplay".
	 */
	guest, googleplay, facebook, kakao
}
