/*
 * Draws a circular progress indicator by layering a grey disc, a colored wedge sweeping percent of
 * 360 degrees from a fixed start angle, and a white inner disc that hides the wedge's center so
 * only a ring shows. The percent text and an optional caption are then drawn centered inside.
 * Center and outer radius are recomputed from the measured size on every draw; the setters store
 * values, and only setR also requests a redraw.
 */
package com.gardevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gardevik.gtxl.util.GECUtil;

/**
 * 进度百分比显示的View，中心可显示文字
 * 
 */
public class RingView extends View {
	/**
	 * 圆心坐标
	 */
	private Point mCenterPoint;
	/**
	 * 外圆半径 mR，内圆半径 mRi
	 */
	private int mR;
	/**
	 * Inner radius; zero means draw computes it from the outer radius and the density and keeps
	 * it.
	 */
	private int mRi;

	private int percent;

	private String centerContent;

	/**
	 * 进度圆弧的起始角度
	 */
	private float mStartAngle = 290;
	
	/**
	 * Zero selects the built-in default ring color, so a fully transparent color can't be chosen
	 * this way.
	 */
	private int ringColor;

	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParams();
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	public RingView(Context context) {
		super(context);
		initParams();
	}
	
	public void setPercent(int percent) {
		this.percent = percent;
	}
	
	public void setCenterContent(String string) {
		this.centerContent = string;
	}
	
	public void setRi(int ri) {
		mRi = ri;
	}
	
	public void setRingColor(int color) {
		ringColor = color;
	}

	private void initParams() {
	}

	public void setR(int r) {
		this.mR = r;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// super.draw runs first so the ring and text are painted over the view's background and
		// content.
		super.draw(canvas);
		int Width = getMeasuredWidth();
		int Height = getMeasuredHeight();
		
		mCenterPoint = new Point(Width / 2, getMeasuredHeight() / 2);
		// The outer radius is half the measured height on every draw, replacing any value passed
		// to setR.
		mR = Height / 2;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float startAngle = mStartAngle;
		int grayRingColor = 0xffd3d3d3;
		paint.setColor(grayRingColor);
		// The grey disc is the unfilled track that the wedge and inner disc are layered on.
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mR, paint);
		
		if(percent != 0) {
			float sweepAngle;
			RectF oval = new RectF(mCenterPoint.x - mR, mCenterPoint.y - mR,
					mCenterPoint.x + mR, mCenterPoint.y + mR);
			int blueRingColor;
			
			if(ringColor == 0) {
				blueRingColor = Color.parseColor("#6FA3F5");
			} else {
				blueRingColor = ringColor;
			}
			paint.setColor(blueRingColor);
			// Integer arithmetic truncates before conversion to float: 25 gives 90 degrees and 33
			// gives 11880 / 100 = 118.
			sweepAngle = percent * 360 / 100;
			// With useCenter true a filled wedge is drawn, angles running clockwise from the
			// positive x axis.
			canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
		}

		// Computed only while mRi is zero and then stored, so later draws reuse it even if the
		// height changes.
		if (mRi == 0) {
			mRi = (int) (mR - 10 * 2 * GECUtil.getDensity());
		}
		paint.setColor(0xffffffff);
		// The white disc covers the wedge's inner part, leaving a ring between mRi and mR.
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mRi, paint);

		// 百分比
		String content = percent + "%";
		Rect centerRect = new Rect();
		// Text sizes and offsets are multiplied by the factor from GECUtil.getDensity().
		paint.setTextSize(12 * 2 * GECUtil.getDensity());
		paint.setColor(Color.parseColor("#425c87"));
		paint.getTextBounds(content, 0, content.length(), centerRect);
		// The percent text is centered horizontally, with its baseline slightly above the center
		// point.
		canvas.drawText(content, mCenterPoint.x - centerRect.width() / 2,
						mCenterPoint.y - 5 * GECUtil.getDensity(), paint);
		
		// 中间文字	
		Rect centerTextRect = new Rect();
		// A null caption becomes an empty string, so nothing visible is drawn.
		String centerText = centerContent == null ? "" : centerContent;
		paint.setTextSize(9 * 2 * GECUtil.getDensity());
		paint.setColor(Color.parseColor("#656565"));
		paint.getTextBounds(centerText, 0, centerText.length(), centerTextRect);
		// The caption's baseline sits one text height below the center, placing it under the
		// percent text.
		canvas.drawText(centerText, mCenterPoint.x - centerTextRect.width() / 2,
				mCenterPoint.y + centerTextRect.height(), paint);
	}
}
