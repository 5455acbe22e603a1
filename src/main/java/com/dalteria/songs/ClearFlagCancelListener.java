/*
 * Clears Audio95368's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class ClearFlagCancelListener
    implements DialogInterface.OnCancelListener
{
    final Audio95368 activity;

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }

    ClearFlagCancelListener(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
