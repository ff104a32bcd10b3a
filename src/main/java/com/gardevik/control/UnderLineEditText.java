/*
 * A text field that draws its usual content and then a white stroke along its bottom pixel row, so
 * it shows an underline.
 */
package com.gardevik.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class UnderLineEditText extends EditText {

    private Paint mPaint = new Paint();

    public UnderLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line runs from x 0 to width-1 at y height-1; for a view 100 pixels high it is drawn
        // at y 99, the last row inside the view.
        canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);
    }

}
