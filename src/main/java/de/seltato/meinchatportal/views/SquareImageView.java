/*
 * Image view measured as a square whose side comes from the width spec or, when its XML flag is
 * false, from the height spec. A white stroked border is drawn over the image around the full
 * bounds.
 */
package de.seltato.meinchatportal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.seltato.meinchatportal.R;

public class SquareImageView extends ImageView {
	private Paint mBorderPaint = new Paint();
	private Rect mBorder = new Rect();
	float mStrokeWidth;
	private boolean mIsWidthGiven = true;

	public SquareImageView(Context context) {
		this(context, null);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray viewXmlInfos = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareImageView, 0, 0);

		try {
			// Index 0 of the SquareImageView styleable. True, the default, takes the side from the
			// width.
			mIsWidthGiven = viewXmlInfos.getBoolean(0, true);
		} finally {
			viewXmlInfos.recycle();
		}

		mStrokeWidth = context.getResources().getDimension(R.dimen.coho_login_image_stroke_width);

		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(mStrokeWidth);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after the image, so the border sits on top.
		canvas.drawRect(mBorder, mBorderPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = 0;

		if (mIsWidthGiven) {
			size = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			size = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(size, size);

		// The border rectangle spans the full square, so half of the stroke lies outside the
		// view's bounds.
		mBorder.set(0, 0, size, size);
	}
}
