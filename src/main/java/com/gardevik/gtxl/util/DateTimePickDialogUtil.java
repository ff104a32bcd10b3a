package com.gardevik.gtxl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.gardevik.gtxl.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择对话框：选中的日期以"yyyy/MM/dd"写入给定的TextView，取消则清空它。
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener {

	private final String format;
	private final int layoutId;
	private Activity activity;
	private String initDateTime;
	private String dateTime;
	private DatePicker datePicker;
	private AlertDialog ad;

	protected DateTimePickDialogUtil(Activity activity, String initDateTime, String format, int layoutId) {
		this.activity = activity;
		this.initDateTime = initDateTime;
		this.format = format;
		this.layoutId = layoutId;
	}

	/**
	 * @param initDateTime 初始日期（"yyyy/MM/dd"），为空时取今天
	 */
	public static DateTimePickDialogUtil getInstance(Activity activity, String initDateTime) {
		return new DateTimePickDialogUtil(activity, initDateTime, "yyyy/MM/dd", R.layout.dialog_pick_date_time);
	}

	/**
	 * 弹出日期选择框
	 */
	public void dateTimePicKDialog(final TextView inputDate) {
		View layout = activity.getLayoutInflater().inflate(layoutId, null);
		datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		Calendar calendar = getInitCalendar();
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		initTimePicker(layout, calendar);
		onDateChanged(null, 0, 0, 0);

		ad = new AlertDialog.Builder(activity).setTitle(dateTime).setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText("");
					}
				}).show();
	}

	/** 日期时间选择框在这里设置它的时间选择器 */
	protected void initTimePicker(View layout, Calendar calendar) {
	}

	/** 选中的时刻 */
	protected Calendar getPicked() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return calendar;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		dateTime = new SimpleDateFormat(format, Locale.CHINA).format(getPicked().getTime());
		if (ad != null) {
			ad.setTitle(dateTime);
		}
	}

	private Calendar getInitCalendar() {
		Calendar calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(initDateTime)) {
			try {
				calendar.setTime(new SimpleDateFormat(format, Locale.CHINA).parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return calendar;
	}
}
