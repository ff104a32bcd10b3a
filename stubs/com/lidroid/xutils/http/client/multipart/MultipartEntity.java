/*
 * Small working replacement for xUtils 2's MultipartEntity: a multipart/form-data body, built by
 * Apache httpmime, that RequestParams.setBodyEntity sends.
 */
package com.lidroid.xutils.http.client.multipart;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity() {
		super();
	}
}
