/*
 * Horizontal row of three dot views whose alpha is animated one after another. init builds the
 * dots and parks each one at low alpha with a zero-length fill-after animation. setAnimating(true)
 * starts a chain at dot 0: each dot fades up, and when that finishes it hands off to the next dot
 * and fades itself back down. When the last dot's fade-down ends, the chain restarts at dot 0.
 * Every callback reads the shared isAnimating flag, so setAnimating(false) stops the chain at its
 * next step and resets all dots to the low baseline.
 */
package de.velverex.messenger.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import de.elvivio.graphics.MetricUtils;
import de.velverex.messenger.R;

/**
 * Animation for viewing simple dots, that describes operations in background (like downloading)
 */
public class DotAnimationView extends LinearLayout {

    //------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------

    private static final int DOT_COUNT = 3;
    /**
     * One full on/off cycle per dot in milliseconds; the fade up and the fade down each get half,
     * 250 ms.
     */
    private static final int ANIMATION_CYCLE_DURATION = 500;

    private static final float HIGH_ALPHA = 1.0f;
    private static final float LOW_ALPHA = 0.2f;

    private static final int DOT_SIZE = MetricUtils.dpToPx(8);
    private static final int DOT_MARGIN = MetricUtils.dpToPx(4);

    //------------------------------------------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------------------------------------------

    private boolean isAnimating = false;
    /**
     * Shared by all dots and reused whenever animation stops, to hold them at LOW_ALPHA.
     */
    private AlphaAnimation initAlphaAnimation;

    //------------------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------------------

    public DotAnimationView(Context context) {
        super(context);
        init(context);
    }

    public DotAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public DotAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        // init alpha animation, will be set on each view as baseline
        initAlphaAnimation = new AlphaAnimation(LOW_ALPHA, LOW_ALPHA);
        // Zero duration plus fill-after applies LOW_ALPHA at once and keeps it after the animation
        // ends.
        initAlphaAnimation.setDuration(0);
        initAlphaAnimation.setFillAfter(true);

        // create dot views
        for (int i = 0; i < DOT_COUNT; i++) {
            View dotView = new View(context);
            dotView.setBackgroundResource(R.drawable.circle);

            LinearLayout.LayoutParams layoutParams = new LayoutParams(DOT_SIZE, DOT_SIZE);
            layoutParams.setMargins(DOT_MARGIN, DOT_MARGIN, DOT_MARGIN, DOT_MARGIN);
            layoutParams.weight = 1f / DOT_COUNT;
            dotView.setLayoutParams(layoutParams);

            // Dots start invisible; the baseline animation is still attached, so they sit at
            // LOW_ALPHA once shown.
            dotView.setVisibility(INVISIBLE);
            dotView.startAnimation(initAlphaAnimation);

            addView(dotView);
        }
    }

    private void setAnimating(final int viewIndex) {
        // getChildAt returns null for an index outside the children, and the null checks below
        // guard against that.
        final View view = DotAnimationView.this.getChildAt(viewIndex);
        // Fresh animations are made for each step so that each listener captures this step's view
        // and index.
        final AlphaAnimation alphaOn = new AlphaAnimation(LOW_ALPHA, HIGH_ALPHA);
        alphaOn.setDuration(ANIMATION_CYCLE_DURATION / 2);
        alphaOn.setRepeatCount(0);
        alphaOn.setFillAfter(true);
        alphaOn.setInterpolator(new AccelerateDecelerateInterpolator());
        final AlphaAnimation alphaOff = new AlphaAnimation(HIGH_ALPHA, LOW_ALPHA);
        alphaOff.setDuration(ANIMATION_CYCLE_DURATION / 2);
        alphaOff.setRepeatCount(0);
        alphaOff.setFillAfter(true);
        alphaOff.setInterpolator(new AccelerateDecelerateInterpolator());

        // Set on end listener for on->off and for off (to last one only)
        alphaOn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Checked at every end, so that setAnimating(false) halts the chain.
                if (isAnimating) {
                    int nextIndex = viewIndex + 1;
                    if (nextIndex < DotAnimationView.this.getChildCount()) {
                        // The next dot starts fading up just as this one starts fading down, so
                        // with 250 ms halves, dot 1 begins 250 ms after dot 0 and dot 2 after 500
                        // ms.
                        setAnimating(nextIndex);
                    }
                    if (view != null) {
                        view.startAnimation(alphaOff);
                    }
                }
            }
        });

        alphaOff.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // start again from beginning, if last index reached
                if (isAnimating && viewIndex == DotAnimationView.this.getChildCount() - 1) {
                    setAnimating(0);
                }
            }
        });


        if (view != null) {
            view.startAnimation(alphaOn);
        }
    }

    public void setAnimating(boolean isAnimating) {
        this.isAnimating = isAnimating;

        if (isAnimating) {
            setAnimating(0);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                View dotView = getChildAt(i);
                // isAnimating is already false here, so any end callback fired by clearing does
                // not start another step.
                dotView.clearAnimation();
                dotView.startAnimation(initAlphaAnimation);
            }
        }
    }
}
