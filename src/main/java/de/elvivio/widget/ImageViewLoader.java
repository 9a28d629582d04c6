package de.elvivio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import de.elvivio.app.AsyncTaskObserver;
import de.elvivio.image.R;

/**
 * Loads the image of a URL into an ImageView. The view is tagged with the URL, so a recycled view
 * only shows the image of the URL it was last given. Cache hits are applied at once.
 */
public class ImageViewLoader implements BaseImageLoaderTask.OnImageLoadedCallback {
	private static final long FADE_DURATION = 300;

	private final AsyncTaskObserver mObserver;
	private final ImageView mImageView;
	private final String mUrl;
	private int mFallbackResId = 0;
	private float mDesiredRatio = 0f;
	private boolean mIgnoreCache = false;
	private boolean mAnimated = true;
	private Animation mImageAnimation;
	private Animation mFallbackAnimation;

	/**
	 * @param observer observes the load task; may be null
	 */
	public ImageViewLoader(AsyncTaskObserver observer, ImageView view, String url) {
		mObserver = observer;
		mImageView = view;
		mUrl = url;
	}

	/**
	 * @param drawableResId shown when the load fails, and while loading; 0 keeps the current image
	 */
	public ImageViewLoader setFallback(int drawableResId) {
		mFallbackResId = drawableResId;
		return this;
	}

	public ImageViewLoader setDesiredRatio(float ratio) {
		mDesiredRatio = ratio;
		return this;
	}

	public ImageViewLoader setIgnoreCache(boolean ignoreCache) {
		mIgnoreCache = ignoreCache;
		return this;
	}

	/**
	 * @param animated whether a loaded image fades in
	 */
	public ImageViewLoader setAnimated(boolean animated) {
		mAnimated = animated;
		return this;
	}

	/**
	 * Explicit animations for a loaded image and for the fallback; they apply even when not animated.
	 */
	public ImageViewLoader setAnimation(Animation imageAnimation, Animation fallbackAnimation) {
		mImageAnimation = imageAnimation;
		mFallbackAnimation = fallbackAnimation;
		return this;
	}

	public String getCacheId() {
		return mUrl;
	}

	public void load() {
		mImageView.setTag(R.id.ImageViewLoader_url, mUrl);
		if (TextUtils.isEmpty(mUrl)) {
			onImageLoaded(null, false, true);
			return;
		}
		if (!mIgnoreCache) {
			Bitmap cached = BitmapMemoryCache.getInstance().get(getCacheId());
			if (cached != null) {
				onImageLoaded(cached, false, true);
				return;
			}
		}
		if (mFallbackResId != 0) {
			mImageView.setImageResource(mFallbackResId);
		}
		ImageLoaderTask task = new ImageLoaderTask(this, getCacheId());
		if (mObserver != null) {
			mObserver.observeTask(task);
		}
		task.scheduleForExecution(mUrl);
	}

	@Override
	public void onImageLoaded(Object loadedObject, boolean isCancelled, boolean fromCache) {
		if (!TextUtils.equals(mUrl, (String) mImageView.getTag(R.id.ImageViewLoader_url))) {
			return;
		}
		if (loadedObject instanceof Bitmap && !isCancelled) {
			Bitmap bitmap = (Bitmap) loadedObject;
			// The memory cache recycles what it evicts, so the view gets its own copy of a cached bitmap.
			if (bitmap == BitmapMemoryCache.getInstance().get(getCacheId())) {
				bitmap = bitmap.copy(bitmap.getConfig(), false);
			}
			mImageView.setImageBitmap(bitmap);
			if (mImageAnimation != null) {
				mImageView.startAnimation(mImageAnimation);
			} else if (mAnimated && !fromCache) {
				Animation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(FADE_DURATION);
				mImageView.startAnimation(fadeIn);
			}
		} else if (mFallbackResId != 0) {
			mImageView.setImageResource(mFallbackResId);
			if (mFallbackAnimation != null) {
				mImageView.startAnimation(mFallbackAnimation);
			}
		}
	}

	@Override
	public boolean getIgnoreCache() {
		return mIgnoreCache;
	}

	@Override
	public float getDesiredRatio() {
		return mDesiredRatio;
	}

	@Override
	public int getDesiredSize() {
		return 0;
	}

	@Override
	public int getDesiredSampleSize() {
		return 0;
	}

	@Override
	public Context getContext() {
		return mImageView.getContext();
	}

	@Override
	public Bitmap onImageDecoded(Bitmap bm) {
		return bm;
	}

	@Override
	public Resources getResources() {
		return mImageView.getResources();
	}
}
