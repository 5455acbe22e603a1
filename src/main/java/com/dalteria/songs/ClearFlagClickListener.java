package com.dalteria.songs;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on Audio95368 when any button of its dialog is clicked; the which
 * argument is ignored.
 */
final class ClearFlagClickListener
    implements DialogInterface.OnClickListener
{
    final Audio95368 activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        activity.showingTrackInfo = false;
    }

    ClearFlagClickListener(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
