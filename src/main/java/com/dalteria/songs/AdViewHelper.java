package com.dalteria.songs;

import android.view.View;

/**
 * Finds the views ads are shown in.
 */
final class AdViewHelper {
    private AdViewHelper() {
    }

    /**
     * Null when no view under container has the id.
     */
    static View findContainer(View container, int id) {
        return container.findViewById(id);
    }
}
