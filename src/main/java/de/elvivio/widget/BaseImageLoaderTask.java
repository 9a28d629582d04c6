/*
 * Base for background image loaders. It decodes bytes or a stream into a bitmap sized and shaped
 * by an OnImageLoadedCallback, then stores it in BitmapMemoryCache and the ImageCache disk cache
 * under the given id. Subclasses call fromByteArray or fromInputStream, and decode asks the
 * callback for sample size, target size and ratio, then lets it replace the result. onPostExecute
 * and onCancelled both report through onImageLoaded, with isCancelled telling them apart;
 * fromCache is always false from here.
 */
package de.elvivio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import de.elvivio.graphics.BitmapUtils;
import de.elvivio.task.ParallelTask;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseImageLoaderTask<Params, Progress, Result> extends ParallelTask<Params, Progress, Result>{
	public static final int DEFAULT_BITMAP_SAMPLESIZE_GINGERBREAD = 2;
	public static final int DEFAULT_BITMAP_SAMPLESIZE = 1;
	public static final int DEFAULT_BITMAP_DENSITY = DisplayMetrics.DENSITY_DEFAULT;
	public static int getDefaultSampleSize() {
		// Below Ice Cream Sandwich images are halved (sample size 2); otherwise they are decoded
		// at full size.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? DEFAULT_BITMAP_SAMPLESIZE_GINGERBREAD : DEFAULT_BITMAP_SAMPLESIZE;
	}
	
	public interface OnImageLoadedCallback {
		void onImageLoaded(Object loadedObject, boolean isCancelled, boolean fromCache);
		boolean getIgnoreCache();
		float getDesiredRatio();
		int getDesiredSize();
		int getDesiredSampleSize();
		Context getContext();
		Bitmap onImageDecoded(Bitmap bm);
		Resources getResources();
	}
	
	public BaseImageLoaderTask(OnImageLoadedCallback callback) {
		super();
		mCallback = callback;
		if (mCallback != null) {
			// The context is read once here, and decode and getFromDiskCache need a non-null
			// callback.
			mContext = mCallback.getContext();
		}
	}
	
	@Override
	protected void onPostExecute(Result result) {
		try {
			OnImageLoadedCallback callback = getCallback();
			// A task cancelled after its work finished still reports through onCancelled, so
			// onImageLoaded sees isCancelled true.
			if(isCancelled()) {
				onCancelled(result);
			}
			else if(callback != null) {
				callback.onImageLoaded(result, false /*isCancelled*/, false /*fromCache*/);
			}
		}catch(Exception e) {
			Log.e(getClass().getName(), "Exception caught in onPostExecute");
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCancelled(Result result) {
		try {
			OnImageLoadedCallback callback = getCallback();
			if(callback != null) {
				callback.onImageLoaded(result, true /*isCancelled*/, false /*fromCache*/);
			}
		}catch(Exception e) {
			Log.e(getClass().getName(), "Exception caught in onCancelled");
			e.printStackTrace();
		}
	}
	
	protected OnImageLoadedCallback getCallback() {
		return mCallback;
	}

	Bitmap getFromDiskCache(String id) {
		// A disk hit is copied into the memory cache so the next lookup by id skips the disk.
		Bitmap result = ImageCache.getInstance(mContext).getBitMapFromDiskCache(id);
		if(result != null) {
			BitmapMemoryCache.getInstance().put(id, result);
		}
		return result;
	}
	
	
	protected Bitmap fromByteArray(byte[] data, String id) {
		return decode(data, id);
	}
	protected Bitmap fromInputStream(InputStream in, String id) {
		return decode(in, id);
	}
	
	private Bitmap decode(Object origInputObject, String id) {
		OnImageLoadedCallback callback = getCallback();
		int sampleSize = callback.getDesiredSampleSize();

		final int desired = callback.getDesiredSize();
		// A negative sample size with a positive target size means the sample size is derived from
		// the image bounds.
		if(sampleSize < 0 && desired > 0 ) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if (origInputObject instanceof InputStream) {
				// The bounds pass consumes the stream, so reset rewinds it for the real decode;
				// this needs a stream that supports reset.
				BitmapFactory.decodeStream((InputStream)origInputObject, null, o);
				try {
					((InputStream)origInputObject).reset();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else
			{
				byte[] bytes = (byte[]) origInputObject;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			}
			// Example: a 1200x800 image with desired 300 gives max(4, 2) = 4. An image smaller
			// than desired gives 0, which falls back to the default below.
			sampleSize = Math.max(o.outWidth / desired, o.outHeight / desired);
		}
		if(sampleSize <= 0) {
			sampleSize = BaseImageLoaderTask.getDefaultSampleSize();
		}
		//bitmap options
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = sampleSize;

		Bitmap result = null;
		if (!isCancelled()) {
			if (origInputObject instanceof InputStream) {
				result = BitmapFactory.decodeStream((InputStream)origInputObject, null, options);
			}else{
				byte[] bytes = (byte[]) origInputObject;
				result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}


			if(result != null && callback != null && callback.getDesiredRatio() != 0.0f) {
				final float requestedRatio = callback.getDesiredRatio();
				Bitmap tmp = BitmapUtils.cropBitmap(result, requestedRatio);
				// The cropper may return the same bitmap, and only a distinct result frees the
				// original.
				if(!result.equals(tmp)) {//recycle original
					result.recycle();
				}
				result = tmp;
			}
		}
		// The callback may return a new bitmap, and the replaced one is recycled. If it returns
		// null, the image is dropped and nothing is cached.
		if(result != null) {
			Bitmap tmp = callback.onImageDecoded(result);
			if(!result.equals(tmp)) {
				result.recycle();
				result = tmp;
			}
		}
		
		if(result != null) {
			if(options.inSampleSize > 0) {//normalize final bitmap to default product density
				// Example: density 160 with sample size 2 reports 80, so a subsampled bitmap draws
				// at its unscaled size.
				result.setDensity(DEFAULT_BITMAP_DENSITY / options.inSampleSize);
			}			
			BitmapMemoryCache.getInstance().put(id, result);
			ImageCache.getInstance( mContext ).addBitmapToDiskCache(id, result);
		}
            
		return result;
	}
	
	
	private OnImageLoadedCallback mCallback;
	private Context mContext;
}
