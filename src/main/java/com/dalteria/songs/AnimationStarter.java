package com.dalteria.songs;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * A convenient utility for starting animations on a {@link View}.
 */
@SuppressWarnings("unused")
final class AnimationStarter implements Runnable {
	/** The {@link Animation} to start. */
	private final Animation animation;
	/** The {@link View} on which to animate, wrapped as a {@link java.lang.ref.WeakReference} to avoid leaking. */
	private final WeakReference viewRef;

	/**
	 * Constructs a new instance to start an animation on a view.
	 */
	public AnimationStarter(View view, Animation animation) {
		// The weak reference lets the view be collected if this runs after the view has been
		// discarded.
		viewRef = new WeakReference(view);
		this.animation = animation;
	}

	/**
	 * Starts a particular animation on this instance's view.
	 */
	@Override
	public final void run() {
		View view = (View) viewRef.get();
		Animation anim = animation;
		if (view != null && anim != null) {
			// A view that is GONE is skipped, while an invisible view still animates.
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(anim);
			}
		}

	}
}
