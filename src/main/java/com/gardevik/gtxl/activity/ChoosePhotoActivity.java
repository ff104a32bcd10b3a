/*
 * Lets the user pick an avatar: one of the preset images in a grid, or a photo from the image-scan
 * screen. A preset tile at position 0–7 returns "selected" = position + 1. Any later position
 * opens the scanner, and its "imagepath" is passed back with "selected" 9. With no network, only a
 * toast is shown and the screen finishes without calling setResult, which the caller sees as
 * RESULT_CANCELED.
 */
package com.gardevik.gtxl.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.ChoosePhotoGridViewAdapter;
import com.gardevik.gtxl.util.GECUtil;

/**
 * 功能描述、选择头像界面
 */
public class ChoosePhotoActivity extends BaseActivity implements
		View.OnClickListener {
	private RippleView mRippleBack;
	private ImageView mImageViewBack;
	private GridView mGridView;
	/**
	 * Request code for the image-scan screen, checked again in onActivityResult.
	 */
	private int REQUEST_CODE = 103;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_choosephoto);
		mGridView = (GridView) findViewById(R.id.gridview_photos);
		mImageViewBack = (ImageView) findViewById(R.id.choosephoto_back);
		mRippleBack = (RippleView) findViewById(R.id.ripple_choosephoto_back);

		mRippleBack.setOnClickListener(this);
		mImageViewBack.setOnClickListener(this);

		ChoosePhotoGridViewAdapter apater = new ChoosePhotoGridViewAdapter(
				getApplicationContext());
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// The stored defaultPhoto is 1-based and the adapter index is 0-based. Example: the
		// default of 2 marks index 1. Nothing is marked when a custom photo is in use.
		if (sp.getBoolean("useDefaultPhoto", true)) {
			apater.setSelectedIndex(sp.getInt("defaultPhoto", 2) - 1);
		}
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getChildAt only returns visible rows, so the loop goes over those, and the tapped
				// item is found by its offset from the first visible one.
				for (int i = 0; i < mGridView.getChildCount(); i++) {
					View selectedView = mGridView.getChildAt(i);
					ImageView imageMark = (ImageView) selectedView
							.findViewById(R.id.choosed_mark);
					imageMark.setVisibility(View.GONE);
				}
				// Only preset tiles (positions 0–7) get the checkmark. The offset from the first
				// visible position turns the adapter position into a child index.
				if (position < 8) {
					View selectedView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
					ImageView imageMark = (ImageView) selectedView
							.findViewById(R.id.choosed_mark);
					imageMark.setVisibility(View.VISIBLE);
				}
				doSelectPhoto(position);
			}

		});
		mGridView.setAdapter(apater);
	}

	/**
	 * The network check comes first, so even a preset choice is dropped when offline.
	 */
	private void doSelectPhoto(int position) {
		if (!GECUtil.isNetworkAvailable(this.getApplicationContext())) {
			Toast.makeText(
					getApplicationContext(),
					"当前网络未连接，头像未能同步到服务器，请检查网络后再试",
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (position < 8) {
			Intent intent = new Intent();
			intent.putExtra("selected", position + 1);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent imageScanintent = new Intent(this,
					com.gardevik.imagescan.MainActivity.class);
			startActivityForResult(imageScanintent, REQUEST_CODE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_choosephoto_back:
		case R.id.choosephoto_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the scanner is forwarded. Any other result leaves this
		// screen open.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			String url = data.getStringExtra("imagepath");
			Log.e("fileURL", url);
			Intent intentBack = new Intent();
			intentBack.putExtra("imagepath", url);
			// 9 is one past the preset range 1–8 and tells the caller that a custom image path is
			// included.
			intentBack.putExtra("selected", 9);
			setResult(RESULT_OK, intentBack);
			finish();
		}
	}
}
