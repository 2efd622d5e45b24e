/*
 * Helpers the Robolectric tests share: starting the test ad server and clearing the SDK's static
 * state, initializing the SDK and waiting for its configuration, moving the main looper's clock,
 * reading the server's request log, building an activity and a banner on it, and walking a view
 * tree. Events, MyAdapter and SilentAdapter play an app's listener and adapters. Tests call reset
 * first, then init, then build their ads.
 */
package com.admixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.ads.AdViewListener;
import com.admixer.ads.InterstitialAd;
import com.admixer.ads.InterstitialAdListener;
import com.admixer.common.AdConfigManager;
import com.admixer.core.UrlOpener;
import com.admixer.mediation.BaseAdAdapter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adserver.AdServer;

/** What the tests share: the ad server's stand-in, the main looper, an app's listeners and adapters. */
public class TestSupport {
	/**
	 * The media key the test server knows; the tests also use others whose configurations differ.
	 */
	public static final String MEDIA_KEY = "demo-media-key";

	/**
	 * Set by each reset; its requests list holds each request as path and query, oldest first.
	 */
	public static AdServer server;

	/** Starts the ad server and forgets what earlier tests left in the SDK's static state. */
	public static void reset() throws Exception {
		server = AdServer.start();
		// Cleared so requests counts only the current test's traffic.
		server.requests.clear();
		AdConfigManager.getInstance().adUnitIds.clear();
		// -1 is the unset value, with which coppa goes out with no value.
		AdConfigManager.getInstance().childDirectedTreatmentTag = -1;
		// Cleared so setBrowser's first-call rule applies afresh in each test.
		UrlOpener.preferredPackages.clear();
	}

	/** AdMixer.init, and the wait for its configuration. */
	public static void init(String mediaKey, String... adunits) {
		// A resizable copy, since init keeps or compares the list it is given.
		AdMixer.init(RuntimeEnvironment.getApplication(), mediaKey, new ArrayList<>(Arrays.asList(adunits)));
		waitFor(() -> AdConfigManager.getInstance().isInitialized());
	}

	/** Runs the main looper, 10 ms of its clock at a time, until done; fails after 5 s. */
	public static void waitFor(BooleanSupplier done) {
		// The deadline is in real time while idle moves simulated time, so one wait can advance
		// the looper clock by far more than 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle(10);
			try {
				// The short real sleep gives work on other threads time to progress between looper
				// steps.
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle(long millis) {
		// Runs the tasks that fall due within the span and leaves the clock advanced by it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The requests the ad server got on path, oldest first. */
	public static List<String> requests(String path) {
		// Matching path plus "?" at the start keeps paths apart: requests("/click") takes
		// "/click?media_key=..." but not "/house/click?...".
		return server.requests.stream().filter(r -> r.startsWith(path + "?")).collect(Collectors.toList());
	}

	public static Activity activity() {
		// setup takes the activity through create, start and resume, so views added to it are
		// attached.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** An AdView for adunitId put on screen as an app does. */
	public static AdView showBanner(Activity activity, String adunitId, Events events) {
		AdView adView = new AdView(activity);
		adView.setAdInfo(new AdInfo(adunitId), activity);
		adView.setAdViewListener(events);
		RelativeLayout layout = new RelativeLayout(activity);
		// Full width and wrap-content height, so the banner's own content decides its height.
		layout.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(layout);
		return adView;
	}

	/**
	 * Depth-first with the root before its children: for a layout holding a WebView, find(layout,
	 * View.class) lists the layout first, then the WebView.
	 */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** An app's listener that writes down each call as "name:argument". */
	public static class Events implements AdViewListener, InterstitialAdListener {
		/**
		 * Event strings in the order the callbacks came.
		 */
		public final List<String> list = new ArrayList<>();

		public boolean has(String event) {
			return list.contains(event);
		}

		public void waitFor(String event) {
			TestSupport.waitFor(() -> has(event));
		}

		/**
		 * Banner and interstitial receipts share the received: prefix, so one waitFor string fits
		 * both.
		 */
		public void onReceivedAd(String adapterName, AdView adView) { list.add("received:" + adapterName); }
		public void onFailedToReceiveAd(int errorCode, String message, AdView adView) { list.add("failed:" + errorCode); }
		public void onClickedAd(String adapterName, AdView adView) { list.add("clicked:" + adapterName); }
		public void onAdapterFailed(String message) { list.add("adapterFailed"); }
		public void onInterstitialAdReceived(String adapterId, InterstitialAd ad) { list.add("received:" + adapterId); }
		public void onInterstitialAdFailedToReceive(int errorCode, String message, InterstitialAd ad) { list.add("failed:" + errorCode); }
		public void onInterstitialAdClosed(InterstitialAd ad) { list.add("closed"); }
		public void onInterstitialAdShown(String adapterId, InterstitialAd ad) { list.add("shown:" + adapterId); }
		public void onLeftClicked(String adapterId, InterstitialAd ad) { list.add("left:" + adapterId); }
		public void onRightClicked(String adapterId, InterstitialAd ad) { list.add("right:" + adapterId); }
	}

	/** An app's own adapter: it has an ad at once, and keeps what it was handed. */
	public static class MyAdapter extends BaseAdAdapter {
		public static JSONObject lastKeyInfo;
		public static JSONObject lastExtras;
		View view;

		public String getAdapterName() { return "myadapter"; }

		public boolean loadAd(Activity activity, RelativeLayout parent) {
			// Kept in statics so a test can read what the SDK handed over after the load.
			lastKeyInfo = keyInfo;
			lastExtras = adInfo.getAdapterAdInfo(getAdapterName());
			view = new View(activity);
			// A fixed 100x50 px so tap tests can aim inside or outside it.
			parent.addView(view, new RelativeLayout.LayoutParams(100, 50));
			// Reports the ad synchronously, inside loadAd.
			fireOnAdReceived();
			return true;
		}

		/**
		 * Returning false here means the adapter won't load interstitials.
		 */
		public boolean loadInterstitialAd(Activity activity, RelativeLayout parent) { return false; }
		public boolean canLoadOnly() { return true; }
		public View getView() { return view; }
	}

	/** An adapter that never answers. */
	public static class SilentAdapter extends MyAdapter {
		public String getAdapterName() { return "silent"; }
		public boolean loadAd(Activity activity, RelativeLayout parent) { return true; }
		public boolean loadInterstitialAd(Activity activity, RelativeLayout parent) { return true; }
	}
}
