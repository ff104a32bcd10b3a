/*
 * Tells a pull-to-refresh container when this swipeable list may be pulled down or up; each
 * direction checks its switch first (down on, up off by default), then the list's edge.
 */
package com.jingchen.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;

import com.gardevik.control.SwipeListView;

public class PullableListViewEx extends SwipeListView implements Pullable
{
	
	private boolean mIsCanPullDown = true;
	private boolean mIscanPullUp = false;
    public PullableListViewEx(Context context)
    {
        super(context);
    }

    public PullableListViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PullableListViewEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
	public boolean canPullDown()
	{
		if (!mIsCanPullDown) {
			return mIsCanPullDown;
		}
		// With items present, pulling down needs item 0 visible with a top that is not negative,
		// meaning it is not partly scrolled out.
		if (getCount() == 0)
		{
			// 没有item的时候也可以下拉刷新
			return true;
		} else if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0)
		{
			// 滑到ListView的顶部了
			return true;
		} else
			return false;
	}
    
    @Override
    public boolean canPullUp() {
    	if (!mIscanPullUp) {
			return mIscanPullUp;
		}
    	// The last visible item's child index is last minus first visible position.
    	if (getCount() == 0)
		{
			// 没有item的时候也可以上拉加载
			return true;
		} else if ((getLastVisiblePosition() == (getCount() - 1)))
		{
			// 滑到底部了
			if (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight())
				return true;
		}
    	// Also reached when that item's bottom passes the measured height, e.g. 820 against 800.
    	return false;
	}

	public void setIsCanPullDown(boolean isCanPullDown) {
		this.mIsCanPullDown = isCanPullDown;
	}

	public void setIscanPullUp(boolean iscanPullUp) {
		this.mIscanPullUp = iscanPullUp;
	}
}
