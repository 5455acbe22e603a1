package com.dalteria.songs;

import android.content.pm.ResolveInfo;

/**
 * An app that can handle an intent, with its score from past use; higher scores sort first.
 */
final class ResolveEntry implements Comparable<ResolveEntry> {
    ResolveInfo info;
    float score;

    @Override
    public int compareTo(ResolveEntry other) {
        // The arguments are swapped so higher scores sort first: 3.0 comes before 1.5.
        return Float.compare(other.score, score);
    }
}
