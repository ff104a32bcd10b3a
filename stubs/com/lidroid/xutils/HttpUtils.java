/*
 * Small working replacement for xUtils 2's HttpUtils: send() runs the request on a worker thread
 * through Apache HttpClient and calls the RequestCallBack back on the main thread, onSuccess with
 * the body for a status below 300, else onFailure. As in xUtils: 15 s connect and read timeouts,
 * an I/O failure retried up to 3 times, and a GET answer kept for 60 s and given again for the
 * same URL; the config* members change these for the requests this instance sends afterwards.
 */
package com.lidroid.xutils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

	static final int DEFAULT_TIMEOUT = 15 * 1000;
	private static final int DEFAULT_RETRY_COUNT = 3;
	private static final long DEFAULT_CACHE_EXPIRY = 60 * 1000;
	private static final int THREAD_COUNT = 3;

	private static DefaultHttpClient sHttpClient;
	private static ExecutorService sExecutor;
	/** GET answers by URL, shared by every instance as xUtils' HttpCache is. */
	private static final Map<String, CachedAnswer> sCache = new HashMap<String, CachedAnswer>();

	private int connectTimeout = DEFAULT_TIMEOUT;
	private int soTimeout = DEFAULT_TIMEOUT;
	private int retryCount = DEFAULT_RETRY_COUNT;
	private long currentRequestExpiry = DEFAULT_CACHE_EXPIRY;

	/** How long (ms) a GET answer is kept for its URL; 0 keeps none. */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		this.currentRequestExpiry = currRequestExpiry;
		return this;
	}

	/** Connect timeout in ms. */
	public HttpUtils configTimeout(int timeout) {
		this.connectTimeout = timeout;
		return this;
	}

	/** Read timeout in ms. */
	public HttpUtils configSoTimeout(int timeout) {
		this.soTimeout = timeout;
		return this;
	}

	/** How many times a request that failed with an I/O error is sent again. */
	public HttpUtils configRequestRetryCount(int count) {
		this.retryCount = count;
		return this;
	}

	public void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<String> callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// The settings as they are now: the instance may be configured again before the worker
		// runs.
		final int connectTimeout = this.connectTimeout;
		final int soTimeout = this.soTimeout;
		final int retryCount = this.retryCount;
		final long expiry = this.currentRequestExpiry;
		executor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					String result = null;
					if (method == HttpRequest.HttpMethod.GET) {
						result = getCached(url);
					}
					if (result == null) {
						result = execute(method, url, params, connectTimeout, soTimeout,
								retryCount);
						if (method == HttpRequest.HttpMethod.GET) {
							putCached(url, result, expiry);
						}
					}
					final ResponseInfo<String> responseInfo = new ResponseInfo<String>(result);
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							callBack.onSuccess(responseInfo);
						}
					});
				} catch (final HttpException e) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		});
	}

	private static String execute(HttpRequest.HttpMethod method, String url, RequestParams params,
			int connectTimeout, int soTimeout, int retryCount) throws HttpException {
		HttpRequest request;
		try {
			request = new HttpRequest(method, url);
		} catch (IllegalArgumentException e) {
			throw new HttpException(e);
		}
		if (params != null) {
			for (Header header : params.getHeaders()) {
				request.addHeader(header);
			}
			request.setEntity(params.getEntity());
		}
		HttpConnectionParams.setConnectionTimeout(request.getParams(), connectTimeout);
		HttpConnectionParams.setSoTimeout(request.getParams(), soTimeout);

		IOException lastError = null;
		for (int attempt = 0; attempt <= retryCount; attempt++) {
			try {
				HttpResponse response = httpClient().execute(request);
				StatusLine status = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
				if (status.getStatusCode() < 300) {
					return body;
				}
				throw new HttpException(status.getReasonPhrase());
			} catch (IOException e) {
				lastError = e;
			}
		}
		throw new HttpException(lastError);
	}

	private static String getCached(String url) {
		synchronized (sCache) {
			CachedAnswer answer = sCache.get(url);
			if (answer == null) {
				return null;
			}
			if (answer.expiresAt < System.currentTimeMillis()) {
				sCache.remove(url);
				return null;
			}
			return answer.result;
		}
	}

	private static void putCached(String url, String result, long expiry) {
		if (expiry < 1) {
			return;
		}
		synchronized (sCache) {
			sCache.put(url, new CachedAnswer(result, System.currentTimeMillis() + expiry));
		}
	}

	private static final class CachedAnswer {
		final String result;
		final long expiresAt;

		CachedAnswer(String result, long expiresAt) {
			this.result = result;
			this.expiresAt = expiresAt;
		}
	}

	/** The one client all requests (and BitmapUtils' downloads) go through. */
	static synchronized DefaultHttpClient httpClient() {
		if (sHttpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);
			ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager();
			connManager.setMaxTotal(20);
			connManager.setDefaultMaxPerRoute(10);
			sHttpClient = new DefaultHttpClient(connManager, httpParams);
			// Retries are counted here, by the retry count of each HttpUtils.
			sHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		}
		return sHttpClient;
	}

	private static synchronized ExecutorService executor() {
		if (sExecutor == null) {
			sExecutor = newWorkers("HttpUtils");
		}
		return sExecutor;
	}

	/** A small pool of daemon worker threads, as xUtils runs its tasks. */
	static ExecutorService newWorkers(final String name) {
		return Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {

			private int count;

			@Override
			public synchronized Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, name + " #" + (++count));
				thread.setDaemon(true);
				return thread;
			}
		});
	}
}
