/*
 * Holds the caller's interstitial settings: ad type, background dimming, unit ids, size and popup
 * button options parsed from JSON.
 */
package com.admixer.core;

import com.admixer.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialOptions {
	public enum AdType {
		Basic,
		Popup,
	}
	public AdType adType = AdType.Basic;
	/**
	 * Dimming behind the ad is on unless the caller turns it off.
	 */
	public boolean useBackgroundAlpha = true;
	public String adUnitId;
	public String mediaKey;
	public String adFormat;
	
	public int width;
	public int height;
	
	public int fullscreen;
	public String title;
	public int closeDelay;
	public PopupOption popupOption;
	
	public InterstitialOptions() { 
	}
	/**
	 * A null type is ignored, so the previous type stays.
	 */
	public void setAdType(AdType adType) {
		if (adType == null)
			return;
		this.adType = adType;
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Ad Type Setted : " + this.adType);
	}
	
	/**
	 * popupOption is always replaced by a fresh default instance, even for null input, so earlier
	 * options are lost. Keys are read in order, and a JSONException on one key skips the remaining
	 * keys but keeps those already set.
	 */
	public void parseOptions(JSONObject optMenu) {
		popupOption = new PopupOption();
		if (optMenu == null) {
			return;
		}
		
		try
		{
			if (optMenu.has("disable_backKey"))
			{
				popupOption.disableBackKey = optMenu.getBoolean("disable_backKey");
			}
			
			if (optMenu.has("left_button_text"))
			{
				popupOption.leftButtonText = optMenu.getString("left_button_text");
			}
			if (optMenu.has("left_button_color"))
			{
				popupOption.leftButtonColor = optMenu.getString("left_button_color");
			}
			
			if (optMenu.has("right_button_text"))
			{
				popupOption.rightButtonText = optMenu.getString("right_button_text");
			}
			if (optMenu.has("right_button_color"))
			{
				popupOption.rightButtonColor = optMenu.getString("right_button_color");
			}
			
			if (optMenu.has("button_frame_color"))
			{
				popupOption.buttonFrameColor = optMenu.getString("button_frame_color");
			}
			
			if (optMenu.has("use_right_button"))
			{
				popupOption.useRightButton = optMenu.getBoolean("use_right_button");
			}
			
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Popup Option Setted");
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
}
