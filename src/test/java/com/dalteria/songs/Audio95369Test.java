package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Audio95369Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 3;
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatusPage() {
        contextItem(6, LIVE_STREAM);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String nl = System.getProperty("line.separator");
        assertEquals("Songs Radio" + nl + nl + "Songs Radio - Silence",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(screen.getString(R.string.metadata_status_online) + nl));
    }

    @Test
    public void cancellingGettingTrackInfoStopsItsTask() {
        List<Runnable> background = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        contextItem(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        background.forEach(Runnable::run);
        host.run();
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void comingBackToTheStoppedScreenLoadsItsSavedPlaylist() {
        controller.pause().stop();
        host.run();
        host.started.clear();
        controller.restart().start().resume();
        host.run();
        assertTrue(sent("PlaylistManager.action.LOAD"));
        assertEquals(TITLES, titles());
    }
}
