package com.dalteria.songs;

import android.content.Context;

/**
 * Tells whether a dashboard style is part of this app: the style's view id is in its resources.
 */
class ThemeHelper {
    boolean isThemeEnabled(Context context, String style) {
        // getIdentifier returns 0 when no id resource has that name.
        return context.getResources().getIdentifier(style, "id", context.getPackageName()) != 0;
    }
}
