/*
 * Tile-3 tests. One holds background work back so that the progress dialog is cancelled before the
 * track-info task runs. It expects no newer dialog afterwards. The other stops and restarts the
 * screen and expects a PlaylistManager LOAD that restores the same titles.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Audio95369Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 3;
    }

    @Test
    public void cancellingGettingTrackInfoStopsItsTask() {
        List<Runnable> background = new ArrayList<Runnable>();
        // Background work is collected in a list instead of running, so the cancel lands before
        // the task body runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        contextItem(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        background.forEach(Runnable::run);
        host.run();
        // Had the cancelled task still delivered, the info dialog would be the latest dialog
        // instead of the progress one.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void comingBackToTheStoppedScreenLoadsItsSavedPlaylist() {
        controller.pause().stop();
        host.run();
        host.started.clear();
        controller.restart().start().resume();
        host.run();
        // host.started was cleared just before the restart, so only a LOAD sent by the restart
        // counts.
        assertTrue(sent("PlaylistManager.action.LOAD"));
        assertEquals(TITLES, titles());
    }
}
