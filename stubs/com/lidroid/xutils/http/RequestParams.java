/*
 * Small working replacement for xUtils 2's RequestParams: what HttpUtils.send puts on a request:
 * headers, body parameters (sent as a UTF-8 form, application/x-www-form-urlencoded) or a body
 * entity set whole (such as a MultipartEntity), which takes the place of the parameters.
 */
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

	private final List<Header> headers = new ArrayList<Header>();
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	private HttpEntity bodyEntity;

	public void addHeader(String name, String value) {
		headers.add(new BasicHeader(name, value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	/**
	 * The body to send: the entity set by setBodyEntity, else the body parameters as a form, else
	 * none.
	 */
	public HttpEntity getEntity() {
		if (bodyEntity != null) {
			return bodyEntity;
		}
		if (!bodyParams.isEmpty()) {
			return new UrlEncodedFormEntity(bodyParams, Consts.UTF_8);
		}
		return null;
	}
}
