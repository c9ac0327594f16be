/*
 * Number picker built from an up arrow, a down arrow and an editable text field, holding an int
 * between a minimum and a maximum, with -1 meaning no choice. Arrow clicks and typed text both
 * lead into setValue, which stores the value, notifies the listener and rewrites the text. That
 * rewrite re-enters onTextChanged, which stops once the parsed text equals the stored value.
 * setValue must run once before typing, clicks, getValue or isValueValid, since mCurrentValue
 * starts null.
 */
package de.seltato.meinchatportal.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.KeyboardHelper;

public class PickerViewGroup extends LinearLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
	private boolean mIsNoChoiceAllowed = true;
	private Number mCurrentValue;
	private int mMinValue;
	private int mMaxValue;
	private View mArrowUp;
	private View mArrowDown;
	private EditText mText;
	private OnValueChangeListener mListener;

	public PickerViewGroup(Context context) {
		this(context, null);
	}

	public PickerViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.number_picker, this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			mArrowUp = this.findViewById(R.id.number_picker_up);
			mArrowUp.setOnClickListener(this);
			mArrowDown = this.findViewById(R.id.number_picker_down);
			mArrowDown.setOnClickListener(this);
			mText = (EditText) this.findViewById(R.id.number_picker_text);
			mText.addTextChangedListener(this);
			mText.setOnFocusChangeListener(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text that does not parse, such as an empty field or "-", counts as -1 (no choice).
		int number = -1;
		try {
			number = Integer.parseInt(s.toString());
		} catch (Exception ignored) {
			/* do nothing */
		}

		// With max 99, typing 150 restores the previous value's text. An empty field while the
		// value is 20 becomes -1, or the minimum if no choice is not allowed. Text equal to the
		// stored value does nothing, which ends the setText loop.
		if (number > mMaxValue) {
			setValue(mCurrentValue.intValue());
		} else if (number == -1 || mCurrentValue.intValue() == number) {
			if (mCurrentValue.intValue() != number) {
				if (mIsNoChoiceAllowed) {
					setValue(-1);
				} else {
					setValue(mMinValue);
				}
			}
		} else {
			setValue(number);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.number_picker_up:
				incrementValue();
				break;
			case R.id.number_picker_down:
				decrementValue();
				break;
		}

		// After an arrow press, moving focus from the text field to the focusable group and hiding
		// the keyboard ends editing. The cast requires the context to be an Activity.
		if (mText.isFocused()) {
			requestFocus();
			KeyboardHelper.hideKeyboard((Activity) getContext());
		}
	}

	private void decrementValue() {
		// From no choice (-1) with min 18, -2 is below the minimum, so the view shakes and the
		// value becomes 18.
		if (mCurrentValue.intValue() - 1 < mMinValue) {
			shakeShakeShake();
		}
		setValue(Math.max(mCurrentValue.intValue() - 1, mMinValue));
	}

	private void incrementValue() {
		if (mCurrentValue.intValue() + 1 > mMaxValue) {
			shakeShakeShake();
		}
		int number = Math.min(mCurrentValue.intValue() + 1, mMaxValue);
		// From no choice (-1) or below a minimum above 0, the result starts at the minimum. For
		// example, min 18 and max 99 gives 18.
		if (number < mMinValue) {
			number = mMinValue;
		}

		number = Math.min(number, mMaxValue);

		setValue(number);
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}

	public void setValue(int number) {
		// The listener always receives 0 as the old value. A value of -1 leaves the text as it is.
		mCurrentValue = number;
		if (mListener != null) {
			mListener.onValueChange(this, 0, number);
		}

		if (mCurrentValue.intValue() != -1) {
			mText.setText(mCurrentValue.toString());
			mText.setSelection(mCurrentValue.toString().length());
		}
	}

	public int getValue() {
		return mCurrentValue.intValue();
	}

	public void shakeShakeShake() {
		Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
		mText.startAnimation(shake);
	}

	public boolean isValueValid() {
		boolean validValue = true;
		// -1 passes even when no choice is disallowed. Any failing value shakes the text as a side
		// effect.
		if (mCurrentValue.intValue() >= mMinValue && mCurrentValue.intValue() <= mMaxValue || mCurrentValue.intValue() == -1) {
			validValue = true;
		} else {
			this.shakeShakeShake();
			validValue = false;
		}
		return validValue;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case R.id.number_picker_text:
				// Losing focus on an empty field shows "-", and any focus change while the text
				// holds "-" clears it. Both edits run through onTextChanged, which may turn the
				// unparseable text into -1 or the minimum.
				if (!hasFocus && mText.getText().toString().isEmpty()) {
					mText.setText("-");
				} else if (mText.getText().toString().contains("-")) {
					mText.setText(null);
				}
				break;
		}
	}

	public OnValueChangeListener getListener() {
		return mListener;
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	public void setIsNoChoiceAllowed(boolean isNoChoiceAllowed) {
		mIsNoChoiceAllowed = isNoChoiceAllowed;
	}

	public interface OnValueChangeListener {
		void onValueChange(PickerViewGroup picker, int oldVal, int newVal);
	}
}
