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

	private static final String FORMAT = "yyyy/MM/dd";

	private Activity activity;
	private String initDateTime;
	private String dateTime;
	private DatePicker datePicker;
	private AlertDialog ad;

	private DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * @param initDateTime 初始日期（"yyyy/MM/dd"），为空时取今天
	 */
	public static DateTimePickDialogUtil getInstance(Activity activity, String initDateTime) {
		return new DateTimePickDialogUtil(activity, initDateTime);
	}

	/**
	 * 弹出日期选择框
	 */
	public void dateTimePicKDialog(final TextView inputDate) {
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_pick_date_time, null);
		datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		Calendar calendar = getInitCalendar();
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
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

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());
		if (ad != null) {
			ad.setTitle(dateTime);
		}
	}

	private Calendar getInitCalendar() {
		Calendar calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(initDateTime)) {
			try {
				calendar.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA).parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return calendar;
	}
}
