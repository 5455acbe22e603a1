package com.dalteria.songs;

import android.app.Activity;

/**
 * Start-up hook that ends every screen's onCreate; this build has nothing to set up there.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    /**
     * Does nothing; called last in onCreate, after the screen is fully set up.
     */
    static void initialize(Activity activity) {
    }
}
