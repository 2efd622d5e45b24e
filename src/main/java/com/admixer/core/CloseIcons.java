package com.admixer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The interstitial's close button icons, read once from the image files beside this class. Only
 * their alpha shows: the button tints them.
 */
class CloseIcons {
	static Bitmap icon;
	static Bitmap grayIcon;

	static Bitmap getIcon() {
		if (icon == null) {
			icon = load("close.png");
		}
		return icon;
	}

	static Bitmap getGrayIcon() {
		if (grayIcon == null) {
			grayIcon = load("close_gray.png");
		}
		return grayIcon;
	}

	static Bitmap load(String name) {
		try (InputStream in = CloseIcons.class.getResourceAsStream(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
