/*
 * CoordinatorLayout behaviour for a floating action button. It hides the button on downward
 * content scrolls, shows it on upward ones, and lifts it above a Snackbar. Only purely vertical
 * nested scrolls are followed. onNestedScroll adds each consumed dy to a running total, hides or
 * shows the button when a single step or the total passes a threshold, and then resets the total.
 * For the Snackbar, layoutDependsOn marks a SnackbarLayout as a dependency, and
 * onDependentViewChanged moves the button up with it.
 */
package de.velverex.messenger.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import de.elvivio.graphics.MetricUtils;

/**
 * The FABScrollBehavior will decide how Floating Action Buttons in this application work.
 */
public class FABScrollBehavior extends FloatingActionButton.Behavior {

    //------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------

    private static final int SLOP_HIDE = MetricUtils.dpToPx(3);
    /**
     * The running-total threshold is eight single-step slops; if 1dp is 2px, SLOP_HIDE is 6px and
     * MAX_HIDE is 48px.
     */
    private static final int MAX_HIDE = 8 * SLOP_HIDE;
    private static final int SLOP_SHOW = MetricUtils.dpToPx(2);
    private static final int MAX_SHOW = 8 * SLOP_SHOW;

    //------------------------------------------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------------------------------------------

    private View dependency = null;
    /**
     * Sum of consumed dy since the last hide or show; positive values come from scrolling toward
     * later content.
     */
    private int dyCumulated = 0;

    //------------------------------------------------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------------------------------------------------

    public FABScrollBehavior(final Context context, final AttributeSet attributeSet) {
        super();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides of FloatingActionButton
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The total is not reset when the direction changes, so an upward scroll first has to
        // cancel earlier downward movement.
        dyCumulated = dyCumulated + dyConsumed;
        if (dyConsumed > 0) {
            // With SLOP_HIDE 6 and MAX_HIDE 48, ten steps of 5px hide nothing individually, but
            // the total reaches 50 on the tenth step and hides the button.
            if (dyConsumed > SLOP_HIDE || dyCumulated > MAX_HIDE) {
                child.hide();
                dyCumulated = 0;
            }
        } else {
            if (dyConsumed < -SLOP_SHOW || dyCumulated < -MAX_SHOW) {
                child.show();
                dyCumulated = 0;
            }
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {

        // Equality means horizontal or combined axes return false, and onNestedScroll is then not
        // called for those scrolls.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);

    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        boolean result = dependency instanceof Snackbar.SnackbarLayout;
        if (result) {
            this.dependency = dependency;
        }
        return result;
    }


    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        boolean result = dependency instanceof Snackbar.SnackbarLayout;
        if (result) {
            // Math.min keeps the offset at zero or above the resting spot. A 48px Snackbar at
            // translation 0 lifts the button by 48px, and as the Snackbar slides down to
            // translation 48, the button returns to 0.
            float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            child.setTranslationY(translationY);
        }
        return result;
    }

}
