package com.dalteria.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network: loads an ad into a container, shows it, and follows the lifecycle of the activity showing it.
 */
public abstract class AdProvider {
    FallbackHandler fallbackHandler;
    boolean isFallback;

    protected abstract boolean showAd(Activity activity, View adContainerView);

    protected abstract int getContainerId();

    protected abstract boolean isReady();

    public abstract boolean loadAd(Activity activity, ViewGroup adContainerView, AdLoadOptions options);

    /**
     * The lifecycle hooks do nothing by default; a network overrides only the ones it reacts to.
     */
    void onActivityStart(Activity activity) {
    }

    void onActivityResume(Activity activity) {
    }

    void onActivityPause(Activity activity) {
    }
}
