/*
 * Checks rules of the core classes directly, without the AdView or InterstitialAd front ends: how
 * FullscreenAdLoader sizes a banner and scales an interstitial, how InterstitialOptions parses
 * popup options, that an adapter's results go to its listener only as the rules allow, that
 * loaders and interstitials can be used again after a stop or a close, and how AdInfo merges
 * adapter extras. Tests that talk to the ad server call reset first; the others only build objects
 * with the application context.
 */
package com.admixer.core;

import static com.admixer.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.mediation.AdAdapter;
import com.admixer.mediation.AdMixerAdapter;
import com.admixer.mediation.AdMixerHouseAdapter;
import com.admixer.mediation.BaseAdAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bannerSizeGrowsToTheConfiguredSizeAndInterstitialScaleFitsTheScreen() {
		// Sizes in dp become pixels through the screen density.
		float density = context.getResources().getDisplayMetrics().density;
		InterstitialOptions banner = new InterstitialOptions();
		banner.width = 320;
		banner.height = 50;
		FullscreenAdLoader loader = new FullscreenAdLoader(context, banner);
		// A 300x500 dp rect widens to the configured 320 dp while keeping its 500 dp height and
		// its top-left corner; the height is not cut to the configured 50.
		loader.setAdSize(new Rect(10, 20, 10 + Math.round(300 * density), 20 + Math.round(500 * density)));
		assertEquals(new Rect(10, 20, 10 + Math.round(320 * density), 20 + Math.round(500 * density)), loader.adSize);

		InterstitialOptions interstitial = new InterstitialOptions();
		interstitial.fullscreen = 1;
		loader = new FullscreenAdLoader(context, interstitial);
		// The scale is the smaller of the two ratios: 1080/320 = 3.375 and 1920/480 = 4, so 3.375.
		loader.setAdSize(new Rect(0, 0, 320, 480));
		loader.setContainerRect(new Rect(0, 0, 1080, 1920));
		assertEquals(3.375f, loader.getScale(), 0.001f);
		// Here 1200/480 = 2.5 is the smaller ratio.
		loader.setContainerRect(new Rect(0, 0, 1080, 1200));
		assertEquals(2.5f, loader.getScale(), 0.001f);
		// Popup gives 2.125 for the same container, which is 0.85 of 2.5.
		interstitial.setAdType(InterstitialOptions.AdType.Popup);
		assertEquals(2.125f, loader.getScale(), 0.001f);
	}

	@Test
	public void popupOptionsKeepWhatParsedBeforeAWrongValueAndFallBackToDefaults() throws JSONException {
		InterstitialOptions options = new InterstitialOptions();
		// Values parsed before the bad one are kept; use_right_button "maybe" isn't a boolean, so
		// useRightButton stays false.
		options.parseOptions(new JSONObject("{\"left_button_text\":\"Later\",\"left_button_color\":\"#FFCC00\",\"use_right_button\":\"maybe\"}"));
		assertEquals("Later", options.popupOption.getLeftButtonText());
		assertEquals(Color.parseColor("#FFCC00"), options.popupOption.getRightButtonColor());
		assertFalse(options.popupOption.useRightButton);

		// null puts the defaults back: the default left text and the grey colors.
		options.parseOptions(null);
		assertEquals("광고종료", options.popupOption.getLeftButtonText());
		assertEquals(Color.parseColor("#575757"), options.popupOption.getRightButtonColor());
		assertEquals(Color.parseColor("#3d3d3d"), options.popupOption.getButtonFrameColor());
	}

	@Test
	public void adapterReportsItsFirstResultOnlyAndNothingOnceClosed() throws JSONException {
		List<String> heard = new ArrayList<>();
		AdAdapter.AdAdapterListener listener = new AdAdapter.AdAdapterListener() {
			public void onAdReceived(String id) { heard.add("received"); }
			public void onAdReceiveAdFailed(String id, int code, String message) { heard.add("failed"); }
			public void onInterstitialAdShown(String id) { heard.add("shown"); }
			public void onInterstitialAdClosed(String id) { heard.add("closed"); }
			public void onInterstitialAdClick(String id) { heard.add("click"); }
			public void onLeftClicked(String id) { heard.add("left"); }
			public void onRightClicked(String id) { heard.add("right"); }
		};
		TestAdapter adapter = new TestAdapter();
		// key_info that isn't JSON leaves an empty keyInfo object rather than failing.
		adapter.initAdapter(context, new JSONObject("{\"key_info\":\"not json\"}"), new AdInfo("1"));
		adapter.setAdAdapterListener(listener);
		assertEquals(0, adapter.keyInfo().length());

		// First fire: received, shown, closed and click are heard, and failed is dropped because
		// the load already has its result; second fire: only click; after closeAdapter: click
		// again.
		adapter.fire();
		adapter.fire();
		adapter.closeAdapter();
		adapter.fire();
		assertEquals(List.of("received", "shown", "closed", "click", "click", "click"), heard);

		// A banner's late arrival after the close is dropped too.
		AdMixerAdapter rtb = new AdMixerAdapter();
		AdMixerHouseAdapter house = new AdMixerHouseAdapter();
		for (BaseAdAdapter closed : new BaseAdAdapter[] {rtb, house}) {
			closed.initAdapter(context, new JSONObject(), new AdInfo("1"));
			closed.setAdAdapterListener(listener);
			closed.closeAdapter();
		}
		// Neither banner event reaches the listener, so the count stays at the six heard above.
		rtb.handleAdmixerBannerEvent(rtb, "onReceivedAd", 0, null);
		house.handleHouseBannerEvent(house, "onReceivedAd", 0, null);
		assertEquals(6, heard.size());
	}

	@Test
	public void loadersReportEachLoadAfterAStopAndARestart() throws Exception {
		reset();
		List<String> heard = new ArrayList<>();
		// Records each report as type:code.
		EventListener listener = (type, code, code2, message) -> heard.add(type + ":" + code);
		InterstitialOptions options = new InterstitialOptions();
		options.mediaKey = MEDIA_KEY;
		options.adUnitId = "1001";
		FullscreenAdLoader rtb = new FullscreenAdLoader(context, options);
		rtb.setListener(listener);
		rtb.requestAd();
		waitFor(() -> heard.size() == 1);
		// The listener is set again after each stop, before the request that is counted.
		rtb.stop();
		rtb.setListener(listener);
		rtb.requestAd();
		waitFor(() -> heard.size() == 2);

		AdRequestParams params = new AdRequestParams();
		params.mediaKey = MEDIA_KEY;
		params.adUnitId = "1002";
		HouseAdLoader house = new HouseAdLoader(context, params);
		house.setListener(listener);
		house.requestAd();
		waitFor(() -> heard.size() == 3);
		house.stop();
		house.requestAd();
		// Stopped again before the answer, while the first page is gone.
		house.stop();
		house.setListener(listener);
		house.requestAd();
		waitFor(() -> heard.size() == 4);
		// Four counted loads, four reports of type 1 with code 0; the request stopped before its
		// answer adds none.
		assertEquals(List.of("1:0", "1:0", "1:0", "1:0"), heard);
	}

	@Test
	public void interstitialsShowANewAdOnceTheFirstIsClosed() throws Exception {
		reset();
		Activity activity = activity();
		Heard heard = new Heard();
		AXAdInterstitial rtb = new AXAdInterstitial();
		HouseAdInterstitial house = new HouseAdInterstitial();
		rtb.setListener(heard);
		house.setListener(heard);
		// Two rounds show that each interstitial loads and shows again after its dialog was
		// closed.
		for (int round = 1; round <= 2; round++) {
			rtb.loadAd(activity, interstitialInfo("2001"));
			house.loadAd(activity, interstitialInfo("2002"));
			// Receipts from both interstitials add up: 2 after round one, 4 after round two.
			int received = round * 2;
			waitFor(() -> Collections.frequency(heard.events, "onReceivedAd") == received);
			// displayAd succeeds each round, right after the previous round's closeDialog.
			assertTrue(rtb.displayAd());
			rtb.closeDialog();
			assertTrue(house.displayAd());
			house.closeDialog();
		}
	}

	static JSONObject interstitialInfo(String adunitId) throws JSONException {
		// The fields an interstitial's loadAd reads: media key, adunit and a 320x480 size.
		return new JSONObject().put("media_key", MEDIA_KEY).put("adunit_id", adunitId).put("width", 320).put("height", 480);
	}

	/** What an adapter hears from the interstitials, by reflection. */
	public static class Heard {
		final List<String> events = new ArrayList<>();

		/**
		 * Only the event name is recorded; the sender, code and data are ignored.
		 */
		public void handleAdmixerInterstitialEvent(Object sender, String event, Integer code, Object data) { events.add(event); }
		public void handleHouseInterstitialEvent(Object sender, String event, Integer code, Object data) { events.add(event); }
	}

	@Test
	public void adapterExtrasWithTwoKeysNameTheSecondAndGiveItTheValue() {
		AdInfo adInfo = new AdInfo("1");
		// An adapter with nothing set has no extras object at all.
		assertNull(adInfo.getAdapterAdInfo("x"));
		// (a, b, 3) stores a as "b" and b as 3; the later call for x adds c as 4 to the same
		// object rather than replacing it.
		adInfo.setAdapterAdInfo("x", "a", "b", 3);
		adInfo.setAdapterAdInfo("x", "c", 4);
		assertEquals("{\"a\":\"b\",\"b\":3,\"c\":4}", adInfo.getAdapterAdInfo("x").toString());
	}

	static class TestAdapter extends BaseAdAdapter {
		/**
		 * Exposes the protected keyInfo that initAdapter filled.
		 */
		JSONObject keyInfo() { return keyInfo; }

		/**
		 * Calls all five fire methods in a fixed order, so the heard list shows which ones get
		 * through.
		 */
		void fire() {
			fireOnAdReceived();
			fireOnAdReceiveAdFailed(1, "late");
			fireOnInterstitialAdShown();
			fireOnInterstitialAdClosed();
			fireOnInterstitialAdClick();
		}

		public String getAdapterName() { return "test"; }
		public boolean loadAd(Activity activity, RelativeLayout parent) { return true; }
		public boolean loadInterstitialAd(Activity activity, RelativeLayout parent) { return true; }
		public boolean canLoadOnly() { return true; }
		public View getView() { return null; }
	}
}
