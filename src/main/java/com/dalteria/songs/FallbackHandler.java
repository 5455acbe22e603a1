package com.dalteria.songs;

import android.app.Activity;
import android.view.View;

/**
 * Picks the next ad network to try when one has no ad to show.
 */
interface FallbackHandler {
    void resetFallbackIndex();

    void showNextFallback(Activity activity, View adContainerView);
}
