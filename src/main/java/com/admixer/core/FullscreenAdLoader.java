/*
 * Fetches a fullscreen ad from the ad server and renders its HTML in FullscreenWebView pages,
 * reporting progress through the inherited dispatcher. requestAd builds the query and runs an
 * AdRequestCommand. Its completion is routed by tag 1 to onRequestCompleted, which creates the
 * first page and loads the response's html. Each page's WebViewClient moves it from Init through
 * Loading to Loaded, and once no page is Loading the loader sends event type 1 code 0, guarded by
 * allLoaded. Errors send type 1 with code 1 for the request or code 2 for a WebView, and a
 * navigation that follows a touch sends type 2 with the URL. When fullscreen is 1, setAdSize and
 * setContainerRect must be called before any HTML loads, because loadHtml and getScale read both
 * rects.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtil;
import com.admixer.common.command.AdRequestCommand;
import com.admixer.common.command.Command;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class FullscreenAdLoader extends EventDispatcher implements Command.OnCommandCompletedListener
{
    /**
     * Guards requestAd against running twice until stop resets it.
     */
    boolean started = false;
    Context context;
    InterstitialOptions adConfig;
    /**
     * Ad size in px, copied in setAdSize and read by requestAd, loadHtml and getScale.
     */
    Rect adSize;
    /**
     * Area the ad is scaled to fit; only getScale reads it.
     */
    Rect containerRect;
    AdRequestCommand request = null;
    /**
     * Last JSON result, replaced on each successful request and on each getWebView load.
     */
    JSONObject response;
    /**
     * Set from the response's dsp_name field; if it is missing, the load fails.
     */
    String dspName;
    /**
     * Set once a page outcome has been reported, so later page finishes don't report the load
     * again; stop clears it.
     */
    boolean allLoaded;

    /**
     * Init until loadHtml runs, Loading while the WebView works, Loaded after it finishes or
     * fails.
     */
    enum PageState {
        Init,
        Loading,
        Loaded;
    }

    /**
     * Pairs a page's WebView with its state; findPage maps a callback's view back to this entry.
     */
    class PageEntry
    {
        FullscreenWebView webView;
        PageState state;
    }
    /**
     * Pages in creation order; getWebView indexes into it and stop empties it.
     */
    ArrayList<PageEntry> pages = new ArrayList<PageEntry>();

    public FullscreenAdLoader(Context context, InterstitialOptions adConfig)
    {
        this.adConfig = adConfig;
        this.context = context;
    }

    /**
     * Keeps a copy, so later changes to the caller's Rect don't reach this loader. For fullscreen
     * 0, each side grows to the configured dp size in px, with left and top fixed. E.g. 300x200 px
     * with a configured width of 320 px becomes 320x200. Sides that are already larger stay as
     * they are.
     */
    public void setAdSize(Rect adSize) {
        if(adSize == null) {
            this.adSize = null;
        } else {
            this.adSize = new Rect(adSize);
            if(adConfig.fullscreen == 0) {
                // Config sizes are in dp, so they are converted before comparing with the px rect.
                int adWidth = DisplayUtil.dpToPx(context, adConfig.width);
                int adHeight = DisplayUtil.dpToPx(context, adConfig.height);

                if(this.adSize.width() < adWidth) {
                    this.adSize.set(this.adSize.left, this.adSize.top, this.adSize.left + adWidth, this.adSize.bottom);
                }
                if(this.adSize.height() < adHeight) {
                    this.adSize.set(this.adSize.left, this.adSize.top, this.adSize.right, this.adSize.top + adHeight);
                }
            }
        }
    }

    /**
     * Stores a copy, or null; getScale and a fullscreen 1 loadHtml need it set.
     */
    public void setContainerRect(Rect containerRect) {
        if(containerRect == null) {
            this.containerRect = null;
        } else {
            this.containerRect = new Rect(containerRect);
        }
    }

    /**
     * Builds the request URL from config, device and ad-tracking state, then starts the command,
     * whose result comes back through onCommandCompleted. It returns at once if a request is
     * already started.
     */
    public void requestAd() {

        if(started) {
            return;
        }
        started = true;

        StringBuilder param = new StringBuilder(Constants.AD_REQUEST_URL);
        param.append("?media_key=" + adConfig.mediaKey);
        param.append("&adunit_id=" + adConfig.adUnitId);
        param.append("&adformat=" + adConfig.adFormat);
        param.append("&fullscreen=" + adConfig.fullscreen);
        param.append("&platform=android");
        param.append("&os=android");
        param.append("&os_ver=" + Constants.getOsVersion());
        param.append("&sdk_ver=2.1.3");
        param.append("&network=" + Constants.getNetworkType(context));
        param.append("&lang=" + Locale.getDefault().getLanguage());
        param.append("&model=" + Constants.getDeviceModel());

        // Only fullscreen 1 sends fullscreen_type: basic for the Basic ad type, popup for any
        // other.
        if(adConfig.fullscreen == 1) {
            if(adConfig.adType.equals(InterstitialOptions.AdType.Basic)) {
                param.append("&fullscreen_type=basic");
            } else {
                param.append("&fullscreen_type=popup");
            }
        }

        // Width and height are sent in dp and truncated by the int cast, so 320.7 becomes 320.
        if(adSize != null) {
            param.append("&width=" + (int)DisplayUtil.pxToDp(context, adSize.width()));
            param.append("&height=" + (int)DisplayUtil.pxToDp(context, adSize.height()));
        }
        
        // adid is left out entirely when no advertising id is available.
        String adid = Constants.getAdvertisingId();
        if (adid != null) {
            param.append("&adid=" + adid);
        }

        // adid_use is 0 when the user limits ad tracking, otherwise 1.
        if (Constants.isLimitAdTrackingEnabled()) {
            param.append("&adid_use=0");
        } else {
            param.append("&adid_use=1");
        }
        
        param.append("&carrier=" + Constants.getCarrierName(context));
        param.append("&pkg_name=" + Constants.getPackageName(context));

        // A negative tag means unset and sends an empty coppa value; 0 or above is sent as is.
        int coppa = AdConfigManager.getInstance().childDirectedTreatmentTag;
        if(coppa > -1) {
            param.append("&coppa=" + coppa);
        } else {
            param.append("&coppa=");
        }

        // Tag 1 lets onCommandCompleted recognise this request's result.
        request = new AdRequestCommand(context, param.toString());
        request.setOnCommandResult(this);
        request.setTag(1);
        request.execute();
    }

    /**
     * Cancels the request, tears down all pages and drops the listener, so nothing is dispatched
     * afterwards. Does nothing if not started. The next requestAd reports its own load again.
     */
    public void stop() {
        if(!started) {
            return;
        }

        Logger.writeLog(Logger.LogLevel.Debug, "Admixer Stop Request");
        started = false;
        allLoaded = false;

        if(request != null) {
            request.cancel();
            request = null;
        }
            
        // Each WebView is blanked, stopped and given a default client, so its callbacks no longer
        // reach this loader. FullscreenWebView.stopLoading also cancels the view's click timer and
        // touch listener.
        while(pages.size() > 0) {
            PageEntry page = pages.get(0);
            pages.remove(0);
            
            page.webView.loadUrl("about:blank");
            page.webView.stopLoading();
            page.webView.setWebViewClient(null);
            page.webView = null;
        }

        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

        // A caller must call setListener again before reusing this loader.
        listener = null;
    }

    /**
     * Null until a request has succeeded.
     */
    public JSONObject getResponse() {
        return this.response;
    }

    /**
     * Throws if position is out of range. When load is set and the page is still Init, it first
     * loads the "html" field of the last response; a JSON failure is printed and the page is
     * returned unloaded.
     */
    public WebView getWebView(int position, boolean load) {

        PageEntry page = pages.get(position);
        if(load && page.state == PageState.Init) {
            // Reads the stored request, so this must follow a completed requestAd and not a stop,
            // which nulls request.
            response = request.getJsonResult();
            try {
                String html = response.getString("html");
                loadHtml(page, html);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return page.webView;
    }

    /**
     * Only tag 1 is handled; other tags are ignored.
     */
    @Override
    public void onCommandCompleted(Command command) {
        switch (command.getTag()) {
        case 1:
            onRequestCompleted();
            break;
        }
    }

    void onRequestCompleted() {
        // Error code 0 means success. If dsp_name or html is missing, or the page can't be made,
        // the load fails like a failed request.
        if(request.getErrorCode() == 0) {
            response = request.getJsonResult();

            try {
                dspName = response.getString("dsp_name");
                String html = response.getString("html");
                // createPage adds the entry to pages before loading, so the page's callbacks can
                // find it.
                PageEntry page = createPage();

                Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
                loadHtml(page, html);

            } catch (Throwable e) {
                // Catching Throwable also turns a failure inside loadHtml, such as a null adSize
                // when fullscreen is 1, into this event.
                dispatchEvent(1, 1, 0, e.toString());
            }
        } else {
            dispatchEvent(1, 1, 0, request.getFailReason());

        }
    }

    /**
     * Adds an Init page to pages and attaches a client that drives the page's state and the load
     * and click events.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    PageEntry createPage() {
        PageEntry page = new PageEntry();

        pages.add(page);
        page.state = PageState.Init;
        
        FullscreenWebView webView = new FullscreenWebView(context);
        page.webView = webView;            
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
               
                // One client exists per page, but state lives in the entry, so the view is mapped
                // back to it.
                PageEntry page = findPage(view);            
                // Later finishes, or a finish after an error, are ignored.
                if(page.state == PageState.Loaded) {
                    return;
                }

                page.state = PageState.Loaded;
                // Touches start counting as clicks only after the page has loaded.
                page.webView.enableClickDetection();
                
                // Until all pages are ready, each finish rechecks them. After that, a fullscreen 0
                // page that finishes gets the beacon call instead.
                if(!allLoaded) {

                    checkAllLoaded();
                    
                } else if(adConfig.fullscreen == 0) {

                    enableSendBeacon(view);
                }
            }

            // Marks the page done and, if nothing has been reported yet, reports a failed load
            // with code 2. Setting allLoaded here keeps a later page finish from reporting
            // success.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                PageEntry page = findPage(view);
                if(page.state == PageState.Loaded) {
                    return;
                }

                page.state = PageState.Loaded;

                if(!allLoaded) {
                    allLoaded = true;
                    dispatchEvent(1, 2, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only navigations that follow a recent touch are treated as ad clicks
                FullscreenWebView webView = (FullscreenWebView) view;
                if (webView.isClicked()) {

                    // The loader does not open the URL itself; returning true keeps the WebView
                    // from navigating.
                    dispatchEvent(2, 0, 0, url);

                    // Clearing the flag means the next navigation needs a new touch.
                    webView.resetClicked();
                    return true;
                }
                return false;
            }
        });

        return page;
    }
    
    /**
     * Calls a script function in the loaded page by loading a javascript: URL; the page must
     * define it.
     */
    void enableSendBeacon(WebView view) {
        view.loadUrl("javascript:Nas.setSendBeacon()");
    }
    
    /**
     * Prepends the size script when fullscreen is 1, marks the page Loading and loads the HTML
     * with a localhost base URL, so relative links resolve against that origin.
     */
    void loadHtml(PageEntry page, String html) {

        Logger.writeLog(Logger.LogLevel.Debug, html);

        // Fullscreen 1 injects the scaled ad size in dp as Device.width and Device.height. This
        // needs adSize and containerRect. E.g. a 600x400 px ad at scale 0.5 on density 2 gives
        // 150x100.
        if(adConfig.fullscreen == 1) {

            int adWidth = adSize.width();
            int adHeight = adSize.height();
            float scale = getScale();

            float width = DisplayUtil.pxToDp(context, (int)(adWidth * scale));
            float height = DisplayUtil.pxToDp(context, (int)(adHeight * scale));

            html = "<script type=\"text/javascript\">"
                + "Device = {}; "
                + "Device.width = " + width + ";"
                + "Device.height = " + height + ";"
                + "</script>"
                + html;
        }

        // The state is set before the load starts, so checkAllLoaded treats this page as pending
        // from now on.
        page.state = PageState.Loading;

        page.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
    }

    /**
     * Matches by identity and returns null for a view that is not in pages.
     */
    PageEntry findPage(WebView view) {
        for(int i = 0; i < pages.size(); i++) {
            PageEntry page = pages.get(i);
            if(page.webView == view) {
                return page;
            }
        }
        return null;
    }

    /**
     * Any page still Loading defers the report, but pages in Init don't block it. With two pages,
     * one Loaded and one Loading, nothing is sent until the second finishes.
     */
    void checkAllLoaded() {
        int numPages = pages.size();
        for(int i = 0; i < numPages; i ++) {
            PageEntry page = pages.get(i);
            if(page.state == PageState.Loading) {
                return;
            }
        }

        allLoaded = true;
        dispatchEvent(1, 0);
    }

    /**
     * Fits the ad inside the container along the limiting side, keeping its aspect ratio. E.g. a
     * 600x400 ad (ratio 1.5) in a 1080x1920 container (ratio 0.5625) is relatively wider, so scale
     * is 1080/600 = 1.8, and a Popup ad gets 0.85 of that, 1.53. Both rects must be set.
     */
    public float getScale() {

        int adWidth = adSize.width();
        int adHeight = adSize.height();

        float scale = 0;
        float adRatio = 1.0f * adWidth / adHeight;
        float containerRatio = 1.0f * containerRect.width() / containerRect.height();
        if(adRatio > containerRatio) {
            /* fit width */
            scale = 1.0f * containerRect.width() / adWidth;
        } else {
            /* fit height */
            scale = 1.0f * containerRect.height() / adHeight;
        }

        // Popup ads are drawn at 85% of the fitted size.
        if(adConfig.adType.equals(InterstitialOptions.AdType.Popup)) {
            scale = (float)(scale * 0.85);
        }

        return scale;
    }
}
