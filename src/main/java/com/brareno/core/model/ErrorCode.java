package com.brareno.core.model;

/**
 * SDK error codes told to the game, each with the {@link #code} in its error message.
 */
public enum ErrorCode {
	/**
	 * -1 to -3 are SDK-side errors; the -1xxx codes are payment errors, and -12xx are those
	 * reported by Google Play.
	 */
	API_ERR_UNKNOWN("-1"),
	API_ERR_DUPLICATED_ASYNCPROCESS("-2"),
	API_ERR_SHOW_DIAG_FAIL("-3"),
	API_ERR_PAY_USER_CANCEL("-1005"),
	API_ERR_USING_NONCONSUMABLE("-1004"),
	API_ERR_PAY_NEED_VERIFY("-1100"),
	API_ERR_PAY_VERIFY("-1101"),
	API_ERR_PAY_GOOGLE_NOT_SUPPORTED("-1203"),
	API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE("-1204"),
	API_ERR_PAY_GOOGLE_DEVELOPER("-1205"),
	API_ERR_PAY_GOOGLE_ERROR("-1206"),
	API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED("-1207"),
	API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED("-1208"),
	API_ERR_PAY_GOOGLE_UNKNOWN("-1299");

	/**
	 * Kept as a string, the form it takes in the error message.
	 */
	public final String code;

	ErrorCode(String code) {
		this.code = code;
	}
}
