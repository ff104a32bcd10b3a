/*
 * Binds one SimpleNotify per row: sender name, title, formatted send time and unread badge. The
 * context must be set before the first getView, because rows are inflated from its layout
 * inflater.
 */
package com.gardevik.gtxl.adaper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.SimpleNotify;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Message list rows, one per sender: the sender's name, the newest message's title and time, and
 * the count of unread messages (hidden when there is none).
 */
public class NotifyListAdapter extends BaseAdapter {

	/**
	 * setContext must run before the first getView, or inflation fails.
	 */
	private Activity mContext;
	private ArrayList<SimpleNotify> data = new ArrayList<SimpleNotify>();
	/**
	 * The format shows minutes but no seconds, and the pattern is fixed rather than
	 * locale-dependent.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

	public void setContext(Activity context) {
		this.mContext = context;
	}

	/**
	 * The list is kept as given, and getData returns that same object, so edits through either
	 * reference change the rows.
	 */
	public void setData(ArrayList<SimpleNotify> list) {
		this.data = list;
	}

	public ArrayList<SimpleNotify> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.item_notifylist, parent, false);
		}
		// sendTime is read as milliseconds since the epoch.
		SimpleNotify notify = data.get(position);
		((TextView) convertView.findViewById(R.id.textview_notifyitemtitle)).setText(notify.getSenderName());
		((TextView) convertView.findViewById(R.id.tv_subtitle)).setText(notify.getTitle());
		((TextView) convertView.findViewById(R.id.notifydetail_date)).setText(
				mDateFormat.format(new Date(notify.getSendTime())));
		// The badge is reset on each bind because reused rows keep the last row's state.
		TextView tvNumber = (TextView) convertView.findViewById(R.id.textview_notifyitemnumber);
		tvNumber.setText(String.valueOf(notify.getNumber()));
		// A count of 0 hides the badge. Any positive count shows its number.
		tvNumber.setVisibility(notify.getNumber() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
