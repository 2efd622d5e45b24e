/*
 * Button labels and colours for the popup interstitial, with defaults when unset. Colours are kept
 * as strings and parsed by Color.parseColor on each getter call, so a malformed string throws
 * IllegalArgumentException there, not when parsed from JSON.
 */
package com.admixer.core;

import android.graphics.Color;

public class PopupOption {
	boolean disableBackKey;
	String leftButtonText;
	String rightButtonText;
	String leftButtonColor;
	String rightButtonColor;
	String buttonFrameColor;

	boolean useRightButton;

	public String getLeftButtonText()
	{
		if (this.leftButtonText == null)
		{
			// Fixed default label used when no text was parsed.
			return "광고종료";
		}
		else
		{
			return this.leftButtonText;
		}
	}
	public String getRightButtonText()
	{
		if (this.rightButtonText == null)
		{
			// Fixed default label used when no text was parsed.
			return "앱종료";
		}
		else
		{
			return this.rightButtonText;
		}
	}
	public int getLeftButtonColor()
	{
		if (this.leftButtonColor == null)
		{
			return Color.parseColor("#575757");
		}
		else
		{
			return Color.parseColor(leftButtonColor);
		}
	}
	public int getRightButtonColor()
	{
		if (this.rightButtonColor == null)
		{
			// The right button falls back to the left button's colour, which may itself be the
			// default.
			return getLeftButtonColor();
		}
		else
		{
			return Color.parseColor(this.rightButtonColor);
		}
	}
	
	public int getButtonFrameColor()
	{
		if (this.buttonFrameColor == null)
		{
			return Color.parseColor("#3d3d3d");
		}
		else{
			return Color.parseColor(this.buttonFrameColor);
		}
	}

}
