/*
 * Small working replacement for xUtils 2's MultipartEntity: a multipart/form-data body, built by
 * Apache httpmime, that RequestParams.setBodyEntity sends. File names go in UTF-8.
 */
package com.lidroid.xutils.http.client.multipart;

import org.apache.http.Consts;
import org.apache.http.entity.mime.HttpMultipartMode;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity() {
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Consts.UTF_8);
	}
}
