package com.admixer.ads;

/**
 * @see InterstitialAd
 */
public interface InterstitialAdListener {
	/**
	 * 광고를 불러오는데 성공했을 때 콜백됩니다.
	 * @param adapterId 성공한 Adapter ID
	 * @param interstitialAd 성공한 전면형 광고객체
	 * @see InterstitialAd
	 */
	void onInterstitialAdReceived( String adapterId, InterstitialAd interstitialAd );
	
	/**
	 * 광고를 불러오는데 실패했을 때 콜백됩니다.
	 * @param errorCode 에러 코드
	 * @param message 에러 메시지
	 * @param interstitialAd 실패한 전면형 광고객체
	 */
	void onInterstitialAdFailedToReceive(int errorCode, String message, InterstitialAd interstitialAd);
	
	/**
	 * 전면형 광고가 닫혔을 때
	 * @param interstitialAd 닫힌 전면형 광고객체
	 */
	void onInterstitialAdClosed(InterstitialAd interstitialAd);
	
	/**
	 * 전면형 광고가 화면을 차지했을 때 리턴됩니다. 
	 * @param adapterId 전면형 광고가 화면을 차지한 어댑터의 ID
	 * @param interstitialAd 이벤트 발생시킨 전면형 광고객체
	 */
	void onInterstitialAdShown( String adapterId, InterstitialAd interstitialAd );
	
	/**
	 * 팝업형 전면광고에서 LEFT_BUTTON이 눌리면 해당 메소드가 호출된다.
	 */
	void onLeftClicked( String adapterId, InterstitialAd interstitialAd );
	
	/**
	 * 팝업형 전면광고에서 RIGHT_BUTTON이 눌리면 해당 메소드가 호출된다.
	 */
	void onRightClicked( String adapterId, InterstitialAd interstitialAd );
}
