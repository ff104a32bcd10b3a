/*
 * Small working replacement for xUtils 2's HttpException: the error handed to
 * RequestCallBack.onFailure when a request fails (an I/O error, or an answer with a status of 300
 * or more, whose reason phrase is the message).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}
}
