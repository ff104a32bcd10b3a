/*
 * Draws a flat bar split into green, blue and red segments whose widths follow each value's share
 * of their sum, scaled by ratio. When all three values are zero it draws a full-width grey bar
 * instead. The setters only store values; onDraw reads them on the next draw and computes segment
 * widths from the measured width. drawRects then paints the segments left to right at the same
 * height.
 */
package com.gardevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 按比例增长，支持多部分
 */
public class ProjectProgressBar extends View {
    Paint mPaint;
    private int colorGreen = 0xFF2AD065;
    private int colorBlue = 0xFF063BD4;
    private int colorRed = 0xFFF02C42;
    private int colorGrey = 0xFFCCCCCC;
    /**
     * Bar thickness in pixels, drawn down from the top edge and independent of the view's measured
     * height.
     */
    private int height = 10;
    private float floatGreen = 0;
    private float floatBlue = 0;
    private float floatRed = 0;
    /**
     * Fraction of the width the coloured segments fill together; 1 fills the whole width.
     */
    private float ratio = 1.0f;

    public ProjectProgressBar(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
    }

    public ProjectProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    public ProjectProgressBar(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;

    }

    /**
     * Values are relative weights, not pixels; only their proportions to the sum matter.
     */
    public void setLength(float g, float b, float r) {
        floatGreen = g;
        floatBlue = b;
        floatRed = r;

    }

    public void setSize(float g, float b, float r, int h) {
        floatGreen = g;
        floatBlue = b;
        floatRed = r;
        this.height = h;

    }

    public void setHight(int h) {
        this.height = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Testing for all zeros first also keeps the division by sum below from running with a
        // zero sum.
        if (floatGreen == 0 && floatBlue == 0 && floatRed == 0) {
            mPaint.setColor(colorGrey);
            canvas.drawRect(0, 0, getMeasuredWidth(), height, mPaint);
        } else {
            float sum = floatGreen + floatBlue + floatRed;
            // For example, width 300, values 1, 1, 2 and ratio 0.5 give a sum of 4, green 300 * 1
            // / 4 * 0.5 = 37.5, truncated to 37, blue 37 and red 75. The int casts drop fractions,
            // so the segments can end slightly short.
            int lengthGreen = (int) (getMeasuredWidth() * floatGreen / sum * ratio);
            int lengthBlue = (int) (getMeasuredWidth() * floatBlue / sum * ratio);
            int lengthRed = (int) (getMeasuredWidth() * floatRed / sum * ratio);
            drawRects(lengthGreen, lengthBlue, lengthRed, canvas);
        }
    }

    private void drawRects(int lengthGreen, int lengthBlue, int lengthRed,
                           Canvas canvas) {
        mPaint.setColor(colorGreen);
        canvas.drawRect(0, 0, lengthGreen, height, mPaint);
        mPaint.setColor(colorBlue);
        // Each segment starts where the previous one ends, so a zero value leaves no gap.
        canvas.drawRect(lengthGreen, 0, lengthGreen + lengthBlue, height,
                mPaint);
        mPaint.setColor(colorRed);
        canvas.drawRect(lengthGreen + lengthBlue, 0, lengthGreen + lengthBlue
                + lengthRed, height, mPaint);
    }
}
