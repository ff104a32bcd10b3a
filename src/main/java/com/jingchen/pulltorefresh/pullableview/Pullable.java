package com.jingchen.pulltorefresh.pullableview;

/**
 * A view inside PullToRefreshLayout tells it when a pull may start.
 */
public interface Pullable
{
	/** True when the content is at its top, so pulling down starts a refresh. */
	boolean canPullDown();

	/** True when the content is at its bottom, so pulling up asks for more. */
	boolean canPullUp();
}
