/*
 * Sets up AdMixer with two adunit ids, puts a banner at the foot of a RelativeLayout and loads a
 * popup interstitial that is shown as soon as it arrives. Each listener callback logs a line, and
 * three of them set the public flags that ExampleRunner polls while it idles the main looper.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.ads.AdViewListener;
import com.admixer.ads.InterstitialAd;
import com.admixer.ads.InterstitialAdListener;
import com.admixer.ads.PopupInterstitialAdOption;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An app's screen with a banner at its foot and a popup interstitial shown once it has arrived.
 */
public class ExampleActivity extends Activity implements AdViewListener, InterstitialAdListener {
	/**
	 * Set only from the listener callbacks below and never reset, so each one tells whether its
	 * event has happened at least once.
	 */
	public boolean bannerReceived;
	public boolean interstitialReceived;
	public boolean interstitialShown;
	InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both adunit ids used below are listed here; BaseAdView.startLoad fails a view with
		// AX_ERR_ADUNIT when its adunit is not among the manager's adUnitIds.
		AdMixer.init(this, "demo-media-key", new ArrayList<>(Arrays.asList("1001", "2001")));
		AdMixer.setTagForChildDirectedTreatment(AdMixer.AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);

		AdView adView = new AdView(this);
		// The activity given here is kept by BaseAdView and handed to each adapter's load.
		adView.setAdInfo(new AdInfo("1001"), this);
		adView.setAdViewListener(this);
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With MATCH_PARENT width and WRAP_CONTENT height, this rule lays the banner as a strip
		// along the bottom edge.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(adView, params);
		setContentView(layout);

		PopupInterstitialAdOption option = new PopupInterstitialAdOption();
		option.setButtonLeft("Close", "#575757");
		option.setButtonRight("Quit", "#3366FF");
		AdInfo interstitialInfo = new AdInfo("2001");
		// For the Popup type, InterstitialAdView.canLoadAdapter passes over any adapter whose
		// canPopupAd() is false.
		interstitialInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdInfo(interstitialInfo, this);
		interstitialAd.setInterstitialAdListener(this);
		// Only starts the load; showing waits for onInterstitialAdReceived.
		interstitialAd.loadInterstitial();
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy, while the activity is still in place.
		interstitialAd.onDestroy();
		super.onDestroy();
	}

	public void onReceivedAd(String adapterName, AdView adView) {
		System.out.println("[app] banner onReceivedAd: " + adapterName);
		bannerReceived = true;
	}

	/**
	 * A failed banner leaves bannerReceived false, so ExampleRunner keeps waiting until its 10 s
	 * run out.
	 */
	public void onFailedToReceiveAd(int errorCode, String message, AdView adView) {
		System.out.println("[app] banner onFailedToReceiveAd: " + errorCode + " " + message);
	}

	public void onClickedAd(String adapterName, AdView adView) {
		System.out.println("[app] banner onClickedAd: " + adapterName);
	}

	public void onInterstitialAdReceived(String adapterId, InterstitialAd ad) {
		System.out.println("[app] interstitial onInterstitialAdReceived: " + adapterId);
		interstitialReceived = true;
		// Shown at once on arrival; interstitialShown is set only when onInterstitialAdShown comes
		// back, which is why received and shown are separate flags.
		ad.showInterstitial();
	}

	public void onInterstitialAdFailedToReceive(int errorCode, String message, InterstitialAd ad) {
		System.out.println("[app] interstitial onInterstitialAdFailedToReceive: " + errorCode + " " + message);
	}

	public void onInterstitialAdClosed(InterstitialAd ad) {
		System.out.println("[app] interstitial onInterstitialAdClosed");
	}

	public void onInterstitialAdShown(String adapterId, InterstitialAd ad) {
		System.out.println("[app] interstitial onInterstitialAdShown: " + adapterId);
		interstitialShown = true;
	}

	public void onLeftClicked(String adapterId, InterstitialAd ad) {
		System.out.println("[app] interstitial onLeftClicked: " + adapterId);
	}

	public void onRightClicked(String adapterId, InterstitialAd ad) {
		System.out.println("[app] interstitial onRightClicked: " + adapterId);
	}
}
