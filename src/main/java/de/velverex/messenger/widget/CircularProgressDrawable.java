/*
 * Draws an indeterminate spinner arc whose start angle turns steadily while its length swings
 * between a short and a long sweep. A repeating linear ValueAnimator runs from 0 to 1 once per
 * cycle and only invalidates the drawable. draw reads the animated fraction and derives both
 * angles from it, so the picture depends on that fraction alone. start and stop drive the
 * animator, and the paint holds the color, stroke and filter settings.
 */
package de.velverex.messenger.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate spinner: an arc that turns and grows and shrinks while running.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

	private static final long CYCLE_DURATION = 4000;
	/**
	 * Both the rotation and the cosine swing of the sweep repeat three times per cycle, so the arc
	 * at fraction 1 matches the arc at fraction 0 and the animation restarts without a jump.
	 */
	private static final int TURNS_PER_CYCLE = 3;
	private static final float MIN_SWEEP = 20f;
	private static final float MAX_SWEEP = 280f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();
	private final ValueAnimator mAnimator;

	public CircularProgressDrawable(int color, int strokeWidthPx) {
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidthPx);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(CYCLE_DURATION);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidateSelf();
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float size = Math.min(bounds.width(), bounds.height());
		// The stroke is centered on the arc path, so an inset of half its width keeps the whole
		// stroke inside the square.
		float inset = mPaint.getStrokeWidth() / 2;
		mArcBounds.set(bounds.centerX() - size / 2 + inset, bounds.centerY() - size / 2 + inset,
				bounds.centerX() + size / 2 - inset, bounds.centerY() + size / 2 - inset);

		float t = mAnimator.getAnimatedFraction();
		float phase = (float) (2 * Math.PI * TURNS_PER_CYCLE * t);
		// At t = 0 the cosine is 1 and the sweep is 20 degrees; at t = 1/6 the phase is π, the
		// cosine is -1 and the sweep reaches 280 degrees; by t = 1/3 it is back at 20.
		float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (1 - (float) Math.cos(phase)) / 2;
		// -90 puts the start at the top of the circle; the start advances 1080 degrees per cycle,
		// so t = 1 gives 990, the same angle as -90.
		float start = 360f * TURNS_PER_CYCLE * t - 90f;
		canvas.drawArc(mArcBounds, start, sweep, false, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start() {
		// Starting an animator that is already running would reset its fraction and make the arc
		// jump.
		if (!mAnimator.isStarted()) {
			mAnimator.start();
		}
	}

	@Override
	public void stop() {
		mAnimator.cancel();
	}

	@Override
	public boolean isRunning() {
		return mAnimator.isRunning();
	}
}
