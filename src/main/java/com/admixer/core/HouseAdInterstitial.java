/*
 * Shows a full-screen house ad in a translucent dialog over an activity, with the ad loaded
 * through a HouseAdLoader. A caller drives it with integer commands in sendCommand and hears back
 * by reflection: fireEvent calls handleHouseInterstitialEvent on whatever listener object was set.
 * The loader reports through handleSingleEvent, which turns a finished load into hasAd and a click
 * into opening a URL. The flags hasAd, displayFired and closeFired set the order: a display needs
 * a received ad, one display per load, and at most one onClosedAd per display before stop tears
 * everything down.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class HouseAdInterstitial implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener, EventListener {
	AdRequestParams adInfo;
	HouseAdLoader adLoader;
	Activity activity;
	/**
	 * Orientation the activity had requested before displayAd forced portrait; stop puts it back.
	 */
	int lastOrientation;
	/**
	 * Any object; events reach it by reflection, and while it is null every event is dropped.
	 */
	Object listener;
	/**
	 * Visible window area of the activity in pixels, passed to the loader as the container rect.
	 */
	Rect displayFrame;
	boolean hasAd = false;
	/**
	 * displayFired stays true from dialog show until stop; closeFired keeps onClosedAd to one
	 * firing per display.
	 */
	boolean displayFired = false;
	boolean closeFired = false;
	Dialog dialog;
	
	/**
	 * Margin from the top and right edges in reference-screen units, scaled in createCloseButton.
	 */
	final static int CLOSE_BUTTON_PADDING = 15;
	final static int ID_CLOSE=100;

	/**
	 * Keys media_key, adunit_id, width and height are required; if one is missing or mistyped,
	 * onFailedToReceiveAd fires with code 1 and no request is made. log_level is used as an index
	 * into Logger.LogLevel values, and an index outside that range is not caught by the
	 * JSONException handler.
	 */
	public void loadAd(Activity activity, JSONObject objAdInfo) {
		AdRequestParams adInfo = new AdRequestParams();
		try {
			adInfo.mediaKey = objAdInfo.getString("media_key");
			adInfo.adUnitId = objAdInfo.getString("adunit_id");
			adInfo.width = objAdInfo.getInt("width");
			adInfo.height = objAdInfo.getInt("height");
			
			if (objAdInfo.has("log_level")) {
				Logger.setLogLevel(Logger.LogLevel.values()[objAdInfo.getInt("log_level")]);
			}
			if (objAdInfo.has("use_background_alpha")) {
				adInfo.useBackgroundAlpha = objAdInfo.getBoolean("use_background_alpha");
			}
			
		} catch (JSONException e) {
			String msg = "Error Parsing Ad info";
			Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial Load Failed : errorCode - "+1+", errorMsg : " + msg);
			fireEvent("onFailedToReceiveAd", 1, msg);
			return;
		}
		
		loadAd(activity, adInfo);
	}
	/**
	 * A load while a loader already exists is ignored, so stop must run before loading again.
	 */
	public void loadAd(Activity activity, AdRequestParams adInfo) {
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial Already Loaded");
			return;
		}
		this.activity = activity;
		this.adInfo = adInfo;
		// Every request from this class is a full-screen banner, whatever the caller passed.
		adInfo.fullscreen = 1;
		adInfo.adFormat = "banner";
		
		adLoader=new HouseAdLoader(activity.getApplicationContext(), adInfo);
		adLoader.setListener(this);

		displayFrame=new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		
		// in landscape, swap the frame's width and height
		if (activity.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
			displayFrame.set(displayFrame.left, displayFrame.top, displayFrame.bottom, displayFrame.right);
		
		// Width and height from the ad info are converted with DisplayUtil.dpToPx before becoming
		// the loader's ad size.
		int adWidth = DisplayUtil.dpToPx(activity.getApplicationContext(), adInfo.width);
		int adHeight = DisplayUtil.dpToPx(activity.getApplicationContext(), adInfo.height);
		Rect rtAdSize = new Rect(0, 0, adWidth, adHeight);
		adLoader.setAdSize(rtAdSize);
		adLoader.setContainerRect(displayFrame);
		adLoader.requestAd();
	}
	
	/**
	 * Returns false if no ad was received or one is already shown. Otherwise it clears hasAd so
	 * the same ad cannot be shown twice, locks portrait, builds the dialog with the loader's web
	 * view centred and a close button at the top right, shows it and fires onDisplayedAd.
	 */
	@SuppressLint("InlinedApi")
	boolean displayAd() {
		Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial try to display");
		if (!hasAd) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial has no ad");
			return false;
		}
		if (displayFired) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial is already displayed.");
			return false;
		}
		hasAd=false;
		
		// Saved before portrait is forced so that stop can restore it.
		lastOrientation=activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		dialog=new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		// Black at alpha 150 of 255 dims the activity behind the ad.
		if (adInfo.useBackgroundAlpha) {
			ColorDrawable bitTranslucentColor = new ColorDrawable(Color.BLACK);
			bitTranslucentColor.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(bitTranslucentColor);
		}
		// The hardware acceleration flag is set only above API level 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED , WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
		}

		// The on-screen size is the loader's ad size times its scale; for example 320x480 at scale
		// 2.0 gives a 640x960 pixel web view.
		float scale=adLoader.getScale();
		int adWidth=(int)(adLoader.adSize.width() * scale);
		int adHeight=(int)(adLoader.adSize.height() * scale);
		RelativeLayout.LayoutParams frameAd = new RelativeLayout.LayoutParams(adWidth, adHeight);
		frameAd.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout frame=new RelativeLayout(activity);
		frame.addView(adLoader.getWebView(), frameAd);
		
		Button btnClose=createCloseButton(activity, Color.BLACK);
		btnClose.setId(ID_CLOSE);
		btnClose.setOnClickListener(this);
		frame.addView(btnClose);
		
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.addContentView(frame, frameParams);
		// Every dismiss, including the one from the close button, reaches onDismiss and so
		// closeDialog and stop.
		dialog.setOnDismissListener(this);

		dialog.show();
		// Set only after show; closeFired is reset so this display can fire one close event.
		displayFired=true;
		closeFired=false;
		fireEvent("onDisplayedAd", 0, null);
		Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial displayed");
		return true;
	}
	
	@SuppressWarnings("unused")
	View getView() {
		int adWidth=adLoader.adSize.width();
		int adHeight=adLoader.adSize.height();
		float scale=adLoader.getScale();
		adWidth*=scale;
		adHeight*=scale;
		View adView=adLoader.getWebView();
		adView.setLayoutParams(new FrameLayout.LayoutParams(adWidth, adHeight));
		return adView;
	}
	/**
	 * Releasing the loader and the activity is posted to the UI thread, so adLoader stays non-null
	 * until that runnable runs.
	 */
	public void stop() {
		if (adLoader == null) {
			return;
		}
		
		// The orientation is only restored if displayAd ran, because lastOrientation is not set
		// before that. Clearing displayFired lets the next load be displayed.
		if (activity != null && displayFired) {
			try {
				activity.setRequestedOrientation(lastOrientation);
			} catch (Throwable ex) {
			}
		}
		displayFired = false;
		
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {  
					adLoader.stop();
					adLoader = null;         
					activity = null;
				}
			});
		}
		
		adInfo=null;
		hasAd=false;
		
		if (dialog != null) {
			// Listeners are removed before dismissing so this dismiss does not call onDismiss and
			// re-enter closeDialog and stop.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Draws a rounded square with an X in reference units scaled to the screen; the pressed state
	 * swaps the fill and X colours.
	 */
	class CloseIconShape extends Shape {
		int backgroundColor;
		float scaleX;
		float scaleY;
		boolean pressed;
		RectF bounds=new RectF(0, 0, 0, 0);
		RectF rtLine=new RectF(0, 0, 0, 0);
		int foregroundColor;
		
		public CloseIconShape(int backgroundColor, float scaleX, float scaleY, boolean pressed) {
			this.backgroundColor = backgroundColor;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.pressed = pressed;
			// The X is black on backgrounds with luminance above 0.8 and white otherwise.
			this.foregroundColor = DisplayUtil.getLuminanceFromColor(backgroundColor)>0.8 ? Color.BLACK : Color.WHITE;
		}
		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(pressed ? foregroundColor : backgroundColor);
        	// Insets by 15 units on each side; at scale 1 on a 67-wide button the bounds run from
        	// 15 to 52, so the square is 37 wide.
        	bounds.left = 15 * scaleX;
        	bounds.top = 15 * scaleY;
        	bounds.right = bounds.left + getWidth() - bounds.left * 2;	
        	bounds.bottom = bounds.top + getHeight() - bounds.top * 2;	
        	
        	float rx = 8 * scaleX;
        	float ry = 8 * scaleY;
        	// Half the bar thickness, so each bar is 6 units thick.
        	float th = 3 * scaleX;
        	
        	// Padding is 7/37 of the square's width; with a 37-wide square that is 7, leaving bars
        	// 23 long.
        	float padding = bounds.width() * 7/(float)37;
        	
        	canvas.drawRoundRect(bounds, rx, ry, paint);
        	
        	rtLine.set(bounds.left+padding,
        			bounds.top + bounds.height() / 2 - th, 
        			bounds.right - padding, 
        			bounds.top + bounds.height() / 2 + th);
			
			// draw the "X" as two crossed bars
			canvas.rotate(45, getWidth()/2, getHeight()/2);
			paint.setColor(pressed ? backgroundColor : foregroundColor);
			canvas.drawRoundRect(rtLine, th, th, paint);
			// Turning back by 90 from +45 leaves the canvas at -45, so the second bar crosses the
			// first.
			canvas.rotate(-90, getWidth()/2, getHeight()/2);
			paint.setColor(pressed ? backgroundColor : foregroundColor);
			canvas.drawRoundRect(rtLine, th, th, paint);
		}
	}
	/**
	 * Sizes the button against a portrait 640x1080 reference. On a 1080x1920 screen scaleX is
	 * 1.6875 and scaleY about 1.78, giving a 113x119 pixel button with a 25 px right and 26 px top
	 * margin.
	 */
	@SuppressLint("NewApi")
	Button createCloseButton(Context context, int backgroundColor) {
		Button btnClose = null;
		int width = DisplayUtil.getScreenWidth(context);
		int height = DisplayUtil.getScreenHeight(context);
		
		int longSide, shortSide;
		longSide = height;
		shortSide = width;
		// Long and short sides are taken whatever the current orientation, so the button keeps the
		// same size in either.
		if (height < width) {
			longSide = width;
			shortSide = height;
		}
		// scale relative to a 640x1080 reference screen
		float scaleX = shortSide/640f;
		float scaleY = longSide/1080f;
		
		CloseIconShape shapePressed = new CloseIconShape(backgroundColor, scaleX, scaleY, true);
		CloseIconShape shapeNormal = new CloseIconShape(backgroundColor, scaleX, scaleY, false);
		
	    StateListDrawable stateListDrawable = new StateListDrawable();
	    
	    // The pressed entry must be added before the wildcard, because StateListDrawable uses the
	    // first entry that matches and the wildcard matches every state.
	    stateListDrawable.addState(new int [] { android.R.attr.state_pressed }, new ShapeDrawable(shapePressed));	    
	    stateListDrawable.addState(StateSet.WILD_CARD, new ShapeDrawable(shapeNormal));
	    
		btnClose = new Button(context);
		// setBackground exists only from API level 16; older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			btnClose.setBackground(stateListDrawable);
		else
			btnClose.setBackgroundDrawable(stateListDrawable);
       
		int right = (int)(CLOSE_BUTTON_PADDING * scaleX);
		int top = (int)(CLOSE_BUTTON_PADDING * scaleY);
		int btnWidth = (int)(67 * scaleX);
		int btnHeight = (int)(67 * scaleY);
        RelativeLayout.LayoutParams frameClose = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        frameClose.setMargins(0, top, right, 0);
        frameClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        btnClose.setLayoutParams(frameClose);
        
        return btnClose;
	}
	/**
	 * Both cancel and dismiss go through closeDialog.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial dialog canceled");
		closeDialog();
	}
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial dialog dismissed");
		closeDialog();
	}
	
	void setListener(Object listener) {
		this.listener = listener;
	}
	/**
	 * With no listener set the result is dropped and hasAd stays false, so displayAd will return
	 * false.
	 */
	void handleLoadCompleted(final int errorCode, final String errorMsg) {
		if (this.listener == null)
			return;
		if (errorCode == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial received ad");
			hasAd = true;
			fireEvent("onReceivedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial failed to receive ad");
			fireEvent("onFailedToReceiveAd", errorCode, errorMsg);
		}
	}
	
	/**
	 * onClosedAd fires only when the ad was displayed and no close was fired yet; stop runs in
	 * every case.
	 */
	void closeDialog() {
		if (displayFired && !closeFired) {
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}
		stop();
	}
	/**
	 * The listener needs a public method handleHouseInterstitialEvent(Object, String, Integer,
	 * Object); errorCode is boxed to Integer. Any failure, including a missing method, is printed
	 * and swallowed.
	 */
	void fireEvent(String eventName, int errorCode, Object info) {
		if (this.listener == null)
			return;
		
		try {
			Method m = listener.getClass().getMethod("handleHouseInterstitialEvent", 
					new Class[] { Object.class, String.class, Integer.class, Object.class});
			m.invoke(listener, new Object[] {this, eventName, errorCode, info});
		} catch (Throwable  e) {
			e.printStackTrace();
		}
	}
	/**
	 * Codes: 1 sets the listener, 3 loads from JSON, 4 stops, 5 displays and returns a Boolean, 6
	 * returns the loader's response. Any other code returns null, and arguments of the wrong type
	 * throw ClassCastException.
	 */
	public Object sendCommand(int cmd, Object arg1, Object arg2)
	  {
	    switch (cmd) {
	      case 1:
	        setListener(arg1);
	        break;
	      case 3:
	        loadAd((Activity)arg1, (JSONObject)arg2);
	        break;
	      case 4:
	        stop();
	        break;
	      case 5:
	        return displayAd();
	      case 6:
	        if (adLoader != null)
	          return adLoader.getResponse();
	        break;
	    }

	    return null;
	  }

	  /**
	   * Type 1 is a finished load, where eventCode 0 means success; type 2 is a click with the URL
	   * in eventMessage. eventCode2 is not read.
	   */
	  public void handleSingleEvent(final int eventType, final int eventCode, final int eventCode2, final Object eventMessage)
	  {
	    switch (eventType) {
	      case 1:
	        handleLoadCompleted(eventCode, (String)eventMessage);
	        break;
	      case 2:
	        // onClickedAd fires whatever openUrl returns.
	        UrlOpener.openUrl(this.activity, (String)eventMessage);
	        fireEvent("onClickedAd", 0, null);
	        break;
	    }
	  }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_CLOSE:
			if (dialog != null)
				dialog.dismiss();
		}
	}
}
