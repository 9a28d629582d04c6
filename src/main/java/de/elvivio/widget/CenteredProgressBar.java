/*
 * View that draws a solid bar growing outward from its horizontal center in proportion to
 * progress, or, while animating, two rectangles sweeping left to right. A self-reposting Runnable
 * on a Handler advances the rectangles by elapsed uptime, invalidates, and reposts after
 * animationResolution milliseconds. setAnimating and the attach and detach callbacks start and
 * stop it. Color, resolution and the initial indeterminate state come from styled attributes.
 */
package de.elvivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CenteredProgressBar extends View {
	private static final int DEFAULT_COLOR = Color.BLACK;
	private static final int DEFAULT_ANIMATION_RESOLUTION = 16;
	
	/**
	 * Used as pixels: the negative start after a wrap, and the gap between the two rectangles.
	 */
	private static final int ANIM_IDLE_TIME = 50;
	/**
	 * At 1000 pixels per second the step equals elapsed milliseconds, so 16 ms moves 16 px.
	 */
	private static final float PIXELS_PER_SECOND = 1000.0f;

	private Rect mBounds = new Rect();
	private Rect mProgressRect = new Rect();
	private Rect mAnimRect1 = new Rect();
	private Rect mAnimRect2 = new Rect();

	private Paint mMainPaint;

	private float mProgress;
	private Runnable mAnimationTick;
	private Handler mAnimationTimerHandler;
	private long mLastMs;
	private boolean mIsAnimating = false;
	
	public CenteredProgressBar(Context context) {
		super(context);
		init(context, null);
	}

	public CenteredProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CenteredProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attr){
		int color = DEFAULT_COLOR;
		int animationResolution = DEFAULT_ANIMATION_RESOLUTION;
		boolean indeterminate = false;
		
		if(attr != null) {
			TypedArray a = context.obtainStyledAttributes(attr, R.styleable.CenteredProgressBar);
			for(int i = 0, count = a.getIndexCount(); i < count; i++) {
				int idx = a.getIndex(i);
				if(idx == R.styleable.CenteredProgressBar_progressColor) {
					color = a.getColor(idx, DEFAULT_COLOR);
				}
				else if(idx == R.styleable.CenteredProgressBar_animationResolution) {
					animationResolution = a.getInt(idx, DEFAULT_ANIMATION_RESOLUTION);
				}
				else if(idx == R.styleable.CenteredProgressBar_indeterminate) {
					indeterminate = a.getBoolean(idx, false);
				}
			}
			a.recycle();
		}
		
		mMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMainPaint.setStyle(Paint.Style.FILL);
		mMainPaint.setColor(color);
		
		// Copied into a final local so the anonymous Runnable can capture it.
		final int millis = animationResolution;		
		mAnimationTimerHandler = new Handler();
		mAnimationTick = new Runnable() {
			public void run() {
				updateAnimation();
				CenteredProgressBar.this.invalidate(); 
		        // The tick reposts itself, so it keeps running until setAnimating(false) or a detach
		        // removes it.
		        mAnimationTimerHandler.postDelayed(mAnimationTick, millis); 
			}			
		};
		
		if(indeterminate) {
			setAnimating(true);
		}
	}

	private void updateAnimation() {
		long nowMs = SystemClock.uptimeMillis();
		long deltaMs = nowMs - mLastMs;
		// mAnimRect1 runs from 0 to a right edge that grows with elapsed time. Once past the
		// width, the edge jumps to -50 and regrows from the left.
		mAnimRect1.set(0,0, mAnimRect1.right + (int)(deltaMs * (PIXELS_PER_SECOND / 1000.0f)), mBounds.height());
		if(mAnimRect1.right > mBounds.width()) {
			mAnimRect1.right = -CenteredProgressBar.ANIM_IDLE_TIME; 
		}
		// mAnimRect2 starts past rect1's edge by one more step plus 50 and runs to the right edge.
		// Example: width 400, edge 100 and delta 16 give 166 to 400.
		mAnimRect2.set(mAnimRect1.right + (int)(deltaMs * (PIXELS_PER_SECOND / 1000.0f)) + CenteredProgressBar.ANIM_IDLE_TIME,
				0,
				mBounds.width(),
				mBounds.height());
		
		mLastMs = nowMs;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// mProgressRect is recomputed from the new bounds.
		mBounds.set(0,0,w,h);
		setProgress(mProgress);
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the tick that a detach removed.
		if(mIsAnimating) {
			// Removing first keeps a second copy of the tick from being queued.
			mAnimationTimerHandler.removeCallbacks(mAnimationTick);
			setAnimating(true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mAnimationTimerHandler.removeCallbacks(mAnimationTick);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!mIsAnimating) {
			canvas.drawRect(mProgressRect, mMainPaint);
		}
		else {
			canvas.drawRect(mAnimRect1, mMainPaint);
			canvas.drawRect(mAnimRect2, mMainPaint);
		}
	}
	
	public void setProgress(float progress) {
		mProgress = progress;
		// Each side of center gets half the width times progress: width 200 with progress 0.5
		// gives 50 to 150, and values above 1 draw past the edges.
		mProgressRect.set((int)(mBounds.centerX() - mBounds.width() / 2.0f * mProgress), 0, 
				(int)(mBounds.centerX() + mBounds.width() / 2.0f * mProgress), mBounds.height());
		invalidate();
	}

	public void setAnimating(boolean isAnimating) {
		mIsAnimating = isAnimating;
		if(isAnimating) {
			// Resetting the rectangles and mLastMs makes the first tick start from an empty sweep
			// with near-zero elapsed time.
			mAnimRect1.set(0,0,0,0);
			mAnimRect2.set(0,0,0,0);
			mLastMs = SystemClock.uptimeMillis();
			mAnimationTimerHandler.post(mAnimationTick);
		}
		else {
			mAnimationTimerHandler.removeCallbacks(mAnimationTick);
		}
	}
}
