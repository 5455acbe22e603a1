package com.dalteria.songs;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

/**
 * A listener for a pre-loading interstitial advertisement.
 */
final class InterstitialAdListener extends AdListener {
	final InterstitialHelper interstitialHelper;

	/**
	 * Constructs a new instance of this class.
	 */
	InterstitialAdListener(InterstitialHelper interstitialHelper) {
		this.interstitialHelper = interstitialHelper;
	}

	/**
	 * Called when the advertisement used by this listener has loaded.
	 */
	@Override
	public final void onAdLoaded() {
		interstitialHelper.onLoadFinished();
	}

	/**
	 * Called when the advertisement used by this listener could not be loaded.
	 */
	@Override
	public final void onAdFailedToLoad(int errorCode) {
		String msg = new StringBuilder(33).append("onAdFailedToLoad ").append(errorCode).toString();
		// A failed load runs the same finish step as a successful one, then drops the ad before
		// reporting the failure.
		interstitialHelper.onLoadFinished();
		interstitialHelper.interstitialAd = null;
		interstitialHelper.onLoadFailed();
	}

	/**
	 * Called when the user is about to return to the application after clicking on an ad.
	 */
	@Override
	public final void onAdClosed() {
		// A closed ad is discarded. Audio is touched only while a context is still set and the
		// resume flag is on.
		interstitialHelper.interstitialAd = null;
		Context context = InterstitialHelperBase.adContext;
		if (context != null && InterstitialHelperBase.shouldResumeAudio) {
			InterstitialHelperBase.onReturnFromAd(context);
			if (InterstitialHelperBase.pendingAudioItem != null) {
				// Resume the audio item that was playing before the ad was shown
				Intent intent = new Intent("com.dalteria.songs.audio.action.PLAY_IF_PAUSED", null, context,
						AudioService.class);
				intent.putExtra("com.dalteria.songs.extra.AUDIO_ITEM", InterstitialHelperBase.pendingAudioItem);
				context.startService(intent);
				// Clearing the pending item means the play request is sent only once.
				InterstitialHelperBase.pendingAudioItem = null;
			} else {
				InterstitialHelperBase.pausedForAd = false;
			}
		}
		// The context is cleared on every close, so a later close cannot reuse it.
		InterstitialHelperBase.adContext = null;
		interstitialHelper.onAdDismissed();
	}
}
