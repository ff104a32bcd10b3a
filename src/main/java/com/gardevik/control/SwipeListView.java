package com.gardevik.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list base of PullableListViewEx; it adds nothing to ListView that this version uses.
 */
public class SwipeListView extends ListView {

	public SwipeListView(Context context) {
		super(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
