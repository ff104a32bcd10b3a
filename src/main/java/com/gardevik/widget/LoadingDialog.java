/*
 * Builds a borderless waiting dialog from R.layout.dialog_loading, spins its icon each time the
 * dialog starts and stops the spin when it stops; setContent can change the hint at any point
 * after construction.
 */
package com.gardevik.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.gtxl.R;

/**
 * Small waiting dialog: a turning icon and a hint text (setContent).
 */
public class LoadingDialog extends Dialog {

	private ImageView mImageLoading;
	private TextView mTextContent;

	public LoadingDialog(Context context) {
		super(context);
		// Must come before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mImageLoading = (ImageView) findViewById(R.id.loading);
		mTextContent = (TextView) findViewById(R.id.tv);
	}

	public void setContent(String content) {
		mTextContent.setText(content);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// One steady, endless turn per second about the icon's centre.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		mImageLoading.startAnimation(rotate);
	}

	@Override
	protected void onStop() {
		// Clearing here keeps the turn from running on while the dialog is hidden.
		mImageLoading.clearAnimation();
		super.onStop();
	}
}
