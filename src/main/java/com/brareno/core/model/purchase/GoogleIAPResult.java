package com.brareno.core.model.purchase;

/**
 * The platform server's verification of one Google Play order.
 */
public class GoogleIAPResult {
	private boolean result;
	/**
	 * The retry screen checks this before result: an order verified earlier is skipped and not
	 * reported again.
	 */
	private boolean isEffected;
	private String payId;
	private String productId;
	private String orderId;
	private String productType;
	private String developerPayload;
	private String userPayload;
	private String purchaseToken;
	/**
	 * Separate from purchaseToken. The retry screen stores this one by payId before telling the
	 * game of the purchase.
	 */
	private String googlePurchaseToken;
	private long time;

	/**
	 * True when the order was verified now.
	 */
	public boolean getResult() {
		return result;
	}

	/**
	 * True when the order had already been verified before.
	 */
	public boolean getIsEffected() {
		return isEffected;
	}

	public String getPayId() {
		return payId;
	}

	public String getProductId() {
		return productId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductType() {
		return productType;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getUserPayload() {
		return userPayload;
	}

	/**
	 * The platform's token of the purchase.
	 */
	public String getPurchaseToken() {
		return purchaseToken;
	}

	/**
	 * Google Play's token of the purchase, which consuming it needs.
	 */
	public String getGooglePurchaseToken() {
		return googlePurchaseToken;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Lists only identifying fields; tokens and payloads are left out of the text.
	 */
	@Override
	public String toString() {
		return "GoogleIAPResult [result=" + result + ", isEffected=" + isEffected + ", payId=" + payId + ", productId=" + productId
				+ ", orderId=" + orderId + "]";
	}
}
