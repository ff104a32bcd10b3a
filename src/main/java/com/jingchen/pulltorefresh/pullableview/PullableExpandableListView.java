package com.jingchen.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView for PullToRefreshLayout: it can be pulled down at its top and up at its
 * bottom. setPullDownEnabled/setPullUpEanbled switch the list's own over-scroll at its edges;
 * the refresh pull is the layout's.
 */
public class PullableExpandableListView extends ExpandableListView implements Pullable
{
	private boolean mPullDownEnabled = true;
	private boolean mPullUpEnabled = true;

	public PullableExpandableListView(Context context)
	{
		super(context);
	}

	public PullableExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullableExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown()
	{
		// An empty list can be pulled too.
		return getCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean canPullUp()
	{
		if (getCount() == 0)
		{
			return true;
		}
		if (getLastVisiblePosition() != getCount() - 1)
		{
			return false;
		}
		android.view.View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		return last != null && last.getBottom() <= getMeasuredHeight();
	}

	public void setPullDownEnabled(boolean enabled)
	{
		mPullDownEnabled = enabled;
		updateOverScroll();
	}

	public void setPullUpEanbled(boolean enabled)
	{
		mPullUpEnabled = enabled;
		updateOverScroll();
	}

	private void updateOverScroll()
	{
		setOverScrollMode(mPullDownEnabled || mPullUpEnabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
	}
}
