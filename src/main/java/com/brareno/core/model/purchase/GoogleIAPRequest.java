package com.brareno.core.model.purchase;

/**
 * The platform server's payload for one Google Play purchase transaction.
 */
public class GoogleIAPRequest {
	private String developerPayload;
	/**
	 * Kept as the server's string; getUseType lists its values.
	 */
	private String useType;

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/**
	 * CONSUMABLE, NONCONSUMABLE, SUBSCRIPTION or SUBSCRIPTION_GLOBAL.
	 */
	public String getUseType() {
		return useType;
	}
}
