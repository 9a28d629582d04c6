package de.velverex.messenger.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.elvivio.app.AsyncTaskObserver;
import de.elvivio.widget.ImageViewLoader;
import de.velverex.messenger.util.BitmapHelper;

/**
 * ImageViewLoader extension to mask image with circle mask
 */

public class MaskedImageViewLoader extends ImageViewLoader {
    private String chiffre;

    /**
     * Initialize an asynchronous loader for the given imageView, getting its
     * image from the given url.
     */
    public MaskedImageViewLoader(AsyncTaskObserver asyncTaskObserver, ImageView imageView, String imageUrl, String chiffre) {
        super(asyncTaskObserver, imageView, imageUrl);
        this.chiffre = chiffre;
    }

    @Override
    public void onImageLoaded(Object image, boolean cancel, boolean fromCache) {
        // Cancelled loads and non-bitmap results are passed on unchanged.
        if (image instanceof Bitmap && !cancel) {
            Bitmap original = (Bitmap) image;
            // The base loader receives the circle-masked copy, not the downloaded bitmap.
            image = BitmapHelper.maskWithCircle(original);
        }

        super.onImageLoaded(image, cancel, fromCache);
    }

    /**
     * The chiffre given at construction serves as the cache id.
     */
    public String getCacheId() {
        return chiffre;
    }

}
