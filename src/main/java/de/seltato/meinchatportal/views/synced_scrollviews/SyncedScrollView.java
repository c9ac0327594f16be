/*
 * Forwards each vertical scroll change to its ScrollManager, which moves the other registered
 * views; without a manager it behaves like a plain scroll view.
 */
package de.seltato.meinchatportal.views.synced_scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view that reports its scroll position to a {@link ScrollManager}.
 */
public class SyncedScrollView extends ScrollView {
	private ScrollManager mScrollManager;

	public SyncedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Package-private: set by ScrollManager when the view is registered.
	 */
	void setScrollManager(ScrollManager scrollManager) {
		mScrollManager = scrollManager;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollManager != null)
			mScrollManager.onClientScrolled(this, t);
	}
}
