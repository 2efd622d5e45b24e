/*
 * Specializes the mediation for interstitials: it filters adapters by interstitial, popup and
 * load-only support, starts a timeout for each adapter it loads, and forwards adapter events to
 * InterstitialAdListener. A new load first closes any ad loaded earlier, and show() displays the
 * adapter that won.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;

import com.admixer.mediation.AdAdapter;

/**
 * The mediation for InterstitialAd: only adapters that can serve its kind of interstitial are
 * loaded, and their calls go on to the listener.
 */
public class InterstitialAdView extends BaseAdView {
	/**
	 * May be null; each forward checks it and passes null as the InterstitialAd argument.
	 */
	InterstitialAdListener listener;

	public InterstitialAdView(Context context) {
		super(context, null);
	}

	public void setAdViewListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	@Override
	protected String getAdformat() {
		return "interstitial";
	}

	@Override
	protected void startLoad(boolean isLoadOnly) {
		// An ad loaded earlier and not shown is given up for the new one.
		close();
		super.startLoad(isLoadOnly);
	}

	@Override
	protected boolean canLoadAdapter(AdAdapter adapter) {
		if (!adapter.canInterstitialAd()) return false;
		if (adInfo.getInterstitialAdType() == AdInfo.InterstitialAdType.Popup && !adapter.canPopupAd()) return false;
		// In load-only mode an adapter must also support loading without showing.
		return !loadOnly || adapter.canLoadOnly();
	}

	@Override
	protected boolean loadAdapter(AdAdapter adapter, Activity activity) {
		return adapter.loadInterstitialAd(activity, this);
	}

	@Override
	protected AdAdapter loadModule() {
		AdAdapter adapter = super.loadModule();
		if (adapter != null) {
			// The timer runs only when an adapter was started, so an empty walk sets none.
			startLoadTimeoutTimer();
		}
		return adapter;
	}

	@Override
	protected int getLoadTimeout() {
		int timeout = adInfo.getInterstitialTimeout();
		// A timeout of 0 or less falls back to 10000 ms.
		return timeout > 0 ? timeout : super.getLoadTimeout();
	}

	public boolean show() {
		// False while no ad has been received or after close().
		return currentAdapter != null && currentAdapter.show();
	}

	public void close() {
		closeAdapter(currentAdapter, this);
		// Clearing loadingAdapter here keeps a later closeLastAdapter from closing the same
		// adapter a second time.
		if (loadingAdapter == currentAdapter) {
			loadingAdapter = null;
		}
		currentAdapter = null;
	}

	/**
	 * Drops the timers, closes an adapter still loading, then the one on screen.
	 */
	public void stop() {
		stopLoad();
		closeLastAdapter();
		close();
	}

	@Override
	protected void fireOnAdReceived(String adapterId) {
		if (listener != null) listener.onInterstitialAdReceived(adapterId, null);
	}

	@Override
	protected void fireOnAdFailedToReceive(int errorCode, String message) {
		if (listener != null) listener.onInterstitialAdFailedToReceive(errorCode, message, null);
	}

	@Override
	public void onInterstitialAdShown(String adapterId) {
		if (listener != null) listener.onInterstitialAdShown(adapterId, null);
	}

	@Override
	public void onInterstitialAdClosed(String adapterId) {
		if (listener != null) listener.onInterstitialAdClosed(null);
	}

	@Override
	public void onInterstitialAdClick(String adapterId) {
		// A click is only logged to the server; the listener is not told.
		sendClickLog();
	}

	@Override
	public void onLeftClicked(String adapterId) {
		if (listener != null) listener.onLeftClicked(adapterId, null);
	}

	@Override
	public void onRightClicked(String adapterId) {
		if (listener != null) listener.onRightClicked(adapterId, null);
	}
}
