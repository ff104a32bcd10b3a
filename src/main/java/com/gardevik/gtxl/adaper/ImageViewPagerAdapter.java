/*
 * Shows each given view as one page. A view is attached to the container when its page is created
 * and detached when the page is destroyed, and the view itself is the page's key.
 */
package com.gardevik.gtxl.adaper;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager, one given view per page (the home banners, the guide pages).
 */
public class ImageViewPagerAdapter extends PagerAdapter {

	private ArrayList<? extends View> mViews = new ArrayList<View>();

	/**
	 * The caller's list is kept as is, not copied.
	 */
	public void setData(ArrayList<? extends View> views) {
		this.mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity holds because instantiateItem returns the view it adds.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
