package com.dalteria.songs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' lifecycle hooks for ads (the banner in the root layout, the ad networks' activity callbacks).
 */
final class LifecycleHelper {
    private LifecycleHelper() {
    }

    /**
     * root is where a banner would go, and nothing is added to it.
     */
    static void onCreate(Activity activity, LinearLayout root) {
    }

    /**
     * Only start, resume and pause are passed on to the registered ad networks.
     */
    static void onStart(Activity activity) {
        AdNetworkRegistry.notifyActivityStart(activity);
    }

    static void onResume(Activity activity) {
        AdNetworkRegistry.notifyActivityResume(activity);
    }

    static void onPause(Activity activity) {
        AdNetworkRegistry.notifyActivityPause(activity);
    }

    static void onRestart() {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
