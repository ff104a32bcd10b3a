/*
 * Small working replacement for jfeinstein's SlidingMenu library: a FrameLayout with the menu view
 * behind the content view. showMenu() slides the content aside (its width less the behind offset)
 * and shows the menu; showContent() slides it back and hides the menu; toggle() switches between
 * the two, at once. With sliding enabled, a drag from the left margin of the content
 * (TOUCHMODE_MARGIN) pulls the menu out, and while it shows, a tap on the content closes it and a
 * drag moves it back. While open or part open, the canvas transformers and the fade of the menu
 * are drawn with how far it is open. Only the menu on the left (LEFT) is kept.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;

	/** Sliding starts from the left margin of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** The content cannot be dragged. */
	public static final int TOUCHMODE_NONE = 2;

	/** Width of the margin a drag opening the menu starts from, in dp (as in the library). */
	private static final int MARGIN_DP = 48;

	public interface CanvasTransformer {

		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final Layer mViewBehind;
	private final Layer mViewAbove;

	private boolean mMenuShowing;
	private float mPercentOpen;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private float mBehindScrollScale = 0.33f;
	private boolean mFadeEnabled = true;
	private float mFadeDegree = 0.33f;

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mDownPercent;
	private boolean mMayDrag;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mViewBehind = new Layer(context, true);
		mViewAbove = new Layer(context, false);
		addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewBehind.setVisibility(View.INVISIBLE);
	}

	/** The content view. */
	public void setContent(View view, LayoutParams params) {
		mViewAbove.removeAllViews();
		mViewAbove.addView(view, params);
	}

	/** The menu view, behind the content. */
	public void setMenu(View view, LayoutParams params) {
		mViewBehind.removeAllViews();
		mViewBehind.addView(view, params);
	}

	public void setMode(int mode) {
		if (mode != LEFT) {
			throw new IllegalArgumentException("only SlidingMenu.LEFT is kept: " + mode);
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** How much of the content stays in sight when the menu shows, from a dimension resource. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelOffset(resId);
		LayoutParams params = (LayoutParams) mViewBehind.getLayoutParams();
		params.rightMargin = mBehindOffset;
		mViewBehind.setLayoutParams(params);
		requestLayout();
	}

	/** How far the menu moves along with the content: 0 keeps it still, 1 moves it as far. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyPercentOpen();
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		mViewBehind.invalidate();
	}

	/** How dark the menu is drawn while it is closed, from 0 to 1, when fading is enabled. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		mViewBehind.invalidate();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mViewBehind.transformer = transformer;
		mViewBehind.invalidate();
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mViewAbove.transformer = transformer;
		mViewAbove.invalidate();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		mPercentOpen = 1f;
		applyPercentOpen();
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		mPercentOpen = 0f;
		applyPercentOpen();
	}

	public void toggle() {
		toggle(true);
	}

	/** Shows the menu when the content shows, else the content (at once either way). */
	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private int getMenuWidth() {
		return Math.max(getWidth() - mBehindOffset, 0);
	}

	private void applyPercentOpen() {
		int menuWidth = getMenuWidth();
		mViewAbove.setTranslationX(mPercentOpen * menuWidth);
		mViewBehind.setTranslationX(-(1 - mPercentOpen) * menuWidth * mBehindScrollScale);
		mViewBehind.setVisibility(mPercentOpen > 0 ? View.VISIBLE : View.INVISIBLE);
		mViewAbove.invalidate();
		mViewBehind.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyPercentOpen();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPercent = mPercentOpen;
			mDragging = false;
			if (mMenuShowing) {
				// A touch on the content while the menu shows belongs to the menu.
				mMayDrag = ev.getX() >= getMenuWidth();
				return mMayDrag;
			}
			float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
			mMayDrag = mTouchModeAbove == TOUCHMODE_MARGIN && ev.getX() <= margin;
			return false;
		case MotionEvent.ACTION_MOVE:
			return mMayDrag && startsDrag(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || !mMayDrag) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startsDrag(ev)) {
				int menuWidth = getMenuWidth();
				float percent = menuWidth == 0 ? 0
						: mDownPercent + (ev.getX() - mDownX) / menuWidth;
				mPercentOpen = Math.max(0f, Math.min(1f, percent));
				applyPercentOpen();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging && mPercentOpen > 0.5f) {
				showMenu(true);
			} else {
				// A drag back past half way, or a tap on the content, closes the menu.
				showContent(true);
			}
			mMayDrag = false;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mMenuShowing) {
				showMenu(true);
			} else {
				showContent(true);
			}
			mMayDrag = false;
			mDragging = false;
			return true;
		default:
			return true;
		}
	}

	/** Whether the finger has moved far enough sideways to drag the content. */
	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
		}
		return mDragging;
	}

	/** The frame holding the menu or the content, drawn through its canvas transformer. */
	private class Layer extends FrameLayout {

		private final boolean behind;
		CanvasTransformer transformer;

		Layer(Context context, boolean behind) {
			super(context);
			this.behind = behind;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if (transformer != null) {
				canvas.save();
				transformer.transformCanvas(canvas, mPercentOpen);
				super.dispatchDraw(canvas);
				canvas.restore();
			} else {
				super.dispatchDraw(canvas);
			}
			if (behind && mFadeEnabled && mPercentOpen < 1) {
				int alpha = (int) (mFadeDegree * 255 * (1 - mPercentOpen));
				canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			}
		}
	}
}
