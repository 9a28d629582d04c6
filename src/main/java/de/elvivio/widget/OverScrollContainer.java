package de.elvivio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.elvivio.graphics.MetricUtils;

@SuppressLint("ClickableViewAccessibility")
public class OverScrollContainer extends RelativeLayout
{
	private static final int MAX_OVERSCROLL_TOP = MetricUtils.dpToPx(48);
	private static final int MAX_OVERSCROLL_BOTTOM = MetricUtils.dpToPx(150);
	private static final float ANIMATION_SCALE_FACTOR = 2.5f;
	private static final int PULL_THRESHOLD = MetricUtils.dpToPx(50);

	private int mInitMaxOverscrollTop = MAX_OVERSCROLL_TOP;
	private int mInitMaxOverscrollBottom = MAX_OVERSCROLL_BOTTOM;
	private float mInitAnimationScaleFactor = ANIMATION_SCALE_FACTOR;
	private int mInitMaxPullThreshold = PULL_THRESHOLD;

	private int mMaxOverscrollTop;
	private int mMaxOverscrollBottom;
	private float mAnimationScaleFactor;
	private int mMaxPullThreshold;

	private ViewGroup mTopOverScrollContainer;
	private ViewGroup mBottomOverScrollContainer;
	private ViewGroup mContentContainer;

	private ActionBar mActionBar;
	private View mActionBarOverscrollView;
	private View mActionBarOriginalView;
	private boolean mIsMoving = true;

	private boolean mIsActionBarOverscrollViewVisible = false;

	private float mLastY = 0;
	private int mTotalY = 0;
	private int mThreshold = 0;
	private boolean mDirectionDown = false;
	private boolean mFirstTouch = true;

	private boolean mWaitForHandled = false;

	private int mContentViewY;
	private int mTopViewY;
	private int mBottomViewY;
	private int mStartYTop;
	private int mStartYBottom;

	public OverScrollContainer(Context context) {
		super(context);
		init(context, null);
	}

	public OverScrollContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public OverScrollContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {

		if(attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverScrollContainer);
			final int N = a.getIndexCount();
			for (int i = 0; i < N; ++i)
			{
			    int attr = a.getIndex(i);
			    if(attr == R.styleable.OverScrollContainer_pullThreshold){
			    	mInitMaxPullThreshold = a.getDimensionPixelOffset(attr, PULL_THRESHOLD);
				} else if(attr == R.styleable.OverScrollContainer_animationScaleFactor){
					mInitAnimationScaleFactor = a.getFloat(attr, ANIMATION_SCALE_FACTOR);
			    } else if(attr == R.styleable.OverScrollContainer_maxOverscrollTop){
					mInitMaxOverscrollTop = a.getDimensionPixelOffset(attr, MAX_OVERSCROLL_TOP);
				} else if(attr == R.styleable.OverScrollContainer_maxOverscrollBottom){
					mInitMaxOverscrollBottom = a.getDimensionPixelOffset(attr, MAX_OVERSCROLL_BOTTOM);
				}
			}
			a.recycle();
		}
		// Working limits start from the XML or default values, which are kept apart so the reset
		// methods can restore them.
		mMaxOverscrollTop = mInitMaxOverscrollTop;
		mMaxOverscrollBottom = mInitMaxOverscrollBottom;
		mAnimationScaleFactor = mInitAnimationScaleFactor;
		mMaxPullThreshold = mInitMaxPullThreshold;

		reset();

		final int overScrollContainerTopHeight = mInitMaxOverscrollTop + getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);

		// The header is mMaxOverscrollTop's XML or default value taller than the action bar and
		// starts shifted up by that amount, so a full downward pull brings it to Y 0.
		mStartYTop = -mInitMaxOverscrollTop;
		LayoutParams lpTop = new LayoutParams(LayoutParams.MATCH_PARENT, overScrollContainerTopHeight);
		lpTop.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		mTopOverScrollContainer = new FrameLayout(context);
		mTopOverScrollContainer.setLayoutParams(lpTop);
		setViewY(mTopOverScrollContainer, mStartYTop);
		
		LayoutParams lpContent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContentContainer = new FrameLayout(context);
		mContentContainer.setLayoutParams(lpContent);
		
		LayoutParams lpBottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpBottom.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mBottomOverScrollContainer = new FrameLayout(context);
		mBottomOverScrollContainer.setLayoutParams(lpBottom);
		// Kept far below the visible area until the first intercept positions it from the
		// content's bottom.
		setViewY(mBottomOverScrollContainer, 10000); // starts off screen after measuring

		addView(mContentContainer);
		addView(mTopOverScrollContainer);
		addView(mBottomOverScrollContainer);

		// Set after the three containers are added, so only views added later are moved into
		// mContentContainer.
		setOnHierarchyChangeListener(new OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}

			@Override
			public void onChildViewAdded(View parent, View child) {

				// Take the added child which will always be the scrollView
				// And put it inside the mContentContainer
				removeView(child);
				mContentContainer.addView(child);

				if(child instanceof MovingOverScrollContent){

					// Moving mode shifts the header, content and footer; static mode swaps the
					// action bar's custom view instead.
					mIsMoving = true;
					MovingOverScrollContent content = (MovingOverScrollContent) child;

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

					// get the bottom view and add it to the footer container
					final View bottom = content.getBottomOverScrollView();
					// Only the first header and footer are kept; later ones are ignored while a
					// container has a child.
					if (mBottomOverScrollContainer.getChildCount() == 0 && bottom != null) {
						mBottomOverScrollContainer.addView(bottom);
						bottom.setLayoutParams(params);
					}

					// get the top view and add it to the header container
					final View top = content.getTopOverScrollView();
					if (mTopOverScrollContainer.getChildCount() == 0 && top != null) {
						mTopOverScrollContainer.addView(top);
						top.setLayoutParams(params);
					}

					content.onOverScrollContainerConnect(OverScrollContainer.this);

				} else if(child instanceof StaticOverScrollContent){

					mIsMoving = false;
					StaticOverScrollContent content = (StaticOverScrollContent) child;

					mActionBarOverscrollView = content.getActionBarOverScrollView();
					Context context = getContext();
					while (context instanceof ContextWrapper && !(context instanceof AppCompatActivity)) {
						context = ((ContextWrapper) context).getBaseContext();
					}
					if (context instanceof AppCompatActivity) {
						mActionBar = ((AppCompatActivity) context).getSupportActionBar();
						mActionBarOriginalView = mActionBar != null ? mActionBar.getCustomView() : null;
					}

					content.onOverScrollContainerConnect(OverScrollContainer.this);

				}
			}
		});
	}

	/**
	 * Left empty so a scrolling child cannot stop this container from intercepting; otherwise
	 * overscroll at the edges would never be detected once the child requests disallow.
	 */
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		boolean intercept = false;

		// Don't intercept on action up or cancel, just reset the touch tracking
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			reset();
		} else {
			// The first event after a reset returns 0 and only records mLastY.
			int deltaY = getDeltaY(event);

			// The single child of the content container is always our scrollView
			View contentView = mContentContainer.getChildAt(0);
			if (contentView != null && contentView instanceof OverScrollContent) {
				
				OverScrollContent scrollView = (OverScrollContent) contentView;

				// If we're scrolling down then it's at the top. If not, it's at the bottom
				mDirectionDown = deltaY > 0;
				
				if ((deltaY > 0 && scrollView.scrolledToTop()) || (deltaY < 0 && scrollView.scrolledToEnd())) {
					
					if(mIsMoving){
						
						// Use the bottom container's height as the max overscroll if we have one
						if (mMaxOverscrollBottom > 0 && mBottomOverScrollContainer.getChildCount() > 0) {
							mMaxOverscrollBottom = mBottomOverScrollContainer.getHeight();
						}
						
						// Re-anchors the footer just below the content on every intercepted event,
						// so it follows the content when pulled up.
						mStartYBottom = mContentContainer.getBottom();
						setViewY(mBottomOverScrollContainer, mStartYBottom);
					}
					
					intercept = true;
				}
			}
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int maxOverscroll = mDirectionDown ? mMaxOverscrollTop : mMaxOverscrollBottom;
		// Assumes the content's single child implements OverScrollContent, because interception
		// only starts for such a child.
		OverScrollContent scrollView = (OverScrollContent) mContentContainer.getChildAt(0);
		
		// A cancel, as when an ancestor takes over the gesture, ends it like an up.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			
			// Sends the final offset with isVisible false before any reset clears mTotalY.
			scrollView.onOverScrollChanged(mTotalY, maxOverscroll, mDirectionDown, false);
			
			// With mWaitForHandled set, the views stay displaced and tracking is not reset until
			// onOverScrollHandled() runs.
			if (!mWaitForHandled) {

				if(mIsMoving){
					// Animate everything back to its original position
					handleTouchUpMoving();
				} else {
					handleTouchUpStatic();
				}
				
				// Reset if we're not waiting for a callback
				reset();
			}
		} else {
			
			int deltaY = getDeltaY(event);

			// Clamp the running offset to [0, max] when pulling down and [-max, 0] when pulling
			// up. Example: max 144, mTotalY 130, deltaY +30 gives newY 144, so deltaY becomes 14.
			int newY = mTotalY + deltaY;
			if (mDirectionDown) {
				if (newY > maxOverscroll) {
					newY = maxOverscroll;
				} else if (newY < 0) {
					newY = 0;
				}
			} else {
				if (newY < -maxOverscroll) {
					newY = -maxOverscroll;
				} else if (newY > 0) {
					newY = 0;
				}
			}
			
			// Get the new delta value with our change
			deltaY = newY - mTotalY;

			// Movement is routed into mThreshold until its magnitude reaches mMaxPullThreshold,
			// and that distance is used up rather than applied. Example: with a 150 px threshold
			// and 60 px moves, mThreshold goes 60, 120, 180, and only the fourth move shifts the
			// views. Once mTotalY is nonzero, every move applies.
			if (mTotalY != 0 || Math.abs(mThreshold) >= mMaxPullThreshold) {

				// Keep track of view's origin
				mThreshold = 0;
				mTotalY += deltaY;
				
				// Transform views as finger moves
				if(mIsMoving){
					handleTouchDownMoving();
				} else {
					handleTouchDownStatic();
				}
				
				// Notify content of our changes
				scrollView.onOverScrollChanged(mTotalY, maxOverscroll, mDirectionDown, true);
				
			} else {
				// Track magnitude of travel so we can decide when to
				// start resizing
				mThreshold += deltaY;
			}
		}

		return true;
	}
	
	private void handleTouchUpStatic(){
		
		// Only undoes the action bar swap if a pull actually showed it.
		if (mIsActionBarOverscrollViewVisible) {
			
			mIsActionBarOverscrollViewVisible = false;

			mActionBar.setCustomView(mActionBarOriginalView);
			mActionBar.setDisplayShowCustomEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);

			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setDuration(100);
			animation.setFillAfter(true);
			mActionBarOverscrollView.startAnimation(animation);
		}
	}
	
	private void handleTouchDownStatic(){
		
		// The flag keeps the fade and action bar swap from restarting on every move; without an
		// action bar there is nothing to swap.
		if (!mIsActionBarOverscrollViewVisible && mActionBar != null) {
			
			mIsActionBarOverscrollViewVisible = true;

			mActionBar.setCustomView(mActionBarOverscrollView);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(100);
			animation.setFillAfter(true);
			mActionBarOverscrollView.startAnimation(animation);
		}
	}
	
	private void handleTouchUpMoving(){
		resetViewOffset(mContentContainer, 0);
		resetViewOffset(mTopOverScrollContainer, mStartYTop);
		resetViewOffset(mBottomOverScrollContainer, mStartYBottom);
	}
	
	private void handleTouchDownMoving(){
		setViewY(mContentContainer, mTotalY);
		setViewY(mTopOverScrollContainer, mStartYTop + mTotalY);
		setViewY(mBottomOverScrollContainer, mStartYBottom + mTotalY);
	}
	
	private void reset(){
		mFirstTouch = true;
		mLastY = 0;
		mTotalY = 0;
		mThreshold = 0;
	}

	private int getDeltaY(MotionEvent event)
	{
		float deltaY = 0f;
		if (!mFirstTouch) {
			deltaY = event.getY() - mLastY;
		} else {
			mFirstTouch = false;
		}
		mLastY = event.getY();
		// Truncated to whole pixels, so fractions are dropped on each event.
		return (int) deltaY;
	}

	/**
	 * Call this method in your implementation to notify the OverScrollContainer
	 * that you have handled the change in content. This will trigger
	 * portions of the overscroll to animate back to their initial position.
	 */
	public void onOverScrollHandled() {
		// Moving mode animates views back. Static mode restores the action bar only if the
		// overscroll view is showing.
		if(mIsMoving){
			resetViewOffset(mContentContainer, 0);
			resetViewOffset(mTopOverScrollContainer, mStartYTop);
			resetViewOffset(mBottomOverScrollContainer, mStartYBottom);
		} else if (mIsActionBarOverscrollViewVisible) {
			mIsActionBarOverscrollViewVisible = false;
			mActionBar.setCustomView(mActionBarOriginalView);
			mActionBar.setDisplayShowCustomEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);

			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setDuration(100);
			animation.setFillAfter(true);
			mActionBarOverscrollView.startAnimation(animation);
		}
		reset();
		mWaitForHandled = false;
	}

	/**
	 * Y is zeroed and the translation runs from currentY to toY, so the animation offset equals
	 * the absolute position. The real Y is set to toY only when the animation ends.
	 */
	private void resetViewOffset(final View v, final int toY) {

		final int currentY = getViewY(v);
		final int distance = Math.abs(toY - currentY);
		setViewY(v, 0);

		TranslateAnimation animation = new TranslateAnimation(0, 0, currentY, toY);
		// Duration in ms is distance in dp times the scale factor. For example, 48 dp at 2.5 gives
		// 120 ms.
		animation.setDuration((long) (MetricUtils.pxToDp(distance) * mAnimationScaleFactor));
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setViewY(v, toY);
			}
		});
		
		v.startAnimation(animation);
	}

	/**
	 * Change this to true if you don't want the OverScrollContainer to reset
	 * after your overscroll action is completed. If true be sure to call
	 * {@link #onOverScrollHandled()} when you're done with the action views.
	 * 
	 * Default is false.
	 * 
	 * @param waitForHandled
	 */
	public void setWaitForHandled(boolean waitForHandled) {
		mWaitForHandled = waitForHandled;
	}

	public interface OverScrollContent {

		/** @return True if the content view cannot scroll down any farther, false otherwise */
		public boolean scrolledToEnd();

		/** @return True if the content view cannot scroll up any farther, false otherwise */
		public boolean scrolledToTop();

		/** Called on up or cancel, and on move once the views have been pulled past the threshold */
		public void onOverScrollChanged(int totalY, int maxOverscroll, boolean isTopScroll, boolean isVisible);

		/** Called when the view is connected to its OverScrollContainer */
		public void onOverScrollContainerConnect(OverScrollContainer container);
	}

	/**
	 * Implement this interface on your OverScrollContent if you
	 * want to use the dynamic header/footer overscroll.
	 * 
	 * Set your single scroll view as the only child.
	 */
	public interface MovingOverScrollContent extends OverScrollContent {

		View getBottomOverScrollView();

		View getTopOverScrollView();

	}
	
	/**
	 * Implement this interface on your OverScrollContent if you
	 * want to use the static overscroll in the ActionBar while scrolling.
	 * 
	 * Set your single scroll view as the only child and add your ActionBar
	 * views directly on top.
	 */
	public interface StaticOverScrollContent extends OverScrollContent {
		
		View getActionBarOverScrollView();
	}

	public void setMaxOverscrollTop(int maxOverscrollTop) {
		mMaxOverscrollTop = maxOverscrollTop;
	}

	public void setMaxOverscrollBottom(int maxOverscrollBottom) {
		mMaxOverscrollBottom = maxOverscrollBottom;
	}

	public void resetMaxOverscrollTop() {
		mMaxOverscrollTop = mInitMaxOverscrollTop;
	}

	public void resetMaxOverscrollBottom() {
		mMaxOverscrollBottom = mInitMaxOverscrollBottom;
	}


	/**
	 * Below API 11 there is no setY, so a zero-length, filled-after translation holds the
	 * position. Y is cached for the three containers only, because getViewY cannot read it back.
	 */
	@SuppressLint("NewApi")
	private void setViewY(View v, int y) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			v.setY(y);
		else {

			if (v == mTopOverScrollContainer) {
				mTopViewY = y;
			}
			if (v == mContentContainer) {
				mContentViewY = y;
			}
			if (v == mBottomOverScrollContainer) {
				mBottomViewY = y;
			}

			TranslateAnimation anim = new TranslateAnimation(0f, 0f, y, y);
			anim.setDuration(0);
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
	}
	
	@SuppressLint("NewApi")
	private int getViewY(View v) {

		int viewY = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			viewY = (int) v.getY();
		} else {
			if(v == mTopOverScrollContainer){
				viewY = mTopViewY;
			} else if(v == mContentContainer){
				viewY = mContentViewY;
			} else if(v == mBottomOverScrollContainer){
				viewY = mBottomViewY;
			}
		}
		
		return viewY;
	}
}
