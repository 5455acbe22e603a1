package com.dalteria.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The ad network tried last when no other has an ad to show; never shows an ad.
 */
final class FallbackAdNetwork extends AdProvider {
    @Override
    protected boolean showAd(Activity activity, View adContainerView) {
        // Always false: this network never has an ad.
        return false;
    }

    @Override
    protected int getContainerId() {
        return 0;
    }

    @Override
    protected boolean isReady() {
        // Never ready, and loadAd reports no ad, so nothing is shown from here.
        return false;
    }

    @Override
    public boolean loadAd(Activity activity, ViewGroup adContainerView, AdLoadOptions options) {
        return false;
    }
}
