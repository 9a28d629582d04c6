/*
 * Custom view that draws a full ring in the background colour, with an arc on top in the
 * foreground colour. The arc starts at 12 o'clock and sweeps clockwise in proportion to progress
 * over max progress. Colours, stroke sizing and both progress values can come from XML attributes
 * or from setters. calculateBounds works out the stroke width and the arc rectangle once the view
 * has a non-zero size, and onDraw reuses that rectangle.
 */
package de.velverex.messenger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.velverex.messenger.R;

/**
 * A very lightweight loader showing a ring that completes once the loading is
 * finished.
 */
public class ProgressRing extends View {
	// Default values for stroke parameters
	private float mStrokeWidthRatio = 3;
	/**
	 * When set to a pixel size from the strokeWidthDP attribute, it wins over the ratio; -1 means
	 * the ratio is used.
	 */
	private int mStrokeWidth = -1; // value overrides mStrokeWidthRatio if != -1

	// Default values for colors and values
	private int mForegroundColor = 0xFFFF0000;
	private int mBackgroundColor = 0xFF888888;
	/**
	 * Zero is allowed; onDraw then skips the foreground arc instead of dividing by zero.
	 */
	private float mMaxProgress = 100;
	private float mProgress = 0;

	// Drawn elements
	private Paint mPaint;
	private RectF mOuterBounds;

	public ProgressRing(final Context context) {
		super(context);
		initialize(context, null);
	}

	public ProgressRing(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public ProgressRing(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	private void initialize(final Context context, final AttributeSet attrs) {
		readAttributes(context, attrs);

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
	}

	private void readAttributes(final Context context,
			final AttributeSet attrs) {
		try {
			// Views created in code pass null here and keep the field defaults.
			if (attrs != null) {
				TypedArray a = context.obtainStyledAttributes(attrs,
						R.styleable.RingIndicator);
				int count = a.getIndexCount();
				int attr;
				// Only attributes actually present in the XML are visited, so missing ones keep
				// the defaults above.
				for (int i = 0; i < count; i++) {
					attr = a.getIndex(i);

					if (attr == R.styleable.RingIndicator_backgroundRingColor) {
						mBackgroundColor = a.getColor(attr, mBackgroundColor);
					} else if (attr == R.styleable.RingIndicator_foregroundRingColor) {
						mForegroundColor = a.getColor(attr, mForegroundColor);
					} else if (attr == R.styleable.RingIndicator_strokeWidthRatio) {
						mStrokeWidthRatio = a.getFloat(attr, mStrokeWidthRatio);
					} else if (attr == R.styleable.RingIndicator_strokeWidthDP) {
						mStrokeWidth = a.getDimensionPixelSize(attr,
								mStrokeWidth);
					} else if (attr == R.styleable.RingIndicator_progress) {
						mProgress = a.getFloat(attr, mProgress);
					} else if (attr == R.styleable.RingIndicator_maxProgress) {
						mMaxProgress = a.getFloat(attr, mMaxProgress);
					}
				}
				// The TypedArray must be recycled after reading so the framework can reuse it.
				a.recycle();
			}
		} catch (Exception e) {

		}
	}

	private boolean calculateBounds() {
		boolean boundsCalculated = false;
		int width = getWidth(), height = getHeight();

		// Before layout, getWidth and getHeight are 0, so nothing is computed and false tells
		// callers not to redraw.
		if (width > 0 && height > 0) {
			float strokeWidth;
			if (mStrokeWidth != -1) {
				strokeWidth = mStrokeWidth;
			} else {
				int extents = Math.min(width, height);
				// With the default ratio 3 on a 90px square view, the stroke is 90 / 3 / 2 = 15px.
				strokeWidth = ((float) extents / mStrokeWidthRatio) / 2.0F;
			}
			// A stroke is centred on its path, so each edge is inset by half the stroke beyond the
			// padding; a 15px stroke moves each edge 7.5px inward and the ring is not clipped.
			mPaint.setStrokeWidth(strokeWidth);

			// Create arc bounds with some inset for the stroke width
			mOuterBounds = new RectF(getPaddingLeft() + strokeWidth / 2,
					getPaddingTop() + strokeWidth / 2, width - getPaddingRight()
							- strokeWidth / 2, height - getPaddingBottom()
							- strokeWidth / 2);

			boundsCalculated = true;
		}

		return boundsCalculated;
	}

	public void setStrokeWidthRatio(float strokeWidthRatio) {
		mStrokeWidthRatio = strokeWidthRatio;

		// Bounds are recomputed because the stroke width derives from the ratio; before layout the
		// value is only stored.
		if (calculateBounds()) {
			invalidate();
		}
	}

	public void setRingColors(int backgroundColor, int foregroundColor) {
		mForegroundColor = foregroundColor;
		mBackgroundColor = backgroundColor;

		invalidate();
	}

	public float getProgress() {
		return mProgress;
	}

	public float setProgress(float progress) {
		// Values above the maximum are capped; setProgress(150) with max 100 stores and returns
		// 100.
		mProgress = Math.min(progress, mMaxProgress);
		invalidate();
		return mProgress;
	}

	public float getMaxProgress() {
		return mMaxProgress;
	}

	public float setMaxProgress(float maxProgress) {
		mMaxProgress = maxProgress;
		// Lowering the maximum pulls the current progress down with it, and the value returned is
		// the progress, not the new maximum.
		mProgress = Math.min(mProgress, mMaxProgress);
		invalidate();
		return mProgress;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		if (w != 0 && h != 0) {
			calculateBounds();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();

		mPaint.setColor(mBackgroundColor);
		canvas.drawArc(mOuterBounds, 0, 360, false, mPaint);

		mPaint.setColor(mForegroundColor);
		if (mMaxProgress != 0) {
			// -90 degrees is the top of the oval; progress 25 of 100 gives a 90 degree sweep that
			// ends at 3 o'clock.
			canvas.drawArc(mOuterBounds, -90,
					360 * (mProgress / mMaxProgress), false, mPaint);
		}

		canvas.restore();
	}
}
