/*
 * Mediates one adunit: startLoad checks the configuration, waiting for it when a request is still
 * on its way, then loadModule walks the adunit's adapter entries in order and starts the first one
 * it can. The started adapter is kept in loadingAdapter; onAdReceived makes it currentAdapter,
 * while a failure or timeout closes it and moves on to the next entry until the list or the retry
 * cap runs out. The result reaches the subclass only through the empty fire hooks. Reload and
 * timeout timers are messages on one main-looper handler, so processHandlerMessage runs on the
 * main thread.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.command.UrlRequestCommand;
import com.admixer.mediation.AdAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mediation: loads the adunit's configured adapters one after another until one has an ad,
 * and tells the subclass through the fire hooks.
 * @see AdView
 * @see InterstitialAdView
 */
public abstract class BaseAdView extends RelativeLayout implements AdAdapter.AdAdapterListener {
	static final int MSG_RELOAD = 1;
	static final int MSG_LOAD_TIMEOUT = 2;
	static final int LOAD_TIMEOUT = 10000; // unit : msec

	/**
	 * Built on the main looper, so MSG_RELOAD and MSG_LOAD_TIMEOUT are handled on the main thread
	 * whatever thread posted them.
	 */
	protected Handler handler;
	protected boolean isPaused = false;
	/**
	 * Kept so that a load deferred until the configuration arrives, or a reload, runs with the
	 * same setting.
	 */
	protected boolean loadOnly = false;
	protected AdInfo adInfo;
	protected Activity activity;
	/** The adapter whose ad is on screen. */
	protected AdAdapter currentAdapter;
	/**
	 * The adapter loadModule started and whose result is awaited; after a success it stays set and
	 * equals currentAdapter.
	 */
	protected AdAdapter loadingAdapter;

	JSONArray adapterEntries;
	/**
	 * Position in adapterEntries of the next entry to look at; it keeps going up across failures
	 * within one load.
	 */
	int nextAdapterIndex;
	/**
	 * Counts only adapters actually started, not entries skipped as unregistered or unsuitable.
	 */
	int triedAdapterCount;
	boolean isWaitingConfig = false;

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				processHandlerMessage(m);
			}
		};
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
		this.adInfo = adInfo;
		this.activity = activity;
	}

	protected abstract String getAdformat();

	protected abstract boolean loadAdapter(AdAdapter adapter, Activity activity);

	public String getCurrentAdapterName() {
		return currentAdapter == null ? null : currentAdapter.getAdapterName();
	}

	public String getLoadingAdapterName() {
		return loadingAdapter == null ? null : loadingAdapter.getAdapterName();
	}

	protected void startLoad(boolean isLoadOnly) {
		loadOnly = isLoadOnly;
		// A repeat call while waiting only updates loadOnly; the deferred run reads loadOnly when
		// it fires, so the latest value wins.
		if (isWaitingConfig) return;

		// A load started while the configuration is on its way goes ahead once it has come.
		AdConfigManager configManager = AdConfigManager.getInstance();
		// True only while a configuration request is in flight; the runnable then fires once,
		// whether the request succeeds or fails.
		isWaitingConfig = configManager.waitForConfig(new Runnable() {
			@Override
			public void run() {
				isWaitingConfig = false;
				// A view paused while it waited does not load.
				if (!isPaused) startLoad(loadOnly);
			}
		});
		if (isWaitingConfig) return;

		if (!configManager.isInitialized()) {
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, "AdMixer is not initialized");
			return;
		}
		if (adInfo == null || !configManager.adUnitIds.contains(adInfo.adunitId)) {
			handleAdLoadFailed(AdMixer.AX_ERR_ADUNIT, "The adunit was not given to AdMixer.init");
			return;
		}
		adapterEntries = configManager.getAdapterList(adInfo.adunitId);
		if (adapterEntries == null) {
			handleAdLoadFailed(AdMixer.AX_ERR_CONFIG_FAIL, "No configuration for adunit " + adInfo.adunitId);
			return;
		}

		// The order matters: pending reload and timeout messages are dropped, the previous loading
		// adapter is closed unless its ad is on screen, and the counters are reset so the walk
		// starts from the first entry.
		initAdControl();
		// A load still running is given up for this one.
		stopLoad();
		closeLastAdapter();
		nextAdapterIndex = 0;
		triedAdapterCount = 0;
		if (loadModule() == null) {
			handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, "No adapter to load");
		}
	}

	protected void initAdControl() {
	}

	protected boolean canLoadAdapter(AdAdapter adapter) {
		return true;
	}

	/**
	 * Starts the next adapter of the configured list that is registered and can serve this view,
	 * at most getMaxRetryCountInSlot() in one load (all when negative).
	 * @return the adapter now loading, or null when none is left
	 */
	protected AdAdapter loadModule() {
		int maxCount = adInfo.getMaxRetryCountInSlot();
		// Example: with max 2 and entries [unregistered, a, b, c], the unregistered one is skipped
		// without counting, a and b may be tried, and c never is. A negative max means no cap; 0
		// starts nothing, and the null return becomes AX_ERR_NO_ADAPTER in startLoad.
		while (nextAdapterIndex < adapterEntries.length() && (maxCount < 0 || triedAdapterCount < maxCount)) {
			JSONObject entry = adapterEntries.optJSONObject(nextAdapterIndex++);
			AdAdapter adapter = AdConfigManager.getInstance().createAdapter(entry.optString("adapter"));
			// createAdapter returns null for a name with no registered class or one that can't be
			// constructed.
			if (adapter == null || !canLoadAdapter(adapter)) continue;

			triedAdapterCount++;
			adapter.initAdapter(getContext(), entry, adInfo);
			adapter.setAdAdapterListener(this);
			adapter.setLoadOnly(loadOnly);
			// Set before loadAdapter, so a result reported from inside loadAdapter is not dropped
			// by the null check in onAdReceived.
			loadingAdapter = adapter;
			if (loadAdapter(adapter, activity)) {
				Logger.writeLog(Logger.LogLevel.Debug, "Loading adapter : " + adapter.getAdapterName());
				return adapter;
			}
			// An adapter whose load call returned false still counts toward the cap, and it is
			// closed before the next entry is tried.
			closeLastAdapter();
		}
		return null;
	}

	protected void handleAdLoadFailed(int errorCode, String message) {
		Logger.writeLog(Logger.LogLevel.Warn, "Ad load failed : " + errorCode + ", " + message);
		fireOnAdFailedToReceive(errorCode, message);
	}

	/**
	 * The loading adapter failed: the next one is tried, and when none is left the load fails
	 * with errorCode.
	 */
	void handleAdapterFailed(String adapterId, String message, int errorCode) {
		handler.removeMessages(MSG_LOAD_TIMEOUT);
		Logger.writeLog(Logger.LogLevel.Debug, "Adapter failed : " + adapterId + ", " + message);
		fireOnAdapterFailed(adapterId, message);
		closeLastAdapter();
		// Only the last failure's code reaches the hook, e.g. AX_ERR_TIMEOUT after a timeout or
		// AX_ERR_NO_FILL after a no-fill.
		if (loadModule() == null) {
			handleAdLoadFailed(errorCode, message);
		}
	}

	@Override
	public void onAdReceived(String adapterId) {
		// Results that arrive after the load was stopped or its adapter closed are ignored.
		if (loadingAdapter == null) return;
		handler.removeMessages(MSG_LOAD_TIMEOUT);
		// loadingAdapter is left set; because it now equals currentAdapter, a later
		// closeLastAdapter won't close the ad on screen.
		currentAdapter = loadingAdapter;
		fireOnAdReceived(adapterId);
	}

	@Override
	public void onAdReceiveAdFailed(String adapterId, int errorCode, String errorMessage) {
		if (loadingAdapter == null) return;
		handleAdapterFailed(adapterId, errorMessage, AdMixer.AX_ERR_NO_FILL);
	}

	@Override
	public void onInterstitialAdShown(String adapterId) {
	}

	@Override
	public void onInterstitialAdClosed(String adapterId) {
	}

	@Override
	public void onInterstitialAdClick(String adapterId) {
	}

	@Override
	public void onLeftClicked(String adapterId) {
	}

	@Override
	public void onRightClicked(String adapterId) {
	}

	protected void startReloadTimer(long delay) {
		// Removing first keeps at most one reload pending.
		handler.removeMessages(MSG_RELOAD);
		handler.sendEmptyMessageDelayed(MSG_RELOAD, delay);
	}

	protected int getLoadTimeout() {
		return LOAD_TIMEOUT;
	}

	protected void startLoadTimeoutTimer() {
		handler.removeMessages(MSG_LOAD_TIMEOUT);
		handler.sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, getLoadTimeout());
	}

	protected void stopLoad() {
		handler.removeMessages(MSG_RELOAD);
		handler.removeMessages(MSG_LOAD_TIMEOUT);
	}

	protected void closeAdapter(AdAdapter adapter, ViewGroup parent) {
		if (adapter == null) return;
		View view = adapter.getView();
		if (view != null && parent != null) {
			parent.removeView(view);
		}
		adapter.closeAdapter();
	}

	/**
	 * Closes the loading adapter unless its ad is the one on screen.
	 */
	protected void closeLastAdapter() {
		if (loadingAdapter != currentAdapter) {
			closeAdapter(loadingAdapter, this);
		}
		loadingAdapter = null;
	}

	protected void sendClickLog() {
		if (currentAdapter == null) return;

		StringBuilder param = new StringBuilder(Constants.CLICK_LOG_URL);
		param.append("?media_key=" + AdConfigManager.getInstance().mediaKey);
		param.append("&adunit_id=" + adInfo.adunitId);
		// Names the adapter whose ad is on screen, not one that may be loading.
		param.append("&adapter=" + currentAdapter.getAdapterName());
		param.append("&adformat=" + getAdformat());

		UrlRequestCommand command = new UrlRequestCommand();
		command.setUrl(param.toString());
		command.execute();
	}

	protected void processHandlerMessage(Message m) {
		switch (m.what) {
			case MSG_RELOAD:
				if (!isPaused) startLoad(loadOnly);
				break;
			case MSG_LOAD_TIMEOUT:
				// A timeout that fires after the load has ended finds no loading adapter and does
				// nothing.
				if (loadingAdapter != null) {
					handleAdapterFailed(loadingAdapter.getAdapterName(), "Timeout", AdMixer.AX_ERR_TIMEOUT);
				}
				break;
		}
	}

	protected void fireOnAdReceived(String adapterId) {
	}

	protected void fireOnAdFailedToReceive(int errorCode, String message) {
	}

	protected void fireOnAdapterFailed(String adapterId, String message) {
	}

	protected void fireOnAdClicked(String adapterId) {
	}
}
