package com.dalteria.songs;

import android.graphics.Color;

/**
 * Parses a colour such as "#bebebe"; throws IllegalArgumentException for one it doesn't know.
 */
final class ColorParser {
    private ColorParser() {
    }

    static int parse(String color) {
        // Also takes "#aarrggbb" and colour names such as "red".
        return Color.parseColor(color);
    }
}
