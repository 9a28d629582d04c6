/*
 * Crops bitmaps to a centred circle with transparent corners. The circle is drawn first, then the
 * source is composited with SRC_IN so it shows only where the circle has pixels. The result keeps
 * the input's size and density.
 */
package de.velverex.messenger.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Some manipulations for bitmaps
 */
public class BitmapHelper {

    public static Bitmap maskWithCircle(Bitmap original) {
        return maskWithCircle(original, Color.WHITE);
    }

    public static Bitmap maskWithCircle(Bitmap original, int backgroundColor) {
        // circle mask
        Paint paintMask = new Paint();
        paintMask.setStyle(Paint.Style.FILL);
        paintMask.setColor(backgroundColor);
        paintMask.setAntiAlias(true);

        // round bitmap
        Paint bmpPaint = new Paint();
        bmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        bmpPaint.setAntiAlias(true);

        final int height = original.getHeight();
        final int width = original.getWidth();
        final float cx = width / 2.0F;
        final float cy = height / 2.0F;
        // The radius is half the shorter side. A 200x100 bitmap gets a circle of radius 50 centred
        // at (100, 50), and its left and right ends are cut away.
        final float radius = Math.min(cx, cy);

        Bitmap bmpImageMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpImageMask.setDensity(original.getDensity());
        Canvas cvImageMask = new Canvas(bmpImageMask);
        cvImageMask.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);  // clear the canvas to transparent
        cvImageMask.drawCircle(cx, cy, radius, paintMask);
        // With SRC_IN, only source pixels that land over the circle drawn just before survive,
        // scaled by its alpha; everything outside stays transparent.
        cvImageMask.drawBitmap(original, 0, 0, bmpPaint);
        return bmpImageMask;
    }
}
