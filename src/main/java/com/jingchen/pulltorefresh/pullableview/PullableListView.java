package com.jingchen.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pullable list of the screens: PullableListViewEx (pull down on by default, pull up off,
 * switched by setIsCanPullDown/setIscanPullUp) under the name the layouts use.
 */
public class PullableListView extends PullableListViewEx
{
	public PullableListView(Context context)
	{
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
