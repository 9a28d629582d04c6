/*
 * Pager that grows to the height of its tallest child and can have swiping turned off. Measurement
 * overrides only the height spec, and the touch handlers check a single flag.
 */
package de.elvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean swipeEnabled = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = 0;
        try {
            // Each child is measured with the pager's width spec and an unspecified height, so it
            // reports its natural height.
            for (int i = 0; i < getChildCount(); ++i) {
                View currentChild = getChildAt(i);
                if (currentChild != null) {
                    final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    currentChild.measure(widthMeasureSpec, unspecified);
                    
                    desiredHeight = Math.max(desiredHeight, currentChild.getMeasuredHeight());
                }
            }

            // If no child reports a positive height, or an exception is thrown before this point,
            // the incoming height spec is kept.
            if (desiredHeight > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off, both handlers return false, so the pager neither consumes nor
        // intercepts touches and the children still receive them.
        return isSwipeEnabled() ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeEnabled() ? super.onInterceptTouchEvent(event) : false;
    }

    public void enableSwipe(boolean enable) {
        swipeEnabled = enable;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }
}
