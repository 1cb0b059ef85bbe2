package com.brareno.ui;

import com.brareno.core.model.SnsService;

/**
 * What the SDK tells the game; the game sets one with {@link PP#setMainDelegate(PPDelegate)}.
 */
public interface PPDelegate {
	/**
	 * SDK screens the game can be told have closed.
	 */
	enum UIType {
		LOGIN, CUSTOMER_CENTER, PURCHASE, TERMS_AND_POLICY
	}

	/**
	 * Results reach the game as JSON strings. Most calls have a matching ...Fail call for errors.
	 */
	void onLogin(String json);

	void onLogout(String json);

	void onProfileChange(String json);

	void onReceiveNotification(String json);

	/**
	 * The provider comes as the enum rather than JSON, together with whether it is now connected.
	 */
	void onSnsConnectStatusChanged(SnsService snsService, boolean isConnected);

	void onPurchase(String json);

	void onRetryPurchase(String json);

	void onPurchaseFail(String json);

	/**
	 * PPPurchaseGoogleLocalPrice calls this with a JSON array of the store's product details.
	 */
	void onPriceLocalization(String json);

	void onPriceLocalizationFail(String json);

	void onRetryUnfinishedPurchaseStart();

	void onUnfinishedPurchaseItemCount(long count);

	void onRetryUnfinishedPurchaseEnd();

	void onLoginFail(String json);

	void onViewClose(String json);

	void onExportContacts(String json);

	void onExportContactsFail(String json);

	void onRequest(String json);

	void onRequestFail(String json);

	void onSendInvitation(String json);

	void onSendInvitationFail(String json);

	void onShareInvitation(String json);

	void onShareInvitationFail(String json);

	void onProfile(String json);

	void onProfileFail(String json);

	void onProfileAll(String json);

	void onProfileAllFail(String json);

	void onCheckDeviceContacts(String json);

	void onCheckDeviceContactsFail(String json);

	void onMemberApproved(String json);

	void onMemberApprovedFail(String json);

	void onLogoutFail(String json);
}
