package com.brareno.base.util;

/**
 * SDK logger; {@link com.brareno.base.manager.PPLoggerManager} gives one per class.
 */
public interface PPLogger {
	void d(String message, Object... args);

	void i(String message, Object... args);

	void w(Throwable throwable);

	void w(String message);

	void w(String message, Object... args);

	void w(String message, Throwable throwable);

	void w(String message, Throwable throwable, Object... args);

	void e(Throwable throwable);

	void e(String message);

	void e(String message, Object... args);

	void e(String message, Throwable throwable);

	void e(String message, Throwable throwable, Object... args);
}
