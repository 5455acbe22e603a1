package com.dalteria.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A subclass of AdProvider which does nothing.
 */
public final class NullBannerAd extends AdProvider {

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean attach(final Activity activity, final View view) {
        return false;
    }

    @Override
    public final boolean show(final Activity activity, final ViewGroup adsContainer,
            final AdRequest adRequest) {
        return false;
    }

    @Override
    protected final int getAdHeight() {
        return 0;
    }
}
