/*
 * Hosts a banner ad inside a transparent RelativeLayout and forwards load, failure and click
 * events to a listener by reflection. A host uses sendCommand to set the listener and the parent
 * rectangle, then to load. The JSON load path fills options, and a FullscreenAdLoader in
 * non-fullscreen mode reports back through handleSingleEvent. On success the loader's web view is
 * added at the ad size, and the background may be tinted from the response. Stop releases the
 * loader and the listener and clears all child views.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// Admixer Banner
//////////////////////////////////////////////////////////////////////////////////////////////////////////

public class AXAdView extends RelativeLayout  implements EventListener
{		
	Object listener;
	FullscreenAdLoader adLoader = null;
	InterstitialOptions adInfo;
	Rect rtParent;
		
    /**
     * Command IDs: 3 loads with JSON in param1, 4 stops, 1 sets the listener, 2 sets the parent
     * rect, 6 returns the loader's response. Command 2 must come before 3, because loadAd passes
     * rtParent to the loader as the ad size.
     */
    public Object sendCommand(int commandID, Object param1, Object param2) 
    {
        switch (commandID) 
        {
	        case 3:
	        	this.loadAd((JSONObject)param1);
	        	break;
	        case 4:
	        	this.stop();
	        	break;
	        case 1:
	            setListener(param1);
	            break;
	        case 2:
	        	setParentRect((Rect)param1);
	            break;
	        case 6:
	        	if(adLoader != null)
	        		return adLoader.getResponse();
	        	break;	           
		}
        
        return null;
    }
	
	public AXAdView (Context context)
    {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	void setListener(Object listener)
	{
		this.listener = listener;		
	}
	
	void setParentRect(Rect rtParent)
	{
		this.rtParent = rtParent;
	}
	
	/**
	 * media_key, adunit_id, width and height are required. If any is missing, onFailedToReceiveAd
	 * fires with code 1 and no load starts.
	 */
	void loadAd(JSONObject adInfo)
	{
		InterstitialOptions options = new InterstitialOptions();
		try
		{	            
			options.mediaKey = adInfo.getString("media_key");
			options.adUnitId = adInfo.getString("adunit_id");
			options.width = adInfo.getInt("width");
	        options.height = adInfo.getInt("height");
	    		
	        if(adInfo.has("log_level"))
	    		Logger.setLogLevel(Logger.LogLevel.values()[adInfo.getInt("log_level")]);
	        	
        }
        catch(JSONException ex)
        {
        	String err = "Error Parsing Ad Info";
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Load Failed : errorCode - " + 1 + ", errorMsg : " + err);
			fireEvent("onFailedToReceiveAd", 1, err);        	
            return;
        }
		
		this.loadAd(options);		
	}
	
	void loadAd(InterstitialOptions adInfo)
	{
		// Only one loader per view; a second load is ignored until stop clears it.
		if(adLoader != null)
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Already Started");
			return;
		}
		
		// Banners load with fullscreen 0, while interstitials use 1.
		adInfo.fullscreen = 0;
		adInfo.adFormat = "banner";
		
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Starting");
		
		this.adInfo = adInfo;

		adLoader = new FullscreenAdLoader(this.getContext(), adInfo);
		adLoader.setListener(this);
		
		adLoader.setAdSize(rtParent);
		adLoader.requestAd();
		
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Started");
		
	}
	
	void stop()
	{
		if(adLoader == null) return;
		
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Stopping");
		
		// The listener is cleared too, so nothing fired after stop reaches the old listener.
		adLoader.stop();
		adLoader = null;
		listener = null;
		this.removeAllViews();
		
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Stopped");
	}
	
	void fireEvent(String name, int code, Object data)
	{
		if(this.listener == null)
		{			
			return;
		}
		
		try
		{
			// The listener needs only a public handleAdmixerBannerEvent(Object, String, Integer,
			// Object). Lookup or invocation errors are printed and swallowed.
			Method method = listener.getClass()
				.getMethod("handleAdmixerBannerEvent", Object.class, String.class, Integer.class, Object.class);
			
			method.invoke(listener, this, name, code, data);
		}
		catch(Throwable e)
		{	
			e.printStackTrace();
		}
	}
	
	@Override
	public void handleSingleEvent(int eventType, int eventCode, int eventCode2, Object eventMessage)  
	{
		switch(eventType)
		{
			case 1:
				this.handleLoadCompleted(eventCode, (String)eventMessage);
				break;
			case 2:
				// onClickedAd fires only when openUrl reports success.
				if( UrlOpener.openUrl(this.getContext(), (String)eventMessage))
					fireEvent("onClickedAd", 0, null);				
				break;				
		}		
	}
	
	void handleLoadCompleted(int errorCode, String errorMessage)
	{
				
		if(errorCode == 0)
		{			
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Loaded");
			//default controller color
			try
			{
				// ext_color is read as six hex digits in RRGGBB order; for example, "1a2b3c"
				// becomes rgb(26, 43, 60). A missing key, a short string or bad hex leaves the
				// background transparent.
				String bgColorString = adLoader.response.getString("ext_color");
				if(bgColorString!=null && bgColorString.length()>0){
					this.setBackgroundColor(Color.rgb(Integer.parseInt(bgColorString.substring(0,2),16), 
													  Integer.parseInt(bgColorString.substring(2,4),16), 
													  Integer.parseInt(bgColorString.substring(4,6),16) ));
				}
			}
			catch(Throwable e)
			{
				
			}
			
			int pixelWidth = this.adLoader.adSize.width();
			int pixelHeight = this.adLoader.adSize.height();
			
			LayoutParams params = new LayoutParams(pixelWidth, pixelHeight);						
			// The web view is added at the loader's pixel ad size, with no extra scaling.
			this.addView(adLoader.getWebView(0, true), params);
									
			fireEvent("onReceivedAd", 0, null);
		}
		else
		{
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Load Failed : errorCode - " + errorCode + ", errorMsg : " + errorMessage);
			fireEvent("onFailedToReceiveAd", errorCode, errorMessage);
		}		
	}	
}
