/*
 * Draws a bar of settable height with a grey track across the full width and a green portion
 * growing from the left edge to cover percent of the width. setPercent only stores the value,
 * which is shown on the next draw.
 */
package com.gardevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 百分比进度条，进度从左向右绘制
 * 
 */
public class ProjectProgressBar4 extends View {

	private int colorGreen = 0xFF22BF64;
	private int colorGrey = 0xFFCCCCCC;
	private int colorLightWhite = 0xCDFFFFFF;
	private int height = 10;
	private float floatGreen = 0;
	private int fontSize = 10;
	private int percent;

	public ProjectProgressBar4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProjectProgressBar4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProjectProgressBar4(Context context) {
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
		mPaint.setColor(Color.parseColor("#d6d6d6")); //底进度条
		// The full-width track is always painted first, so the progress drawn afterwards overlays
		// it.
		canvas.drawRect(0, 0, getMeasuredWidth(), height, mPaint);
		// Zero percent leaves just the track.
		if (percent != 0) {
			// Multiply before dividing to keep integer precision: width 250 and percent 30 give
			// 7500 / 100 = 75 pixels.
			int lengthGreen = getMeasuredWidth() * percent / 100; //当前进度
			drawRects(lengthGreen, canvas);
		}
	}

	Paint mPaint = new Paint();

	private void drawRects(int lengthGreen, Canvas canvas) {
		mPaint.setColor(Color.parseColor("#22c064"));//当前进度颜色
		// Covers x 0 to lengthGreen, e.g. 0 to 75 in that example.
		canvas.drawRect(0, 0, lengthGreen, height, mPaint);
	}

}
