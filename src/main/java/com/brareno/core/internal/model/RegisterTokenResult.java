/*
 * Holds the outcome of a token registration: whether it succeeded, a notification flag and two
 * lists of topic strings. The flag is stored as a YN value, and the boolean accessors convert it
 * to and from YN.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

public class RegisterTokenResult {
	boolean register;
	/**
	 * Kept as YN, not boolean, so both setters and the getter go through YN's conversions.
	 */
	YN c2dmNotificationYn;
	String[] subscription;
	String[] unsubscription;
	
	public void setSubscription(String[] subscription) {
		this.subscription = subscription;
	}

	public String[] getSubscription() {
		return subscription;
	}

	public void setUnsubscription(String[] unsubscription) {
		this.unsubscription = unsubscription;
	}

	public String[] getUnsubscription() {
		return unsubscription;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean result) {
		this.register = result;
	}
	/**
	 * Converts the stored YN through YN.getBoolean, so the result for an unset flag depends on
	 * that method.
	 */
	public boolean isC2dmNotificationYn() {
		return YN.getBoolean(c2dmNotificationYn);
	}

	public void setC2dmNotificationYn(YN c2dmNotificationYn) {
		this.c2dmNotificationYn = c2dmNotificationYn;
	}
	/**
	 * Overload that converts a boolean to YN, so callers holding either form can set the flag.
	 */
	public void setC2dmNotificationYn(boolean c2dmNotificationYn) {
		this.c2dmNotificationYn = YN.getYN(c2dmNotificationYn);
	}
	@Override
	public String toString() {
		// Shows only the register and notification fields; the subscription arrays are left out.
		return "RegisterTokenResult [register=" + register + ", c2dmNotificationYn=" + c2dmNotificationYn;
	}
	
}
