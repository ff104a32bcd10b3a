/*
 * Draws a bar of settable height in which a green portion anchored at the right edge covers
 * percent of the view width and grey fills the rest to its left; a percent of zero draws the whole
 * bar grey. setPercent only stores the value, so it appears on the next draw.
 */
package com.gardevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 百分比进度条，进度从右向左绘制
 * 
 */
public class ProjectProgressBar3 extends View {

	private int colorGreen = 0xFF22BF64;
	private int colorGrey = 0xFFCCCCCC;
	private int colorLightWhite = 0xCDFFFFFF;
	/**
	 * Bar thickness in pixels, drawn from y = 0 regardless of the view's measured height.
	 */
	private int height = 10;
	private float floatGreen = 0;
	private int fontSize = 10;
	private int percent;

	public ProjectProgressBar3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProjectProgressBar3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProjectProgressBar3(Context context) {
		super(context);
	}

	// 设置字体
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	// 设置高度
	public void setHight(int height) {
		this.height = height;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Zero percent skips drawRects and paints the full width grey.
		if (percent == 0) {
			mPaint.setColor(colorGrey);
			canvas.drawRect(0, 0, getMeasuredWidth(), height, mPaint);
		} else {
			// Multiplying before dividing keeps integer precision: width 200 and percent 40 give
			// 8000 / 100 = 80, whereas dividing first would give 0.
			int lengthGreen = getMeasuredWidth() * percent / 100;
			drawRects(lengthGreen, canvas);
		}
	}

	Paint mPaint = new Paint();

	private void drawRects(int lengthGreen, Canvas canvas) {
		mPaint.setColor(colorGreen);
		// Green covers the rightmost lengthGreen pixels, e.g. x 120 to 200 for 80 of 200.
		canvas.drawRect(getMeasuredWidth() - lengthGreen, 0,
				getMeasuredWidth(), height, mPaint);
		mPaint.setColor(colorGrey);
		// Grey fills the remaining left part, x 0 to 120 in that example.
		canvas.drawRect(0, 0, getMeasuredWidth() - lengthGreen, height, mPaint);
	}

}
