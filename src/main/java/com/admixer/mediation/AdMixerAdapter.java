/*
 * Connects the mediation layer to the AdMixer RTB views. A load call records the activity, the
 * parent layout and the format flag, then starts an AdIdCommand. When that command completes,
 * onCommandCompleted builds either an AXAdView or an AXAdInterstitial and drives it through
 * integer command codes, which sendCommand passes by reflection together with the JSON payload
 * from getCommonAdInfo. Events named by the EVT_ strings are turned into the base class fire
 * methods. adView and interstitial decide where commands go, hasAd gates show, and closeAdapter
 * stops the view and cancels a pending lookup.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.common.AdConfigManager;
import com.admixer.common.AdSettings;
import com.admixer.common.Logger;
import com.admixer.common.command.AdIdCommand;
import com.admixer.common.command.Command;
import com.admixer.core.AXAdInterstitial;
import com.admixer.core.AXAdView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class AdMixerAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {
    /**
     * Command codes sent as the first argument of sendCommand. The create methods send
     * SET_PARENT_RECT (banner only), then SET_LISTENER, then SET_LOAD_AD. STOP, DISPLAY_AD and
     * GET_AD_DATA come from closeAdapter, show and getAdData.
     */
    static final int CMD_SET_LISTENER = 1;
    static final int CMD_SET_PARENT_RECT = 2;
    static final int CMD_SET_LOAD_AD = 3;
    static final int CMD_STOP = 4;
    static final int CMD_DISPLAY_AD = 5;
    static final int CMD_GET_AD_DATA = 6;

    /**
     * Event names matched with equals in the two handle methods. Any other name falls through
     * every branch and is only logged.
     */
    static final String EVT_AD_RECEIVED = "onReceivedAd";
    static final String EVT_AD_RECEIVE_FAILED = "onFailedToReceiveAd";
    static final String EVT_AD_CLOSED = "onClosedAd";
    static final String EVT_AD_DISPLAYED = "onDisplayedAd";
    static final String EVT_AD_CLICKED = "onClickedAd";
    static final String EVT_AD_LEFT_BUTTON_CLICKED = "onLeftButtonClicked";
    static final String EVT_AD_RIGHT_BUTTON_CLICKED = "onRightButtonClicked";

    /**
     * While non-null this takes every command in sendCommand, even if interstitial is also set.
     */
    View adView = null;
    /**
     * Set only by an interstitial received event and cleared by show before it displays, so each
     * received ad is sent to DISPLAY_AD at most once.
     */
    boolean hasAd = false;
    Activity baseActivity = null;
    RelativeLayout parentAdView = null;
    /**
     * The lookup in flight. onCommandCompleted acts only on the command stored here, and both that
     * callback and closeAdapter clear it, so a late completion from an older command is ignored.
     */
    AdIdCommand adIdCommand = null;
    Object interstitial = null;

    @Override
    public String getAdapterName() {
        return "admixerrtb";
    }

    @Override
    public void initAdapter(Context context, JSONObject config, AdInfo adInfo) {
        super.initAdapter(context, config, adInfo);
    }

    // Commands are dispatched reflectively to the ad view or interstitial's sendCommand(int, Object, Object)
    Object sendCommand(int cmd, Object arg1, Object arg2) {
        // Gives null when neither target exists or the reflective call throws. The exception is
        // printed and not rethrown, so callers must cope with a null result.
        Object result = null;

        if (adView != null) {
            try {
                Method m = adView.getClass().getMethod("sendCommand", new Class[]{int.class, Object.class, Object.class});
                result = m.invoke(adView, new Object[]{cmd, arg1, arg2});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (interstitial != null) {
            try {
                Method m = interstitial.getClass().getMethod("sendCommand", new Class[]{int.class, Object.class, Object.class});
                result = m.invoke(interstitial, new Object[]{cmd, arg1, arg2});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public JSONObject getAdData() {
        if (adView != null) {
            return (JSONObject) sendCommand(CMD_GET_AD_DATA, null, null);
        } else {
            if (interstitial != null) {
                return (JSONObject) sendCommand(CMD_GET_AD_DATA, null, null);
            }
        }
        return null;
    }

    @Override
    public boolean loadAd(Activity activity, RelativeLayout parentAdView) {
        Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] start banner");

        // Without an ad unit id nothing starts and false is returned; no failure event is fired
        // for this load.
        if (adInfo.adunitId == null) {
            return false;
        }
        // onCommandCompleted reads this flag once the id lookup completes to choose which view to
        // build.
        isInterstitial = 0;
        adformat = "banner";
        baseActivity = activity;
        this.parentAdView = parentAdView;

        // Registering this adapter before execute lets its completion continue the load. The
        // stored reference is what the callback compares against.
        adIdCommand = new AdIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public boolean loadInterstitialAd(Activity activity, RelativeLayout parentAdView) {
        Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] start interstitial");

        if (adInfo.adunitId == null) {
            return false;
        }
        // Same flow as loadAd except for the flag, which routes the completion to
        // createInterstitialAdView.
        isInterstitial = 1;
        adformat = "banner";
        baseActivity = activity;
        this.parentAdView = parentAdView;

        adIdCommand = new AdIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public void closeAdapter() {
        // The base call nulls adConfig, so after this the received, failed, shown and closed fire
        // methods drop any later view event.
        super.closeAdapter();

        Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] close Adapter");
        if (adView != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] stop banner");

            sendCommand(CMD_STOP, null, null);

            // adView is cleared before the interstitial check. If both were set, the second STOP
            // therefore reaches the interstitial instead of the banner again.
            adView = null;
        }
        if (interstitial != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] stop interstitial");

            sendCommand(CMD_STOP, null, null);

            interstitial = null;
        }
        if (adIdCommand != null) {
            // Even if the cancelled lookup still completes, it no longer equals adIdCommand, so no
            // view is built after close.
            adIdCommand.cancel();
            adIdCommand = null;
        }
    }

    /**
     * Builds the load payload used by both formats: media key, unit id, the configured width and
     * height for that unit, log level as an enum ordinal, and ad_data. An exception stops filling
     * midway and the partial object is returned.
     */
    JSONObject getCommonAdInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("media_key", AdConfigManager.getInstance().mediaKey);
            jsonObject.put("adunit_id", adInfo.adunitId);
            jsonObject.put("width", AdConfigManager.getInstance().getWidth(adInfo.adunitId));
            jsonObject.put("height", AdConfigManager.getInstance().getHeight(adInfo.adunitId));
            jsonObject.put("log_level", Logger.getLogLevel().ordinal());
            // Both create methods assign their target before calling this, so ad_data is asked of
            // the view just built.
            jsonObject.put("ad_data", getAdData());
        } catch (Exception e) {

        }
        return jsonObject;
    }

    /**
     * The banner starts GONE under parentAdView, centered horizontally at wrap-content size, and
     * becomes visible only on a received event. Its parent rect is the window-visible rect of
     * parentAdView's own parent, sent before the view is attached.
     */
    boolean createAdView() {
        adView = new AXAdView(baseActivity.getApplicationContext());
        if (adView == null) {
            return false;
        }
        JSONObject adInfoJson = getCommonAdInfo();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adView.setVisibility(View.GONE);
        Rect originRect = new Rect();

        final View view = (View) parentAdView.getParent();

        view.getGlobalVisibleRect(originRect);
        sendCommand(CMD_SET_PARENT_RECT, originRect, null);

        parentAdView.addView(adView, layoutParams);

        // The listener is set before the load command, so the load's events find this adapter.
        sendCommand(CMD_SET_LISTENER, this, null);
        sendCommand(CMD_SET_LOAD_AD, adInfoJson, null);

        return true;
    }

    boolean createInterstitialAdView() {
        interstitial = new AXAdInterstitial();
        if (interstitial == null) {
            return false;
        }

        JSONObject adInfoJson = getCommonAdInfo();
        JSONObject options = new JSONObject();

        // Popup options are added only for the Popup type with options present. Text and color
        // keys are omitted rather than written as null, and a JSONException skips popup_option
        // without stopping the settings below.
        if (adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.popupAdOption != null) {
            try {
                options.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
                options.put("use_right_button", adInfo.popupAdOption.isUseRightButton);

                if (adInfo.popupAdOption.leftButtonText != null) {
                    options.put("left_button_text", adInfo.popupAdOption.leftButtonText);
                }
                if (adInfo.popupAdOption.leftButtonColor != null) {
                    options.put("left_button_color", adInfo.popupAdOption.leftButtonColor);
                }
                if (adInfo.popupAdOption.rightButtonText != null) {
                    options.put("right_button_text", adInfo.popupAdOption.rightButtonText);
                }
                if (adInfo.popupAdOption.rightButtonColor != null) {
                    options.put("right_button_color", adInfo.popupAdOption.rightButtonColor);
                }
                if (adInfo.popupAdOption.buttonFrameColor != null) {
                    options.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);
                }

                adInfoJson.put("popup_option", options);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The interstitial type is sent as an enum ordinal, so reordering that enum changes
            // the number the view receives.
            adInfoJson.put("close_delay", AdSettings.getInstance().closeDelay);
            adInfoJson.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
            adInfoJson.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommand(CMD_SET_LISTENER, this, null);
        // Unlike the banner, the load takes the activity as arg1 and the payload as arg2, and no
        // parent rect is sent.
        sendCommand(CMD_SET_LOAD_AD, baseActivity, adInfoJson);

        return true;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return true;
    }

    /**
     * Returning true lets setLoadOnly(true) hold a received interstitial until an explicit show
     * call.
     */
    @Override
    public boolean canLoadOnly() {
        return true;
    }

    @Override
    public boolean canPopupAd() {
        return true;
    }

    /**
     * Returns false without sending anything when no ad is pending. The view's reply is unboxed to
     * boolean, so a null reply from a failed reflective call throws, and the catch turns that into
     * false.
     */
    @Override
    public boolean show() {
        try {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] show interstitial called");
            if (!hasAd) {
                Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] has no ad");
                return false;
            }

            hasAd = false;
            return (boolean) sendCommand(CMD_DISPLAY_AD, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Banner events only reveal the view and forward received or failed; a click is logged but not
     * passed on. A failure reaches the listener with the adapter error code and the view's
     * message; the view's own code is only logged.
     */
    public void handleAdmixerBannerEvent(Object sender, String event, Integer intValue, Object param) {
        Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] handleAdmixerBannerEvent - "
                + ", Event : " + event
                + ", intParam : " + intValue
                + ", objParam : " + param);

        if (event.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] received banner");
            // adView is null once closeAdapter has run; the base class then drops the event.
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
            fireOnAdReceived();
        } else if (event.equals(EVT_AD_RECEIVE_FAILED)) {
            int errorCode = intValue;
            String errorMessage = (String) param;
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] banner error : " + errorMessage + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, errorMessage);
        } else if (event.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] banner clicked");
        }
    }

    /**
     * Interstitial events map onto base class fire methods. Received, shown and closed are
     * one-shot there, while clicks and both button events go to the listener every time.
     */
    public void handleAdmixerInterstitialEvent(Object sender, String event, Integer intValue, Object param) {
        Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] handleAdmixerInterstitialEvent - "
                + ", Event : " + event
                + ", intParam : " + intValue
                + ", objParam : " + param);

        if (event.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] received interstitial");
            hasAd = true;
            fireOnAdReceived();
            // With loadOnly unset, a received interstitial is shown at once. With it set, hasAd
            // stays true until the caller invokes show.
            if (!loadOnly) {
                show();
            }
        } else if (event.equals(EVT_AD_RECEIVE_FAILED)) {
            int errorCode = intValue;
            String errorMessage = (String) param;
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] interstitial error : " + errorMessage + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, errorMessage);
        } else if (event.equals(EVT_AD_DISPLAYED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] interstitial displayed");
            fireOnInterstitialAdShown();
        } else if (event.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] interstitial clicked");
            fireOnInterstitialAdClick();
        } else if (event.equals(EVT_AD_CLOSED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] interstitial closed");
            fireOnInterstitialAdClosed();
        } else if (event.equals(EVT_AD_LEFT_BUTTON_CLICKED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] interstitial Left Button clicked");
            fireOnLeftClicked();
        } else if (event.equals(EVT_AD_RIGHT_BUTTON_CLICKED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[Admixer] interstitial Right Button clicked");
            fireOnRightClicked();
        }
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        if (cmd == adIdCommand) {
            Logger.writeLog(Logger.LogLevel.Verbose, "[Admixer] GetAdId result : " + cmd.getErrorCode());
            adIdCommand = null;
            if (isInterstitial == 0) {
                createAdView();
            } else {
                createInterstitialAdView();
            }
        }
    }
}
