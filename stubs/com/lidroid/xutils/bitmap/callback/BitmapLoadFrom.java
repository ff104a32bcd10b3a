/*
 * Small working replacement for xUtils 2's BitmapLoadFrom: where BitmapUtils found an image, from
 * its memory cache or by loading its URI.
 */
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, URI
}
