/*
 * Masked loader whose cache id is the image URL itself, since the URL is passed as both the
 * address and the key; it also records the view's size at construction.
 */
package de.velverex.messenger.widget;

import android.widget.ImageView;

import de.elvivio.app.AsyncTaskObserver;

public class UrlKeyedMaskedImageViewLoader extends MaskedImageViewLoader {

    private int width;
    private int height;

    public UrlKeyedMaskedImageViewLoader(final AsyncTaskObserver asyncTaskObserver, final ImageView imageView, final String imageUrl) {
        super(asyncTaskObserver, imageView, imageUrl, imageUrl);
        width = imageView.getWidth();
        height = imageView.getHeight();
    }
}
