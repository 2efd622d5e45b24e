/*
 * Holds the settings for one ad unit: its ID, the background-alpha flag, the interstitial type
 * with its popup option, a timeout in milliseconds, a retry count, and extra per-adapter
 * parameters. Each setAdapterAdInfo overload creates an adapter's JSONObject the first time that
 * adapter ID is used and then adds entries to it. Later calls for the same ID therefore build up
 * one object, which getAdapterAdInfo returns.
 */
package com.admixer.ads;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class AdInfo {
	public String adunitId;
	public boolean isUseBackgroundAlpha = true;

	// 전면형의 광고 형태, 기본 전면형/팝업형
	public static enum InterstitialAdType {
		Basic,
		Popup
	}

	/**
	 * Set only by setInterstitialAdType when the type is Popup and the option is non-null, so it
	 * stays null until then.
	 */
	public PopupInterstitialAdOption popupAdOption;

	/**
	 * Holds milliseconds even though its setter takes seconds.
	 */
	int interstitialTimeout = 0; // unit : msec
	/**
	 * Stays -1 until setMaxRetryCountInSlot is called; nothing in this class interprets the value.
	 */
	int maxRetryCountInSlot = -1;
	InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
	/**
	 * One JSONObject per adapter ID, created lazily by the setAdapterAdInfo overloads.
	 */
	HashMap<String, JSONObject> adapterAdInfo = new HashMap<String, JSONObject>();


	public AdInfo(String adunitID) {
		this.adunitId = adunitID;
	}

	public void setAdapterAdInfo(String adapterId, String key, int value){
		JSONObject json = null;
		if( adapterAdInfo.containsKey(adapterId)){
			json = adapterAdInfo.get(adapterId);
		}
		else{
			json = new JSONObject();
			adapterAdInfo.put(adapterId, json);
		}
		// If put throws, the exception is only printed and the call returns normally without
		// storing the entry.
		try{
			json.put(key, value);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public void setAdapterAdInfo(String adapterId, String key, String value){
		JSONObject json = null;
		if( adapterAdInfo.containsKey(adapterId)){
			json = adapterAdInfo.get(adapterId);
		}
		else{
			json = new JSONObject();
			adapterAdInfo.put(adapterId, json);
		}
		try{
			json.put(key, value);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}


	public void setAdapterAdInfo(String adapterId, String key, Boolean value){
		JSONObject json = null;
		if( adapterAdInfo.containsKey(adapterId)){
			json = adapterAdInfo.get(adapterId);
		}
		else{
			json = new JSONObject();
			adapterAdInfo.put(adapterId, json);
		}
		try{
			json.put(key, value);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Two entries are written: key1 maps to the string key2, and key2 maps to value; for example
	 * ("x", "a", "b", 3) gives {"a":"b","b":3} under adapter "x".
	 */
	public void setAdapterAdInfo(String adapterId, String key1,String key2, int value){
		JSONObject json = null;
		if( adapterAdInfo.containsKey(adapterId)){
			json = adapterAdInfo.get(adapterId);
		}
		else{
			json = new JSONObject();
			adapterAdInfo.put(adapterId, json);
		}
		try{
			json.put(key1, key2);
			json.put(key2, value);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public void setAdapterAdInfo(String adapterId, String key1,String key2, String value){
		JSONObject json = null;
		if( adapterAdInfo.containsKey(adapterId)){
			json = adapterAdInfo.get(adapterId);
		}
		else{
			json = new JSONObject();
			adapterAdInfo.put(adapterId, json);
		}

		try{
			json.put(key1, key2);
			json.put(key2, value);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an unknown adapter ID; otherwise returns the stored object itself, so
	 * changes to it alter this AdInfo.
	 */
	public JSONObject getAdapterAdInfo( String adapterId ){
		if(adapterAdInfo.containsKey(adapterId)){
			return adapterAdInfo.get(adapterId);
		}
		return null;
	}

	public void setBackgroundAlpha(boolean useAlpha) {
		isUseBackgroundAlpha = useAlpha;
	}

	/**
	 * A null type changes nothing, and switching to Basic keeps any popup option stored earlier.
	 */
	public void setInterstitialAdType(InterstitialAdType type, PopupInterstitialAdOption option) {
		if( type == null ) {
			return;
		}

		interstitialAdType = type;

		if( type.equals(InterstitialAdType.Popup) ) {
			if( option != null ) {
				popupAdOption = option;
			}
		}
	}

	public void setInterstitialAdType(InterstitialAdType type) {
		if( type == null ) {
			return;
		}

		interstitialAdType = type;
	}

	public InterstitialAdType getInterstitialAdType() {
		return interstitialAdType;
	}

	/**
	 * Converts seconds to milliseconds, so 3 is stored as 3000.
	 */
	public void setInterstitialTimeout(int second) {
		interstitialTimeout = second * 1000;
	}

	public int getInterstitialTimeout() {
		return interstitialTimeout;
	}

	public void setMaxRetryCountInSlot(int count) {
		maxRetryCountInSlot = count;
	}

	public int getMaxRetryCountInSlot() {
		return maxRetryCountInSlot;
	}
}
