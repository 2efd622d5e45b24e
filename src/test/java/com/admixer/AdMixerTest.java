/*
 * Checks the public AdMixer entry points against the test ad server: how init filters adunit ids
 * and asks for their configuration, app-registered adapters and the extras handed to them, the
 * child-directed tag sent as coppa on each ad request, and which browser opens a landing page.
 * Every test begins with reset, so the SDK's static lists and tag from earlier tests don't leak
 * in. Waits go through waitFor, which advances the main looper until a condition holds or five
 * real seconds pass.
 */
package com.admixer;

import static com.admixer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.ads.InterstitialAd;
import com.admixer.common.AdConfigManager;
import com.admixer.core.AXAdView;
import com.admixer.core.UrlOpener;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdMixerTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The manager that init fills; the tests read its adUnitIds and configuration values directly.
	 */
	AdConfigManager configManager = AdConfigManager.getInstance();
	/**
	 * Records the listener callbacks as strings such as received:myadapter, in arrival order.
	 */
	Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// Needed before each test because init's adunit list, the coppa tag and the preferred
		// browsers are static and outlive a test.
		reset();
	}

	@Test
	public void initKeepsTheAdunitsAndAsksForTheirConfiguration() {
		// The repeated 1001 is dropped and first-seen order is kept, so three ids become [1001,
		// 1002].
		AdMixer.init(app, MEDIA_KEY, list("1001", "1002", "1001"));
		assertEquals(list("1001", "1002"), configManager.adUnitIds);

		// The configuration isn't ready when init returns, so the looper is advanced until the
		// manager reports it initialized.
		waitFor(configManager::isInitialized);
		// The kept ids go out comma-joined after the media key; the trailing & shows more
		// parameters follow.
		assertTrue(requests("/config").get(0).startsWith("/config?media_key=demo-media-key&adunit_ids=1001,1002&"));
		// 30000 ms and a width of 320 are the values the test server's configuration gives these
		// units.
		assertEquals(30000, configManager.getRefreshInterval("1001"));
		assertEquals(320, configManager.getWidth("1002"));
	}

	@Test
	public void initWithAnEmptyKeyOrListChangesNothingAndANonNumericIdStopsBeforeTheRequest() {
		// An empty media key here and an empty list on the next line each make init store nothing.
		AdMixer.init(app, "", list("1001"));
		AdMixer.init(app, MEDIA_KEY, list());
		assertEquals(list(), configManager.adUnitIds);

		// Ids are kept only up to the first non-numeric one: 1001 stays, 12a ends the scan and
		// 1002 is never reached.
		AdMixer.init(app, MEDIA_KEY, list("1001", "12a", "1002"));
		assertEquals(list("1001"), configManager.adUnitIds);
		// Even with 1001 kept, no configuration request goes out once a bad id has ended init.
		idle(100);
		assertEquals(list(), server.requests);
	}

	@Test
	public void registeredAdapterServesTheAdunitsThatNameIt() {
		// The adapter is named by its class name, so the SDK creates it by name when a
		// configuration lists myadapter.
		AdMixer.registerAdapter("myadapter", MyAdapter.class.getName());
		// The built-in names keep their own adapters.
		AdMixer.registerAdapter(AdMixer.ADAPTER_ADMIXER, MyAdapter.class.getName());
		// 1004's configuration names myadapter; 1001's names the RTB adapter.
		init(MEDIA_KEY, "1001", "1004");
		Activity activity = activity();

		AdView adView = showBanner(activity, "1004", events);
		events.waitFor("received:myadapter");
		assertEquals("myadapter", adView.getCurrentAdapterName());

		// 1001 is still served by the RTB adapter, whose single AXAdView shows the registration
		// under the built-in name took no effect.
		AdView rtb = showBanner(activity(), "1001", events);
		events.waitFor("received:admixerrtb");
		assertEquals(1, find(rtb, AXAdView.class).size());
	}

	@Test
	public void adapterExtrasReachTheirAdapter() throws JSONException {
		AdMixer.registerAdapter("myadapter", MyAdapter.class.getName());
		init(MEDIA_KEY, "1004");
		Activity activity = activity();
		AdView adView = new AdView(activity);
		AdInfo adInfo = new AdInfo("1004");
		// Extras are kept per adapter name; the red entry under other must not reach myadapter.
		adInfo.setAdapterAdInfo("myadapter", "color", "blue");
		adInfo.setAdapterAdInfo("other", "color", "red");
		adView.setAdInfo(adInfo, activity);
		adView.setAdViewListener(events);
		activity.setContentView(adView);
		events.waitFor("received:myadapter");

		// Only myadapter's own extras arrive, as a JSON object with one key.
		assertEquals("{\"color\":\"blue\"}", MyAdapter.lastExtras.toString());
		// keyInfo comes from 1004's configuration on the server, not from AdInfo.
		assertEquals("my-app-id", MyAdapter.lastKeyInfo.getString("app_id"));
	}

	@Test
	public void childDirectedTagGoesOutAsCoppaOnEachAdRequest() {
		init(MEDIA_KEY, "2001");
		loadInterstitial();
		// With no tag set, reset having left it at -1, coppa is sent with an empty value.
		assertTrue(requests("/rtb/ad").get(0).endsWith("&coppa="));

		AdMixer.setTagForChildDirectedTreatment(AdMixer.AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
		// 2 is not an accepted value and is ignored, so the earlier TRUE, read back as 1, stays.
		AdMixer.setTagForChildDirectedTreatment(2);
		assertEquals(1, AdMixer.getTagForChildDirectedTreatment());
		loadInterstitial();
		assertTrue(requests("/rtb/ad").get(1).endsWith("&coppa=1"));

		// 0 is accepted and replaces 1.
		AdMixer.setTagForChildDirectedTreatment(0);
		loadInterstitial();
		assertTrue(requests("/rtb/ad").get(2).endsWith("&coppa=0"));
	}

	@Test
	public void landingOpensInTheFirstInstalledPreferredBrowserElseInTheFirstThatResolvesIt() {
		String url = "http://example.com/landing";
		ResolveInfo resolver = new ResolveInfo();
		resolver.activityInfo = new ActivityInfo();
		resolver.activityInfo.packageName = "com.example.viewer";
		resolver.activityInfo.name = "com.example.viewer.Main";
		// A viewer that resolves the landing intent, used when no preferred browser is installed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), resolver);

		// com.example.missing isn't installed, so the opener falls back to the resolving activity
		// and targets its component.
		AdMixer.setBrowser(list("com.example.missing"));
		assertTrue(UrlOpener.openUrl(app, url));
		assertEquals("com.example.viewer", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		PackageInfo browser = new PackageInfo();
		browser.packageName = "com.example.browser";
		shadowOf(app.getPackageManager()).installPackage(browser);
		// Only the first call that finds the list empty counts.
		AdMixer.setBrowser(list("com.example.browser"));
		// The second setBrowser was ignored because the list already held the first call's
		// package.
		assertEquals(list("com.example.missing"), UrlOpener.preferredPackages);
		// Cleared directly so the next setBrowser is taken.
		UrlOpener.preferredPackages.clear();
		// The first preferred package is still missing but the second is installed, so the intent
		// names it by package rather than by component and carries the url as its data.
		AdMixer.setBrowser(list("com.example.missing", "com.example.browser"));
		assertTrue(UrlOpener.openUrl(app, url));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.browser", opened.getPackage());
		assertEquals(url, opened.getDataString());
	}

	/**
	 * Loads one interstitial for 2001 and returns once exactly one more /rtb/ad request is logged,
	 * so the n-th call's request sits at index n-1 of requests("/rtb/ad"); the ad is destroyed
	 * before the next call.
	 */
	void loadInterstitial() {
		int before = requests("/rtb/ad").size();
		InterstitialAd ad = new InterstitialAd(app);
		ad.setAdInfo(new AdInfo("2001"), activity());
		ad.loadInterstitial();
		waitFor(() -> requests("/rtb/ad").size() == before + 1);
		ad.onDestroy();
	}

	/**
	 * Arrays.asList alone is fixed-size; the copy gives a resizable ArrayList that compares equal
	 * to the lists the SDK holds.
	 */
	static ArrayList<String> list(String... items) {
		return new ArrayList<>(Arrays.asList(items));
	}
}
