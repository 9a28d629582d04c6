/*
 * Background task that loads a bitmap from the app's assets by name. It takes the bitmap from
 * BitmapMemoryCache first unless the callback asks to ignore the cache, and otherwise decodes it
 * through the base class.
 */
package de.elvivio.widget;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

public class AssetImageLoaderTask extends BaseImageLoaderTask<String, Long, Bitmap> {
	public AssetImageLoaderTask(OnImageLoadedCallback callback) {
		super(callback);
	}
		
	@Override
	protected Bitmap doInBackground(String ...params) {
		// Only the first parameter is used.
		String assetName = params[0];
		Bitmap result = getCallback().getIgnoreCache() ? null : BitmapMemoryCache.getInstance().get(assetName);
		
		if(result == null && !isCancelled()) {
			Context context = getCallback().getContext();
			try (InputStream in = context.getAssets().open(assetName)) {
				result = fromInputStream(in, assetName);
			}catch (Exception e) {
				if (result != null) {
					result.recycle();
					result = null;
				}
			}
		}
		
		return result;
	}
}
