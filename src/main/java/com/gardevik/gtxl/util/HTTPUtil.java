/*
 * Sends the app's HTTP GET and POST requests through one shared Apache HttpClient. It also turns
 * parameter maps into URLs and request bodies, and turns responses into JSON objects, strings and
 * status checks. The client, a cookie store and an HTTP context holding that store are static and
 * are built together by getClient. Every request is executed with that context, so cookies such as
 * JSESSIONID set by one response go out with later requests. getClient must run before
 * setRememberMe or getSessionIDByCookie touch the cookie store, and clearHttp drops all three so
 * the next getClient starts a session with no cookies.
 */
package com.gardevik.gtxl.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.gardevik.webapp.core.util.Base64;
import com.gardevik.webapp.core.util.CipherUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class HTTPUtil {

	private static DefaultHttpClient httpClient;
	private static CookieStore cookieStore;
	/**
	 * Carries cookieStore under ClientContext.COOKIE_STORE, so passing this context to execute is
	 * what makes the client read and write that store.
	 */
	private static HttpContext httpContext;

	/**
	 * Both timeouts are in milliseconds and apply to every request unless a request sets its own,
	 * as doPostRequest does for the connection timeout.
	 */
	private static int CONNECTION_TIME_OUT = 60000;
	private static int SO_TIME_OUT = 60000;
	private static String NET_ERROR = "网络未连接，请设置网络状态重新登陆";
	/**
	 * This method used for create the http client
	 * 
	 * @return DefaultHttpClient
	 */
	public static synchronized DefaultHttpClient getClient() {
		// Synchronized so that concurrent first calls build only one client; the store and context
		// are checked separately because clearHttp nulls all three fields.
		if (httpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIME_OUT);
			httpClient = new DefaultHttpClient(httpParams);

			// The first client only supplies default params and a scheme registry; it is replaced
			// by a client on a ThreadSafeClientConnManager so that several threads can share this
			// single static instance.
			ClientConnectionManager mgr = httpClient.getConnectionManager();
			HttpParams params = httpClient.getParams();
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
					params, mgr.getSchemeRegistry()), params);

		}
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		if (httpContext == null) {
			// Binding the store here is what lets execute save response cookies into cookieStore
			// and attach them to later requests.
			httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		return httpClient;
	}

	/**
	 * 提交get请求
	 * 
	 * @return HttpResponse
	 */
	public static HttpResponse doGetRequest(Context context, String url,
			Map<String, String> params) {
		// Parameters are appended to the URL, and the token, nonce and sign headers are added
		// before the request is sent.
		HttpGet httpGet = new HttpGet(doChangeParamsToURL(url, params));
		addAuthHeadersForGetMethod(context, httpGet);

		HttpResponse response = null;
		try {
			// getClient() runs before the httpContext argument is read, so the context exists even
			// on the first call. A protocol or I/O failure is only printed and null is returned,
			// so callers must check for null before reading the response.
			response = getClient().execute(httpGet, httpContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
		
	}
	/**
	 * 是否勾选记住密码
	 * @param yOrN
	 * @param username
	 * @param password
	 */
	public static void setRememberMe(String yOrN, String username, String password) {
		// Requires an earlier getClient call, since cookieStore is null until then. The three
		// cookies copy the path and domain of a stored JSESSIONID cookie so they travel with the
		// session; with no such cookie they get no path or domain, and with several the last one
		// listed wins.
		BasicClientCookie cookieUser = new BasicClientCookie("username", username);
		BasicClientCookie cookiePSW = new BasicClientCookie("password", password);
		BasicClientCookie cookieIsRememberMe = new BasicClientCookie("isRememberMe", yOrN);
		List<Cookie> cookies = HTTPUtil.cookieStore.getCookies();
		for(Cookie cookie : cookies){
			if(cookie.getName().equals("JSESSIONID")){
				cookieUser.setPath(cookie.getPath());
				cookiePSW.setPath(cookie.getPath());
				cookieIsRememberMe.setPath(cookie.getPath());
				cookieUser.setDomain(cookie.getDomain());
				cookiePSW.setDomain(cookie.getDomain());
				cookieIsRememberMe.setDomain(cookie.getDomain());
			}
		}
		HTTPUtil.cookieStore.addCookie(cookieUser);
		HTTPUtil.cookieStore.addCookie(cookiePSW);
		HTTPUtil.cookieStore.addCookie(cookieIsRememberMe);
	}
	/**
	 * 提交post请求,提交表单数据（已经和服务器安全策略没有结合）
	 * 
	 * @return HttpResponse
	 */
	public static HttpResponse doPostRequest(String url,
			Map<String, String> params) throws ClientProtocolException,
			IOException {
		// 加参数
		List<NameValuePair> listParam = new ArrayList<NameValuePair>();
		// A null map yields an empty form body; the pairs are sent form-urlencoded in UTF-8.
		if (params != null) {
			for (String key : params.keySet()) {
				listParam.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(listParam,
				"UTF-8");

		HttpPost httpPost = new HttpPost(url);
		// This 4000 ms connection timeout on the request's own params takes precedence over the
		// client's 60000 ms for this call only; the read timeout stays at 60000 ms. No auth
		// headers are added here, and exceptions reach the caller.
		HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 4000);
		httpPost.setEntity(entity);
		Log.e("HTTPUtil", "run前");
		HttpResponse response = getClient().execute(httpPost, httpContext);
		Log.e("HTTPUtil", "run后");
		
		
		List<Cookie> cookies = HTTPUtil.cookieStore.getCookies();
		for(Cookie cookie : cookies){
			if(cookie.getName().equals("username")){
				cookie.getValue();
			}
		}
		return response;
	}

	/*
	 * 将map参数加到url后面，值按UTF-8编码；没有参数时返回url本身
	 */
	public static String doChangeParamsToURL(String url, Map<String, String> params) {
		// Each pair is followed by "&" and the last character is cut off. For example, url "u"
		// with {a=1, b=x y} gives "u?a=1&b=x+y", while null or empty params only lose the "?" and
		// return url unchanged. A null value is encoded as the text "null", and the map's
		// iteration order sets the pair order.
		String fullURL = url + "?";
		if (params != null) {
			for (String key : params.keySet()) {
				try {
					fullURL = fullURL + key + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8") + "&";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return fullURL.substring(0, fullURL.length()-1);
	}

	/*
	 * 将map参数转换成字符串
	 */
	public static String doChangeParamsToContent(Map<String, String> params) {
		// Builds a flat JSON-style object with every value quoted as a string. For example, {a=1,
		// b=2} gives {"a":"1","b":"2"}: each pair leaves a trailing ," that the substring removes
		// before } is added. A null map gives an empty string.
		String str = "";
		if (params != null) {
			str = "{\"";
			for (String key : params.keySet()) {
				str = str + key + "\":\"" + params.get(key) + "\",\"";

			}
			// For an empty map, cutting two characters from {" would leave nothing and the result
			// would be just }, so it is reset to { first, giving {}.
			str = params.isEmpty() ? "{" : str.substring(0, str.length() - 2);
			str = str + "}";
		}
		return str;
	}

	public static String doChangeParamsToJsonString(
			Map<String, Object> params) throws JSONException {
		// params must be non-null; entries go into a fastjson JSONObject, so values are serialized
		// by their own type rather than forced to strings as in doChangeParamsToContent.
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, Object> entity : params.entrySet()) {
			jsonObject.put(entity.getKey(), entity.getValue());
		}
		return jsonObject.toString();
	}

	/**
	 * 提交post请求，单行字符串数据（可以和服务器安全策略结合）
	 * 
	 * @return HttpResponse
	 */
	public static HttpResponse doPostRequstContent(Context context,
			String url, String parmas) throws ClientProtocolException,
			IOException {
		// The given string is sent as the body encoded in UTF-8, with the same auth headers as
		// doGetRequest; protocol and I/O exceptions reach the caller.
		StringEntity entity = new StringEntity(parmas, "UTF-8");
		HttpPost httpPost = new HttpPost(url);

		addAuthHeaders(context, httpPost);

		httpPost.setEntity(entity);
		return getClient().execute(httpPost, httpContext);
	}

	private static void addAuthHeaders(Context context, HttpPost httpPost) {
		// A new nonce is made per request, and sign is the Base64 text of CipherUtil.encryption
		// applied to the nonce bytes in the platform default charset, so the pair differs on every
		// call. The headers are added only after sign is computed; if encryption throws, the
		// request carries none of the three and is still sent.
		String token = GECUtil.getToken(context);
		String nonce = GECUtil.createGUID();
		try {
			String sign = new String(Base64
					.encodeToString(CipherUtil.encryption(nonce.getBytes())));
			httpPost.addHeader("nonce", nonce);
			httpPost.addHeader("sign", sign);
			httpPost.addHeader("token", token);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same header scheme as addAuthHeaders, written separately because it takes an HttpGet rather
	 * than an HttpPost.
	 */
	private static void addAuthHeadersForGetMethod(Context context,
			HttpGet request) {
		String token = GECUtil.getToken(context);
		String nonce = GECUtil.createGUID();

		try {
			String sign = new String(Base64
					.encodeToString(CipherUtil.encryption(nonce.getBytes())));
			request.addHeader("nonce", nonce);
			request.addHeader("sign", sign);
			request.addHeader("token", token);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 将response的结果转换为json格式
	public static JSONObject getJSON(HttpResponse response)
			throws IllegalStateException, IOException {

		StringBuilder builder = new StringBuilder();
		// 获取网络连接对应的输入流
		InputStream inputStream = response.getEntity().getContent();
		// The whole body is read as UTF-8 with a newline after each line, then parsed by fastjson
		// with ISO 8601 date strings allowed.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, "UTF-8"));
		for (String line = null; (line = reader.readLine()) != null;) {
			builder.append(line).append("\n");
		}
		if (reader != null)
			reader.close();
		// 转换为json对象
		return JSON.parseObject(builder.toString(),
				Feature.AllowISO8601DateFormat);
	}
	
	// 通过response得到code
	public static int getNetCode(HttpResponse response){
		return response.getStatusLine().getStatusCode();
	}
	
	//是否session过期
	public static Boolean isSessionExpired(HttpResponse response){
		// Status 401 is the only code treated as an expired session.
		if(HTTPUtil.getNetCode(response) == 401)
			return true;
		else
			return false;
	}

	// 通过response的headers得到sessionID
	public static String getSessionIDByHeader(HttpResponse response) {
		String JSessionID = null;

		// Only the first Set-Cookie header containing JSESSIONID is used, and null is returned
		// when none matches.
		Header[] headers = response.getHeaders("Set-Cookie");

		for (int i = 0; i < headers.length; i++) {
			String t = headers[i].getValue();
			if (t.contains("JSESSIONID")) {
				// The value runs from the first "=" to the first ";" or the end, e.g.
				// "JSESSIONID=ab12; Path=/" gives "ab12".
				JSessionID = t.substring(t.indexOf("=") + 1, t.contains(";") ? t.indexOf(";") : t.length());
				break;
			}
		}

		return JSessionID;
	}

	public static String getSessionIDByCookie(HttpResponse response)
			throws ParseException, IOException {

		String JSessionID = null;

		// Only a 200 response is read; any other status returns null.
		if (HTTPUtil.getNetCode(response) == 200) {
			// Reading the body consumes the entity so its connection is released. The cookie is
			// then taken from the shared store, which execute filled from this response's
			// Set-Cookie headers; the result is null when no JSESSIONID is stored.
			EntityUtils.toString(response.getEntity());
			List<Cookie> cookies = HTTPUtil.cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				if ("JSESSIONID".equals(cookies.get(i).getName())) {
					JSessionID = cookies.get(i).getValue();
					break;
				}
			}
		} else {
			return null;
		}
		return JSessionID;
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @param context
	 * @return
	 */
	public static Boolean isNetConnected(Context context) {
		// Returns true only when an active network exists and reports itself connected; no active
		// network gives false.
		ConnectivityManager connectiveManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectiveManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.isConnected()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 获取respones中的string
	 * @throws IOException 
	 * @throws IllegalStateException 
	 */
	public static String getStringFromRespones(HttpResponse response) throws IllegalStateException, IOException {
		String s = "";
		// Lines are joined with no separator, so line breaks in the body are lost, and
		// consumeContent then releases the connection. A null response gives an empty string.
		if(response != null){
			InputStream is = response.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line="";
			while((line = br.readLine()) != null){
				s = s + line;
			}
			response.getEntity().consumeContent();
		}else{
			return "";
		}
		return s;
	}
	
	/**
	 * 判断http请求是否成功
	 */
	public static boolean isResponseSuccess(HttpResponse response) {
		return response.getStatusLine().getStatusCode() ==200;
	}
	
	public static synchronized void clearHttp() {
		// Shutting down the connection manager closes pooled connections. Nulling all three fields
		// makes the next getClient build a new client, an empty cookie store and a new context, so
		// the session cookies are gone.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		httpClient = null;
		cookieStore = null;
		httpContext = null;
	} 

}
