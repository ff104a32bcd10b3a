/*
 * Touches pass through dispatchTouchEvent, which turns vertical finger travel into mPullY while
 * the Pullable child allows it. setPullY moves every child, the head included, by that offset and
 * picks the state, and changeState shows the icon and text for that state. On release the offset
 * either settles at the head's height for a refresh or animates back to 0 through animateTo, so
 * mPullY is the one value that the drag, the animation and the state checks share. The state runs
 * INIT, RELEASE_TO_REFRESH, REFRESHING, DONE, then back to INIT once the offset returns to 0.
 */
package com.jingchen.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.jingchen.pulltorefresh.pullableview.Pullable;

/**
 * Pull-to-refresh around a Pullable child. It adds the refresh head (R.layout.refresh_head)
 * above the content itself. Pulling the content down past the head's height and letting go calls
 * onRefresh and holds the head until refreshFinish(SUCCEED|FAIL), which shows the result for a
 * second and then hides the head. Pulling up past the same distance at the bottom calls
 * onLoadMore and springs back.
 */
public class PullToRefreshLayout extends RelativeLayout
{
	/**
	 * refreshFinish treats any value other than SUCCEED as a failure.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	/** The content follows the finger at half its travel. */
	private static final float RADIO = 2;

	/**
	 * Moves are ignored in REFRESHING; DONE lasts from refreshFinish until the offset is back at
	 * 0.
	 */
	private int mState = INIT;
	private OnRefreshListener mListener;
	private View mRefreshView;
	private View mPullIcon;
	private View mRefreshingIcon;
	private ImageView mStateImage;
	private TextView mStateText;
	/** Offset of the content: above 0 pulled down, below 0 pulled up. */
	private float mPullY;
	/**
	 * Y of the last touch seen, so each move adds only its own step.
	 */
	private float mLastY;
	private ValueAnimator mAnimator;

	public interface OnRefreshListener
	{
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	public PullToRefreshLayout(Context context)
	{
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Added as a child, so the translation in setPullY moves it together with the content.
		mRefreshView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_head, this, false);
		addView(mRefreshView);
		mPullIcon = mRefreshView.findViewById(R.id.pull_icon);
		mRefreshingIcon = mRefreshView.findViewById(R.id.refreshing_icon);
		mStateImage = (ImageView) mRefreshView.findViewById(R.id.state_iv);
		mStateText = (TextView) mRefreshView.findViewById(R.id.state_tv);
		changeState(INIT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// The head sits just above the top edge and comes into view with the content.
		mRefreshView.layout(0, -mRefreshView.getMeasuredHeight(), mRefreshView.getMeasuredWidth(), 0);
	}

	/**
	 * Ends a refresh: shows the result (SUCCEED or FAIL) for a second, then hides the head.
	 */
	public void refreshFinish(int refreshResult)
	{
		changeState(DONE);
		mStateImage.setImageResource(refreshResult == SUCCEED ? R.drawable.refresh_succeed : R.drawable.refresh_failed);
		mStateText.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mState == DONE)
				{
					// The state check skips the hide if a pull during that second started a new
					// refresh.
					animateTo(0);
				}
			}
		}, 1000);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: a 240 px drag arrives as 120 px of offset.
			float dy = (ev.getY() - mLastY) / RADIO;
			mLastY = ev.getY();
			Pullable pullable = getPullable();
			if (mState == REFRESHING || pullable == null)
			{
				break;
			}
			// Once pulled, the same direction continues without asking canPullDown again; a pull
			// starts only from 0, and the clamp keeps a reverse move from crossing 0 into the
			// other direction.
			if (mPullY > 0 || (mPullY == 0 && dy > 0 && pullable.canPullDown()))
			{
				setPullY(Math.max(0, mPullY + dy));
				// The content must not scroll or click while it is being pulled.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			} else if (mPullY < 0 || (mPullY == 0 && dy < 0 && pullable.canPullUp()))
			{
				setPullY(Math.min(0, mPullY + dy));
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			release();
			break;
		default:
			break;
		}
		// Always returns true, so this layout takes every gesture whatever the children return.
		super.dispatchTouchEvent(ev);
		return true;
	}

	private void release()
	{
		// The head's height is the threshold both ways: with a 100 px head, an offset of 120 px
		// starts a refresh and settles at 100 px, while one of 80 px goes back to 0.
		float distance = mRefreshView.getHeight();
		if (mPullY > 0 && mState != REFRESHING)
		{
			if (mPullY >= distance)
			{
				changeState(REFRESHING);
				animateTo(distance);
				if (mListener != null)
				{
					mListener.onRefresh(this);
				}
			} else
			{
				animateTo(0);
			}
		} else if (mPullY < 0)
		{
			// Loading more never holds the content; it springs back at once.
			if (-mPullY >= distance && mListener != null)
			{
				mListener.onLoadMore(this);
			}
			animateTo(0);
		}
	}

	private Pullable getPullable()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof Pullable)
			{
				return (Pullable) getChildAt(i);
			}
		}
		// Without a Pullable child, no pull ever starts.
		return null;
	}

	private void setPullY(float pullY)
	{
		mPullY = pullY;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).setTranslationY(pullY);
		}
		if (mState == INIT || mState == RELEASE_TO_REFRESH)
		{
			// The pullY > 0 test keeps a zero offset from counting as past the threshold while the
			// head's height is still 0.
			changeState(pullY > 0 && pullY >= mRefreshView.getHeight() ? RELEASE_TO_REFRESH : INIT);
		} else if (mState == DONE && pullY == 0)
		{
			changeState(INIT);
		}
	}

	private void animateTo(float target)
	{
		// Cancelling first stops an older animation from still writing mPullY.
		if (mAnimator != null)
		{
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mPullY, target);
		mAnimator.setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				setPullY((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void changeState(int state)
	{
		mState = state;
		mPullIcon.setVisibility(state == INIT || state == RELEASE_TO_REFRESH ? VISIBLE : GONE);
		mPullIcon.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		mStateImage.setVisibility(state == DONE ? VISIBLE : GONE);
		// Clearing first stops any spin left over from an earlier REFRESHING.
		mRefreshingIcon.clearAnimation();
		mRefreshingIcon.setVisibility(state == REFRESHING ? VISIBLE : GONE);
		if (state == REFRESHING)
		{
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			mRefreshingIcon.startAnimation(rotate);
			mStateText.setText("正在刷新...");
		} else if (state == RELEASE_TO_REFRESH)
		{
			mStateText.setText("释放立即刷新");
		} else if (state == INIT)
		{
			mStateText.setText("下拉刷新");
		}
	}
}
