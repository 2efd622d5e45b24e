/*
 * Shows rotating banner ads on top of BaseAdView and keeps load work on the main thread. startLoad
 * is first deferred by 50 ms through a MSG_DELAYLOAD handler message, and calls made from other
 * threads are reposted to the handler the same way. When a new adapter delivers an ad,
 * onAdReceived can play an out animation on a bitmap snapshot of the old ad. It then closes the
 * old adapter, shows the new view, plays an in animation and restarts the reload timer with the
 * rolling interval. Pause, resume and window visibility drive stopLoad and startLoad, and
 * dispatchTouchEvent reports a click when both down and up land inside the current ad's bounds.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.util.CircleAnimation;
import com.admixer.common.util.DisplayUtil;
import com.admixer.common.util.ViewBitmapUtil;
import com.admixer.mediation.AdAdapter;

/**
 * Admixer 광고 배너를 Banner 형태로 불러와서 보여주는 ViewGroup 형태의 Layout
 * @see BaseAdView
 *
 */
public class AdView extends BaseAdView implements Animation.AnimationListener {
    /**
     * getInAnimation and getOutAnimation map each value to an animation; None disables both, and
     * Circle has only an in animation.
     */
    public static enum AdAnimation {
        None, LeftSlide, RightSlide, TopSlide,
        BottomSlide, FadeIn, Circle,
    }

    /**
     * Created once by initAdControl and centred; when present, adapters load into it and are
     * closed against it.
     */
    RelativeLayout contentView;
    /**
     * Image view that holds a snapshot of the outgoing ad while it animates away; created on the
     * first out animation and hidden again in onAnimationEnd.
     */
    ImageView adImageCacheView;
    AdViewListener listener;
    AdAnimation adAnimation = AdAnimation.None;
    /**
     * Given in seconds; a positive value overrides the configured refresh interval, so 15 gives
     * 15000 ms.
     */
    public long testReloadAdInterval = 0;
    /**
     * Starts true so the first startLoad is deferred 50 ms; MSG_DELAYLOAD clears it, and stopLoad
     * sets it to its argument.
     */
    boolean isDelayedLoad = true;

    boolean isAlwaysShow = false;
    /**
     * Invisible placeholder of 1 px by 50 dp that is kept as a child while isAlwaysShow is on.
     */
    View hiddenView = null;


    @Override
    protected String getAdformat() {
        return "banner";
    }

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.writeLog(Logger.LogLevel.Debug, "AdView created : " + this.toString());
    }

    public void setAdViewListener(AdViewListener newListener) {
        this.listener = newListener;
    }

    public void setAdAnimation(AdAnimation animation) {
        adAnimation = animation;
    }

    /**
     * stopLoad(true) also sets isDelayedLoad again, so the load that onResume starts goes through
     * the 50 ms deferral.
     */
    public void onPause() {
        isPaused = true;
        stopLoad(true);
    }

    public void onResume() {
        isPaused = false;
        startLoad(loadOnly);
    }

    public void setAlwaysShowAdView(boolean isAlwaysShow) {
        this.isAlwaysShow = isAlwaysShow;

        if(isAlwaysShow) {
            hiddenView = new View(getContext());
            int heightInPixel = DisplayUtil.dpToPx(getContext(), 50);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, heightInPixel);
            hiddenView.setLayoutParams(lp);
            // INVISIBLE rather than GONE, so the placeholder still takes up its 50 dp in layout.
            hiddenView.setVisibility(View.INVISIBLE);

            this.addView(hiddenView);
        } else {
            if(hiddenView != null) {
                this.removeView(hiddenView);
                hiddenView = null;
            }
        }

    }

    @Override
    protected void startLoad(boolean isLoadOnly) {
        if(isDelayedLoad) {
            Logger.writeLog(Logger.LogLevel.Info, "AdView Delayed Started");
            handler.sendMessageDelayed(handler.obtainMessage(MSG_DELAYLOAD), 50);
            return;
        }

        // A call from a background thread does no view work here and is reposted through the
        // handler instead.
        if( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
            Logger.writeLog(Logger.LogLevel.Info, "Delayed Load(Thread)");
            handler.sendMessageDelayed(handler.obtainMessage(MSG_DELAYLOAD), 50);
            return;
        }

        // While the window is hidden, a load does nothing; onWindowVisibilityChanged calls
        // startLoad again once the window becomes visible.
        if(!isVisible) return;
        super.startLoad(isLoadOnly);

        setClickable(true);
        startReloadTimer(getRollingInterval());
    }

    @Override
    protected void fireOnAdFailedToReceive(int errorCode, String message) {
        if(listener != null) {
            listener.onFailedToReceiveAd(errorCode, message, this);
        }
    }

    @Override
    protected void fireOnAdReceived(String adapterId) {
        if(listener != null) {
            listener.onReceivedAd(adapterId, this);
        }
    }

    @Override
    protected void fireOnAdapterFailed(String adapterId, String message) {
        if(listener != null) {
            try {
                // AdViewListener does not declare onAdapterFailed, so it is looked up by
                // reflection; listeners without it are skipped because every Throwable is
                // swallowed.
                listener.getClass().getMethod(
                                                "onAdapterFailed",
                                                new Class[] {String.class}).invoke(listener, message);

            } catch( Throwable e ) {
                // nothing to do
            }
        }
    }

    @Override
    protected boolean loadAdapter(AdAdapter adapter, Activity activity) {
        // Loads into contentView once initAdControl has run, and into this view otherwise.
        if(contentView != null) {
            return adapter.loadAd(activity, contentView);
        }

        return adapter.loadAd(activity, this);
    }

    @Override
    protected void initAdControl() {
        // Makes repeated calls do nothing, so only one contentView is ever added.
        if(contentView != null) return;

        contentView = new RelativeLayout(this.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentView.setLayoutParams(lp);
        addView(contentView);
    }

    @Override
    protected void handleAdLoadFailed(int errorCode, String message) {
        super.handleAdLoadFailed(errorCode, message);
        // After a failure, the next attempt comes after a fixed 7000 ms instead of the rolling
        // interval.
        startReloadTimer(7000);
    }

    @Override
    protected void closeLastAdapter() {
        // Does not close the in-flight adapter when it is also the one on screen, so the displayed
        // ad is not torn down; loadingAdapter is cleared either way.
        if(loadingAdapter != currentAdapter) {
            closeAdapter(loadingAdapter, contentView);
        }
        loadingAdapter = null;
    }

    @Override
    protected AdAdapter loadModule() {
        // The timeout timer starts only for a new adapter; when the base returns null, the
        // previous loadingAdapter is returned unchanged.
        AdAdapter newAdapter = super.loadModule();
        if(newAdapter != null) {
            loadingAdapter = newAdapter;
            startLoadTimeoutTimer();
        }

        return loadingAdapter;
    }

    public void showNextAdView() {
        // Passing false clears isDelayedLoad, so the startLoad that follows runs at once instead
        // of waiting 50 ms.
        stopLoad(false);
        startLoad(loadOnly);
    }

    protected void stopLoad(boolean isTimerStop) {
        if( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
            // The posted MSG_STOPLOAD always runs stopLoad(true) on the handler, whatever argument
            // was given here.
            handler.sendMessage(handler.obtainMessage(MSG_STOPLOAD));
            return;
        }

        handler.removeMessages(AdView.MSG_DELAYLOAD, this);
        isDelayedLoad = isTimerStop;

        super.stopLoad();
        closeLastAdapter();
    }

    void processOutAnimation() {
        if(adAnimation == AdAnimation.None) return;

        if(currentAdapter == null) return;

        // Added to contentView on first use, so it relies on initAdControl having run.
        if(adImageCacheView == null) {
            adImageCacheView = new ImageView(this.getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adImageCacheView.setLayoutParams(lp);
            adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);

            contentView.addView(adImageCacheView);
        }

        View currentView = currentAdapter.getView();

        if(currentView != null) {
            Animation outAnimation = getOutAnimation();
            // A snapshot is taken only when there is an out animation (so not for Circle) and the
            // view already has a laid-out size.
            if(outAnimation != null && currentView.getWidth() > 0 && currentView.getHeight() > 0) {
                Bitmap bitmap = ViewBitmapUtil.createBitmapFromView(currentView);
                adImageCacheView.setImageBitmap(bitmap);
                adImageCacheView.setVisibility(View.VISIBLE);
                adImageCacheView.bringToFront();

                // Fill-after keeps the snapshot at its end position. onAnimationEnd hides it when
                // the in animation finishes, which for a slide or fade is as this 500 ms run ends.
                outAnimation.setFillAfter(true);
                outAnimation.setDuration(500);

                adImageCacheView.startAnimation(outAnimation);
            }
        }
    }

    void processInAnimation() {
        if(adAnimation == AdAnimation.None) return;

        if(currentAdapter == null) return;

        Animation inAnimation = getInAnimation();

        View view = currentAdapter.getView();
        if(inAnimation != null && view != null) {
            // Circle runs for 1000 ms; the other animations run for 500 ms, matching the out
            // animation.
            if(adAnimation == AdAnimation.Circle) {
                inAnimation.setDuration(1000);
            } else {
                inAnimation.setDuration(500);
            }
            // With this class as the listener, onAnimationEnd hides the snapshot once the new ad
            // has finished animating in.
            inAnimation.setAnimationListener(this);

            view.startAnimation(inAnimation);
        }
    }

    @Override
    public void onAdReceived(String adapterId) {
        // Ignores a callback after closeLastAdapter has cleared loadingAdapter.
        if(loadingAdapter == null) return;

        // When the same adapter refreshes its own view, nothing is closed or animated.
        boolean useDirectReplace = currentAdapter == loadingAdapter;

        if(useDirectReplace) {
            super.onAdReceived(adapterId);
        }
        else {
            // current view Out animation 시작 위치
            processOutAnimation();

            // processOutAnimation has to run before this point, because it reads currentAdapter's
            // view, which is closed and cleared here.
            if(currentAdapter != null) {
                // 광고 전환
                closeAdapter(currentAdapter, contentView);
                currentAdapter = null;
            }

            if(loadingAdapter != null) {
                // Makes the incoming ad visible and brings it to the front of its parent.
                View newView = loadingAdapter.getView();
                if(newView != null) {
                    // 광고 view 가 붙었다.
                    newView.setVisibility(View.VISIBLE);
                    newView.bringToFront();
                }
            }

            super.onAdReceived(adapterId);
            // Runs after the base call because processInAnimation returns early unless
            // currentAdapter is set, and currentAdapter was nulled above.
            processInAnimation();
        }

        // Each accepted ad restarts the reload timer.
        startReloadTimer( getRollingInterval() );
    }

    /**
     * Priority order: a test override (seconds times 1000), then the ad unit's configured refresh
     * interval, then the default constant.
     */
    long getRollingInterval() {
        if(testReloadAdInterval > 0) {
            return testReloadAdInterval * 1000;
        }

        if(adInfo != null) {
            return AdConfigManager.getInstance().getRefreshInterval(adInfo.adunitId);
        }

        return Constants.DEFAULT_ROLLING_INTERVAL;
    }

    /**
     * Each in animation starts offset by this view's own width or height and ends at rest; for
     * example, LeftSlide enters from the right, moving from x = width to 0.
     */
    Animation getInAnimation() {
        int width = this.getWidth();
        switch(adAnimation) {
            case LeftSlide:
                return new TranslateAnimation(width, 0, 0, 0);
            case RightSlide:
                return new TranslateAnimation(-width, 0, 0, 0);
            case TopSlide:
                return new TranslateAnimation(0, 0, this.getHeight(), 0);
            case BottomSlide:
                return new TranslateAnimation(0, 0, -this.getHeight(), 0);
            case FadeIn:
                return new AlphaAnimation(0, 1);
            case Circle:
                return new CircleAnimation(0, 359.9f, width / 2, 0, 0, false);
            case None:
                return null;
        }

        return null;
    }

    /**
     * Out animations use the screen width so the snapshot leaves the screen entirely; for example,
     * LeftSlide moves it from 0 to -screenWidth.
     */
    Animation getOutAnimation() {
        int width = DisplayUtil.getScreenWidth(this.getContext());
        switch(adAnimation) {
            case LeftSlide:
                return new TranslateAnimation(0, -width, 0, 0);
            case RightSlide:
                return new TranslateAnimation(0, width, 0, 0);
            case TopSlide:
                return new TranslateAnimation(0, 0, 0, -this.getHeight());
            case BottomSlide:
                return new TranslateAnimation(0, 0, 0, this.getHeight());
            case FadeIn:
                return new AlphaAnimation(1, 0);
            case Circle:
                return null;
            case None:
                return null;
        }

        return null;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(adImageCacheView != null) {
            adImageCacheView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing to do!!
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // nothing to do!!
    }

    /**
     * Set by a down event inside the ad and cleared on every up, so a click needs both ends inside
     * the ad.
     */
    boolean isTouchDown = false;

    /* (non-Javadoc)
     * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is still passed to super below, so the ad's own views receive the touch as
        // well.
        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN :
                if(isValidTouch(event)) {
                    isTouchDown = true;
                }
                break;

            case MotionEvent.ACTION_UP :
                if(isTouchDown && isValidTouch(event) && currentAdapter != null) {
                    sendClickLog();
                    fireOnAdClicked(currentAdapter.getAdapterName());
                }
                isTouchDown = false;
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    boolean isValidTouch(MotionEvent event) {
        if(currentAdapter == null) return false;

        View view = currentAdapter.getView();
        if(view != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // The ad's bounds in this view's coordinates, where the touch is given.
            Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Converts the ad's bounds into this view's coordinates, the same space as
            // event.getX() and event.getY().
            offsetDescendantRectToMyCoords(view, rect);
            if(rect.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * False until the window first reports VISIBLE.
     */
    boolean isVisible;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if(visibility == View.VISIBLE) {
            isVisible = true;
            startLoad(loadOnly);
        }
        else {
            // stopLoad(true) also sets the 50 ms deferral again for the next time the window
            // becomes visible.
            stopLoad(true);
            isVisible = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the displayed adapter when the view leaves the window.
        if( currentAdapter != null ) {
            closeAdapter( currentAdapter, contentView );
            currentAdapter = null;
        }
    }

    /**
     * Message codes handled in processHandlerMessage; any other code goes to the base class.
     */
    private static final int MSG_DELAYLOAD = 3;
    private static final int MSG_STOPLOAD = 5;

    @Override
    protected void processHandlerMessage(Message m) {
        switch(m.what) {
            case MSG_DELAYLOAD:
                // Clearing the flag first lets this startLoad get past the deferral check instead
                // of reposting itself.
                isDelayedLoad = false;
                startLoad(loadOnly);
                break;
            case MSG_STOPLOAD:
                stopLoad(true);
                break;
            default:
                super.processHandlerMessage(m);
                break;
        }
    }

    @Override
    protected void fireOnAdClicked(String adapterId) {
        if(listener != null) {
            listener.onClickedAd(adapterId, this);
        }
    }
}
