/*
 * Small working replacement for xUtils 2's BitmapDisplayConfig: the images BitmapUtils shows while
 * an image loads and when it cannot be loaded.
 */
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

public class BitmapDisplayConfig {

	private Drawable loadingDrawable;
	private Drawable loadFailedDrawable;

	public Drawable getLoadingDrawable() {
		return loadingDrawable;
	}

	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}

	public Drawable getLoadFailedDrawable() {
		return loadFailedDrawable;
	}

	public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
		this.loadFailedDrawable = loadFailedDrawable;
	}

	public BitmapDisplayConfig cloneNew() {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.loadingDrawable = loadingDrawable;
		config.loadFailedDrawable = loadFailedDrawable;
		return config;
	}
}
