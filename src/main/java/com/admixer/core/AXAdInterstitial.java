/*
 * Shows a loaded ad in a full-window dialog and reports each stage to a listener that is found by
 * reflection. A host drives it through sendCommand. Load parses JSON options and starts a
 * FullscreenAdLoader, sized in pixels against the visible window frame. The loader answers through
 * handleSingleEvent. Display then builds either a basic layout with a corner close button or a
 * popup layout with one or two colored buttons. Calls must go load, received-ad event, then
 * display, because display before the ad arrives returns false. Back key, dismiss and every button
 * lead to closeDialog, which fires the close event and then stops.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtil;
import com.admixer.common.command.Command;
import com.admixer.common.command.DelayedCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// Admixer Interstitial
//////////////////////////////////////////////////////////////////////////////////////////////////////////

public class AXAdInterstitial implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, Command.OnCommandCompletedListener, EventListener
{
	/**
	 * Holds the active instance from loadAd until stop sets it back to null.
	 */
	static AXAdInterstitial currentInterstitial;
	
	Dialog dialog;	
	Activity activity;
	Object listener;
	InterstitialOptions adInfo;
	FullscreenAdLoader adLoader;
	/**
	 * Set by a successful load and cleared as soon as displayAd starts, so one load can be shown
	 * at most once.
	 */
	boolean hasAd;
	/**
	 * displayFired marks that the dialog has been shown and is cleared by stop; closeFired keeps
	 * onClosedAd to one event per display.
	 */
	boolean displayFired = false;
	boolean closeFired = false;
	/**
	 * The activity's requested orientation saved before displayAd forces portrait; stop puts it
	 * back.
	 */
	int lastOrientation;
	
	View nextView;
	ImageButton closeButton;
	PopupOption popupAdOption;
	/**
	 * The visible window frame handed to the loader as its container, swapped to portrait
	 * proportions when the device is in landscape.
	 */
	Rect displayFrame;
	
	DelayedCommand showCloseCommand;
	static final int CID_SHOW_CLOSE = 1;
	
    /**
     * Command IDs: 3 loads with an Activity in param1 and JSON in param2, 5 displays and returns a
     * Boolean, 4 stops, 1 sets the listener, 6 returns the loader's response. Any other ID, or 6
     * with no loader, returns null.
     */
    public Object sendCommand(int commandID, Object param1, Object param2) 
    {
        switch (commandID) 
        {
	        case 3:
	        	this.loadAd((Activity)param1, (JSONObject)param2);
	        	break;
	 		case 5:
				return this.displayAd();
	        case 4:
	        	this.stop();
	        	break;
	        case 1:
	            setListener(param1);
	            break;
	        case 6:
	        	if(adLoader != null){
	        		return adLoader.getResponse();        		
	        	}
	        	break;	           
		}
        
        return null;
    }
    
    void setListener(Object listener)
	{
    	this.listener = listener;
	}

	/**
	 * The listener needs only a public handleAdmixerInterstitialEvent(Object, String, Integer,
	 * Object). The code is boxed to Integer for the call. With no listener the event is dropped,
	 * and any failure during lookup or invocation is printed and swallowed.
	 */
	void fireEvent(String name, int code, Object data)
	{
		if(this.listener == null)
		{			
			return;
		}
		
		try
		{
			Method method = listener.getClass().getMethod("handleAdmixerInterstitialEvent", Object.class, String.class, Integer.class, Object.class);
			method.invoke(listener, this, name, code, data);
		}
		catch(Throwable e)
		{	
			e.printStackTrace();
		} 
		
    	
	}
    	
    /**
     * Reads media_key, adunit_id, width and height, which are required. If any is missing, the
     * JSONException path reports onFailedToReceiveAd with code 1 and no loader is created.
     */
    void loadAd(Activity activity, JSONObject adInfo)
	{		
		InterstitialOptions options = new InterstitialOptions();
		try
		{	            
			options.mediaKey = adInfo.getString("media_key");
			options.adUnitId = adInfo.getString("adunit_id");
			options.width = adInfo.getInt("width");
			options.height = adInfo.getInt("height");
			
			//optional params
			options.closeDelay = 0;
			
			// createAdDialog treats any non-zero close delay as the delay before the close button
			// appears.
			if(adInfo.has("close_delay"))
	    		options.closeDelay = adInfo.getInt("close_delay");
	    		
			// The integer is used as an index into LogLevel.values(), not as a level name.
			if(adInfo.has("log_level"))
				Logger.setLogLevel(Logger.LogLevel.values()[adInfo.getInt("log_level")]);
			
			if(adInfo.has("use_background_alpha"))
				options.useBackgroundAlpha = adInfo.getBoolean("use_background_alpha");
			
			
			// The type is chosen by its index in AdType.values(). Popup options are parsed only
			// when the chosen type is Popup, and null is passed when popup_option is absent.
			if(adInfo.has("interstitial_ad_type"))
			{
				InterstitialOptions.AdType adType = InterstitialOptions.AdType.values()[adInfo.getInt("interstitial_ad_type")];
				if(adType != null)
					options.setAdType(adType);
				
				// init popup
				if(options.adType.equals(InterstitialOptions.AdType.Popup))
				{
					JSONObject popupJson = null;
					
					if(adInfo.has("popup_option"))
						popupJson = adInfo.getJSONObject("popup_option");
					
					options.parseOptions(popupJson);
				}
			}
        }
        catch(JSONException ex)
        {
        	String err = "Error Parsing Ad Info";
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Load Failed : errorCode - " + 1 + ", errorMsg : " + err);
			fireEvent("onFailedToReceiveAd", 1, err);        	
            return;
        }
		
		this.loadAd(activity, options);
	}
	
    /**
     * A second load is ignored while a loader exists. Because stop clears adLoader only inside a
     * UI-thread runnable, a reload has to wait for that runnable to run.
     */
    void loadAd(Activity activity, InterstitialOptions adInfo)
	{
		if(adLoader != null)
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Already Loaded");
			return;
		}			
		
		this.adInfo = adInfo;
		// Marks the request as fullscreen (1), which is what separates it from the banner view's
		// requests (0).
		adInfo.fullscreen = 1;
		adInfo.adFormat = "banner";
		this.activity = activity;
		
		adLoader = new FullscreenAdLoader(activity.getApplicationContext(), adInfo);
		adLoader.setListener(this);
		
		currentInterstitial = this;
		
		// get Display Rect
		displayFrame = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		int orientation = activity.getResources().getConfiguration().orientation;
		// Swapping right and bottom gives the frame portrait proportions to match the portrait
		// orientation forced in displayAd; for example, (0,0,1920,1080) becomes (0,0,1080,1920).
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
		    displayFrame.set(displayFrame.left, displayFrame.top, displayFrame.bottom, displayFrame.right);
		
		// Width and height are in dp and become pixels here; for example, 320x480 dp at density 2
		// gives a 640x960 pixel ad size.
		int adWidth = DisplayUtil.dpToPx(activity.getApplicationContext(), adInfo.width);
		int adHeight = DisplayUtil.dpToPx(activity.getApplicationContext(), adInfo.height);
		
		Rect adSizeRect = new Rect(0, 0, adWidth, adHeight);
		
		adLoader.setAdSize(adSizeRect);
		adLoader.setContainerRect(displayFrame);
		adLoader.requestAd();
		
	}
	
    @SuppressLint("InlinedApi")
	boolean displayAd()
	{	
    	Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial try to display");
		// Returns false until handleLoadCompleted has seen a successful load, and again once this
		// ad is on screen.
		if(!hasAd)
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial has no ad");
			return false;
		}
		
		if(displayFired)
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial is already displayed.");
			return false;
		}

		hasAd = false;
		lastOrientation = activity.getRequestedOrientation();
		// Portrait is forced while the ad shows; the earlier value is restored by stop only if
		// displayFired was set.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dialog = this.createAdDialog(adLoader);
		
		if(adInfo.useBackgroundAlpha)
		{
			ColorDrawable cd = new ColorDrawable(Color.BLACK);
			// An alpha of 150 out of 255 gives a black backdrop at roughly 59% opacity behind the
			// ad.
			cd.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(cd);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// popup ads may disable the back key
		if(adLoader.adConfig.adType.equals(InterstitialOptions.AdType.Popup) && adLoader.adConfig.popupOption != null)
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial DisableBackKey : " + adLoader.adConfig.popupOption.disableBackKey);
			// When the popup option disables the back key, the dialog becomes non-cancelable, so
			// onCancel cannot fire and the ad closes only through its buttons.
			dialog.setCancelable(!adLoader.adConfig.popupOption.disableBackKey);
		}		
		dialog.show();
		
		displayFired = true;
		closeFired = false;
		
		fireEvent("onDisplayedAd", 0, null);
		
		// The beacon is sent for the first page's web view only after the dialog has been shown.
		sendBeacon(adLoader.pages.get(0).webView);
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial displayed");
		return true;
	}

	void sendBeacon(WebView webView)
	{
		if(adLoader == null) return;				
		adLoader.enableSendBeacon(webView);
	}
	
	void stop()
	{		
		if(adLoader == null) return;
		
		// Orientation is restored only if displayAd ran. Any failure while restoring it is
		// ignored. Clearing displayFired lets the next load be displayed.
		if(activity != null && displayFired)
		{
			try
			{
				activity.setRequestedOrientation(lastOrientation);
			}
			catch(Throwable e)
			{
				
			}						
		}
		displayFired = false;
		
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial stopped");
		
		if(activity !=null)
		{
			// The loader is stopped and the activity reference is dropped later, on the UI thread,
			// so adLoader stays non-null until that runnable runs.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					adLoader.stop();
					adLoader = null;
					activity = null;
				}				
			});
		}		
		
		adInfo = null;
				
		hasAd = false;
		
		if(dialog != null)
		{
			// The listeners are removed before dismiss so that the dismiss does not call
			// onDismiss, closeDialog and stop again.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}		
		
		
		if(showCloseCommand != null)
		{
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		
		currentInterstitial = null;
	}
	
	@Override
	public void handleSingleEvent(int eventTag, int param1, int param2, Object param3)
	{
		switch(eventTag)
		{
			// Tag 1 is load completion, with the error code in param1 and a message in param3. Tag
			// 2 is a click, with the URL in param3; onClickedAd fires whatever openUrl returns.
			case 1:
				this.handleLoadCompleted(param1, (String)param3);
				break;
			case 2:
				UrlOpener.openUrl(activity, (String)param3);
				fireEvent("onClickedAd", 0, null);
				break;
		}
	}
	
	void handleLoadCompleted(int errorCode, String errorMessage)
	{
		// Without a listener the result is ignored entirely, so hasAd stays false and displayAd
		// will refuse to show.
		if(listener == null) return;
		
		if(errorCode == 0)
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial received ad");
			hasAd = true;
			fireEvent("onReceivedAd", 0, null);
		}
		else
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial failed to receive ad");
			fireEvent("onFailedToReceiveAd", errorCode, errorMessage);
		}		
	}
	
	// Called when the ad dialog is canceled (back key).
    public void onCancel(DialogInterface dialog)
	{		
    	Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial dialog canceled");
		closeDialog();
	}
    
    /**
     * Both onCancel and onDismiss route here. The flags make sure onClosedAd fires only after a
     * display and only once for it, and stop runs on every path.
     */
    void closeDialog()
    {
    	if(displayFired && !closeFired)
    	{
    		closeFired = true;
    		fireEvent("onClosedAd", 0, null);
    	}
    	
    	this.stop();				
    }
    
    // Called when the ad dialog is dismissed.
    public void onDismiss(DialogInterface dialog) 
    {
    	Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial dialog dismissed");
		
		closeDialog();
	}
	
	/**
	 * Also stores the new dialog in the dialog field, so stop can dismiss it even though the
	 * caller assigns the same value.
	 */
	Dialog createAdDialog(FullscreenAdLoader adLoader) 
	{
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
						
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		
		RelativeLayout layout = createControlLayout();
		dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The popup layout never assigns closeButton, so the null check skips the delayed reveal
		// there. Otherwise the button stays invisible until the DelayedCommand with tag
		// CID_SHOW_CLOSE completes.
		if(adInfo.closeDelay != 0 && closeButton != null)
		{
			closeButton.setVisibility(View.INVISIBLE);		
			
			showCloseCommand = new DelayedCommand(adInfo.closeDelay);
	        showCloseCommand.setTag(CID_SHOW_CLOSE);
	        showCloseCommand.setOnCommandResult(this);
	        showCloseCommand.execute();
		}
		
		return dialog;
	}

	@Override
	public void onCommandCompleted(Command command)
	{
		switch(command.getTag())
		{
			// Reveals the close button hidden in createAdDialog and drops the finished command, so
			// stop has nothing left to cancel.
			case CID_SHOW_CLOSE:
				closeButton.setVisibility(View.VISIBLE);					
				showCloseCommand = null;
				break;
		}		
	}
	
	//	Admixer Standard Interstitial Control Layout 
	RelativeLayout createControlLayout()
	{
		Context context = activity.getApplicationContext();
		RelativeLayout layout = new RelativeLayout(context);
		
		// Only the Basic type gets the ad box with a corner close button; every other type gets
		// the popup layout with colored buttons.
		boolean isFullUI = adInfo.adType.equals(InterstitialOptions.AdType.Basic);
		if(isFullUI)
			makeControlLayout(layout);
		else
			makePopupControlLayout(layout);
		
		return layout;
	}

	ImageButton createCloseButton(boolean gray)
	{
		ImageButton button = new ImageButton(activity.getApplicationContext());		
		Drawable dr;	
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
			dr = new BitmapDrawable(activity.getApplicationContext().getResources(), gray ? CloseIcons.getGrayIcon() : CloseIcons.getIcon());
		else
			dr = new BitmapDrawable(gray ? CloseIcons.getGrayIcon() : CloseIcons.getIcon());	
		
	 	// SRC_IN keeps the icon's shape but paints it a single gray, so both the gray and the
	 	// normal icon come out the same color.
	 	dr.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);

		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageDrawable(dr);	
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) { closeDialog();// Close Interstitial
			}
		});
		
		return button;
	}
	
	/**
	 * Scales the loader's pixel ad size by the loader's scale, truncating to int; for example, 320
	 * at scale 1.5 gives 480. The web view is then given that exact size.
	 */
	View getView()
	{
		int pixelWidth = adLoader.adSize.width();
		int pixelHeight = adLoader.adSize.height();
		float orgScale = adLoader.getScale();
		pixelWidth *= orgScale;
		pixelHeight *= orgScale;
		
		View view = adLoader.getWebView(0, true);
		FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
		view.setLayoutParams(params);
		return view;
	}
	
	void makeControlLayout(RelativeLayout layout) 
	{			

		int pixelWidth = adLoader.adSize.width();
		int pixelHeight = adLoader.adSize.height();
		float orgScale = adLoader.getScale();
		pixelWidth *= orgScale;
		pixelHeight *= orgScale;
		
		Context context = layout.getContext();					
				
		RelativeLayout adBox = new RelativeLayout(context);
		RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(pixelWidth, pixelHeight);
		centered.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(adBox, centered);
		
		// add adview
		RelativeLayout.LayoutParams fillLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
		// The ad box is sized to the scaled ad and centered, and the web view fills it, so the
		// close button sits over the ad's top-right corner.
		adBox.addView(this.getView(), fillLayout);
		
		// create close button
		float scale = 1.0f;
		// Screen size class sets the scale: LARGE (3) gives 1.5, XLARGE (4) and above give 2.0,
		// and smaller classes keep 1.0.
		int sizeType = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(sizeType == Configuration.SCREENLAYOUT_SIZE_LARGE) // 3
			scale = 1.5f;
		else if(sizeType > Configuration.SCREENLAYOUT_SIZE_LARGE) // 4 ~
			scale = 2.0f;
				
		// The padding is uneven: 15 dp on the left and bottom, 5 dp on the top and right. This
		// widens the tappable area down and to the left of the corner icon. On a large screen the
		// left padding is (int)(22.5) = 22 dp.
		int left = DisplayUtil.dpToPx(context, (int)(15*scale));
		int right = DisplayUtil.dpToPx(context, (int)(5*scale));
		int top = DisplayUtil.dpToPx(context, (int)(5*scale));
		int bottom = DisplayUtil.dpToPx(context, (int)(15*scale));
				
		int width = (int)(20*scale);
		int height = (int)(20*scale);
		// The button's size is the 20 dp icon scaled by class plus the padding on both sides; on a
		// large screen that is 30 + 22 + 7 dp wide.
		int wPix = DisplayUtil.dpToPx(context, width) + left + right;
		int hPix = DisplayUtil.dpToPx(context, height) + top + bottom;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wPix, hPix);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
		closeButton = createCloseButton(false);
		closeButton.setPadding(left, top, right, bottom);
		adBox.addView(closeButton, params);
	}
	
	void makePopupControlLayout(RelativeLayout layout)
	{
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Full Popup");
		
		Context context = layout.getContext();
		
		int adViewWidth = adLoader.adSize.width();
		int adViewHeight = adLoader.adSize.height();
		float orgScale = adLoader.getScale();
		
		//set embedded size
		int winWidth = (int)(adViewWidth * orgScale) ;
		// btnHeight gets a floor of 55 dp times the size class scale. For example, a scaled height
		// of 800 px gives 96 px, but at density 2 on a normal screen the floor of 110 px wins.
		int winHeight = (int)(adViewHeight * orgScale) ;
		
		// The button bar starts at 12 percent of the scaled ad height and is raised to 55*scale dp
		// in pixels when the check below finds it smaller.
		int btnHeight = (int)(winHeight * 0.12) ;
		
		// scale by screen size class
		float scale = 1.0f;
		int sizeType = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(sizeType == Configuration.SCREENLAYOUT_SIZE_LARGE) // 3
			scale = 1.5f;
		else if(sizeType > Configuration.SCREENLAYOUT_SIZE_LARGE) // 4 ~
			scale = 2.0f;
		
		if( btnHeight < DisplayUtil.dpToPx(context, 55.0f * scale))
			btnHeight = DisplayUtil.dpToPx(context, 55.0f * scale);
		
		// set interstitial dialog
		RelativeLayout adLayout = new RelativeLayout(context);
		// The outer box is tall enough for the ad plus the button bar below it, and it is centered
		// in the dialog.
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(winWidth, winHeight + btnHeight);
		adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(adLayout, adLayoutParams);		
				
		RelativeLayout webLayout = new RelativeLayout(context);			
						
		//Background Alpha Color
		webLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));
		
		LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webLayoutParams.weight = 1.0f;
		webLayoutParams.setMargins(0,  0,  0,  0);
		adLayout.addView(webLayout, webLayoutParams);
			
		// add web view
		RelativeLayout.LayoutParams fillLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, winHeight);		
		// The web view takes the top winHeight pixels of webLayout, and the button bar is aligned
		// to the bottom to fill the remaining btnHeight.
		webLayout.addView(this.getView(), fillLayout);
		

		// add button layout
		RelativeLayout buttonLayout = new RelativeLayout(context);			
		buttonLayout.setBackgroundColor(adLoader.adConfig.popupOption.getButtonFrameColor());

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(winWidth,  btnHeight);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL );
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonLayoutParams.setMargins(0, 0, 0, 0);		
		webLayout.addView(buttonLayout, buttonLayoutParams);
		
		// With two buttons the row has a small left inset of 20 pixels times the loader scale.
		// With one button the inset is (winWidth + 60) / 4 on each side, which narrows it toward
		// the center; for example, 640 gives 175.
		int bLeft = (int)(20.0f * orgScale);
		if(!adLoader.adConfig.popupOption.useRightButton)
			bLeft = (winWidth + 60) / 4;
		
		// bSpace is the top and bottom padding of the button row, in raw pixels.
		int bSpace = 20;
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setPadding(bLeft, bSpace, 0, bSpace);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		buttonLayout.addView(buttonRow,buttonParams);
		
		Button closeBtn = createColorButton(context, orgScale, orgScale, adLoader.adConfig.popupOption.getLeftButtonText(), adLoader.adConfig.popupOption.getLeftButtonColor(), false);
		
		closeBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				fireEvent("onLeftButtonClicked", 0, null);
				// Fires the button-specific event before closeDialog, so listeners see
				// onLeftButtonClicked ahead of onClosedAd.
				closeDialog();
			}
	    });
		
		// The width is 0 with weight 1, so the buttons share the row equally. Each button also
		// gets a right margin of bLeft.
		LinearLayout.LayoutParams buttonBoxParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		buttonBoxParams.weight = 1.0f;
		buttonBoxParams.setMargins(0,  0,  bLeft ,0 );
	          
		buttonRow.addView(closeBtn,buttonBoxParams);              
	            
		if(adLoader.adConfig.popupOption.useRightButton)
		{
			Button installBtn = createColorButton(context, orgScale, orgScale, adLoader.adConfig.popupOption.getRightButtonText(), adLoader.adConfig.popupOption.getRightButtonColor(), false);
			installBtn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					fireEvent("onRightButtonClicked", 0, null);
					// Like the left button, this fires its own event and then closes, so
					// onClosedAd follows onRightButtonClicked.
					closeDialog();
				}
		    });
	                
			buttonRow.addView(installBtn , buttonBoxParams);
		}		
	}
	
	@SuppressLint("NewApi")
	Button createColorButton(Context context, float scaleX, float scaleY, String text, int textColor, boolean isDarkThemeMode)
	{
        //StateDrawable variations
    	int darkColor = DisplayUtil.scaleColor(textColor, 0.88f);
    	int lightColor = DisplayUtil.scaleColor(textColor, 1.36f);
    	int borderColor = isDarkThemeMode ? Color.BLACK : DisplayUtil.scaleColor(textColor, 0.67f);
        
        int[] colorsOnPress = {darkColor, lightColor};
        int[] colorsOnNormal = {lightColor, darkColor};
        
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsOnNormal);
        // The stroke width and corner radius are in raw pixels, scaled by the loader scale the
        // callers pass in.
        normal.setStroke((int) (3 * scaleX), borderColor);
        normal.setCornerRadius(6 * scaleY);	
        
        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsOnPress);
        pressed.setStroke((int) (3 * scaleX), borderColor);
        pressed.setCornerRadius(6 * scaleY);	
         
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The pressed state is added first because a StateListDrawable picks the first state that
        // matches, and the empty state set matches everything.
        stateDrawable.addState(new int[]{}, normal);
        
        //Create button
        Button btn = new Button(context);
        btn.setText(text);
        
        
        // 기본값이 dark인 0.5f 보다 밝으면 black을 준다.
        if(DisplayUtil.getBrightness(textColor) > 0.5f)
        	btn.setTextColor(Color.BLACK);
        else
    	    btn.setTextColor(Color.WHITE);
        
        btn.setPadding(0, 0, 0, 0);
        
        float scale = 1.0f;
		int sizeType = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(sizeType == Configuration.SCREENLAYOUT_SIZE_LARGE) // 3
			scale = 1.5f;
		else if(sizeType > Configuration.SCREENLAYOUT_SIZE_LARGE) // 4 ~
			scale = 2.0f;
		
		// The text size is 15 dp scaled by screen size class, so 22.5 dp on large screens and 30
		// dp on xlarge.
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f  * scale);
		btn.setTypeface(Typeface.DEFAULT_BOLD);
        
        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { 
        	btn.setBackground(stateDrawable);
        }
        else {
        	btn.setBackgroundDrawable(stateDrawable);
        }
     
        
        return btn;
	}
}
