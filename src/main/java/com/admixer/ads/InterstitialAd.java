package com.admixer.ads;

import android.app.Activity;
import android.content.Context;

/**
 *
 * 전면형 광고서비스를 Admixer에서 진행할 경우에 사용되는 객체입니다.
 * 사용하기 위해서는 설정 초기화가 필요합니다.
 * 호출은 2가지 함수로 나눠져 있습니다. => loadInterstitial / showInterstitial
 * loadInterstitial()을 호출하면 로딩이 실행되고, 완료가 되었을 때 콜백이 옵니다. => onInterstitialAdReceived
 * => 이 때부터 showInterstitial()을 호출할 수 있습니다. 로딩이 완료되기 전에 호출하면 전면광고는 보이지 않습니다.
 */

public class InterstitialAd implements InterstitialAdListener {
	/**
	 * Set when an ad arrives and cleared by showInterstitial, so each loaded ad can be shown once.
	 */
	public boolean hasInterstitial = false;
	InterstitialAdView adView;
	InterstitialAdListener listener;
	public boolean isLoadOnly = false;

	public InterstitialAd(Context context) {
		this.adView = new InterstitialAdView(context);
		this.adView.setAdViewListener(this);
	}

	public void setInterstitialAdListener( InterstitialAdListener listener ) {
		this.listener = listener;
	}

	/**
	 * Loads with isLoadOnly false. In this mode showInterstitial always returns false.
	 */
	public void startInterstitial() {
		isLoadOnly = false;
		adView.startLoad(false);
	}

	public void stopInterstitial() {
		adView.stop();
	}

	public void loadInterstitial() {
		isLoadOnly = true;
		adView.startLoad(true);
	}

	/**
	 * Needs loadInterstitial first and a received ad. Otherwise it returns false without calling
	 * the view.
	 */
	public boolean showInterstitial() {
		if( !isLoadOnly ) return false;

		if( !hasInterstitial ) return false;

		hasInterstitial = false;
		return adView.show();
	}

	public void closeInterstitial() {
		if( adView != null ) {
			adView.close();
		}
	}

	public void onDestroy() {
		stopInterstitial();
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
		adView.setAdInfo(adInfo, activity);
	}

	/**
	 * Adapter 이름 취득
	 * @return String:Adapter 이름
	 */
	public String getCurrentAdapterName() {
		return adView.getCurrentAdapterName();
	}

	/**
	 * 로딩중인 Adapter 이름 취득
	 * @return String:Adapter 이름
	 */
	public String getLoadingAdapterName() {
		return adView.getLoadingAdapterName();
	}

	@Override
	public void onInterstitialAdReceived(String adapterId, InterstitialAd interstitialAd) {
		// Set before the listener runs, so showInterstitial works from inside
		// onInterstitialAdReceived.
		hasInterstitial = true;

		if( listener != null ) 
			listener.onInterstitialAdReceived(adapterId, this);
	}

	@Override
	public void onInterstitialAdFailedToReceive(int errorCode, String message, InterstitialAd interstitialAd) {
		// Failure and close both stop the view before the listener is told.
		stopInterstitial();

		if( listener != null )
			listener.onInterstitialAdFailedToReceive(errorCode, message, this);
	}

	@Override
	public void onInterstitialAdClosed(InterstitialAd interstitialAd) {
		stopInterstitial();

		if( listener != null )
			listener.onInterstitialAdClosed(this);
	}

	@Override
	public void onInterstitialAdShown(String adapterId, InterstitialAd interstitialAd) {
		if( listener != null )
			listener.onInterstitialAdShown(adapterId, this);

	}

	@Override
	public void onLeftClicked(String adapterId, InterstitialAd interstitialAd ) {
		if( listener != null )
			listener.onLeftClicked(adapterId, this);
	}

	@Override
	public void onRightClicked(String adapterId, InterstitialAd interstitialAd ) {
		if( listener != null )
			listener.onRightClicked(adapterId, this);
	}
}
