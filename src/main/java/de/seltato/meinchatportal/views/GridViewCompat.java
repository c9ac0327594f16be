package de.seltato.meinchatportal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Base of the app's grid views. A defStyle of 0 falls back to the theme's grid view style.
 */
public class GridViewCompat extends GridView {
	public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
		// A defStyle of 0 would apply no default style at all, so the theme's grid view style is
		// used instead.
		super(context, attrs, defStyle == 0? android.R.attr.gridViewStyle: defStyle);
	}
}
