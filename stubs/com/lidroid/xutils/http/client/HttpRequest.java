/*
 * Small working replacement for xUtils 2's HttpRequest: the Apache HttpClient request HttpUtils
 * sends, whose method is one of HttpMethod and which carries a body whatever the method, as in
 * xUtils.
 */
package com.lidroid.xutils.http.client;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpRequest extends HttpEntityEnclosingRequestBase {

	public enum HttpMethod {
		GET, POST
	}

	private final HttpMethod method;

	public HttpRequest(HttpMethod method, String uri) {
		this.method = method;
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return method.name();
	}
}
