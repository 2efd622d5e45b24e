/*
 * Stand-in for Google Play services' AdvertisingIdClient, which no package registry here serves,
 * for the tests and the example: not the real library. Like a device, it has one advertising ID,
 * made here once for each run, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	static final Info deviceInfo = new Info(UUID.randomUUID().toString(), false);

	public static Info getAdvertisingIdInfo(Context context) {
		return deviceInfo;
	}

	public static final class Info {
		final String id;
		final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
