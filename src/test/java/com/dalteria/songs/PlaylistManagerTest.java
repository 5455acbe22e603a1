/*
 * Drives the playlist manager intent services under Robolectric by calling onHandleIntent directly
 * with SAVE, LOAD, EXPAND or CANCEL intents, then checks the last broadcast the app sent and the
 * status the manager stored. Each manager keeps its current playlist in a static slot that the
 * test and the service share. A test writes to that slot before a command and reads it afterwards.
 * Action, broadcast and extra names are built by joining a prefix constant with a suffix such as
 * LOAD or PLAYLIST_LOADED.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the commands the Audio95366 manager handles; the Audio95370 test writes its own
     * action names out in full instead.
     */
    private static final String ACTION = "com.dalteria.songs.Audio95366.PlaylistManager.action.";
    /**
     * Broadcast actions are compared in full against getAction(), so this prefix plus a suffix
     * must match exactly what the service sends.
     */
    private static final String BROADCAST = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.";
    /**
     * Extra keys carry no manager segment, so the Audio95370 test uses the same prefix for
     * FILENAME and STATUS.
     */
    private static final String EXTRA = "com.dalteria.songs.PlaylistManager.extra.";
    private Application app;

    @Before
    public void setUp() {
        // lastBroadcast and the readStatus calls read the broadcasts and stored status of this
        // application.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndCurrentTrack() {
        Playlist playlist = screenPlaylist();
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        Audio95366_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is saved while it is current, then the slot is set to null, so the
        // following LOAD can only succeed by rebuilding the playlist from the file.
        handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "Audio95366_playlist.json"));
        Audio95366_PlaylistManager.setCurrentPlaylist(null);

        // A maximum age of 86400000 ms (24 * 60 * 60 * 1000, one day) lets a file written moments
        // earlier count as fresh.
        handle(load(86400000L));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio95366_PlaylistManager.getCurrentPlaylist();
        // Beyond the tracks, the current index of 1 and the folder must come back from the file,
        // so getCurrentItem gives the second title.
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals("Track Two", loaded.getCurrentItem().getTitle());
        assertEquals("Audio95366/playlist_529789_503402_95366", loaded.getFolder());
    }

    @Test
    public void aPlaylistWithNoFolderOrTagsLoadsBack() {
        // Null is passed for the folder and for the item's last three fields, and the two
        // assertNull checks below expect them to read back as null after a save and load.
        Audio95366_PlaylistManager.setCurrentPlaylist(new Playlist("id", "title", null, null, PlaylistLoadMode.AUTOMATIC,
                Arrays.asList(new AudioItem("http://localhost:1/a.mp3", "A", "d", TrackType.URL, null, null, null)),
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF, 0));
        handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "Audio95366_playlist.json"));

        handle(load(86400000L));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        assertNull(Audio95366_PlaylistManager.getCurrentPlaylist().getFolder());
        assertNull(Audio95366_PlaylistManager.getCurrentPlaylist().getItem(0).getArtist());
    }

    @Test
    public void anExpansionAfterACancelIsReportedCancelledOnce() {
        // A second manager class with its own static playlist and its own action prefix, spelled
        // out inline below.
        Audio95370_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        Audio95370_PlaylistManager manager = Robolectric.buildIntentService(Audio95370_PlaylistManager.class).create().get();
        // The count taken before the cancel lets the test require exactly one broadcast for the
        // cancel and the expand together.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // CANCEL goes through onStartCommand, as a real start would, before EXPAND reaches
        // onHandleIntent. The expansion is then expected to report CANCELLED_EXPANDING once and to
        // store that status for readStatus.
        manager.onStartCommand(new Intent("com.dalteria.songs.Audio95370.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent("com.dalteria.songs.Audio95370.PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILENAME", "Audio95370_playlist.json"));

        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio95370_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandFetchesTheListedTracksSavesThemAndTheFileThenLoadsAsFresh() throws Exception {
        Host.startStations();
        // The starting playlist holds only a folder and SHUFFLE mode; the expansion must fill in
        // the tracks and keep the mode.
        Audio95366_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setFolder("Audio95366/playlist_529789_503402_95366")
                .setPlaylistMode(PlaylistMode.SHUFFLE).build());
        // The four resource ids name parallel arrays of files, titles, descriptions and track
        // types. SAVE_AFTER_EXPANDING makes the same handling also save to FILENAME.
        handle(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio95366_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio95366_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio95366_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio95366_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio95366_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With saving on, PLAYLIST_EXPANDED is second to last and PLAYLIST_SAVED is last, so the
        // expansion is reported before the save.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
        Playlist expanded = Audio95366_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Song One", expanded.getItem(2).getTitle());
        assertEquals("http://localhost:8765/audio/song2.wav", expanded.getItemLocation(3));
        assertEquals(PlaylistMode.SHUFFLE, expanded.getPlaylistMode());
        assertEquals(PlaylistStatus.SAVED, Audio95366_PlaylistManager.readStatus(app));

        // The file written by the expansion must load back within the one-day age.
        handle(load(86400000L));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
    }

    @Test
    public void loadReportsAMissingFileAStaleFileAndACancelledLoad() throws Exception {
        // Nothing has been saved in this test yet, so this LOAD is expected to find no file and
        // report NOT_FOUND.
        handle(load(86400000L));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        Audio95366_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "Audio95366_playlist.json"));
        // The 5 ms sleep makes the file older than the 1 ms maximum age used next, so the LOAD
        // reports STALE even if the save and load fall in the same clock tick.
        Thread.sleep(5);
        handle(load(1L));
        assertNotLoaded(PlaylistStatus.STALE);

        Audio95366_PlaylistManager manager = Robolectric.buildIntentService(Audio95366_PlaylistManager.class).create().get();
        // CANCEL reaches this manager instance before the LOAD it then handles.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        // A cancelled load is reported with the ERROR action carrying CANCELLED_LOADING, not with
        // the PLAYLIST_NOT_LOADED broadcast that assertNotLoaded checks.
        manager.onHandleIntent(load(0L));
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlaylistFileThatCannotBeFetchedFailsTheExpansion() {
        // This builder takes an id and title rather than a context. It is given one PLAYLIST-type
        // track at a localhost port-1 URL that the test expects cannot be fetched, and build is
        // expected to return null.
        PlaylistBuilder builder = new PlaylistBuilder("id", "title");
        builder.addTracks(new String[] {"http://localhost:1/none.pls"}, new String[] {"t"}, new String[] {"d"},
                new String[] {"PLAYLIST"});
        assertNull(builder.build());
    }

    /**
     * Builds a playlist from the same four resource arrays the EXPAND test passes, owned by the
     * Audio95366 manager class.
     */
    private Playlist screenPlaylist() {
        return new PlaylistBuilder(app).setFolder("Audio95366/playlist_529789_503402_95366")
                .setResources(app, R.array.Audio95366_track_files, R.array.Audio95366_track_titles,
                        R.array.Audio95366_track_descriptions, R.array.Audio95366_track_types)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwner(Audio95366_PlaylistManager.class.getName()).build();
    }

    /**
     * The maximum age is given in milliseconds under MAX_AGE_MILLISECS; the file name matches the
     * one every SAVE here uses.
     */
    private static Intent load(long maxAge) {
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "Audio95366_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * A fresh service is created with the intent, and onHandleIntent runs on the calling thread,
     * so every broadcast it sends is recorded before handle returns.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(Audio95366_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Returns the most recent intent the app broadcast; it fails with an index error if none was
     * sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The STATUS extra holds the enum constant's name, so it is compared with status.name().
     */
    private void assertNotLoaded(PlaylistStatus status) {
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals(status.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
