/*
 * Ranks resolved app entries by weighted usage and sorts the list in place. reorder zeroes every
 * score, indexes entries by package name, adds decayed usage weights, then sorts by the entries'
 * own ordering.
 */
package com.dalteria.songs;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class UsageRankerImpl implements UsageRanker {

    private final Map scores;

    final PlaylistSource source;

    private UsageRankerImpl(final PlaylistSource source) {
        this.source = source;
        scores = new HashMap();
    }

    UsageRankerImpl(final PlaylistSource source, final byte unused) {
        this(source);
    }

    @Override
    public final void reorder(final List apps, final List usageHistory) {
        final Map<String, ResolveEntry> scores = this.scores;
        scores.clear();
        final int size = apps.size();
        for (int i = 0; i < size; i++) {
            final ResolveEntry elem = (ResolveEntry) apps.get(i);
            elem.score = 0.0F;
            // Entries sharing a package: the later one replaces the earlier in the map, so only it
            // gains score.
            scores.put(elem.info.activityInfo.packageName, elem);
        }
        float multiplier = 1.0F;
        for (int i = usageHistory.size() - 1; i >= 0; i--) {
            UsageRecord usage = (UsageRecord) usageHistory.get(i);
            ResolveEntry elem = scores.get(usage.component.getPackageName());
            if (elem != null) {
                elem.score += (usage.weight * multiplier);
                // Decay advances only on a match: two matching weight-2 records from the end add 2
                // and 1.9.
                multiplier *= 0.95F;
            }
        }
        Collections.sort(apps);
    }
}
