package com.dalteria.songs;

/**
 * Loads a full-screen interstitial ad and shows it; no ad network is set up in this build.
 */
abstract class InterstitialHelper {
    AdProvider interstitialAd;

    /**
     * Subclasses are told when the ad has loaded, when it failed to load, and when it was closed.
     */
    abstract void onLoadFinished();

    abstract void onLoadFailed();

    abstract void onAdDismissed();
}
