package com.admixer.common.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad server for a JSON answer. getErrorCode() is 0 when one came, otherwise
 * AdMixer.AX_ERR_HTTP with getFailReason() telling why.
 */
public class AdRequestCommand extends UrlRequestCommand {
	JSONObject jsonResult;

	public AdRequestCommand(Context context, String url) {
		setUrl(url);
	}

	@Override
	void request() {
		super.request();
		if (errorCode != 0) {
			return;
		}
		try {
			jsonResult = new JSONObject(body);
		} catch (JSONException e) {
			fail("Invalid JSON : " + e.getMessage());
		}
	}

	public JSONObject getJsonResult() {
		return jsonResult;
	}
}
