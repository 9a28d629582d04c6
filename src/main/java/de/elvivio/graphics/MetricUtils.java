package de.elvivio.graphics;

import android.content.res.Resources;

/**
 * Converts between dp and px with the system display density, so it needs no Context and can be
 * used in static initialisers.
 */
public final class MetricUtils {
	private MetricUtils() {
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * getDensity());
	}

	public static float dpToPx(float dp) {
		return dp * getDensity();
	}

	public static float pxToDp(int px) {
		return px / getDensity();
	}

	private static float getDensity() {
		return Resources.getSystem().getDisplayMetrics().density;
	}
}
