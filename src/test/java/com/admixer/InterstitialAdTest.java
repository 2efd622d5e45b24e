/*
 * Exercises InterstitialAd through load, show, close and failure, finding dialogs through
 * Robolectric's ShadowDialog and checking the callback order that Events records. Each case builds
 * a fresh InterstitialAd with interstitial, which keeps it and its AdInfo in fields so a test can
 * change options before loading. Setup registers SilentAdapter, which never answers and so lets a
 * load reach its timeout, and configures every unit the tests use, including 1999, which the
 * server gives no configuration.
 */
package com.admixer;

import static com.admixer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.InterstitialAd;
import com.admixer.ads.PopupInterstitialAdOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
	Activity activity;
	Events events = new Events();
	AdInfo adInfo;
	InterstitialAd ad;

	@Before
	public void setUp() throws Exception {
		reset();
		// Registered before init, so configurations that name silent can use it.
		AdMixer.registerAdapter("silent", SilentAdapter.class.getName());
		// 1001 is left out here on purpose; one test relies on it being unknown.
		init(MEDIA_KEY, "1002", "1003", "2001", "2002", "2003", "2004", "1999");
		activity = activity();
	}

	/**
	 * The listener is set after the AdInfo, before any load.
	 */
	InterstitialAd interstitial(String adunitId) {
		adInfo = new AdInfo(adunitId);
		ad = new InterstitialAd(activity);
		ad.setAdInfo(adInfo, activity);
		ad.setInterstitialAdListener(events);
		return ad;
	}

	Dialog shownDialog() {
		// The most recent dialog; it must be on screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void loadedInterstitialShowsAndItsCloseButtonClosesIt() {
		interstitial("2001").loadInterstitial();
		events.waitFor("received:admixerrtb");
		// Once an ad is received, the current and the loading adapter are both the RTB adapter.
		assertEquals("admixerrtb", ad.getCurrentAdapterName());
		assertEquals("admixerrtb", ad.getLoadingAdapterName());

		// showInterstitial succeeds once; a second call while the ad is shown returns false.
		assertTrue(ad.showInterstitial());
		assertFalse(ad.showInterstitial());
		Dialog dialog = shownDialog();
		assertEquals("[received:admixerrtb, shown:admixerrtb]", events.list.toString());

		// The ImageButton is the interstitial's close icon.
		find(dialog.getWindow().getDecorView(), ImageButton.class).get(0).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[received:admixerrtb, shown:admixerrtb, closed]", events.list.toString());
		// Closing clears the current adapter.
		assertNull(ad.getCurrentAdapterName());
	}

	@Test
	public void startInterstitialShowsOnArrivalAndTheBackKeyCloses() {
		// startInterstitial shows the ad as soon as it arrives, so a later showInterstitial finds
		// nothing to show.
		interstitial("2001").startInterstitial();
		events.waitFor("shown:admixerrtb");
		assertFalse(ad.showInterstitial());

		shownDialog().onBackPressed();
		// Lets the close post its callback before the list is checked.
		idle(10);
		assertEquals("[received:admixerrtb, shown:admixerrtb, closed]", events.list.toString());
	}

	@Test
	public void stopCloseAndDestroyEndTheAdWithoutCallbacks() {
		interstitial("2001").startInterstitial();
		events.waitFor("shown:admixerrtb");
		// closeInterstitial hides the dialog but adds no closed event, as the list check below
		// shows.
		ad.closeInterstitial();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		interstitial("2001").loadInterstitial();
		// Stopped right after the load starts, no received event arrives even after a second.
		ad.stopInterstitial();
		idle(1000);
		assertEquals("[received:admixerrtb, shown:admixerrtb]", events.list.toString());

		// The same object can load again after stopping; onDestroy then leaves nothing to show.
		ad.loadInterstitial();
		events.waitFor("received:admixerrtb");
		ad.onDestroy();
		assertFalse(ad.showInterstitial());
		assertNull(ad.getCurrentAdapterName());
	}

	@Test
	public void failedLoadsReportTheirErrorCode() {
		// No adapter fills 1003; 1999 was given to init but has no configuration.
		interstitial("1003").loadInterstitial();
		events.waitFor("failed:" + AdMixer.AX_ERR_NO_FILL);
		interstitial("1999").loadInterstitial();
		// has rather than waitFor: the configuration error is reported during loadInterstitial
		// itself.
		assertTrue(events.has("failed:" + AdMixer.AX_ERR_CONFIG_FAIL));
		// 1001 was not given to init in this setup, which yields the adunit error, also reported
		// at once.
		interstitial("1001").loadInterstitial();
		assertTrue(events.has("failed:" + AdMixer.AX_ERR_ADUNIT));
		// The house adapter can't serve popups, and it is all that 2002 has.
		interstitial("2002");
		adInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup);
		ad.loadInterstitial();
		assertTrue(events.has("failed:" + AdMixer.AX_ERR_NO_ADAPTER));

		// A media key the server doesn't know: the configuration fails and the SDK is not initialized.
		AdMixer.init(activity, "unknown-key", new ArrayList<>(Arrays.asList("2001")));
		interstitial("2001").loadInterstitial();
		// The configuration answer for the unknown key arrives later, so this error is waited for.
		events.waitFor("failed:" + AdMixer.AX_ERR_INIT);
	}

	@Test
	public void popupShowsItsButtonsAndTheRightOneCloses() {
		PopupInterstitialAdOption option = new PopupInterstitialAdOption();
		option.setButtonLeft("Later", "#FFCC00");
		option.setButtonRight("Install", "#3366FF");
		// With the back key disabled, onBackPressed below leaves the dialog up.
		option.setDisableBackKey(true);
		interstitial("2001");
		adInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);
		ad.startInterstitial();
		events.waitFor("shown:admixerrtb");

		Dialog dialog = shownDialog();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// The buttons come left first, then right, in the dialog's view tree.
		List<Button> buttons = find(dialog.getWindow().getDecorView(), Button.class);
		assertEquals("Later", buttons.get(0).getText().toString());
		assertEquals("Install", buttons.get(1).getText().toString());

		buttons.get(1).performClick();
		assertFalse(dialog.isShowing());
		// The right button reports its click before the closed event.
		assertEquals("[received:admixerrtb, shown:admixerrtb, right:admixerrtb, closed]", events.list.toString());
	}

	@Test
	public void popupLeftButtonClosesToo() {
		PopupInterstitialAdOption option = new PopupInterstitialAdOption();
		option.setButtonLeft("Close", "#575757");
		interstitial("2001");
		adInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);
		ad.startInterstitial();
		events.waitFor("shown:admixerrtb");

		List<Button> buttons = find(shownDialog().getWindow().getDecorView(), Button.class);
		// Only the left button was set, so the dialog holds a single Button.
		assertEquals(1, buttons.size());
		buttons.get(0).performClick();
		assertEquals("[received:admixerrtb, shown:admixerrtb, left:admixerrtb, closed]", events.list.toString());
	}

	@Test
	public void houseInterstitialShowsClosesAndReportsItsClick() {
		interstitial("2002").loadInterstitial();
		events.waitFor("received:admixer");
		assertTrue(ad.showInterstitial());
		Dialog dialog = shownDialog();

		WebView webView = find(dialog.getWindow().getDecorView(), WebView.class).get(0);
		// Tap first so the navigation counts as the user's click.
		AdViewTest.tap(webView);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/house-landing"));
		// A house interstitial's click is logged twice: to the house click url and to the SDK
		// click log.
		waitFor(() -> requests("/house/click").size() == 1 && requests("/click").size() == 1);
		// The house report says fullscreen=1 but still adformat=banner, while the SDK log says
		// interstitial.
		assertTrue(requests("/house/click").get(0).contains("adunit_id=2002&fullscreen=1&adformat=banner&hads_id=h-2002"));
		assertEquals("/click?media_key=demo-media-key&adunit_id=2002&adapter=admixer&adformat=interstitial", requests("/click").get(0));

		// The house interstitial closes through a Button rather than the ImageButton icon.
		find(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();
		idle(10);
		assertFalse(dialog.isShowing());
		assertEquals("[received:admixer, shown:admixer, closed]", events.list.toString());
	}

	@Test
	public void timeoutHandsOnToTheNextAdapterAndEndsInTimeoutWhenItWasTheLast() {
		interstitial("2003");
		// Timeout in seconds, so 2 s here.
		adInfo.setInterstitialTimeout(2);
		ad.loadInterstitial();
		// At 1.9 s the silent adapter is still loading.
		idle(1900);
		assertEquals("silent", ad.getLoadingAdapterName());
		// Past 2 s the load moves on to the next adapter, which fills.
		idle(200);
		events.waitFor("received:admixerrtb");

		// 2004 has nothing after silent, so the timeout ends the whole load with the timeout
		// error.
		interstitial("2004");
		adInfo.setInterstitialTimeout(2);
		ad.loadInterstitial();
		idle(2100);
		assertTrue(events.has("failed:" + AdMixer.AX_ERR_TIMEOUT));
	}

	@Test
	public void maxRetryCountBoundsTheAdaptersTriedInOneLoad() {
		interstitial("1002");
		// A limit of 1 allows one adapter per load: the RTB adapter fails with no fill and the
		// house adapter is never asked, hence no /house/ad request.
		adInfo.setMaxRetryCountInSlot(1);
		ad.loadInterstitial();
		events.waitFor("failed:" + AdMixer.AX_ERR_NO_FILL);
		assertEquals(0, requests("/house/ad").size());

		// Without the limit, the house adapter fills the same unit.
		interstitial("1002").loadInterstitial();
		events.waitFor("received:admixer");
	}

	@Test
	public void backgroundIsDimmedUnlessTurnedOffAndTheCloseButtonWaitsForTheDelay() {
		interstitial("2001").startInterstitial();
		events.waitFor("shown:admixerrtb");
		// Black at alpha 150 behind the ad.
		assertEquals(150, shownDialog().getWindow().getDecorView().getBackground().getAlpha());
		// Closed so the second case starts without a dialog on screen.
		ad.closeInterstitial();

		// Cleared so the second show is checked on its own.
		events.list.clear();
		// This media key's configuration gives 2001 a delay before the close button appears.
		init("delay-media-key", "2001");
		interstitial("2001");
		adInfo.setBackgroundAlpha(false);
		ad.startInterstitial();
		events.waitFor("shown:admixerrtb");
		Dialog dialog = shownDialog();
		// With background alpha turned off, the dim at 150 is not applied.
		assertNotEquals(150, dialog.getWindow().getDecorView().getBackground().getAlpha());
		ImageButton close = find(dialog.getWindow().getDecorView(), ImageButton.class).get(0);
		// The close button stays invisible until somewhere between 2.9 s and 3.1 s after the ad
		// shows.
		assertEquals(View.INVISIBLE, close.getVisibility());
		idle(2900);
		assertEquals(View.INVISIBLE, close.getVisibility());
		idle(200);
		assertEquals(View.VISIBLE, close.getVisibility());
	}
}
