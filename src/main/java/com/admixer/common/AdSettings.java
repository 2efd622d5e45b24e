package com.admixer.common;

/**
 * Settings that come with the configuration and are shared by every ad.
 */
public class AdSettings {
	static AdSettings instance = new AdSettings();

	/**
	 * Milliseconds an interstitial keeps its close button hidden; 0 shows it at once.
	 */
	public int closeDelay = 0;

	public static AdSettings getInstance() {
		return instance;
	}
}
