/*
 * Tests AudioService under Robolectric by building the service directly, handing it a three-track
 * playlist and driving it with start-command intents. The main looper is idled after each command
 * so the service's posted work and broadcasts have run before anything is checked. The shadow
 * media player plays every source as a one-minute track, and the cache service's binder comes from
 * a separately built instance. Checks read the service's getters and the application's recorded
 * broadcasts; states() empties that record, so each check sees only the states sent since the
 * previous one.
 */
package com.dalteria.songs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The media info provider gives every source this duration, and endTrack idles exactly this
     * long so the playing track completes.
     */
    private static final int TRACK_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    /**
     * Order matters: the media provider and the cache binding are registered before AudioService
     * is created, and playlist() needs the service to exist because it hands the list to it.
     */
    @Before
    public void start() {
        // every source is a playable track of one minute, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // the device runs the cache service that AudioService binds
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        service = Robolectric.buildService(AudioService.class, new Intent("com.dalteria.songs.audio.action.START"))
                .create().get();
        // All three tracks are of type URL, so they count as streams.
        playlist = playlist("URL", "http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3");
    }

    /**
     * Titles are the first locations.length of One, Two and Three; with more than three locations
     * Arrays.copyOf pads the titles with null. Descriptions are all null, and every track gets the
     * same type.
     */
    private Playlist playlist(String type, String... locations) {
        String[] titles = {"One", "Two", "Three"};
        String[] types = new String[locations.length];
        Arrays.fill(types, type);
        Playlist list = new PlaylistBuilder("test", "Test").setFolder("Audio95366/playlist_529789_503402_95366")
                .addTracks(locations, Arrays.copyOf(titles, locations.length), new String[locations.length], types)
                .build();
        // the screen hands its playlist over before each command
        service.setPlaylist(list);
        service.syncPlaylist();
        // With auto-resume off, a PLAY_IF_PAUSED command leaves a paused track paused, as the last
        // test relies on before it switches the flag on.
        service.setAutoResume(false);
        return list;
    }

    /**
     * Calls onStartCommand directly with flags 0 and start id 1, then idles the main looper so
     * posted handler work and broadcasts finish first.
     */
    private void send(Intent command) {
        service.onStartCommand(command, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.dalteria.songs.extra.TRACK_INDEX", index));
    }

    /**
     * Moving the clock one full track length makes the shadow player complete the current track,
     * so the service then applies its repeat and shuffle rules.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    /** The extra of each broadcast of the action since the list was last cleared, in order. */
    private List<Object> broadcasts(String action, String extra) {
        List<Object> values = new ArrayList<Object>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Actions and extras share the app's prefixes, so callers pass only the last part of
            // each name.
            if (("com.dalteria.songs.broadcast." + action).equals(intent.getAction())) {
                values.add(intent.getExtras().get("com.dalteria.songs.extra." + extra));
            }
        }
        return values;
    }

    /** The states broadcast since the list was last cleared; clears it. */
    private List<Object> states() {
        List<Object> states = broadcasts("STATE_CHANGED", "STATE");
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void playingATrackPreparesItAndPlaysItUnderItsTitle() {
        play(1);
        assertEquals(asList("Two"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Play index 1 selects the second track, Two, which goes through Preparing before Playing.
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(PlaybackState.Playing, playlist.getPlayerState());
    }

    @Test
    public void pauseThenPlayResumesTheTrackAndStopEndsIt() {
        play(0);
        // Drains Preparing and Playing so the next check sees only the pause.
        states();
        // Five seconds of playback before pausing; resuming must keep that 5000 ms position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send(service.getPauseAction());
        assertEquals(asList("Paused"), states());
        play(0);
        assertEquals(asList("Playing"), states());
        assertEquals(5000, service.getCurrentPosition());
        send(service.getStopAction());
        assertEquals(asList("Stopped"), states());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndTheLastTrackEndsPlayback() {
        // From index 0, two nexts reach Three and a previous goes back to Two. One completion then
        // moves to Three, and a second completion on the last track with repeat off stops playback
        // while the index stays at 2.
        play(0);
        send(service.getNextAction());
        send(service.getNextAction());
        assertEquals("Three", service.getNowPlayingText());
        send(service.getPreviousAction());
        assertEquals("Two", service.getCurrentItem().getTitle());
        endTrack();
        assertEquals("Three", service.getNowPlayingText());
        states();
        endTrack();
        assertEquals(asList("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void seekingMovesThePositionAndReportsIt() {
        play(0);
        // seekTo is called directly rather than through a command, so the looper is idled by hand
        // for the position broadcast.
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        // The cast makes asList build a List<Object>; list equality compares the elements, so the
        // boxed 30000 matches the broadcast extra.
        assertEquals(asList((Object) 30000), broadcasts("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnErrorThenStops() {
        // Replaces the setup playlist with a single ASSET track that the test expects cannot be
        // opened; the error message uses its title, One.
        playlist("ASSET", "missing.mp3");
        play(0);
        assertEquals(asList("Could not play One"), broadcasts("ERROR", "ERROR_MESSAGE"));
        assertEquals(asList("Preparing", "Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void anAssetTrackPlaysFromThePlaylistFolder() {
        playlist("ASSET", "track1.wav");
        play(0);
        assertTrue(service.isPlaying());
        // An ASSET track does not count as streaming, unlike the URL tracks.
        assertFalse(service.isStreaming());
    }

    @Test
    public void completionRepeatsOneTrackWrapsAllTracksAndShufflesEachTrackOnce() {
        // ONE_TRACK replays Two when it ends; ALL_TRACKS wraps from the last track, Three, to One.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(1);
        endTrack();
        assertEquals("Two", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(2);
        endTrack();
        assertEquals("One", service.getNowPlayingText());

        service.setRepeatMode(RepeatMode.OFF);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // Clears the earlier announcements so only the shuffle run is counted.
        shadowOf(app).clearBroadcastIntents();
        play(0);
        endTrack();
        endTrack();
        endTrack();
        List<Object> played = broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        // The shuffle order is not fixed, so the titles are sorted; exactly three announcements
        // means each track was announced once, and the third completion stops playback.
        Collections.sort(played, (a, b) -> a.toString().compareTo(b.toString()));
        assertEquals(asList("One", "Three", "Two"), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void theResumeAfterAnAdPlaysOnlyThePausedTrackAndNotOneTheUserPaused() {
        play(0);
        send(service.getPauseAction());
        Intent resume = new Intent("com.dalteria.songs.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        // Each command copies the base intent, so every send carries only its own item extra.
        send(new Intent(resume).putExtra("com.dalteria.songs.extra.AUDIO_ITEM", playlist.getItem(0)));
        assertTrue(service.isPaused());
        // a screen that connects lets playback resume by itself
        service.setAutoResume(true);
        // Even with auto-resume on, the command for item 1 must not resume, because item 0 is the
        // paused track.
        send(new Intent(resume).putExtra("com.dalteria.songs.extra.AUDIO_ITEM", playlist.getItem(1)));
        assertTrue(service.isPaused());
        send(new Intent(resume).putExtra("com.dalteria.songs.extra.AUDIO_ITEM", playlist.getItem(0)));
        assertTrue(service.isPlaying());
    }
}
