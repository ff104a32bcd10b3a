/*
 * Draws a horizontal bar split into green, blue and red segments whose widths are proportional to
 * three values, laid out from the right edge leftward in that order. Callers store the values with
 * setLength or setSize and optionally a scale via setRatio; the setters only store, so changes
 * show on the next draw. onDraw converts the values to pixel widths and drawRects paints each
 * segment, labelling it with its value as an integer. When all three values are zero a single grey
 * bar is drawn instead.
 */
package com.gardevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 三色进度条，从右向左按比例依次绘制绿、蓝、红三段
 * 
 */
public class ProjectProgressBar2 extends View {

	private int colorGreen = 0xFF2AD065;
	private int colorBlue = 0xFF063BD4;
	private int colorRed = 0xFFF02C42;
	private int colorGrey = 0xFFCCCCCC;
	/**
	 * Label color; its alpha byte is below full, so labels are drawn partly transparent over the
	 * segments.
	 */
	private int colorLightWhite = 0xCDFFFFFF;
	/**
	 * Bar thickness in pixels, drawn from y = 0; it is independent of the view's measured height.
	 */
	private int height = 10;
	private float floatGreen = 0;
	private float floatBlue = 0;
	private float floatRed = 0;
	private int fontSize = 10;
	/**
	 * Multiplies every segment width, so a ratio below 1 leaves part of the bar's left side
	 * unpainted.
	 */
	private float ratio = 1;

	public ProjectProgressBar2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProjectProgressBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProjectProgressBar2(Context context) {
		super(context);
	}

	public void setRatio(float r) {
		this.ratio = r;
	}

	// 设置字体
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	// 设置长度
	public void setLength(float lenGreen, float lenBlue, float lenRed) {
		this.floatGreen = lenGreen;
		this.floatBlue = lenBlue;
		this.floatRed = lenRed;
	}

	// 设置长度与高度
	public void setSize(float lenGreen, float lenBlue, float lenRed, int height) {
		this.floatGreen = lenGreen;
		this.floatBlue = lenBlue;
		this.floatRed = lenRed;
		this.height = height;
	}

	// 设置高度
	public void setHight(int height) {
		this.height = height;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// All values zero also avoids dividing by a zero sum below.
		if (floatGreen == 0 && floatBlue == 0 && floatRed == 0) {
			mPaint.setColor(colorGrey);
			canvas.drawRect(0, 0, getMeasuredWidth(), height, mPaint);
		} else {
			float sum = floatGreen + floatBlue + floatRed;
			// Width times share times ratio, truncated to int: width 300, values 2, 1, 1, ratio 1
			// gives sum 4 and widths 150, 75, 75; with ratio 0.5 they become 75, 37, 37.
			int lengthGreen = (int) (getMeasuredWidth() * floatGreen / sum * ratio);
			int lengthBlue = (int) (getMeasuredWidth() * floatBlue / sum * ratio);
			int lengthRed = (int) (getMeasuredWidth() * floatRed / sum * ratio);

			drawRects(lengthGreen, lengthBlue, lengthRed, canvas);
		}
	}

	/**
	 * Shared by every drawing step, which is why color and text size are set again before each
	 * use.
	 */
	Paint mPaint = new Paint();

	private void drawRects(int lengthGreen, int lengthBlue, int lengthRed,
			Canvas canvas) {
		mPaint.setColor(colorGreen);
		// Green takes the rightmost lengthGreen pixels, e.g. x 150 to 300 for width 300 and
		// lengthGreen 150.
		canvas.drawRect(getMeasuredWidth() - lengthGreen, 0,
				getMeasuredWidth(), height, mPaint);
		if (floatGreen != 0) {
			// The label is the raw value truncated, so 2.7 shows as "2".
			String stringGreen = (int) floatGreen + "";

			mPaint.setColor(colorLightWhite);
			mPaint.setTextSize(fontSize);
			Rect rect = new Rect();
			mPaint.getTextBounds(stringGreen, 0, stringGreen.length(), rect);
			// The green label is skipped when its text is wider than the segment.
			if (rect.width() <= lengthGreen) {
				// Centers the text horizontally on the segment using integer halves; the baseline
				// sits half a text height above the view's bottom, not the bar's.
				canvas.drawText(stringGreen, getMeasuredWidth() - lengthGreen
						/ 2 - rect.width() / 2, getMeasuredHeight() - (rect.height()/2), mPaint);
			}
		}

		mPaint.setColor(colorBlue);
		// Blue sits directly left of green, e.g. x 75 to 150 in the 300-pixel example.
		canvas.drawRect(
				getMeasuredWidth() - (lengthGreen + lengthBlue), 0,
				getMeasuredWidth() - (lengthGreen), 
				height, mPaint);
		if (floatBlue != 0) {
			String stringBlue = (int) floatBlue + "";

			mPaint.setColor(colorLightWhite);
			mPaint.setTextSize(fontSize);
			Rect rect = new Rect();
			mPaint.getTextBounds(stringBlue, 0, stringBlue.length(), rect);
			// The blue label is drawn whenever its value is nonzero, with no width check against
			// the segment.
			canvas.drawText(stringBlue, getMeasuredWidth()
					- (lengthGreen + lengthBlue / 2) - rect.width() / 2,
					getMeasuredHeight() - (rect.height()/2), mPaint);
		}

		mPaint.setColor(colorRed);
		// Red sits left of blue; because widths are truncated, width 100 with values 1, 1, 1 gives
		// 33 each and leaves x 0 to 1 unpainted.
		canvas.drawRect(
				getMeasuredWidth() - (lengthGreen + lengthBlue + lengthRed), 0,
				getMeasuredWidth() - (lengthGreen + lengthBlue),
				height, mPaint);
		if (floatRed != 0) {
			String stringRed = (int) floatRed + "";

			mPaint.setColor(colorLightWhite);
			mPaint.setTextSize(fontSize);
			Rect rect = new Rect();
			mPaint.getTextBounds(stringRed, 0, stringRed.length(), rect);
			canvas.drawText(stringRed, getMeasuredWidth()
					- (lengthGreen + lengthBlue + lengthRed / 2)
					- rect.width() / 2, getMeasuredHeight() - (rect.height()/2), mPaint);
		}

	}

}
