/*
 * Stand-in for Google's ad listener (com.google.android.gms.ads.AdListener), which is not used here: the app
 * has no ad network. It holds the events the app's interstitial listener overrides, each doing nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
