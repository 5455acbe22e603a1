package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Audio95370Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 4;
    }

    @Test
    public void aLiveStreamsTrackInfoShowsItsServersStats() {
        contextItem(6, LIVE_STREAM);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString()
                .matches("(?s)Songs Radio\\s+Songs Radio - Silence"));
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void theCurrentTimeBlinksWhilePaused() {
        play(0);
        tap(R.id.pause);
        View currentTime = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, currentTime.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, currentTime.getVisibility());

        tap(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, currentTime.getVisibility());
    }
}
