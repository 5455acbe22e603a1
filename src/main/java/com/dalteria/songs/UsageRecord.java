package com.dalteria.songs;

import android.content.ComponentName;

/**
 * One past use of an app's component, with its weight.
 */
final class UsageRecord {
    /**
     * The component this use was of; the record itself places no rule on it.
     */
    ComponentName component;
    /**
     * Any float is kept as given; nothing here bounds or checks it.
     */
    float weight;
}
