/*
 * Small working replacement for xUtils 2's BitmapUtils: display() shows the default loading image
 * in the view, loads the image of a URL (through Apache HttpClient) or of a file path on a worker
 * thread, and on the main thread shows it (or the default load-failed image) through the
 * callback. Loaded images are kept in memory by URI until clearCache. When a view is given another
 * URI before its image arrives (a reused list row), only the last one is shown.
 */
package com.lidroid.xutils;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

public class BitmapUtils {

	private static ExecutorService sExecutor;

	private final Context context;
	private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();
	private final LruCache<String, Bitmap> memoryCache;
	/** The latest display request of each view; an older one that finishes later is dropped. */
	private final Map<View, Object> latestRequests = new WeakHashMap<View, Object>();

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext();
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		this.memoryCache = new LruCache<String, Bitmap>(maxSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void configDefaultLoadingImage(int resId) {
		defaultDisplayConfig.setLoadingDrawable(context.getResources().getDrawable(resId));
	}

	public void configDefaultLoadingImage(Bitmap bitmap) {
		defaultDisplayConfig.setLoadingDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}

	public void configDefaultLoadFailedImage(int resId) {
		defaultDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(resId));
	}

	public void configDefaultLoadFailedImage(Bitmap bitmap) {
		defaultDisplayConfig.setLoadFailedDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}

	public void clearCache() {
		memoryCache.evictAll();
	}

	public void clearCache(String uri) {
		memoryCache.remove(uri);
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, new DefaultBitmapLoadCallBack<T>());
	}

	public <T extends View> void display(final T container, final String uri,
			final DefaultBitmapLoadCallBack<T> callBack) {
		// The default images as they are now; they may be configured again before the load ends.
		final BitmapDisplayConfig config = defaultDisplayConfig.cloneNew();
		final Object request = new Object();
		latestRequests.put(container, request);

		if (TextUtils.isEmpty(uri)) {
			callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
			return;
		}
		Bitmap cached = memoryCache.get(uri);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}

		callBack.setDrawable(container, config.getLoadingDrawable());
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor().execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (latestRequests.get(container) != request) {
							return;
						}
						latestRequests.remove(container);
						if (bitmap != null) {
							memoryCache.put(uri, bitmap);
							callBack.onLoadCompleted(container, uri, bitmap, config,
									BitmapLoadFrom.URI);
						} else {
							callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
						}
					}
				});
			}
		});
	}

	/** The image of a file path (starting with "/") or of a URL; null when it cannot be had. */
	private static Bitmap load(String uri) {
		if (uri.startsWith("/")) {
			return BitmapFactory.decodeFile(uri);
		}
		try {
			HttpGet get = new HttpGet(uri);
			HttpConnectionParams.setConnectionTimeout(get.getParams(), HttpUtils.DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(get.getParams(), HttpUtils.DEFAULT_TIMEOUT);
			HttpResponse response = HttpUtils.httpClient().execute(get);
			HttpEntity entity = response.getEntity();
			byte[] bytes = entity == null ? null : EntityUtils.toByteArray(entity);
			if (response.getStatusLine().getStatusCode() >= 300 || bytes == null) {
				return null;
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static synchronized ExecutorService executor() {
		if (sExecutor == null) {
			sExecutor = HttpUtils.newWorkers("BitmapUtils");
		}
		return sExecutor;
	}
}
