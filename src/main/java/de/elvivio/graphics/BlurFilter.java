/*
 * filterBitmap scales the source first, then forces a private mutable ARGB_8888 copy and blurs
 * that copy in place, either with the RenderScript intrinsic or with a two-pass box blur. The box
 * blur premultiplies the pixels and runs blurLines along rows and then along columns, swapping the
 * pixel and scratch arrays between passes. It then converts back. The RenderScript choice is per
 * instance and is read on each call.
 */
package de.elvivio.graphics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Returns a blurred copy of a bitmap, scaled by the downscale factor. The source bitmap is left
 * untouched. Blurs with a Java box blur, or with RenderScript when enabled.
 */
public class BlurFilter {
	private static final float MAX_RENDERSCRIPT_RADIUS = 25f;

	private final float mDownscale;
	private final float mRadius;
	private boolean mUseRenderScript = false;

	public BlurFilter(float downscale, float radius) {
		mDownscale = downscale;
		mRadius = radius;
	}

	public void setUseRenderScript(boolean useRenderScript) {
		mUseRenderScript = useRenderScript;
	}

	public Bitmap filterBitmap(Context context, Bitmap src) {
		if (src == null || src.isRecycled()) {
			return null;
		}
		// Example: a factor of 0.25 on a 1000x600 source gives 250x150. Math.max keeps a tiny
		// result from rounding to 0, which is not a valid bitmap size.
		int width = Math.max(1, Math.round(src.getWidth() * mDownscale));
		int height = Math.max(1, Math.round(src.getHeight() * mDownscale));
		Bitmap result = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap returns the source itself when the size is unchanged, and may return
		// an immutable or differently configured bitmap. Copying ensures the blur writes only to
		// its own bitmap with four 8-bit channels.
		if (result == src || !result.isMutable() || result.getConfig() != Bitmap.Config.ARGB_8888) {
			result = result.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (mUseRenderScript) {
			blurRenderScript(context, result);
		} else {
			boxBlur(result, Math.round(mRadius));
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void blurRenderScript(Context context, Bitmap bitmap) {
		// A non-positive radius skips the blur and returns the scaled copy as it is.
		if (mRadius <= 0f) {
			return;
		}
		RenderScript rs = RenderScript.create(context);
		try {
			Allocation in = Allocation.createFromBitmap(rs, bitmap);
			Allocation out = Allocation.createTyped(rs, in.getType());
			ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			// The intrinsic accepts radii only up to 25, so larger radii are capped and blur less
			// than the box blur would.
			blur.setRadius(Math.min(mRadius, MAX_RENDERSCRIPT_RADIUS));
			blur.setInput(in);
			blur.forEach(out);
			out.copyTo(bitmap);
		} finally {
			// Runs in finally, so the RenderScript context is released even when an allocation or
			// the script throws.
			rs.destroy();
		}
	}

	private static void boxBlur(Bitmap bitmap, int radius) {
		if (radius < 1) {
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Averaging premultiplied colours keeps transparent pixels from darkening the edges.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = premultiply(pixels[i]);
		}
		blurLines(pixels, tmp, w, h, 1, w, radius);
		blurLines(tmp, pixels, h, w, w, 1, radius);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = unpremultiply(pixels[i]);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Averages each line over a window of 2 * radius + 1 pixels; edge pixels are repeated.
	 */
	private static void blurLines(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
		// Example: radius 2 gives a window of 5 pixels, so each output is the sum of 5 channel
		// values divided by 5.
		final int div = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			final int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Primes the sums with the window around index 0. Clamping repeats the edge, so for
			// radius 2 the window holds pixels 0, 0, 0, 1 and 2.
			for (int k = -radius; k <= radius; k++) {
				int c = src[base + clamp(k, length) * step];
				a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
			}
			for (int i = 0; i < length; i++) {
				// Each channel sum is at most 255 * div, so each quotient stays within 0..255 and
				// the shifted channels never overlap.
				dst[base + i * step] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
				// Slides the window one step: the pixel at i - radius leaves and the pixel at i +
				// radius + 1 enters, giving the sums for i + 1.
				int out = src[base + clamp(i - radius, length) * step];
				int in = src[base + clamp(i + radius + 1, length) * step];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
				g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
				b += (in & 0xFF) - (out & 0xFF);
			}
		}
	}

	private static int clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}

	private static int premultiply(int c) {
		int a = c >>> 24;
		// Example: red 200 at alpha 128 becomes 200 * 128 / 255 = 100.
		return a << 24 | ((c >> 16) & 0xFF) * a / 255 << 16 | ((c >> 8) & 0xFF) * a / 255 << 8 | (c & 0xFF) * a / 255;
	}

	private static int unpremultiply(int c) {
		int a = c >>> 24;
		// A fully transparent pixel has no recoverable colour and becomes 0.
		if (a == 0) {
			return 0;
		}
		// Example: red 100 at alpha 128 becomes 100 * 255 / 128 = 199. The min caps any result
		// above 255.
		return a << 24 | Math.min(255, ((c >> 16) & 0xFF) * 255 / a) << 16
				| Math.min(255, ((c >> 8) & 0xFF) * 255 / a) << 8 | Math.min(255, (c & 0xFF) * 255 / a);
	}
}
