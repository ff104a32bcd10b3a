/*
 * Shows a horizontal row with a phone icon and then a centred text label, with margins scaled by
 * GECUtil.getDensity; setFont fills in the label's text and size.
 */
package com.gardevik.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECUtil;

public class DesktopLayout extends LinearLayout {

	private ImageView mImageView;
	private TextView mTextView;
	LinearLayout.LayoutParams mLayoutParams;
	public DesktopLayout(Context context) {
		super(context);
		this.setOrientation(HORIZONTAL);
		mLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(mLayoutParams);
		
		mImageView = new ImageView(context);
		mTextView = new TextView(context);
		mImageView.setImageResource(R.drawable.phone);
		this.addView(mImageView,mLayoutParams);
		
		mTextView.setGravity(Gravity.CENTER);
		this.addView(mTextView,mLayoutParams);
		
		double times = GECUtil.getDensity(context);
		// Each child gets a copy of its params, since both children and this layout were given the
		// same mLayoutParams object, and setting margins on it would change all three.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(mTextView.getLayoutParams());
		// The cast truncates, so a factor of 1.5 gives a 37-pixel margin rather than 37.5.
		textParams.setMargins((int)(25*times), 0, 0, 0);
		mTextView.setLayoutParams(textParams);
		
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(mImageView.getLayoutParams());
		imageParams.setMargins((int)(5*times), (int)(10*times), 0, (int)(10*times));
		mImageView.setLayoutParams(imageParams);
		
	}
	
	public void setFont(String name, int dimension){
		mTextView.setText(name);
		mTextView.setTextSize(dimension);
	}

}
