/*
 * Small working replacement for xUtils 2's RequestCallBack: HttpUtils.send calls one of its two
 * methods on the main thread when the request ends.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	/** The answer came with a status below 300; responseInfo.result holds its body. */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** The request could not be made or was answered with a status of 300 or more. */
	public abstract void onFailure(HttpException error, String msg);
}
