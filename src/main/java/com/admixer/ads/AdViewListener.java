package com.admixer.ads;

/**
 * @see AdView
 */
public interface AdViewListener {
    /**
     * 광고를 불러오는데 성공했을 때 콜백됩니다.
     * @param adapterName 성공한 Adapter ID
     * @param adView 성공한 AdView
     * @see AdView
     */
    void onReceivedAd(String adapterName, AdView adView);

    /**
     * 광고를 불러오는데 실패했을 때 콜백됩니다.
     * @param errorCode 에러 코드
     * @param message 에러 메시지
     * @param adView 실패한 AdView
     */
    void onFailedToReceiveAd(int errorCode, String message, AdView adView);

    /**
     * 사용자가 불러온 광고를 클릭했을 때 콜백됩니다.
     * @param adapterName 클릭한 광고의 Adapter ID
     * @param adView 클릭한 AdView
     */
    void onClickedAd(String adapterName, AdView adView);
}
