/*
 * An AdProvider that never loads or shows anything: every hook returns false and the container id
 * is 0.
 */
package com.dalteria.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A subclass of AdProvider which does nothing.
 */
public final class NullBannerAd extends AdProvider {

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity, final View view) {
        return false;
    }

    @Override
    public final boolean loadAd(final Activity activity, final ViewGroup adsContainer,
            final AdLoadOptions adRequest) {
        // Returns false without touching adsContainer or the request options.
        return false;
    }

    @Override
    protected final int getContainerId() {
        return 0;
    }
}
