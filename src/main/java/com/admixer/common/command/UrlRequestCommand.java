/*
 * Runs an HTTP GET on a new thread, then complete() posts the result to the listener on the main
 * thread. request() leaves the response text in body, or sets errorCode and failReason through
 * fail(); AdRequestCommand builds on it by overriding request().
 */
package com.admixer.common.command;

import com.admixer.ads.AdMixer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET off the main thread. getErrorCode() is 0 when the server answered 200.
 */
public class UrlRequestCommand extends Command {
	/**
	 * Applies to connecting and to reading, each separately.
	 */
	static final int TIMEOUT = 10000; // unit : msec

	String url;
	String body;
	String failReason;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				request();
				complete();
			}
		}).start();
	}

	void request() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			// For a status other than 200, body stays null and the reason reads like "HTTP 404".
			if (status != HttpURLConnection.HTTP_OK) {
				fail("HTTP " + status);
				return;
			}
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), "UTF-8");
			}
		} catch (IOException e) {
			// Connection and read timeouts also end up here; the finally block disconnects in
			// every case.
			fail(e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	void fail(String reason) {
		errorCode = AdMixer.AX_ERR_HTTP;
		failReason = reason;
	}

	public String getFailReason() {
		return failReason;
	}
}
