// Replacement for the pull-to-refresh library (not served by any registry here), written from its
// callers: a ScrollView that refreshes when pulled down while scrolled to its top. The layout's
// content goes inside the ScrollView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		return getRefreshableView().getScrollY() == 0;
	}

	/**
	 * The header and the ScrollView come first; children from the layout file then go into the
	 * ScrollView, not beside it.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (getChildCount() < 2) {
			super.addView(child, index, params);
		} else {
			getRefreshableView().addView(child, params);
		}
	}
}
