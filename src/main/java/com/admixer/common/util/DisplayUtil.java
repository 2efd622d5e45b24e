package com.admixer.common.util;

import android.content.Context;
import android.graphics.Color;

/**
 * Unit conversions, screen size and color helpers.
 */
public class DisplayUtil {
	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float pxToDp(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Multiplies red, green and blue by factor, capped at 255; alpha stays.
	 */
	public static int scaleColor(int color, float factor) {
		return Color.argb(Color.alpha(color),
				Math.min(255, (int) (Color.red(color) * factor)),
				Math.min(255, (int) (Color.green(color) * factor)),
				Math.min(255, (int) (Color.blue(color) * factor)));
	}

	/**
	 * The brightest of red, green and blue, from 0 to 1 (HSV value).
	 */
	public static float getBrightness(int color) {
		return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) / 255f;
	}

	/**
	 * Relative luminance from 0 (black) to 1 (white), weighting green most and blue least.
	 */
	public static float getLuminanceFromColor(int color) {
		return (0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)) / 255f;
	}
}
