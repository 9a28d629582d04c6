/*
 * A floating action button that shows and hides by sliding vertically instead of changing
 * visibility. Hiding moves it down by its height plus bottom padding. Showing moves it back to
 * zero, or above a dependency view using that view's height and current translation. The listener
 * forms call the listener as soon as the animation starts.
 */
package de.velverex.messenger.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class ScrollingFloatingActionButton extends FloatingActionButton {

    private View dependency;

    public ScrollingFloatingActionButton(Context context) {
        super(context);
    }

    public ScrollingFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        // With a dependency 100px tall at translation 0, y is min(0, -100) = -100, so the button
        // rises above it; if the translation is 150, y is min(0, 50) = 0.
        float y = dependency == null ? 0 : Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        animate().translationY(y);
    }

    @Override
    public void show(OnVisibilityChangedListener listener) {
        show();
        // onShown fires right after the animation starts, not when it ends.
        if (listener != null) {
            listener.onShown(ScrollingFloatingActionButton.this);
        }
    }

    @Override
    public void hide() {
        // The offset is read when this is called, so a button not yet laid out has height 0 and
        // moves only by its bottom padding.
        animate().translationY(getHeight() + getPaddingBottom());
    }

    @Override
    public void hide(OnVisibilityChangedListener listener) {
        hide();
        if (listener != null) {
            listener.onHidden(ScrollingFloatingActionButton.this);
        }
    }

}
