/* Stand-in for the range bar library's RangeBar (com.appyvet.rangebar, not served by any registry): a small range bar with two pins snapping to ticks. */
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

	public interface OnRangeBarChangeListener {
		void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
	}

	public interface PinTextFormatter {
		String getText(String value);
	}

	private final float mTickStart;
	private final float mTickInterval;
	private final int mTickCount;
	private int mLeftIndex;
	private int mRightIndex;
	// 0 none, 1 left, 2 right pin being dragged
	private int mDragging;

	private OnRangeBarChangeListener mListener;
	private PinTextFormatter mFormatter;

	private final float mPinRadius;
	private final float mTextGap;
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeBar(Context context) {
		this(context, null);
	}

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
		float start = a.getFloat(R.styleable.RangeBar_tickStart, 1f);
		float end = a.getFloat(R.styleable.RangeBar_tickEnd, 5f);
		float interval = a.getFloat(R.styleable.RangeBar_tickInterval, 1f);
		a.recycle();
		mTickStart = start;
		mTickInterval = interval > 0 ? interval : 1f;
		mTickCount = Math.max(1, (int) Math.floor((end - start) / mTickInterval + 0.0001f) + 1);
		mLeftIndex = 0;
		mRightIndex = mTickCount - 1;

		float density = getResources().getDisplayMetrics().density;
		mPinRadius = 10 * density;
		mTextGap = 4 * density;
		mLinePaint.setColor(0xFFBDBDBD);
		mLinePaint.setStrokeWidth(2 * density);
		mRangePaint.setColor(0xFFC2185B);
		mRangePaint.setStrokeWidth(4 * density);
		mPinPaint.setColor(0xFFC2185B);
		mTextPaint.setColor(0xFF212121);
		mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		mListener = listener;
	}

	public void setPinTextFormatter(PinTextFormatter formatter) {
		mFormatter = formatter;
		invalidate();
	}

	/**
	 * Indices outside the ticks are clamped, and a right index below the left is raised to it,
	 * whereas the library's RangeBar throws IllegalArgumentException for indices out of range.
	 */
	public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
		int left = Math.max(0, Math.min(leftPinIndex, mTickCount - 1));
		int right = Math.max(left, Math.min(rightPinIndex, mTickCount - 1));
		setPins(left, right);
	}

	/**
	 * Values are rounded to the nearest tick and then clamped, whereas the library throws
	 * IllegalArgumentException for values outside the tick range.
	 */
	public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
		setRangePinsByIndices(Math.round((leftPinValue - mTickStart) / mTickInterval),
				Math.round((rightPinValue - mTickStart) / mTickInterval));
	}

	private void setPins(int left, int right) {
		mLeftIndex = left;
		mRightIndex = right;
		invalidate();
		if (mListener != null) {
			mListener.onRangeChangeListener(this, left, right, getValue(left), getValue(right));
		}
	}

	private String getValue(int index) {
		float value = mTickStart + index * mTickInterval;
		if (value == Math.round(value)) {
			return String.valueOf(Math.round(value));
		}
		return String.valueOf(value);
	}

	private String getPinText(int index) {
		String value = getValue(index);
		return mFormatter != null ? mFormatter.getText(value) : value;
	}

	private float getBarLeft() {
		return getPaddingLeft() + mPinRadius;
	}

	private float getBarRight() {
		return getWidth() - getPaddingRight() - mPinRadius;
	}

	private float getTickX(int index) {
		if (mTickCount < 2) {
			return getBarLeft();
		}
		return getBarLeft() + (getBarRight() - getBarLeft()) * index / (mTickCount - 1);
	}

	private int getNearestIndex(float x) {
		float width = getBarRight() - getBarLeft();
		if (mTickCount < 2 || width <= 0) {
			return 0;
		}
		int index = Math.round((x - getBarLeft()) / width * (mTickCount - 1));
		return Math.max(0, Math.min(index, mTickCount - 1));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		int height = (int) Math.ceil(getPaddingTop() + (fm.descent - fm.ascent) + mTextGap + 2 * mPinRadius + getPaddingBottom());
		int width = (int) (getPaddingLeft() + getPaddingRight() + 12 * mPinRadius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() - getPaddingBottom() - mPinRadius;
		float leftX = getTickX(mLeftIndex);
		float rightX = getTickX(mRightIndex);
		canvas.drawLine(getBarLeft(), y, getBarRight(), y, mLinePaint);
		canvas.drawLine(leftX, y, rightX, y, mRangePaint);
		drawPin(canvas, leftX, y, getPinText(mLeftIndex));
		drawPin(canvas, rightX, y, getPinText(mRightIndex));
	}

	private void drawPin(Canvas canvas, float x, float y, String text) {
		canvas.drawCircle(x, y, mPinRadius, mPinPaint);
		if (text == null) {
			return;
		}
		// Keeps the text inside the view at both ends of the bar.
		float half = mTextPaint.measureText(text) / 2;
		float textX = Math.max(half, Math.min(x, getWidth() - half));
		canvas.drawText(text, textX, y - mPinRadius - mTextGap - mTextPaint.getFontMetrics().descent, mTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				float leftDist = Math.abs(x - getTickX(mLeftIndex));
				float rightDist = Math.abs(x - getTickX(mRightIndex));
				if (leftDist < rightDist || (leftDist == rightDist && x < getTickX(mLeftIndex))) {
					mDragging = 1;
				} else {
					mDragging = 2;
				}
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				moveDraggedPin(x);
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				moveDraggedPin(x);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = 0;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void moveDraggedPin(float x) {
		int index = getNearestIndex(x);
		if (mDragging == 1) {
			index = Math.min(index, mRightIndex);
			if (index != mLeftIndex) {
				setPins(index, mRightIndex);
			}
		} else if (mDragging == 2) {
			index = Math.max(index, mLeftIndex);
			if (index != mRightIndex) {
				setPins(mLeftIndex, index);
			}
		}
	}
}
