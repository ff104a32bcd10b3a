/*
 * Lists ResultFile rows by file name only. The inflater comes from the context given through
 * setContext, so that call must come before the list first draws.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.model.ResultFile;

import java.util.ArrayList;

/**
 * Rows of a task's result or process files: the file name.
 */
public class ResultFileListAdapter extends BaseAdapter {

	/**
	 * setContext must run before getView, since inflation uses this context.
	 */
	private Context mContext;
	private ArrayList<ResultFile> data = new ArrayList<ResultFile>();

	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * The given list replaces the current one without being copied. The list needs
	 * notifyDataSetChanged to redraw.
	 */
	public void setData(ArrayList<ResultFile> list) {
		this.data = list;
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
			// A view is inflated only when no recycled row is offered. A reused row just gets its
			// text replaced.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_result_file, parent, false);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_resultfile_title);
		tvName.setText(data.get(position).getFileName());
		return convertView;
	}
}
