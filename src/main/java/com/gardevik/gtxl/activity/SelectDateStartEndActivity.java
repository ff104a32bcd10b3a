/*
 * Lets the user pick a start and an end date with two pickers and returns both to the caller. Both
 * pickers and their labels start at today's date, and each picker's listener rewrites its label as
 * year-month-day. On OK it returns each date as text and as epoch milliseconds, with the start at
 * 00:00:00 and the end at 23:59:59 local time. On cancel it returns RESULT_CANCELED.
 */
package com.gardevik.gtxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;

public class SelectDateStartEndActivity extends Activity implements View.OnClickListener{
	private DatePicker mPickerStart, mPickerEnd;
	private TextView mTvStart, mTvEnd;
	private TextView mTvOk, mTvCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_select_date_start_end);
		
		mPickerStart = (DatePicker) findViewById(R.id.datepicker_start);
		mPickerEnd = (DatePicker) findViewById(R.id.datepicker_end);
		mTvStart = (TextView) findViewById(R.id.tv_title_choose_start);
		mTvEnd = (TextView) findViewById(R.id.tv_title_choose_end);
		mTvOk = (TextView) findViewById(R.id.tv_pick_date_ok);
		mTvCancel = (TextView) findViewById(R.id.tv_pick_date_cancel);
		mTvOk.setOnClickListener(this);
		mTvCancel.setOnClickListener(this);
		
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added for display; month index 2 shows as 3, with
		// no zero padding.
		mTvStart.setText("开始日期:" + c.get(Calendar.YEAR)
				+ "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH));
		mTvEnd.setText("终止日期:" + c.get(Calendar.YEAR)
				+ "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH));
		
		// DatePicker.init takes the zero-based month, so c.get(Calendar.MONTH) is passed
		// unchanged.
		mPickerStart.init(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						mTvStart.setText("开始日期:" + year
								+ "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
					}
				});
		
		// Hides the calendar view on both pickers.
		mPickerStart.setCalendarViewShown(false);
		
		mPickerEnd.init(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						mTvEnd.setText("终止日期:" + year
								+ "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
					}
				});
		
		mPickerEnd.setCalendarViewShown(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pick_date_ok:
			Intent intent = new Intent();
			// The unpadded "y-M-d" text still parses with the "yyyy-MM-dd" pattern, because
			// SimpleDateFormat accepts fewer digits in numeric fields. For example, month index 0
			// and day 7 give year-1-7, which parses as the 1st month, 7th day.
			String startDate = mPickerStart.getYear() + "-" + (mPickerStart.getMonth() + 1)
					+ "-" + mPickerStart.getDayOfMonth();
			startDate = startDate + " 00:00:00";
			String endDate = mPickerEnd.getYear() + "-" + (mPickerEnd.getMonth() + 1)
					+ "-" + mPickerEnd.getDayOfMonth();
			// The end time is pushed to the day's last second so that the whole end day is inside
			// the range. Nothing checks that the end comes after the start.
			endDate = endDate + " 23:59:59";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// The parse uses the device's default time zone, so the millisecond values depend
				// on it.
				long startDateLong = sdf.parse(startDate).getTime();
				long endDateLong = sdf.parse(endDate).getTime();
				intent.putExtra("startDate", mPickerStart.getYear() + "-" + (mPickerStart.getMonth() + 1)
						+ "-" + mPickerStart.getDayOfMonth());
				intent.putExtra("startDateLong", startDateLong);
				intent.putExtra("endDate", mPickerEnd.getYear() + "-" + (mPickerEnd.getMonth() + 1)
						+ "-" + mPickerEnd.getDayOfMonth());
				intent.putExtra("endDateLong", endDateLong);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.tv_pick_date_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
