/*
 * Checks the external storage state afresh on each call. A card mounted read-only counts as
 * readable but not writable; any other unmounted state is neither.
 */
package com.dalteria.songs;

import android.os.Environment;

/**
 * Whether the external storage can be read and written.
 */
final class StorageHelper {
    private StorageHelper() {
    }

    static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
