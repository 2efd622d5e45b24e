package com.admixer.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Server addresses and the device values that go into each ad request. Every URL is built from
 * one base address, the system property "admixer.server".
 * The getters return values encoded for a query string.
 */
public class Constants {
	public static final long DEFAULT_ROLLING_INTERVAL = 60000; // unit : msec

	public static final String SERVER_URL = System.getProperty("admixer.server", "http://localhost:8080");
	public static final String CONFIG_URL = SERVER_URL + "/config";
	public static final String AD_REQUEST_URL = SERVER_URL + "/rtb/ad";
	public static final String HOUSE_REQUEST_URL = SERVER_URL + "/house/ad";
	public static final String HOUSE_CLICK_URL = SERVER_URL + "/house/click";
	public static final String CLICK_LOG_URL = SERVER_URL + "/click";

	/**
	 * Filled by AdIdCommand; null while no advertising ID could be read.
	 */
	public static volatile String advertisingId;
	public static volatile boolean limitAdTrackingEnabled = false;

	public static String getOsVersion() {
		return encode(Build.VERSION.RELEASE);
	}

	public static String getDeviceModel() {
		return encode(Build.MODEL);
	}

	/**
	 * "WIFI", "MOBILE" and so on, or "none" without a connection.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return encode(info.getTypeName());
	}

	public static String getCarrierName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return encode(manager.getNetworkOperatorName());
	}

	public static String getPackageName(Context context) {
		return encode(context.getPackageName());
	}

	public static String getAdvertisingId() {
		if (advertisingId == null) {
			return null;
		}
		return encode(advertisingId);
	}

	public static boolean isLimitAdTrackingEnabled() {
		return limitAdTrackingEnabled;
	}

	static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
