/*
 * Measures a grid view at full content height when its height is WRAP_CONTENT, then keeps that
 * height in its layout params.
 */
package de.seltato.meinchatportal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Grid view that grows to show all of its items when its height is wrap_content.
 */
public class MaxGridView extends GridViewCompat {
	public MaxGridView(Context context) {
		this(context, null);
	}

	public MaxGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaxGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// Integer.MAX_VALUE >> 7 is 16777215, which fits in the size bits of a MeasureSpec,
			// whose top two bits hold the mode.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		// The measured height replaces WRAP_CONTENT in the params, so later measure passes skip
		// the expansion and reuse this height.
		params.height = getMeasuredHeight();
	}
}
