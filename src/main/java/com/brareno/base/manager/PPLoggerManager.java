package com.brareno.base.manager;

import android.os.Environment;
import android.util.Log;

import com.brareno.base.util.PPLogger;

import java.io.File;

import org.json.JSONObject;

/**
 * PPlogger 생성을 위한 class
 */
public final class PPLoggerManager implements PPLogger {

	/**
	 * Static, so setLogLevel changes the level for every logger at once.
	 */
	private static int mLogLevel = Log.INFO;
	private String mTag;
	/**
	 * Null until first checked; after that the file lookup is cached per logger.
	 */
	private Boolean mForceDebug;
	
	/**
	 * Use {@link #getLogger(Class)} method
	 * @param tag
	 */
	public PPLoggerManager(String tag) {
		mTag = tag;
	}
	
	/**
	 * 해당 class 의 {@link PPLogger} 객체를 생성하여 리턴함
	 * 
	 * @param cls 로깅을 수행하고자 하는 class
	 * @return {@link PPLogger} 객체 
	 */
	public static PPLoggerManager getLogger(Class<?> cls) {
		return new PPLoggerManager(getTag(cls));
	}

	/**
	 * 현재 Log level을 리턴함
	 * @return Log level. Default INFO
	 */ 
	public static int getLogLevel() {
		return mLogLevel;
	}
	
	/**
	 * Log level을 설정함.
	 * @param logLevel 설정하고자 하는 Log level 값
	 */ 
	public static void setLogLevel(int logLevel) {
		mLogLevel = logLevel;
	}
	
	/**
	 * 로그 태그를 생성함. <br>
	 * [BrareNo]SIMPLE_CLASS_NAME
	 * 
	 * @param cls 로그 태그를 생성하고자 하는 class
	 * @return 문자열로 생성한 로그 태그
	 */
	private static String getTag(Class<?> cls) {
		return "[BrareNo]" + cls.getSimpleName();
	}
	
	/**
	 * 인자로 전달받은 log level과 현재 log level을 비교함
	 * Log level은 android.util.Log class의 constants를 사용함  
	 * @param logLevel 비교하고자 하는 log level
	 * @return 현재 log level이 인자로 전달받은 log level보다 작거나 같은 경우 true, 그렇지 않은 경우 false
	 */
	public boolean isLoggable(int logLevel) {
		// Android log levels rise with severity, so a message passes when its level is at or above
		// the current level.
		return mLogLevel <= logLevel;
	}

	@Override
	public void d(String message, Object...args) {
		if (isForceDebug() || isLoggable(Log.DEBUG)) {
			Log.d(mTag, formatForLogging(message, args));
		}
	}

	@Override
	public void i(String message, Object...args) {
		if (isForceDebug() || isLoggable(Log.INFO)) {
			Log.i(mTag, formatForLogging(message, args));
		}
	}

	@Override
	public void w(Throwable throwable) {
		// Warnings are gated on the ERROR level, not WARN, so they show only when the level is
		// ERROR or lower.
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.w(mTag, throwable.toString(), throwable);
		}
	}

	@Override
	public void w(String message) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.w(mTag, message);
		}
	}

	@Override
	public void w(String message, Object...args) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.w(mTag, formatForLogging(message, args));
		}
	}

	@Override
	public void w(String message, Throwable throwable) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.w(mTag, message, throwable);
		}
	}

	@Override
	public void w(String message, Throwable throwable, Object...args) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.w(mTag, formatForLogging(message, args), throwable);
		}
	}

	@Override
	public void e(Throwable throwable) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.e(mTag, throwable.toString(), throwable);
		}
	}

	@Override
	public void e(String message) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.e(mTag, message);
		}
	}


	@Override
	public void e(String message, Object...args) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.e(mTag, formatForLogging(message, args));
		}
	}

	@Override
	public void e(String message, Throwable throwable) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.e(mTag, message, throwable);
		}
	}

	@Override
	public void e(String message, Throwable throwable, Object...args) {
		if (isForceDebug() || isLoggable(Log.ERROR)) {
			Log.e(mTag, formatForLogging(message, args), throwable);
		}
	}

	/**
	 * JSONObject arguments are replaced in the caller's array with indented text before
	 * formatting.
	 */
	private String formatForLogging(String message, Object...args) {
		if (args != null) {
			try {
				for (int i = 0; i < args.length; ++i) {
					if (args[i] instanceof JSONObject) {
						args[i] = ((JSONObject)args[i]).toString(2);
					}
				}
				// A format error prints the stack trace and returns the message unformatted.
				message = String.format(message, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;
	}
	
	private boolean isForceDebug() {
		if (mForceDebug != null) {
			return mForceDebug;
		}
		
		try {
			// The presence of a pp-debug file in external storage turns on every level for this
			// logger, whatever the current level is.
			return mForceDebug = new File(Environment.getExternalStorageDirectory().getPath() + "/pp-debug").exists();
		} catch (Exception e) {
			// Any failure while checking storage is cached as false, so it is not retried.
			return mForceDebug = false;
		}
	}

}
