package com.brareno.core;

import android.util.Log;

/**
 * SDK log levels, each with its {@link Log} priority. Numbers given for {@code log_level} are
 * these ordinals: 0 DEBUG (everything, for a game in development), 1 INFO, 2 WARN, 3 ERROR.
 */
public enum LogLevel {
	DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

	public final int priority;

	LogLevel(int priority) {
		this.priority = priority;
	}
}
