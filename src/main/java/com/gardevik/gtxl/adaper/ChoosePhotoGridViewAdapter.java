/*
 * Backs a nine-cell grid: eight built-in photos followed by one add cell. A single selection index
 * decides which cell shows the check mark, and getView redraws image and mark on every bind.
 */
package com.gardevik.gtxl.adaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECUtil;

/**
 * The head-photo grid: positions 0-7 are the built-in photos 1-8 (GECUtil.getPhotoId), the last
 * cell opens the device's pictures. The selected built-in photo carries the choosed_mark.
 */
public class ChoosePhotoGridViewAdapter extends BaseAdapter {

	/**
	 * These eight built-in photos come before the add cell.
	 */
	private static final int BUILT_IN_COUNT = 8;

	private Context mContext;
	/**
	 * -1 matches no position, so nothing is marked until setSelectedIndex is called. A call needs
	 * notifyDataSetChanged before the grid shows the change.
	 */
	private int mSelectedIndex = -1;

	public ChoosePhotoGridViewAdapter(Context context) {
		this.mContext = context;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.mSelectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		// This is eight photos plus the add cell, giving 9.
		return BUILT_IN_COUNT + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridviewchoosephoto, parent, false);
		}
		ImageView photo = (ImageView) convertView.findViewById(R.id.photo_item);
		ImageView mark = (ImageView) convertView.findViewById(R.id.choosed_mark);
		// The photo number is one past the position, so position 0 shows photo 1 and position 7
		// shows photo 8. Position 8 shows jia1.
		photo.setImageResource(position < BUILT_IN_COUNT ? GECUtil.getPhotoId(position + 1) : R.drawable.jia1);
		// The mark is set on every bind because reused cells may still show a previous selection.
		mark.setVisibility(position == mSelectedIndex ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
