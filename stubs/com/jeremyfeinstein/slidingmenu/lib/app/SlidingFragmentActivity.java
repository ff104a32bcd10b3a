/*
 * Small working replacement for jfeinstein's SlidingMenu library: a support FragmentActivity whose
 * window holds a SlidingMenu; setContentView puts the content in it and setBehindContentView the
 * menu behind the content, in either order. The views of both are found by findViewById (and so
 * are fragment containers).
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingMenuAttached;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		View view = inflate(layoutResID);
		setContentView(view, view.getLayoutParams());
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		attachSlidingMenu();
		mSlidingMenu.setContent(view, frameParams(params));
	}

	public void setBehindContentView(int layoutResID) {
		View view = inflate(layoutResID);
		setBehindContentView(view, view.getLayoutParams());
	}

	public void setBehindContentView(View view) {
		setBehindContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void setBehindContentView(View view, ViewGroup.LayoutParams params) {
		attachSlidingMenu();
		mSlidingMenu.setMenu(view, frameParams(params));
	}

	/** The SlidingMenu becomes the window's content the first time either view is set. */
	private void attachSlidingMenu() {
		if (!mSlidingMenuAttached) {
			mSlidingMenuAttached = true;
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Inflated as a child of a full-size frame, so the layout's own size attributes apply. */
	private View inflate(int layoutResID) {
		FrameLayout parent = new FrameLayout(this);
		return getLayoutInflater().inflate(layoutResID, parent, false);
	}

	private static FrameLayout.LayoutParams frameParams(ViewGroup.LayoutParams params) {
		if (params instanceof FrameLayout.LayoutParams) {
			return (FrameLayout.LayoutParams) params;
		}
		return new FrameLayout.LayoutParams(params);
	}
}
