package com.admixer.common.command;

import android.content.Context;

import com.admixer.common.Constants;
import com.admixer.common.Logger;

import java.lang.reflect.Method;

/**
 * Reads the advertising ID and the limit-tracking flag from Google Play services off the main
 * thread and keeps them in Constants for the ad requests. Play services is reached by reflection,
 * so the SDK doesn't depend on it; without it the requests go without an ID, and getErrorCode()
 * tells so.
 */
public class AdIdCommand extends Command {
	static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	final Context context;
	final boolean refresh;

	/**
	 * @param listener told of the end, as with setOnCommandResult; may be null
	 * @param refresh false reuses an ID that was read before
	 * @param tag as with setTag
	 */
	public AdIdCommand(Context context, OnCommandCompletedListener listener, boolean refresh, int tag) {
		this.context = context.getApplicationContext();
		this.refresh = refresh;
		setOnCommandResult(listener);
		setTag(tag);
	}

	@Override
	public void execute() {
		if (!refresh && Constants.advertisingId != null) {
			complete();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				readAdId();
				complete();
			}
		}).start();
	}

	void readAdId() {
		try {
			Class<?> client = Class.forName(CLIENT_CLASS);
			Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			Method getId = info.getClass().getMethod("getId");
			Method isLimitAdTrackingEnabled = info.getClass().getMethod("isLimitAdTrackingEnabled");
			Constants.limitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabled.invoke(info);
			Constants.advertisingId = (String) getId.invoke(info);
		} catch (Throwable e) {
			Logger.writeLog(Logger.LogLevel.Info, "Advertising ID not available : " + e);
			errorCode = -1;
		}
	}
}
