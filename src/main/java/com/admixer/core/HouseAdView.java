/*
 * A transparent layout that holds a banner-sized house ad. sendCommand sets the listener, the
 * parent rect, loads, stops or returns the loader's response, and events go by reflection to the
 * listener's handleHouseBannerEvent. The rect from command 2 becomes the loader's ad size, so it
 * must be set before loading. The loader's web view is added as a child only after a successful
 * load.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class HouseAdView extends RelativeLayout implements EventListener {
	AdRequestParams adInfo;
	HouseAdLoader adLoader;
	/**
	 * Used as the ad size; it stays null if command 2 was never sent.
	 */
	Rect rtParent;
	Object listener;
	
	public HouseAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	public Object sendCommand(int cmd, Object arg1, Object arg2) {
		switch (cmd) {
		case 1: //setListener():
			setListener(arg1);
			break;
		case 2:
			setParentRect((Rect)arg1);
			break;
		case 3: //loadAd()
			loadAd((JSONObject)arg1);
			break;
		case 4: //stop() 
			stop();
			break;
		case 6:
			if ( adLoader != null) {
				return adLoader.getResponse();
			}
			break;
		}
		return null;
	}

	void setListener(Object listener) {
		this.listener = listener;
	}
	void setParentRect(Rect rtParent) {
		this.rtParent = rtParent;
	}
	/**
	 * Takes the same required keys as the interstitial; a parse failure fires onFailedToReceiveAd
	 * with code 1.
	 */
	void loadAd(JSONObject objAdInfo) {
		AdRequestParams adInfo = new AdRequestParams();
		try {
			adInfo.mediaKey = objAdInfo.getString("media_key");
			adInfo.adUnitId = objAdInfo.getString("adunit_id");
			adInfo.width = objAdInfo.getInt("width");
			adInfo.height = objAdInfo.getInt("height");			
			if (objAdInfo.has("log_level")) {
				Logger.setLogLevel(Logger.LogLevel.values()[objAdInfo.getInt("log_level")]);
			}
		} catch (JSONException e) {
			String msg = "Error Parsing Ad Info";
			Logger.writeLog(Logger.LogLevel.Debug, "House Banner Load Failed : errorCode - "+1+", errorMsg : " + msg);
			fireEvent("onFailedToReceiveAd", 1, msg);
			return;
		}
		loadAd(adInfo);
	}
	/**
	 * Ignored while a loader exists; fullscreen 0 marks a banner request.
	 */
	void loadAd(AdRequestParams adInfo) {
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Banner Already Started");
			return;
		}
		adInfo.fullscreen=0;
		adInfo.adFormat = "banner";
		
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Starting");
		
		this.adInfo = adInfo;
		adLoader = new HouseAdLoader(getContext(), adInfo);
		adLoader.setListener(this);
		adLoader.setAdSize(rtParent);
		adLoader.requestAd();
		
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Started");
	}
	/**
	 * Clears the listener too, so no events fire after stop, and removes the web view.
	 */
	void stop() {
		if (adLoader == null) {
			return;
		}
		
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Stopping");
		adLoader.stop();
		adLoader = null;
		this.listener = null;
		removeAllViews();
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Stopped");
	}
	void fireEvent(String eventName, int errorCode, Object info) {
		if (this.listener == null)
			return;
		
		try {
			Method m = listener.getClass().getMethod("handleHouseBannerEvent", 
					new Class[] { Object.class, String.class, Integer.class, Object.class});
			m.invoke(listener, new Object[] {this, eventName, errorCode, info});
		} catch (Throwable  e) {
			e.printStackTrace();
		}
	}
	@Override
	public void handleSingleEvent(int eventType, int eventCode, int eventCode2, Object eventMessage) {
		switch (eventType) {
		case 1:
			handleLoadCompleted(eventCode, (String)eventMessage);
			break;
		case 2:
			// onClickedAd fires only when openUrl returns true.
			if (UrlOpener.openUrl(getContext(), (String)eventMessage) ){
				fireEvent("onClickedAd", 0, null);
			}
			break;
		}
	}
	/**
	 * There is no listener check here, so on success the web view is attached even without a
	 * listener. It is sized by the loader's ad size with no scale applied.
	 */
	void handleLoadCompleted(final int errorCode, final String errorMsg) {
		if (errorCode == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Banner Loaded");
			int adWidth=adLoader.adSize.width();
			int adHeight=adLoader.adSize.height();
			LayoutParams frame = new LayoutParams(adWidth, adHeight);
			
			addView(adLoader.getWebView(), frame);
			fireEvent("onReceivedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug, "House Banner Load Failed : errorCode - "+errorCode+", errorMsg : " + errorMsg);
			fireEvent("onFailedToReceiveAd", errorCode, errorMsg);
		}
	}
}
