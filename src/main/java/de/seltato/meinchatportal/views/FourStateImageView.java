/*
 * Image view whose background drawable follows one of four custom drawable states (male, female,
 * both, none), chosen from a RequestConstants.Sex value. Each setter clears all four flags, sets
 * one and calls refreshDrawableState, which leads the framework to call onCreateDrawableState.
 * That method merges the matching state attribute so a state-list background can pick its image.
 * onMeasure then sizes the view to that background's intrinsic size.
 */
package de.seltato.meinchatportal.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;

public class FourStateImageView extends View {

	private static final int[] STATE_SEARCH_FOR_MALE = { R.attr.state_male };
	private static final int[] STATE_SEARCH_FOR_FEMALE = { R.attr.state_female };
	private static final int[] STATE_SEARCH_FOR_BOTH = { R.attr.state_both };
	private static final int[] STATE_SEARCH_FOR_NONE = { R.attr.state_uk };

	/**
	 * At most one of these four flags is true. A setter called with false leaves all four false,
	 * so no custom state is merged.
	 */
	private boolean mStateMale = false;
	private boolean mStateFemale = false;
	private boolean mStateBoth = false;
	/**
	 * Starts in the none state, so the unknown-state attribute applies before any setter runs.
	 */
	private boolean mStateNone = true;

	public boolean isStateMale() {
		return mStateMale;
	}

	public void setStateMale(boolean stateMale) {
		resetCustomStates();

		this.mStateMale = stateMale;
		this.refreshDrawableState();
	}

	public boolean isStateFemale() {
		return mStateFemale;
	}

	public void setStateFemale(boolean stateFemale) {
		resetCustomStates();

		this.mStateFemale = stateFemale;
		this.refreshDrawableState();
	}

	public boolean isStateBoth() {
		return mStateBoth;
	}

	public void setStateBoth(boolean stateBoth) {
		resetCustomStates();

		this.mStateBoth = stateBoth;
		this.refreshDrawableState();
	}

	public boolean isStateNone() {
		return mStateNone;
	}

	/**
	 * Maps m, b, w and u to the male, both, female and none states. Each case passes true, so
	 * exactly one flag ends up set.
	 */
	public void setStateForSex(RequestConstants.Sex gender) {
		switch(gender) {
			case m:
				setStateMale(true);
				break;
			case b:
				setStateBoth(true);
				break;
			case w:
				setStateFemale(true);
				break;
			case u:
				setStateNone(true);
				break;
		}
	}

	public void setStateNone(boolean stateNone) {
		resetCustomStates();

		this.mStateNone = stateNone;
		this.refreshDrawableState();
	}

	private void resetCustomStates() {
		mStateBoth = false;
		mStateFemale = false;
		mStateMale = false;
		mStateNone = false;
	}

	public FourStateImageView(Context context) {
		this(context, null);
	}

	public FourStateImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FourStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The four extra slots leave room for the custom state arrays merged below, one entry
		// each.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);

		if (isStateBoth()) {
			mergeDrawableStates(drawableState, STATE_SEARCH_FOR_BOTH);
		}

		if (isStateFemale()) {
			mergeDrawableStates(drawableState, STATE_SEARCH_FOR_FEMALE);
		}

		if (isStateMale()) {
			mergeDrawableStates(drawableState, STATE_SEARCH_FOR_MALE);
		}

		if (isStateNone()) {
			mergeDrawableStates(drawableState, STATE_SEARCH_FOR_NONE);
		}

		return drawableState;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Size comes only from the background's intrinsic size and overrides whatever the measure
		// specs allowed. With no background the view measures 0 by 0.
		Drawable drawable = getBackground();

		int height = drawable == null ? 0 : drawable.getIntrinsicHeight();
		int width = drawable == null ? 0 : drawable.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
