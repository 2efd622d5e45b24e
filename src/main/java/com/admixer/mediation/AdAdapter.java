/*
 * Defines what an ad network adapter must provide. It is set up from a JSON ad description and an
 * AdInfo. It loads a banner or interstitial ad into a RelativeLayout under a host activity. It
 * reports receive, show, close and click events to one registered listener, each event carrying an
 * adapter id string.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;

import org.json.JSONObject;

public interface AdAdapter {

	/**
	 * Every callback receives the adapter's name. A failed receive also carries an int error code
	 * and a message.
	 */
	interface AdAdapterListener {


		void onAdReceived (String adapterId);

		void onAdReceiveAdFailed (String adapterId, int errorCode, String errorMessage);

		void onInterstitialAdShown (String adapterId);

		void onInterstitialAdClosed (String adapterId);

		void onInterstitialAdClick (String adapterId);

		void onLeftClicked (String adapterId);

		void onRightClicked (String adapterId);

	}

	void initAdapter(Context context, final JSONObject adData, final AdInfo adInfo);

	void closeAdapter ();

	void setAdAdapterListener(AdAdapterListener listener);

	String getAdapterName ();

	/**
	 * Both load methods take the host activity and a parent layout, and each returns its outcome
	 * as a boolean.
	 */
	boolean loadAd(Activity hostActivity, RelativeLayout parent);

	boolean loadInterstitialAd(Activity activity, RelativeLayout parent);

	boolean isSupportInterstitialClose();

	boolean canInterstitialAd();

	boolean canPopupAd();

	boolean canLoadOnly();


	boolean show ();

	View getView ();

	JSONObject getAdData();

	boolean loadResult();

	void setLoadOnly (boolean loadOnly);

	boolean checkEventFire();

	boolean onShownFired ();
}
