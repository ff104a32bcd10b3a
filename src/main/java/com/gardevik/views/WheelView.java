package com.gardevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A vertical wheel of text items: offset blank rows above and below the items, the middle row
 * between two lines is the selected one. When a scroll stops, the wheel settles on the nearest
 * row and calls the listener with that row's index, which counts the offset rows in front
 * (the first item is index offset).
 */
public class WheelView extends ScrollView {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private LinearLayout mViews;
	private ArrayList<String> mItems = new ArrayList<String>();
	private int mOffset = 1;
	private int mItemHeight;
	private int mSelectedIndex = 1;
	private OnWheelViewListener mListener;
	private Paint mLinePaint;

	private Runnable mScrollerTask = new Runnable() {
		private int mLastY = -1;

		@Override
		public void run() {
			int y = getScrollY();
			if (mLastY != y) {
				// Still moving: look again shortly.
				mLastY = y;
				postDelayed(this, 50);
				return;
			}
			mLastY = -1;
			if (mItemHeight == 0) {
				return;
			}
			int remainder = y % mItemHeight;
			int divided = y / mItemHeight;
			if (remainder > mItemHeight / 2) {
				divided++;
			}
			smoothScrollTo(0, divided * mItemHeight);
			mSelectedIndex = divided + mOffset;
			if (mListener != null && mSelectedIndex < mItems.size()) {
				mListener.onSelected(mSelectedIndex, mItems.get(mSelectedIndex));
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		mViews = new LinearLayout(context);
		mViews.setOrientation(LinearLayout.VERTICAL);
		addView(mViews);
		mLinePaint = new Paint();
		mLinePaint.setColor(Color.parseColor("#83cde6"));
		mLinePaint.setStrokeWidth(dip2px(1));
	}

	/** Number of blank rows above and below the items; call before setItems. */
	public void setOffset(int offset) {
		this.mOffset = offset;
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.mListener = listener;
	}

	/** Shows the items with the first one selected. */
	public void setItems(ArrayList<String> list) {
		mItems = new ArrayList<String>();
		for (int i = 0; i < mOffset; i++) {
			mItems.add("");
		}
		mItems.addAll(list);
		for (int i = 0; i < mOffset; i++) {
			mItems.add("");
		}
		mViews.removeAllViews();
		for (String item : mItems) {
			mViews.addView(createView(item));
		}
		getLayoutParams().height = mItemHeight * (mOffset * 2 + 1);
		setLayoutParams(getLayoutParams());
		mSelectedIndex = mOffset;
		scrollTo(0, 0);
		refreshItemView(0);
	}

	private TextView createView(String item) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setText(item);
		tv.setGravity(Gravity.CENTER);
		int padding = dip2px(15);
		tv.setPadding(padding, padding, padding, padding);
		if (mItemHeight == 0) {
			tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemHeight = tv.getMeasuredHeight();
		}
		return tv;
	}

	/** The row in the middle is dark, the others grey. */
	private void refreshItemView(int y) {
		int position = (mItemHeight == 0 ? 0 : (y + mItemHeight / 2) / mItemHeight) + mOffset;
		for (int i = 0; i < mViews.getChildCount(); i++) {
			((TextView) mViews.getChildAt(i)).setTextColor(i == position ? Color.parseColor("#0288ce")
					: Color.parseColor("#bbbbbb"));
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		refreshItemView(t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			post(mScrollerTask);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The two lines around the selected row stay in place while the rows scroll.
		int top = getScrollY() + mItemHeight * mOffset;
		canvas.drawLine(0, top, getWidth(), top, mLinePaint);
		canvas.drawLine(0, top + mItemHeight, getWidth(), top + mItemHeight, mLinePaint);
	}

	private int dip2px(float dp) {
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}
}
