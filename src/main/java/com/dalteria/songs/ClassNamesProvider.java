package com.dalteria.songs;

import android.content.Context;

/**
 * Something that knows the class names of the screens it launches.
 */
public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
