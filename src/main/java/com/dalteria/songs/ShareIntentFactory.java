/*
 * Builds a plain-text ACTION_SEND intent. For app name N and package p, the subject is N and the
 * text is "N (p)".
 */
package com.dalteria.songs;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that shares the app.
 */
final class ShareIntentFactory {
    private ShareIntentFactory() {
    }

    static Intent createShareIntent(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, appName + " (" + context.getPackageName() + ")");
        return intent;
    }
}
