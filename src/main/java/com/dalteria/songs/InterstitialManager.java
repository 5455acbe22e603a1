package com.dalteria.songs;

import android.app.Activity;

/**
 * Shows an interstitial ad before an action. No ad network is set up in this build, so the action runs at once.
 */
final class InterstitialManager {
    private InterstitialManager() {
    }

    static void prepare() {
    }

    /**
     * No ad is shown, so the action always runs at once on the caller's thread.
     */
    static void showThenRun(Activity activity, Runnable action) {
        action.run();
    }
}
