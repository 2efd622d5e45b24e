/*
 * Plain settings holder for an ad request, read by HouseAdLoader when building request URLs.
 */
package com.admixer.core;

public class AdRequestParams {
    public String mediaKey;
    public String adUnitId;
    public String adFormat;
    public int width;
    public int height;
    public int fullscreen;
    
    public boolean useBackgroundAlpha = true;
}
