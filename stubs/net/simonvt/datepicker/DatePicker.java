/*
 * Small replacement for simonvt's DatePicker backport (net.simonvt.datepicker): a FrameLayout
 * holding the platform's android.widget.DatePicker in its spinner form, to which it hands on the
 * date, the change listener and whether the calendar is shown.
 */
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DatePicker extends FrameLayout {

	public interface OnDateChangedListener {

		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final android.widget.DatePicker mPicker;

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The spinner style of the platform picker (the backport's look); its own attributes stay
		// with this view.
		mPicker = new android.widget.DatePicker(context, null, 0,
				android.R.style.Widget_DatePicker);
		addView(mPicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Sets the date (month from 0) and the listener told of each change the user makes. */
	public void init(int year, int monthOfYear, int dayOfMonth,
			final OnDateChangedListener onDateChangedListener) {
		mPicker.init(year, monthOfYear, dayOfMonth,
				new android.widget.DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(android.widget.DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						onDateChangedListener.onDateChanged(DatePicker.this, year, monthOfYear,
								dayOfMonth);
					}
				});
	}

	@SuppressWarnings("deprecation")
	public void setCalendarViewShown(boolean shown) {
		mPicker.setCalendarViewShown(shown);
	}

	public int getYear() {
		return mPicker.getYear();
	}

	/** The month, from 0. */
	public int getMonth() {
		return mPicker.getMonth();
	}

	public int getDayOfMonth() {
		return mPicker.getDayOfMonth();
	}
}
