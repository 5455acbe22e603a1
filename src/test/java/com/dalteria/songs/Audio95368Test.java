/*
 * Tile-2 test. It reports an error with code -1 for the live stream's location through
 * TrackLoadCallback. It then expects the next info request, context item 6, to show the station's
 * title with the shoutcast text hidden.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Audio95368Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 2;
    }

    /** A station that had no status page is not asked again: the info shows the title only. */
    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() {
        AudioItem stream = ((Audio95368) screen).playlist.getItem(LIVE_STREAM);
        // The error is fed to the callback directly, so no network request takes part in the test.
        new TrackLoadCallback((Audio95368) screen, stream).onError(stream.getLocation(), -1);
        contextItem(6, LIVE_STREAM);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Songs Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
