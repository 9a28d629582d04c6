package de.elvivio.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * Convert a (bitmap) drawable to a bitmap
     * @param drawable the drawable to convert
     * @return the bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned rather than a newly drawn one.
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            // The drawable needs a positive intrinsic size, since createBitmap() rejects widths or
            // heights of 0 or less, such as the -1 a drawable without intrinsic size reports.
            // ARGB_4444 stores 16 bits per pixel.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Crop a bitmap centered to the aspect ratio of the requested size
     * @param target the bitmap to crop
     * @param maxWidth requested width
     * @param maxHeight requested height
     * @param scaleUp if <code>true</code>, only the aspect ratio of the requested size is used and the crop starts from the full bitmap size
     * @return the cropped bitmap
     */
    public static Bitmap cropBitmap(Bitmap target, int maxWidth, int maxHeight, boolean scaleUp) {
        int originalWidth = target.getWidth();
        int originalHeight = target.getHeight();
        // Without scaleUp the crop starts from maxWidth x maxHeight, so those must not exceed the
        // bitmap's size or the offsets turn negative.
        int width = scaleUp ? originalWidth : maxWidth;
        int height = scaleUp ? originalHeight : maxHeight;

        float srcRatio = (float) originalWidth / originalHeight;
        float dstRatio = (float) maxWidth / maxHeight;

        // shrink one side so the crop matches the requested aspect ratio
        if (srcRatio > dstRatio) {
            // For example, a 2000x1000 source with scaleUp and a 1:1 request gives width 1000.
            // That is centered at x offset 500.
            width = (int) (height * dstRatio);
        } else if (srcRatio < dstRatio) {
            height = (int) (width / dstRatio);
        }

        return Bitmap.createBitmap(target, (originalWidth - width) / 2, (originalHeight - height) / 2, width, height);
    }

    /**
     * Crop a bitmap centered to the given aspect ratio
     * @param target the bitmap to crop
     * @param maxAspect the requested aspect ratio (width / height)
     * @return the cropped bitmap
     */
    public static Bitmap cropBitmap(Bitmap target, float maxAspect) {
        // Only the ratio matters because scaleUp is true. For example, maxAspect 1.5 requests
        // 1500x1000.
        int maxWidth = (int)(1000 * maxAspect);

        return cropBitmap(target, maxWidth, 1000, true);
    }

}
