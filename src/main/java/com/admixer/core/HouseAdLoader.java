/*
 * Fetches a house ad for the given params and shows it in a single HouseWebView, reporting through
 * the inherited dispatcher. requestAd builds the query and runs an AdRequestCommand. Tag 1 routes
 * its completion to onRequestCompleted, which keeps hads_id, creates the page and loads the html.
 * The page's client sends event type 1 code 0 when the page finishes and code 2 on a WebView
 * error, both guarded by notified so only the first counts. A navigation that follows a touch
 * sends type 2 with the URL and also fires a click report carrying hads_id.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtil;
import com.admixer.common.command.AdRequestCommand;
import com.admixer.common.command.Command;
import com.admixer.common.command.UrlRequestCommand;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdLoader extends EventDispatcher implements Command.OnCommandCompletedListener {

    /**
     * Blocks a second requestAd until stop clears it.
     */
    boolean started = false;
    
    Context context;
    AdRequestParams adParams;
    
    AdRequestCommand request = null;
    
    Rect adSize;
    Rect containerRect;

    /**
     * Result of the last successful request; null before one completes.
     */
    JSONObject response;

    /**
     * Init lasts only briefly, since onRequestCompleted sets Loading right after createPage.
     */
    enum HousePageState {
        Init,
        Loading,
        Loaded
    }

    class HousePageEntry {
        HouseWebView webView;
        HousePageState state;
    }
    /**
     * The single page; createPage replaces it, and it stays null until a request succeeds.
     */
    HousePageEntry page;

    public HouseAdLoader(Context context, AdRequestParams adParams) {
        this.adParams = adParams;
        this.context = context;
    }

    /**
     * Copies the rect and, for fullscreen 0, grows each side up to the configured dp size in px.
     * E.g. 300x200 px with a configured width of 320 px becomes 320x200.
     */
    public void setAdSize(Rect adSize) {
        if(adSize == null) {
            this.adSize = null;
        } else {
            this.adSize = new Rect(adSize);
            if(adParams.fullscreen == 0) {
                int adWidth = DisplayUtil.dpToPx(context, adParams.width);
                int adHeight = DisplayUtil.dpToPx(context, adParams.height);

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
     * Stores a copy, or null; only getScale reads it.
     */
    public void setContainerRect(Rect containerRect) {
        if(containerRect == null) {
            this.containerRect = null;
        } else {
            this.containerRect = new Rect(containerRect);
        }
    }

    /**
     * Set once the load outcome is reported, so later page events don't report again; stop clears
     * it for the next request.
     */
    boolean notified;
    
    /**
     * Returns at once if already started. Unlike the fullscreen request, this one sends no
     * adformat, carrier, package name or coppa.
     */
    void requestAd() {
        if(started) {
            return;
        }
        started = true;

        StringBuilder param = new StringBuilder(Constants.HOUSE_REQUEST_URL);
        
        param.append("?media_key=" + adParams.mediaKey);
        param.append("&adunit_id=" + adParams.adUnitId);
        param.append("&fullscreen=" + adParams.fullscreen);
        param.append("&platform=android");
        param.append("&os=android");
        param.append("&os_ver=" + Constants.getOsVersion());
        param.append("&sdk_ver=2.1.3");
        param.append("&network=" + Constants.getNetworkType(context));
        param.append("&lang=" + Locale.getDefault().getLanguage());
        
        String adid = Constants.getAdvertisingId();
        if (adid != null) {
            param.append("&adid=" + adid);
        }

        if (Constants.isLimitAdTrackingEnabled()) {
            param.append("&adid_use=0");
        } else {
            param.append("&adid_use=1");
        }
        
        param.append("&model=" + Constants.getDeviceModel());



        // Size is sent in whole dp, truncated by the cast.
        if(adSize != null) {
            param.append("&width=" + (int)DisplayUtil.pxToDp(context, adSize.width()));
            param.append("&height=" + (int)DisplayUtil.pxToDp(context, adSize.height()));
        }

        // Tag 1 marks this command for onCommandCompleted.
        request = new AdRequestCommand(context, param.toString());
        request.setOnCommandResult(this);
        request.setTag(1);
        request.execute();
    }

    /**
     * Cancels the request, blanks the page's view and gives it a default client, then drops the
     * listener. The page entry stays, with a null webView. The next requestAd reports its own load
     * again.
     */
    void stop() {
        if(!started) {
            return;
        }

        Logger.writeLog(Logger.LogLevel.Debug, "House Stop Request");
        started = false;
        notified = false;
        
        if(request != null) {
            request.cancel();
            request = null;
        }
        
        // Skipped when no page was created or it was already torn down.
        if(page != null && page.webView != null) {
            page.webView.loadUrl("about:blank");
            page.webView.stopLoading();
            page.webView.setWebViewClient(null);
            page.webView = null;
        }
        
        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

        // setListener must be called again before reusing the loader.
        listener = null;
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
        // Error code 0 means success. hads_id is kept for click reports. If hads_id or html is
        // missing, no page is created and the load fails like a failed request.
        if(request.getErrorCode() == 0) {
            response = request.getJsonResult();

            try {
                hadsId = response.getString("hads_id");
                String html = response.getString("html");

                // createPage replaces any previous entry, and the Loading state is set before the
                // load starts.
                createPage();
                page.state = HousePageState.Loading;

                page.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);

            } catch (JSONException e) {
                // Only a JSONException is turned into this event.
                dispatchEvent(1, 1, 0, e.toString());
            }
        } else {
            dispatchEvent(1, 1, 0, request.getFailReason());

        }
    }

    /**
     * The client reads the page field rather than its own view argument, so it always acts on the
     * current entry.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    void createPage() {
        page = new HousePageEntry();
        page.state = HousePageState.Init;

        HouseWebView webView = new HouseWebView(context);
        page.webView = webView;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Only the first finish or error changes state; a repeat is ignored.
                if(page.state == HousePageState.Loaded) {
                    return;
                }
                page.state = HousePageState.Loaded;
                
                // Touches count as clicks only after loading finishes.
                page.webView.enableClickDetection();

                if(!notified) {
                	notified = true;
                	dispatchEvent(1, 0);
                }
            }

            // Once the page is Loaded, a later error is ignored, so a finish followed by an error
            // still counts as loaded.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if(page.state == HousePageState.Loaded) {
                    return;
                }
                page.state = HousePageState.Loaded;
                
                if(!notified) {
                    notified = true;
                	dispatchEvent(1, 2, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only navigations that follow a recent touch are treated as ad clicks
                HouseWebView webView = (HouseWebView) view;
                if (webView.isClicked()) {

                    // The flag is cleared before dispatching, so the next navigation needs a new
                    // touch.
                    webView.resetClicked();

                    dispatchEvent(2, 0, 0, url);
                    
                    // The report goes out after the listener gets the URL; returning true keeps
                    // the WebView on the current page.
                    reportClick();

                    return true;
                }
                return false;
            }
        });
    }
    
    public JSONObject getResponse() {
        return this.response;
    }

    /**
     * Reads page.webView, so it needs a page from a successful request; after stop it returns
     * null.
     */
    public WebView getWebView() {
        return page.webView;
    }

    protected final int adFormat = 1;
    /**
     * Set from hads_id on each successful request and sent with every click report.
     */
    protected String hadsId;
    
    /**
     * Builds the click URL from the params and device fields and starts a UrlRequestCommand with
     * no result listener, so its outcome is not checked.
     */
    void reportClick() {
        StringBuilder param = new StringBuilder(Constants.HOUSE_CLICK_URL);
        
        param.append("?media_key=" + adParams.mediaKey);
        param.append("&adunit_id=" + adParams.adUnitId);
        param.append("&fullscreen=" + adParams.fullscreen);
        param.append("&adformat=" + adParams.adFormat);
        param.append("&hads_id=" + hadsId);
        param.append("&platform=android");
        param.append("&os=android");
        param.append("&os_ver=" + Constants.getOsVersion());
        param.append("&sdk_ver=2.1.3");
        param.append("&platform=android");
        
        String adid = Constants.getAdvertisingId();
        if (adid != null) {
            param.append("&adid=" + adid);
        }

        param.append("&network=" + Constants.getNetworkType(context));
        param.append("&lang=" + Locale.getDefault().getLanguage());
        param.append("&model=" + Constants.getDeviceModel());

        UrlRequestCommand command = new UrlRequestCommand();
        command.setUrl(param.toString());
        command.execute();
    }

    /**
     * Fits the ad in the container along the limiting side, with no Popup shrink. E.g. a 600x400
     * ad in a 1000x1000 container: ratio 1.5 is above 1.0, so scale = 1000/600, about 1.67. Both
     * rects must be set.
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

        return scale;
    }
}
