package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's callbacks waiting for a screen to answer, one per kind. A kind stays in use until
 * its callback is taken to be answered, so a second call of the same kind is dropped meanwhile.
 */
public final class CallbackManager {
	public static final int LOGIN = 0;
	public static final int LOGOUT = 1;
	public static final int CHECK_TERM_AND_POLICY = 2;

	private static final Map<Integer, PPCallback> callbacks = new HashMap<Integer, PPCallback>();

	private CallbackManager() {
	}

	/**
	 * True while a callback of this kind waits, even one put as null, because only get removes the
	 * key.
	 */
	public static synchronized boolean inUse(int kind) {
		return callbacks.containsKey(kind);
	}

	/**
	 * Replaces any callback already waiting for this kind; a null callback still marks the kind in
	 * use.
	 */
	public static synchronized void put(int kind, PPCallback callback) {
		callbacks.put(kind, callback);
	}

	/**
	 * Takes (removes and returns) the pending callback of this kind (null when none waits, or when the
	 * call that put it gave none).
	 */
	public static synchronized PPCallback get(int kind) {
		return callbacks.remove(kind);
	}
}
