package com.admixer.common;

import android.util.Log;

/**
 * The SDK's log. A message reaches android.util.Log when its level is at or above the set one.
 * The ordinal of LogLevel is handed to the ad objects as "log_level", so the order is fixed.
 */
public class Logger {
	public enum LogLevel {
		Verbose,
		Debug,
		Info,
		Warn,
		Error
	}

	static final String TAG = "AdMixer";
	static LogLevel logLevel = LogLevel.Warn;

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public static LogLevel getLogLevel() {
		return logLevel;
	}

	public static void writeLog(LogLevel level, String message) {
		if (level.ordinal() < logLevel.ordinal()) {
			return;
		}
		// Log.VERBOSE (2) to Log.ERROR (6) follow the same order as LogLevel.
		Log.println(Log.VERBOSE + level.ordinal(), TAG, message);
	}
}
