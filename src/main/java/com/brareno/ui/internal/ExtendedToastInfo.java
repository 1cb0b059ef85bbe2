package com.brareno.ui.internal;

/**
 * What PPImpl.showToast shows: an icon, a message and an optional image URL that replaces the icon
 * once loaded.
 */
public class ExtendedToastInfo {
	public final int imgRes;
	public final String msg;
	public final String imgUrl;
	public final boolean slideDown;

	/**
	 * Values are stored unchecked, nulls included, and cannot change afterwards.
	 */
	public ExtendedToastInfo(int imgRes, String msg, String imgUrl, boolean slideDown) {
		this.imgRes = imgRes;
		this.msg = msg;
		this.imgUrl = imgUrl;
		this.slideDown = slideDown;
	}
}
