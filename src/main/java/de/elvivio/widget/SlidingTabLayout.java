/*
 * setViewPager fills an inner TabStrip with one clickable tab per adapter page and registers a
 * page listener. During a drag, onPageScrolled passes the position and fraction to the strip and
 * scrolls this view so the current tab sits a fixed inset from the left edge. onPageSelected marks
 * the selected child and jumps directly only when no scroll is running. The strip draws a bottom
 * border, the dividers and an indicator that slides and blends colours between neighbouring tabs.
 * The styling setters affect the strip at once, while the tab layout options apply only when
 * setViewPager rebuilds the tabs.
 */
package de.elvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvivio.graphics.MetricUtils;

/**
 * A horizontally scrolling strip with one tab per page of a ViewPager, titled by the adapter's
 * page titles. A tap selects the page, and an indicator under the tabs follows the paging.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
	private static final int DIVIDER_ALPHA = 0x40;

	private final TabStrip mTabStrip;
	/**
	 * Computed once from the system density. It keeps part of the previous tab visible to the left
	 * of the current one.
	 */
	private final int mScrollOffset = MetricUtils.dpToPx(24);
	private ViewPager mViewPager;
	private int mTabLayoutId = 0;
	private int mTabTextViewId = 0;
	private boolean mSameWidthTabs = false;
	/**
	 * Lets onPageSelected tell whether onPageScrolled is already moving the indicator.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// positionOffset runs from 0 to 1 between the tab at position and the tab at position
			// + 1.
			mTabStrip.setPosition(position, positionOffset);
			scrollToTab(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			// Only when idle does the indicator jump. During a drag or settle, onPageScrolled
			// already tracks it, and jumping would override that position.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.setPosition(position, 0f);
				scrollToTab(position, 0f);
			}
			selectTab(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Makes the strip at least as wide as this view, which lets weighted same-width tabs fill
		// it.
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setNoDivider(boolean noDivider) {
		mTabStrip.mNoDivider = noDivider;
		mTabStrip.invalidate();
	}

	/**
	 * One colour per tab, repeated when there are more tabs than colours.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		mTabStrip.mIndicatorColors = colors;
		mTabStrip.invalidate();
	}

	public void setSelectedIndicatorThicknessInPixels(int thickness) {
		mTabStrip.mIndicatorThickness = thickness;
		mTabStrip.invalidate();
	}

	/**
	 * Tabs are inflated from the layout, with the title put into the TextView of the given id.
	 * Takes effect with the next setViewPager().
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabLayoutId = layoutResId;
		mTabTextViewId = textViewId;
	}

	/**
	 * Gives every tab the same share of the width. Takes effect with the next setViewPager().
	 */
	public void setSameWidthTabs(boolean sameWidthTabs) {
		mSameWidthTabs = sameWidthTabs;
	}

	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		// Old tabs are removed even when the new pager is null or has no adapter, leaving an empty
		// strip and no listener.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		viewPager.addOnPageChangeListener(mPageListener);
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The click reads mViewPager when it runs, so it uses whichever pager is set at that
			// moment.
			final int position = i;
			View tab = createTab(adapter.getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// A width of 0 with weight 1 gives every tab an equal share of the strip.
			mTabStrip.addView(tab, mSameWidthTabs
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		mTabStrip.setPosition(viewPager.getCurrentItem(), 0f);
		selectTab(viewPager.getCurrentItem());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null) {
			// Brings the current tab back into view each time the view is attached.
			scrollToTab(mViewPager.getCurrentItem(), 0f);
		}
	}

	private View createTab(CharSequence title) {
		TextView textView;
		View tab;
		if (mTabLayoutId != 0) {
			tab = LayoutInflater.from(getContext()).inflate(mTabLayoutId, mTabStrip, false);
			// If the layout lacks the given id, textView is null and the tab keeps no title; the
			// check below handles that.
			textView = (TextView) tab.findViewById(mTabTextViewId);
		} else {
			textView = new TextView(getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setAllCaps(true);
			int padding = MetricUtils.dpToPx(16);
			textView.setPadding(padding, padding, padding, padding);
			tab = textView;
		}
		if (textView != null) {
			textView.setText(title);
		}
		return tab;
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			// Setting the selected state lets tab backgrounds or text colours react through state
			// lists.
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	private void scrollToTab(int position, float offset) {
		View tab = mTabStrip.getChildAt(position);
		if (tab == null) {
			return;
		}
		// Example: a tab at left 300 and width 120 with offset 0.5 gives x = 360; at density 3,
		// the 24dp inset leaves 288.
		int x = tab.getLeft() + Math.round(offset * tab.getWidth());
		// The first tab at rest scrolls to x = 0 instead of a negative inset.
		if (position > 0 || offset > 0f) {
			x -= mScrollOffset;
		}
		scrollTo(x, 0);
	}

	/**
	 * Holds the tabs and draws the indicator under the current position, plus the dividers
	 * between the tabs and a bottom border unless they are switched off.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint mPaint = new Paint();
		/**
		 * Kept at least 1 pixel, so the dividers stay visible on low-density screens.
		 */
		private final int mDividerWidth = Math.max(1, MetricUtils.dpToPx(1));
		private int[] mIndicatorColors = {DEFAULT_INDICATOR_COLOR};
		private int mIndicatorThickness = MetricUtils.dpToPx(3);
		private boolean mNoDivider = false;
		private int mPosition = 0;
		private float mOffset = 0f;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; this is needed for the indicator and dividers
			// to be drawn.
			setWillNotDraw(false);
		}

		void setPosition(int position, float offset) {
			mPosition = position;
			mOffset = offset;
			invalidate();
		}

		private int getColor(int position) {
			// Colours repeat by modulo; with 3 colours, tab 4 uses colour 1. An empty array would
			// divide by zero, which is why onDraw checks the length before calling this.
			return mIndicatorColors[position % mIndicatorColors.length];
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			final int height = getHeight();
			final int count = getChildCount();
			if (!mNoDivider && mIndicatorColors.length > 0) {
				int color = getColor(0);
				// The dividers and border use the first indicator colour at a low alpha.
				mPaint.setColor(Color.argb(DIVIDER_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
				canvas.drawRect(0, height - mDividerWidth, getWidth(), height, mPaint);
				for (int i = 0; i < count - 1; i++) {
					int x = getChildAt(i).getRight();
					// Each divider sits at a tab's right edge and spans the middle half of the
					// height.
					canvas.drawRect(x, height / 4, x + mDividerWidth, height * 3 / 4, mPaint);
				}
			}
			View tab = getChildAt(mPosition);
			if (tab == null || mIndicatorColors.length == 0) {
				return;
			}
			float left = tab.getLeft();
			float right = tab.getRight();
			int color = getColor(mPosition);
			View next = getChildAt(mPosition + 1);
			// Interpolates toward the next tab. Example: offset 0.25 from a tab spanning 0..100 to
			// one spanning 100..250 gives left 25 and right 137.5.
			if (mOffset > 0f && next != null) {
				left += mOffset * (next.getLeft() - left);
				right += mOffset * (next.getRight() - right);
				color = blend(getColor(mPosition + 1), color, mOffset);
			}
			mPaint.setColor(color);
			canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
		}

		/**
		 * ratio is the share of to: 0 returns from, 1 returns to.
		 */
		private static int blend(int to, int from, float ratio) {
			float inverse = 1f - ratio;
			return Color.argb(Math.round(Color.alpha(to) * ratio + Color.alpha(from) * inverse),
					Math.round(Color.red(to) * ratio + Color.red(from) * inverse),
					Math.round(Color.green(to) * ratio + Color.green(from) * inverse),
					Math.round(Color.blue(to) * ratio + Color.blue(from) * inverse));
		}
	}
}
