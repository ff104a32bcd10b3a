/*
 * Small working replacement for xUtils 2's FileBody: a file part of a MultipartEntity (Apache
 * httpmime), sent as application/octet-stream under the file's name.
 */
package com.lidroid.xutils.http.client.multipart.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {

	public FileBody(File file) {
		super(file);
	}
}
