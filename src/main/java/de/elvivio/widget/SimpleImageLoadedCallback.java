/*
 * Base loader callback that holds a Context and supplies fixed defaults: the decoded bitmap passes
 * through unchanged, the cache is not ignored, and the sample size, size and ratio are all zero.
 * Any other callback methods are left to subclasses.
 */
package de.elvivio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public abstract class SimpleImageLoadedCallback
        implements BaseImageLoaderTask.OnImageLoadedCallback {

    private Context context;

    public SimpleImageLoadedCallback(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap onImageDecoded(Bitmap decodedBitmap) {
        return decodedBitmap;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Resources getResources() {
        return context.getResources();
    }

    @Override
    public boolean getIgnoreCache() {
        return false;
    }

    @Override
    public int getDesiredSampleSize() {
        return 0;
    }

    @Override
    public int getDesiredSize() {
        return 0;
    }

    @Override
    public float getDesiredRatio() {
        return 0.0f;
    }
}
