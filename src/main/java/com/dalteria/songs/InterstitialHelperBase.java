package com.dalteria.songs;

import android.content.Context;

/**
 * What an interstitial ad leaves to be done when it closes: the context it was shown from, and the audio it paused
 * (the track to resume, or only the flag that audio was paused for it).
 */
abstract class InterstitialHelperBase {
    static Context adContext;
    static boolean shouldResumeAudio;
    static boolean pausedForAd;
    static AudioItem pendingAudioItem;

    /** Called once the user is back from the ad: the request to resume the paused audio is being served. */
    static void onReturnFromAd(Context context) {
        // Clearing the flag stops a later return from asking for the resume again. pausedForAd and
        // pendingAudioItem stay set.
        shouldResumeAudio = false;
    }
}
