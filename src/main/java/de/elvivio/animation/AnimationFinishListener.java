package de.elvivio.animation;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} for those who only wait for the end.
 */
public abstract class AnimationFinishListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
