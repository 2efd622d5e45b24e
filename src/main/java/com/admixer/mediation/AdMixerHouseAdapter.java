/*
 * Serves house ads with the same two-step load as the RTB adapter. A load call stores the
 * activity, parent and format flag and starts an AdIdCommand. Its completion builds a HouseAdView
 * or HouseAdInterstitial, which is configured through reflective integer commands, and the view's
 * events are mapped onto the base class fire methods. Creation errors are caught and turned into a
 * failed load, and the payload carries no ad_data.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.common.AdConfigManager;
import com.admixer.common.Logger;
import com.admixer.common.command.AdIdCommand;
import com.admixer.common.command.Command;
import com.admixer.core.HouseAdInterstitial;
import com.admixer.core.HouseAdView;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class AdMixerHouseAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {
    static final int CMD_SET_LISTENER = 1;
    static final int CMD_SET_PARENT_RECT = 2;
    static final int CMD_SET_LOAD_AD = 3;
    static final int CMD_STOP = 4;
    static final int CMD_DISPLAY_AD = 5;
    static final int CMD_GET_AD_DATA = 6;

    static final String EVT_AD_RECEIVED = "onReceivedAd";
    static final String EVT_AD_RECEIVE_FAILED = "onFailedToReceiveAd";
    static final String EVT_AD_CLOSED = "onClosedAd";
    static final String EVT_AD_DISPLAYED = "onDisplayedAd";
    static final String EVT_AD_CLICKED = "onClickedAd";

    /**
     * Non-null only on the banner path. While set it takes every command in sendCommand.
     */
    View adView = null;
    /**
     * Set by an interstitial received event and cleared by show before displaying, so each
     * received ad is displayed at most once.
     */
    boolean hasAd = false;
    Activity baseActivity = null;
    RelativeLayout parentAdView = null;
    AdIdCommand adIdCommand = null;
    Object interstitial = null;

    @Override
    public String getAdapterName() {
        return "admixer";
    }

    // Commands are dispatched reflectively to the ad view or interstitial's sendCommand(int, Object, Object)
    Object sendCommand(int cmd, Object arg1, Object arg2) {
        // Null comes back when neither target exists or the reflective call throws, since the
        // exception is printed, not rethrown.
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
        // Both branches send the same command, because sendCommand chooses the target itself.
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
    public boolean isSupportInterstitialClose() {
        return true;
    }

    @Override
    public void initAdapter(Context context, JSONObject config, AdInfo adInfo) {
        super.initAdapter(context, config, adInfo);
    }

    @Override
    public void closeAdapter() {
        super.closeAdapter();

        Logger.writeLog(Logger.LogLevel.Debug, "[House] close Adapter");
        if (adView != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] stop banner");

            sendCommand(CMD_STOP, null, null);

            // Clearing adView first makes the second STOP, when both are set, reach the
            // interstitial.
            adView = null;
        }
        if (interstitial != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] stop interstitial");

            sendCommand(CMD_STOP, null, null);

            interstitial = null;
        }
    }

    @Override
    public boolean loadAd(Activity activity, RelativeLayout parentAdView) {
        // No ad unit id check is made here, so the lookup always starts and true is returned.
        baseActivity = activity;
        this.parentAdView = parentAdView;
        isInterstitial = 0;
        adformat = "banner";

        adIdCommand = new AdIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public boolean loadInterstitialAd(Activity activity, RelativeLayout parentAdView) {
        baseActivity = activity;
        this.parentAdView = parentAdView;
        isInterstitial = 1;
        adformat = "banner";

        adIdCommand = new AdIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    /**
     * Same keys as the RTB payload except ad_data. An exception leaves a partially filled object.
     */
    JSONObject getCommonAdInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("media_key", AdConfigManager.getInstance().mediaKey);
            jsonObject.put("adunit_id", adInfo.adunitId);
            jsonObject.put("width", AdConfigManager.getInstance().getWidth(adInfo.adunitId));
            jsonObject.put("height", AdConfigManager.getInstance().getHeight(adInfo.adunitId));
            jsonObject.put("log_level", Logger.getLogLevel().ordinal());
        } catch (Exception e) {

        }
        return jsonObject;
    }

    /**
     * The banner is built on the context stored by initAdapter, starts GONE and is attached before
     * the payload and commands are prepared. Any Throwable in these steps, such as parentAdView
     * having no View parent, makes this return false.
     */
    boolean createAdView() {
        adView = new HouseAdView(context);
        if (adView == null) {
            return false;
        }

        try {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // CENTER_IN_PARENT centers the banner on both axes inside parentAdView.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adView.setLayoutParams(layoutParams);
            adView.setVisibility(View.GONE);

            parentAdView.addView(adView);

            JSONObject jsonObject = getCommonAdInfo();

            Rect originRect = new Rect();

            final View view = (View) parentAdView.getParent();
            view.getGlobalVisibleRect(originRect);

            sendCommand(CMD_SET_PARENT_RECT, originRect, null);
            // The listener is set before the load command so the load's events reach this adapter.
            sendCommand(CMD_SET_LISTENER, this, null);
            sendCommand(CMD_SET_LOAD_AD, jsonObject, null);

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The interstitial payload adds only use_background_alpha: no popup options or close delay are
     * sent.
     */
    boolean createInterstitialAdView() {
        interstitial = new HouseAdInterstitial();
        if (interstitial == null) {
            return false;
        }

        try {
            JSONObject jsonObject = getCommonAdInfo();

            jsonObject.put("use_background_alpha", adInfo.isUseBackgroundAlpha);

            sendCommand(CMD_SET_LISTENER, this, null);
            // The activity goes as arg1 and the payload as arg2; no parent rect is sent for the
            // interstitial.
            sendCommand(CMD_SET_LOAD_AD, baseActivity, jsonObject);

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Banner events only reveal the view and forward received or failed; clicks are logged but not
     * passed to the listener.
     */
    public void handleHouseBannerEvent(Object sender, String event, Integer intValue, Object param) {
        Logger.writeLog(Logger.LogLevel.Debug, "[House] handleHouseBannerEvent - "
                + ", Event : " + event
                + ", intParam : " + intValue
                + ", objParam : " + param);

        if (event.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] received banner");
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
            fireOnAdReceived();
        } else if (event.equals(EVT_AD_RECEIVE_FAILED)) {
            int errorCode = intValue;
            String errorMessage = (String) param;
            Logger.writeLog(Logger.LogLevel.Debug, "[House] banner error : " + errorMessage + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, errorMessage);
        } else if (event.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] banner clicked");
        }
    }

    /**
     * Only five events are recognised here; there are no left or right button events for house
     * interstitials.
     */
    public void handleHouseInterstitialEvent(Object sender, String event, Integer intValue, Object param) {
        Logger.writeLog(Logger.LogLevel.Debug, "[House] handleHouseInterstitialEvent - "
                + ", Event : " + event
                + ", intParam : " + intValue
                + ", objParam : " + param);

        if (event.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] received interstitial");
            hasAd = true;
            fireOnAdReceived();
            // Unless loadOnly was set, a received interstitial is displayed immediately.
            if (!loadOnly) {
                show();
            }
        } else if (event.equals(EVT_AD_RECEIVE_FAILED)) {
            int errorCode = intValue;
            String errorMessage = (String) param;
            Logger.writeLog(Logger.LogLevel.Debug, "[House] interstitial error : " + errorMessage + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, errorMessage);
        } else if (event.equals(EVT_AD_DISPLAYED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] interstitial displayed");
            fireOnInterstitialAdShown();
        } else if (event.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] interstitial clicked");
            fireOnInterstitialAdClick();
        } else if (event.equals(EVT_AD_CLOSED)) {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] interstitial closed");
            fireOnInterstitialAdClosed();
        }
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        // Only the stored lookup continues the load. Clearing it here means a second completion of
        // the same command is ignored.
        if (cmd == adIdCommand) {
            adIdCommand = null;
            boolean created;
            if (isInterstitial == 0) {
                created = createAdView();
            } else {
                created = createInterstitialAdView();
            }
            // A banner or interstitial that can't be made fails the load, so the next adapter runs.
            if (!created) {
                // If a result was already fired, the base class drops this failure.
                fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, "House ad creation failed");
            }
        }
    }

    @Override
    public View getView() {
        // On the interstitial path this returns null even though adView is not consulted.
        if (isInterstitial == 0) {
            return adView;
        }
        return null;
    }

    @Override
    public boolean canLoadOnly() {
        return true;
    }

    /**
     * Returns false when nothing is pending. A null reply from sendCommand fails the boolean
     * unboxing, and the catch then returns false.
     */
    @Override
    public boolean show() {
        try {
            Logger.writeLog(Logger.LogLevel.Debug, "[House] show interstitial called");
            if (!hasAd) {
                Logger.writeLog(Logger.LogLevel.Debug, "[House] has no ad");
                return false;
            }

            hasAd = false;
            return (boolean) sendCommand(CMD_DISPLAY_AD, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
