/*
 * Image view that can clip its image to a circle, fill a colored circle behind it and stroke a
 * circular frame around it, each switched by an XML attribute. onMeasure rebuilds the frame and
 * clip circles from the measured size. onDraw paints the background, the clipped image and the
 * frame in that order, so the frame sits on top. setOnline switches the frame between green and
 * white.
 */
package de.seltato.meinchatportal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import de.seltato.meinchatportal.R;

public class RoundImageView extends AppCompatImageView {
	private Path mClipPath = new Path();
	private Path mBorderCircle = new Path();
	private Paint mBorderPaint = new Paint();

	private Paint mBackgroundPaint = new Paint();
	private int mImageBackgroundColor = 0;
	private boolean mWithImageBackground = false;
	private boolean mWithImageFrame = true;
	private boolean mClipRound = true;

	private float mStrokeWidth;

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Canvas.clipPath is hardware accelerated only from API 18, so older versions draw in a
		// software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		TypedArray viewXmlInfos = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.RoundImageView, 0, 0);

		try {
			// Indices follow the styleable's attribute order: 0 turns on the background, 1 the
			// frame and 2 the round clip, while 3 gives the background color, defaulting to 0.
			mImageBackgroundColor = viewXmlInfos.getColor(3, 0);
			mWithImageBackground = viewXmlInfos.getBoolean(0, false);
			mWithImageFrame = viewXmlInfos.getBoolean(1, true);
			mClipRound = viewXmlInfos.getBoolean(2, true);
		} finally {
			viewXmlInfos.recycle();
		}

		mStrokeWidth = context.getResources().getDimension(R.dimen.coho_login_image_stroke_width);

		if (mWithImageFrame) {
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(mStrokeWidth);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setAntiAlias(true);
		}

		if (mWithImageBackground) {
			mBackgroundPaint.setColor(mImageBackgroundColor);
			mBackgroundPaint.setStrokeWidth(0);
			mBackgroundPaint.setStyle(Paint.Style.FILL);
			mBackgroundPaint.setAntiAlias(true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mWithImageBackground) {
			canvas.drawPath(mBorderCircle, mBackgroundPaint);
		}

		if (mClipRound) {
			canvas.save();
			canvas.clipPath(mClipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}

		if (mWithImageFrame) {
			canvas.drawPath(mBorderCircle, mBorderPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Height equals the width when the width spec is EXACTLY, and otherwise the height spec's
		// size. The superclass result is overwritten.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(widthMeasureSpec);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);

		mBorderCircle.reset();
		// The frame circle uses only the width. With width 100 and stroke 4, its centre is (50,
		// 50) and its radius 48, so the stroke spans 46 to 50 and stays inside the view. The
		// background fill uses this same circle.
		mBorderCircle.addCircle(getMeasuredWidth() / 2, getMeasuredWidth() / 2, getMeasuredWidth() / 2 - mStrokeWidth / 2,
				Path.Direction.CW);

		mClipPath.reset();
		// The clip circle uses the smaller half-dimension, so it fits a non-square view.
		mClipPath.addCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, Math.min(getMeasuredWidth() / 2, getMeasuredHeight() / 2) - mStrokeWidth / 2, Path.Direction.CCW);
	}

	public void setOnline(boolean online) {
		// Repaints only when the color actually changes. postInvalidate can be called off the UI
		// thread.
		if (online && mBorderPaint.getColor() != Color.GREEN) {
			mBorderPaint.setColor(Color.GREEN);
			postInvalidate();
		} else if (!online && mBorderPaint.getColor() != Color.WHITE) {
			mBorderPaint.setColor(Color.WHITE);
			postInvalidate();
		}
	}
}
