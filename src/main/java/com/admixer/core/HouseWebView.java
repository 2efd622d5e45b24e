/*
 * WebView for the house ad, set up like FullscreenWebView: transparent, JavaScript and DOM storage
 * on, no cache, and autoplay allowed above JELLY_BEAN. Once enableClickDetection runs, each finger
 * lift marks the view clicked and restarts a 2000 ms DelayedCommand that clears the mark. As a
 * result, only navigations shortly after a touch are treated as clicks.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.admixer.common.command.Command;
import com.admixer.common.command.DelayedCommand;

public class HouseWebView extends WebView implements Command.OnCommandCompletedListener {
    
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public HouseWebView(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);
        setInitialScale(1);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
      
        getSettings().setJavaScriptEnabled(true);      
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        getSettings().setAppCacheEnabled(false);
        
        // The gesture setting exists only from API 17, one level above JELLY_BEAN.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * Also cancels the pending reset and stops watching touches; clicked keeps whatever value it
     * had.
     */
    @Override
    public void stopLoading() {
        super.stopLoading();
       
        if(clickTimer != null) {
            clickTimer.cancel();
            clickTimer = null;
        }
        
        setOnTouchListener(null);
    }
   
    @SuppressLint("ClickableViewAccessibility")    
    public void enableClickDetection() {
    	setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				// Returning false lets the WebView still handle every touch.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					
					markClicked();
	                // Each touch starts the 2 seconds again.
	                if(clickTimer != null) {
	                    clickTimer.cancel();
	                }
	                // Tag 1 routes the expiry back to onCommandCompleted.
	                clickTimer = new DelayedCommand(2000);
	                clickTimer.setTag(1);
	                clickTimer.setOnCommandResult(HouseWebView.this);
	                clickTimer.execute();
					
					break;
				}
				
				return false;
			}
        
    	});
    }
    
    private boolean clicked = false;
    public boolean isClicked() {
        return clicked;
    }
    
    private void markClicked() {
        clicked = true;
    }
    
    public void resetClicked() {
        clicked = false;
    } 
    
    /**
     * Non-null only while a reset is pending.
     */
    DelayedCommand clickTimer;
    /**
     * On expiry, the mark is cleared and the finished timer dropped.
     */
    @Override
    public void onCommandCompleted(Command command) {
        switch (command.getTag()) {
        case 1:
            resetClicked();
            clickTimer = null;
            break;
        }
    }
}
