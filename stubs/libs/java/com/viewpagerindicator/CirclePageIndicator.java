/* Stand-in for ViewPagerIndicator's CirclePageIndicator (library not served by any registry): one dot per page, the current one filled. */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements PageIndicator, ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private int mCurrentPage;
	private final float mRadius;
	private final float mGap;
	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (mViewPager != null) {
				mCurrentPage = mViewPager.getCurrentItem();
			}
			requestLayout();
			invalidate();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mGap = 8 * density;
		mPagePaint.setColor(0x66FFFFFF);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(1 * density);
		mStrokePaint.setColor(0xFF757575);
		mCurrentPaint.setColor(0xFF757575);
	}

	/**
	 * Accepts a pager that has no adapter, whereas the library's CirclePageIndicator throws
	 * IllegalStateException in that case.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
			if (mViewPager.getAdapter() != null) {
				mViewPager.getAdapter().unregisterDataSetObserver(mObserver);
			}
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		if (mViewPager.getAdapter() != null) {
			mViewPager.getAdapter().registerDataSetObserver(mObserver);
		}
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	private int getCount() {
		PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
		return adapter != null ? adapter.getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mGap + 2);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		float total = count * 2 * mRadius + (count - 1) * mGap;
		int inner = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + (inner - total) / 2 + mRadius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mCurrentPaint : mPagePaint);
			canvas.drawCircle(x, y, mRadius, mStrokePaint);
			x += 2 * mRadius + mGap;
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
	}

	/**
	 * Does nothing, so the filled dot jumps only on selection, whereas the library's indicator
	 * slides it with the scroll offset unless snapping is set.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
