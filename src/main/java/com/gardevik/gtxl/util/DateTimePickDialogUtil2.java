package com.gardevik.gtxl.util;

import android.app.Activity;
import android.view.View;
import android.widget.TimePicker;

import com.gardevik.gtxl.R;

import java.util.Calendar;

/**
 * 日期时间选择对话框：选中的日期和时间以"yyyy-MM-dd HH:mm"写入给定的TextView，取消则清空它。
 */
public class DateTimePickDialogUtil2 extends DateTimePickDialogUtil implements TimePicker.OnTimeChangedListener {

	private TimePicker timePicker;

	private DateTimePickDialogUtil2(Activity activity, String initDateTime) {
		super(activity, initDateTime, "yyyy-MM-dd HH:mm", R.layout.dialog_pick_date_time2);
	}

	/**
	 * @param initDateTime 初始日期时间（"yyyy-MM-dd HH:mm"），为空时取当前时间
	 */
	public static DateTimePickDialogUtil2 getInstance(Activity activity, String initDateTime) {
		return new DateTimePickDialogUtil2(activity, initDateTime);
	}

	@Override
	protected void initTimePicker(View layout, Calendar calendar) {
		timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
	}

	@Override
	protected Calendar getPicked() {
		Calendar calendar = super.getPicked();
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		return calendar;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		onDateChanged(null, 0, 0, 0);
	}
}
