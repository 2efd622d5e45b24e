/*
 * Drives AdView banners as an app does, on screen in an Activity, against the test server's
 * adunits 1001 to 1005, and checks the order of listener events, the requests logged, the views
 * placed inside the banner and the timing of retries and refreshes. Time is the Robolectric main
 * looper's clock: idle moves it by fixed spans and waitFor moves it until a condition holds, so
 * the seven-second retry and the thirty-second refresh run without real waiting. tap sends a down
 * and an up event straight to a view, skipping hit testing in the window.
 */
package com.admixer;

import static com.admixer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.common.util.CircleAnimation;
import com.admixer.common.util.DisplayUtil;
import com.admixer.core.AXAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	Activity activity;
	Events events = new Events();

	@Before
	public void setUp() throws Exception {
		reset();
		// All five banner units are configured up front; each test picks the one whose server
		// answer it needs.
		init(MEDIA_KEY, "1001", "1002", "1003", "1004", "1005");
		activity = activity();
	}

	@Test
	public void bannerShowsTheRtbAdOnScreen() {
		AdView adView = showBanner(activity, "1001", events);
		events.waitFor("received:admixerrtb");

		assertEquals("admixerrtb", adView.getCurrentAdapterName());
		// A filled RTB ad shows as one WebView inside the banner.
		assertEquals(1, find(adView, WebView.class).size());
		// The request names the unit and the banner format after the media key.
		assertTrue(requests("/rtb/ad").get(0).startsWith("/rtb/ad?media_key=demo-media-key&adunit_id=1001&adformat=banner&"));
	}

	@Test
	public void bannerFallsOverToTheHouseAdWhenTheRtbAdHasNoFill() {
		// 1002's RTB ad has no fill: the first adapter fails, reported as adapterFailed, and
		// mediation moves on to the house adapter, admixer.
		AdView adView = showBanner(activity, "1002", events);
		events.waitFor("received:admixer");

		assertEquals("[adapterFailed, received:admixer]", events.list.toString());
		assertEquals(1, find(adView, WebView.class).size());
		assertTrue(requests("/house/ad").get(0).startsWith("/house/ad?media_key=demo-media-key&adunit_id=1002&"));
	}

	@Test
	public void bannerWithNoFillFailsAndTriesAgainAfterSevenSeconds() {
		// 1003 has no fill from either adapter, so two adapter failures come before the banner's
		// own no-fill failure.
		showBanner(activity, "1003", events);
		events.waitFor("failed:" + AdMixer.AX_ERR_NO_FILL);
		assertEquals("[adapterFailed, adapterFailed, failed:" + AdMixer.AX_ERR_NO_FILL + "]", events.list.toString());

		// Counted from the failure: after 6.9 s there is no new request, and 0.2 s more brings the
		// retry's RTB request, which brackets the seven-second delay.
		idle(6900);
		assertEquals(1, requests("/rtb/ad").size());
		idle(200);
		waitFor(() -> requests("/rtb/ad").size() == 2);
	}

	@Test
	public void bannerFailsAtOnceWhenTheAdsComeWithoutTheirPage() {
		// The RTB and the house ad of 1005 both lack their html: each adapter fails without
		// waiting for the load timeout.
		long start = SystemClock.uptimeMillis();
		showBanner(activity, "1005", events);
		events.waitFor("failed:" + AdMixer.AX_ERR_NO_FILL);
		// SystemClock here reads the looper clock that waitFor advances, so the 10 s bound is on
		// simulated time, not real time.
		assertTrue(SystemClock.uptimeMillis() - start < 10000);
		assertEquals("[adapterFailed, adapterFailed, failed:" + AdMixer.AX_ERR_NO_FILL + "]", events.list.toString());
	}

	@Test
	public void bannerRefreshesAtItsIntervalAndStopsWhilePausedOrHidden() {
		AdView adView = showBanner(activity, "1001", events);
		events.waitFor("received:admixerrtb");

		// The configuration's refresh interval is 30 s.
		idle(29000);
		// One second short of the interval, still only the first request.
		assertEquals(1, requests("/rtb/ad").size());
		// Past 30 s the refresh brings a second ad, and it replaces the old one rather than
		// stacking: there is still one AXAdView.
		idle(1100);
		waitFor(() -> events.list.size() == 2);
		assertEquals(1, find(adView, AXAdView.class).size());

		// While paused, 60 s pass with no refresh, so the count stays at two.
		adView.onPause();
		idle(60000);
		assertEquals(2, requests("/rtb/ad").size());
		// Resuming requests an ad again, the third event.
		adView.onResume();
		waitFor(() -> events.list.size() == 3);

		// showNextAdView forces a load outside the refresh schedule.
		adView.showNextAdView();
		waitFor(() -> events.list.size() == 4);

		// Hiding the window stops refreshes just as onPause does, and making it visible again
		// restarts them.
		adView.dispatchWindowVisibilityChanged(View.GONE);
		idle(60000);
		assertEquals(4, requests("/rtb/ad").size());
		adView.dispatchWindowVisibilityChanged(View.VISIBLE);
		waitFor(() -> events.list.size() == 5);

		// Overrides the configured interval in seconds: with 5, the next refresh comes about 5 s
		// after the forced ad, inside the 5.1 s idle.
		adView.testReloadAdInterval = 5;
		adView.showNextAdView();
		waitFor(() -> events.list.size() == 6);
		idle(5100);
		waitFor(() -> events.list.size() == 7);

		((ViewGroup) adView.getParent()).removeView(adView);
		assertNull(adView.getCurrentAdapterName());
		assertEquals(0, find(adView, AXAdView.class).size());
	}

	@Test
	public void bannerAnimatesTheChangeAndKeepsItsHeightWithNoAd() {
		AdView adView = showBanner(activity, "1001", events);
		adView.setAdAnimation(AdView.AdAnimation.LeftSlide);
		events.waitFor("received:admixerrtb");
		// Gives the first ad time to lay out before it is replaced.
		idle(100);

		adView.showNextAdView();
		waitFor(() -> events.list.size() == 2);
		// On a change the new ad is an AXAdView and the outgoing one is represented by an
		// ImageView; with LeftSlide both get a TranslateAnimation.
		AXAdView incoming = find(adView, AXAdView.class).get(0);
		ImageView outgoing = find(adView, ImageView.class).get(0);
		assertTrue(shadowOf(incoming).getAnimations().get(0) instanceof TranslateAnimation);
		assertTrue(shadowOf(outgoing).getAnimations().get(0) instanceof TranslateAnimation);

		// With Circle the incoming view gets a CircleAnimation instead.
		adView.setAdAnimation(AdView.AdAnimation.Circle);
		adView.showNextAdView();
		waitFor(() -> events.list.size() == 3);
		assertTrue(shadowOf(find(adView, AXAdView.class).get(0)).getAnimations().get(0) instanceof CircleAnimation);
		// Runs out the animation time before the next banner is built.
		idle(1100);

		// 1003 never fills; with alwaysShowAdView the banner keeps 50 dp of height instead of
		// collapsing.
		AdView empty = showBanner(activity(), "1003", new Events());
		empty.setAlwaysShowAdView(true);
		idle(100);
		assertEquals(DisplayUtil.dpToPx(activity, 50), empty.getHeight());
	}

	@Test
	public void tapOnTheBannerLogsTheClickAndItsNavigationOpensTheLanding() {
		// The landing intent resolves to a browser activity, so opening it starts that component.
		Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/rtb-landing"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(landing, browser);

		AdView adView = showBanner(activity, "1001", events);
		events.waitFor("received:admixerrtb");
		idle(100);
		// The first tap lands on the banner and counts as the ad's click.
		tap(adView);

		events.waitFor("clicked:admixerrtb");
		waitFor(() -> requests("/click").size() == 1);
		// The click log names the unit, the adapter and the format, in that order.
		assertEquals("/click?media_key=demo-media-key&adunit_id=1001&adapter=admixerrtb&adformat=banner", requests("/click").get(0));

		// Robolectric's WebView has no size, so the touch goes to it straight.
		WebView webView = find(adView, WebView.class).get(0);
		// The touch arms the WebView, so the next navigation counts as the user's, is opened
		// outside and returns true.
		tap(webView);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/rtb-landing"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://example.com/rtb-landing", opened.getDataString());
		assertEquals("com.example.browser", opened.getComponent().getPackageName());
		// A navigation with no touch before it is the page's own.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/rtb-landing"));
	}

	@Test
	public void tapCountsWhereTheAdSitsInTheBanner() {
		AdMixer.registerAdapter("myadapter", MyAdapter.class.getName());
		AdView adView = showBanner(activity, "1004", events);
		events.waitFor("received:myadapter");
		idle(100);
		// The app's 100x50 ad sits in the middle of the banner, away from its left edge.
		int[] banner = new int[2];
		int[] ad = new int[2];
		adView.getLocationInWindow(banner);
		// The plain View is MyAdapter's 100x50 ad; matching the class exactly skips the SDK's own
		// View subclasses.
		find(adView, View.class).stream().filter(v -> v.getClass() == View.class).findFirst().get().getLocationInWindow(ad);
		assertTrue(ad[0] - banner[0] > 10);

		// A tap at (10, 10) of the banner falls left of the ad and produces no event.
		tap(adView, 10, 10);
		assertEquals("[received:myadapter]", events.list.toString());
		// (90, 40) inside the 100x50 ad, shifted by the ad's offset in the banner, counts as a
		// click.
		tap(adView, ad[0] - banner[0] + 90, ad[1] - banner[1] + 40);
		assertEquals("[received:myadapter, clicked:myadapter]", events.list.toString());
	}

	@Test
	public void houseBannerClickIsReportedToTheHouseClickUrl() {
		AdView adView = showBanner(activity, "1002", events);
		events.waitFor("received:admixer");
		WebView webView = find(adView, WebView.class).get(0);
		// Tap first so the navigation below counts as the user's.
		tap(webView);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/house-landing"));
		waitFor(() -> requests("/house/click").size() == 1);
		// A banner's house click report carries fullscreen=0 and the house ad id of its unit.
		assertTrue(requests("/house/click").get(0).contains("adunit_id=1002&fullscreen=0&adformat=banner&hads_id=h-1002"));
	}

	static void tap(View view) {
		// Defaults to the point (10, 10) inside the view.
		tap(view, 10, 10);
	}

	/**
	 * Down, then up 50 ms later at the same point, both dispatched to the view itself.
	 */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
