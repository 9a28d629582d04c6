/*
 * Loads a bitmap from in-memory bytes in the background, first looking up the id in the shared
 * memory cache unless the callback asks to ignore it.
 */
package de.elvivio.widget;

import android.graphics.Bitmap;

public class StreamImageLoaderTask
        extends BaseImageLoaderTask<StreamWrapper, Long, Bitmap> {

    public StreamImageLoaderTask(BaseImageLoaderTask.OnImageLoadedCallback callback) {
        super(callback);
    }

    @Override
    protected Bitmap doInBackground(StreamWrapper... params) {
        StreamWrapper input = params[0];
        Bitmap result;
        if(getCallback().getIgnoreCache()) {
            result = null;
        } else {
            result = BitmapMemoryCache
                    .getInstance()
                    .get(input.id);
        }

        // Decodes only on a cache miss while the task is not cancelled; a decoding exception
        // leaves the result null.
        if(result == null && !isCancelled()) {
            try {
                result = fromByteArray(input.data, input.id);
            } catch(Exception error) {
                if(result != null) {
                    result.recycle();
                    result = null;
                }
            }
        }

        return result;
    }
}
