package com.brareno.core.model;

/**
 * The platform server's yes/no flag.
 */
public enum YN {
	Y, N;

	public static boolean getBoolean(YN yn) {
		// A null flag reads as false, the same as N.
		return yn == Y;
	}

	public static YN getYN(boolean value) {
		return value ? Y : N;
	}
}
