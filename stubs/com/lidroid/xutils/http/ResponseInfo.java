/*
 * Small working replacement for xUtils 2's ResponseInfo: what RequestCallBack.onSuccess receives;
 * `result` holds the body of the answer.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
