/*
 * Holds state and event plumbing shared by the ad adapters. initAdapter stores the context, config
 * and ad info and parses key_info. The protected fire methods forward view events to the listener.
 * Result, shown and closed events pass through one-shot flags and are dropped once closeAdapter
 * has nulled adConfig; click events have neither guard.
 */
package com.admixer.mediation;

import android.content.Context;

import com.admixer.ads.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdAdapter implements AdAdapter {
    protected Context context;
    protected JSONObject adConfig;
    protected JSONObject keyInfo;
    protected AdInfo adInfo;
    /**
     * Shared by received and failed, so only the first of them reaches the listener. Nothing in
     * these classes resets it.
     */
    protected boolean isResultFired = false;
    protected boolean onInterstitialAdClosed = false;
    protected AdAdapter.AdAdapterListener listener;
    protected boolean loadOnly = false;
    /**
     * Zero means banner; the subclasses set one for interstitial in their load calls.
     */
    protected int isInterstitial;
    protected boolean onShownFired = false;
    protected String adformat;
    protected boolean loadResult = false;

    @Override
    public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
        this.context = context;
        this.adConfig = adConfig;
        this.adInfo = adInfo;

        try {
            // A missing key or text that is not valid JSON throws JSONException, which is
            // swallowed, and an empty string is skipped. All three cases end with an empty
            // keyInfo.
            String keyStr = adConfig.getString("key_info");
            if (keyStr.length() > 0)
                keyInfo = new JSONObject(keyStr);
        } catch (JSONException e) {

        }

        if (keyInfo == null)
            keyInfo = new JSONObject();
    }

    @Override
    public void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return false;
    }

    @Override
    public JSONObject getAdData() {
        return null;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean loadResult() {
        return loadResult;
    }

    @Override
    public boolean checkEventFire() {
        // Marks the result as fired, which suppresses any later received or failed event.
        isResultFired = true;
        return false;
    }

    @Override
    public void closeAdapter() {
        // With adConfig null, the received, failed, shown and closed fire methods return early.
        context = null;
        adConfig = null;
    }

    @Override
    public void setAdAdapterListener(AdAdapter.AdAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onShownFired() {
        return onShownFired;
    }

    @Override
    public boolean canInterstitialAd() {
        return true;
    }

    @Override
    public boolean canPopupAd() {
        return false;
    }

    /**
     * adConfig must be non-null and no result fired yet. The flag is set before the listener
     * check, so even with no listener the result is used up.
     */
    protected void fireOnAdReceived() {
        if (adConfig == null)
            return;
        if (isResultFired)
            return;
        isResultFired = true;
        if (listener != null)
            listener.onAdReceived(getAdapterName());
    }

    protected void fireOnAdReceiveAdFailed(int code, String message) {
        if (adConfig == null)
            return;

        if (isResultFired)
            return;
        isResultFired = true;
        if (listener != null)
            listener.onAdReceiveAdFailed(getAdapterName(), code, message);
    }

    protected void fireOnInterstitialAdClosed() {
        if (adConfig == null)
            return;

        if (onInterstitialAdClosed)
            return;
        onInterstitialAdClosed = true;
        if (listener != null)
            listener.onInterstitialAdClosed(getAdapterName());
    }

    /**
     * One-shot; the same flag is reported by onShownFired.
     */
    protected void fireOnInterstitialAdShown() {
        if (adConfig == null)
            return;

        if (onShownFired)
            return;
        onShownFired = true;
        if (listener != null)
            listener.onInterstitialAdShown(getAdapterName());
    }

    /**
     * No adConfig or one-shot check here, so clicks reach the listener after close and on every
     * repeat.
     */
    protected void fireOnInterstitialAdClick() {
        if (listener != null)
            listener.onInterstitialAdClick(getAdapterName());
    }

    protected void fireOnLeftClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnRightClicked() {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }

    /**
     * Forwards the same listener call as fireOnLeftClicked.
     */
    protected void fireOnInterstitialLeftButtonClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnInterstitialRightButtonClicked() {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }
}
