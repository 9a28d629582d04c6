/*
 * TextView that can show its text blurred. When blur is on and a size is known, onDraw renders the
 * normal text into an offscreen transparent bitmap the size of the view. It passes that bitmap
 * through a BlurFilter and stretches the result over the whole canvas. Otherwise it draws as a
 * plain TextView. onSizeChanged rebuilds the offscreen bitmap and canvas, and each setBlurParams
 * call replaces the filter.
 */
package de.velverex.messenger.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import de.elvivio.graphics.BlurFilter;
import de.elvivio.graphics.MetricUtils;

public class BlurrableTextView extends TextView {

    //------------------------------------------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------------------------------------------

    private boolean isBlurEnabled;
    /**
     * Offscreen target for the unblurred text; transparentCanvas draws into it, and both are
     * replaced together when the size changes.
     */
    private Bitmap transparentBitmap;
    private Paint transparentPaint;
    private Canvas transparentCanvas;
    private BlurFilter filter;

    //------------------------------------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------------------------------------

    public BlurrableTextView(Context context) {
        super(context);
        isBlurEnabled = false;
        init();
    }

    public BlurrableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isBlurEnabled = false;
        init();
    }

    public BlurrableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isBlurEnabled = false;
        init();
    }

    @TargetApi(21)
    public BlurrableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        isBlurEnabled = false;
        init();
    }

    private void init() {
        this.setDrawingCacheEnabled(true);
        // The first argument is 0.6 divided by the pixel size of one dp, so on a screen where 1dp
        // is 2px it is 0.3. The radius is 2, and RenderScript is off.
        setBlurParams(0.6F / MetricUtils.dpToPx(1.0F), 2, false);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Update transparent bitmap
        if ((w != oldw || h != oldh) && w != 0 && h != 0) {
            // Rebuilt only when the size actually changes to a non-zero value, since a bitmap
            // cannot be created with zero width or height.
            transparentBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            transparentBitmap.eraseColor(Color.TRANSPARENT); // The initial color of the Bitmap to pass on will always be transparent
            transparentCanvas = new Canvas(transparentBitmap);
        }
    }

    /**
     * @param useRenderScript whether the filter should blur with RenderScript
     */
    public void setBlurParams(float downscale, float radius, boolean useRenderScript) {
        // Takes effect on the next draw; this call does not invalidate the view.
        filter = new BlurFilter(downscale, radius);
        filter.setUseRenderScript(useRenderScript);
    }

    public boolean isBlurEnabled() {
        return isBlurEnabled;
    }

    public void setBlurEnabled(boolean blurEnabled) {
        isBlurEnabled = blurEnabled;
        // Redraw so that the switch shows at once.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // transparentCanvas stays null until the first non-zero size, so blur requested before
        // layout falls back to plain drawing.
        if (transparentCanvas != null && isBlurEnabled()) {
            // Cleared first, so no earlier text stays under the new one.
            transparentBitmap.eraseColor(Color.TRANSPARENT);
            // super.onDraw is pointed at the offscreen canvas, so the text lands in
            // transparentBitmap instead of on screen.
            super.onDraw(transparentCanvas);
            Bitmap bitmap = filter.filterBitmap(getContext(), transparentBitmap);
            if (bitmap != null) {
                Rect s = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The source rectangle covers the filter output and the destination covers the
                // whole canvas, so a smaller output is scaled back up to the view size.
                Rect d = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(bitmap, s, d, null);
            } else {
                // If the filter yields no bitmap, the text is drawn unblurred instead of leaving
                // the view empty.
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }
}
