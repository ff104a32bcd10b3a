package com.gardevik.imagescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gardevik.gtxl.util.GECUtil;

/**
 * Picks one image from the device's pictures and returns its file path as the String extra
 * "imagepath" with RESULT_OK; backing out of the picker returns RESULT_CANCELED.
 */
public class MainActivity extends Activity {

	private static final int REQUEST_CODE_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			Intent result = new Intent();
			result.putExtra("imagepath", GECUtil.getPath(getApplicationContext(), data.getData()));
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
