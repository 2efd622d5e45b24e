/*
 * Stores the button labels, colours and back-key flag used by popup interstitials. Each setter
 * ignores null or empty strings, so earlier values stay in place, and setButtonRight also turns on
 * isUseRightButton.
 */
package com.admixer.ads;

public class PopupInterstitialAdOption {
	public String rightButtonText;
	public String leftButtonText;
	public String rightButtonColor;
	public String leftButtonColor;
	public String buttonFrameColor;
	public boolean isDisableBackKey;

	public boolean isUseRightButton;

	public void setDisableBackKey(boolean disable) {
		isDisableBackKey = disable;
	}

	public void setButtonLeft(String text, String color) {
		if( text != null && text.length() > 0 ) {
			leftButtonText = text;
		}

		if( color != null && color.length() > 0 ) {
			leftButtonColor = color;
		}
	}

	public void setButtonRight(String text, String color) {
		if( text != null && text.length() > 0 ) {
			rightButtonText = text;
		}

		if( color != null && color.length() > 0 ) {
			rightButtonColor = color;
		}

		// Set even when both arguments are empty, so any call enables the right button.
		isUseRightButton = true;
	}

	public void setButtonFrameColor(String color) {
		if( color != null && color.length() > 0 ) {
			buttonFrameColor = color;
		}
	}

}
