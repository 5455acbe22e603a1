package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** The live stream's info shows its station's figures; a station without a status page is not asked again. */
    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsFigures() {
        contextItem(6, LIVE_STREAM);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Songs Radio\n\nSongs Radio - Silence", field(info, R.id.title_text));
        assertTrue(field(info, R.id.shoutcast_text).startsWith("Online\n"));
        assertTrue(field(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));

        AudioItem stream = ((Audio95368) screen).playlist.getItem(LIVE_STREAM);
        new TrackLoadCallback((Audio95368) screen, stream).onError(stream.getLocation(), -1);
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        contextItem(6, LIVE_STREAM);
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Songs Radio", field(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String field(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
