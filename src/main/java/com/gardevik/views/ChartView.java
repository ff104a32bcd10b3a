package com.gardevik.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Pie chart of ChartProps: the slices go round from the start angle, each with its percentage
 * inside and a wizard line out to its name. With setIsZero(true) (nothing to share out) a grey
 * circle is drawn. A tap on a slice calls that slice's phone.
 */
public class ChartView extends View {

	private ArrayList<ChartProp> mCharts = new ArrayList<ChartProp>();
	private Paint mPaint = new Paint();
	private RectF mOval = new RectF();
	private int mStartAngle;
	private int mWizardLineLength;
	private boolean mIsZero;
	private float mRadius;

	public ChartView(Context context) {
		super(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Makes count empty slices for the caller to fill in, replacing the old ones. */
	public ArrayList<ChartProp> createCharts(int count) {
		mCharts = new ArrayList<ChartProp>();
		for (int i = 0; i < count; i++) {
			mCharts.add(new ChartProp());
		}
		invalidate();
		return mCharts;
	}

	public void setAntiAlias(boolean antiAlias) {
		mPaint.setAntiAlias(antiAlias);
		invalidate();
	}

	public void setStartAngle(int startAngle) {
		mStartAngle = startAngle;
		invalidate();
	}

	public void setWizardLineLength(int wizardLineLength) {
		mWizardLineLength = wizardLineLength;
		invalidate();
	}

	public void setIsZero(boolean isZero) {
		mIsZero = isZero;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Leave room round the circle for the wizard lines and the longest name.
		float nameWidth = 0;
		for (ChartProp cp : mCharts) {
			mPaint.setTextSize(cp.fontSize);
			nameWidth = Math.max(nameWidth, mPaint.measureText(cp.name));
		}
		mRadius = Math.max(0, Math.min(cx - nameWidth, cy) - 2 * mWizardLineLength);
		mOval.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
		mPaint.setStyle(Paint.Style.FILL);
		if (mIsZero) {
			mPaint.setColor(Color.LTGRAY);
			canvas.drawCircle(cx, cy, mRadius, mPaint);
			return;
		}
		float angle = mStartAngle;
		for (ChartProp cp : mCharts) {
			float sweep = cp.percent * 360;
			mPaint.setColor(cp.color);
			canvas.drawArc(mOval, angle, sweep, true, mPaint);

			double middle = Math.toRadians(angle + sweep / 2);
			float cos = (float) Math.cos(middle);
			float sin = (float) Math.sin(middle);
			mPaint.setColor(Color.WHITE);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(cp.percentTextSize);
			canvas.drawText(Math.round(cp.percent * 100) + "%", cx + cos * mRadius * 2 / 3,
					cy + sin * mRadius * 2 / 3 + cp.percentTextSize / 3f, mPaint);

			// The wizard line goes out from the edge, then sideways to the name.
			float x1 = cx + cos * mRadius;
			float y1 = cy + sin * mRadius;
			float x2 = cx + cos * (mRadius + mWizardLineLength);
			float y2 = cy + sin * (mRadius + mWizardLineLength);
			float x3 = x2 + (cos >= 0 ? mWizardLineLength : -mWizardLineLength);
			mPaint.setColor(cp.color);
			mPaint.setStrokeWidth(2);
			canvas.drawLine(x1, y1, x2, y2, mPaint);
			canvas.drawLine(x2, y2, x3, y2, mPaint);
			mPaint.setColor(Color.DKGRAY);
			mPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
			mPaint.setTextSize(cp.fontSize);
			canvas.drawText(cp.name, x3, y2 + cp.fontSize / 3f, mPaint);
			angle += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && !mIsZero) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			if (dx * dx + dy * dy <= mRadius * mRadius) {
				// Degrees from the first slice's start, clockwise like the drawing.
				float offset = (((float) Math.toDegrees(Math.atan2(dy, dx)) - mStartAngle) % 360 + 360) % 360;
				for (ChartProp cp : mCharts) {
					if (offset < cp.percent * 360) {
						call(cp.phone);
						break;
					}
					offset -= cp.percent * 360;
				}
			}
		}
		return true;
	}

	private void call(String phone) {
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getContext(), "无号码", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
}
