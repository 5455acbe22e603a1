/*
 * Covers the jobs of the player screens; each subclass supplies the tile that opens its screen.
 * Before each test the station server is started if it is not already running, a new Host is
 * built, and the screen is opened from the dashboard. Each helper acts on the screen and then
 * calls host.run, so the services started, broadcasts and posted work are delivered before
 * anything is checked. leave destroys the screen and open builds a new one, which tests what
 * survives between screens: the saved playlist file, the shuffle and repeat modes and playback
 * itself.
 */
package com.dalteria.songs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stationserver.StationServer;

/**
 * The jobs of a player screen, each run through the screen as the dashboard opens it; one subclass a screen.
 * Its tracks (src/main/res/values/tracks.xml): two assets, a playlist file listing two songs, and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTest {
    /**
     * Row order as the list adapter shows it: the two assets, then the two songs the playlist file
     * expands into, then the live stream.
     */
    static final List<String> TITLES = asList("Track One", "Track Two", "Song One", "Song Two", "Songs Radio");
    /**
     * Row of the live stream, the last of the five.
     */
    static final int LIVE_STREAM = 4;

    Host host;
    /**
     * Replaced by each open() and by the rotation test's recreate.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;

    /** The screen's tile on the dashboard, from 0. */
    abstract int tile();

    @Before
    public void openTheScreen() throws Exception {
        // Runs before the Host is built, since the track arrays name this server for the stream
        // and the station's figures.
        Host.startStations();
        host = new Host();
        open();
    }

    @Test
    public void listsItsPlaylistExpandedAndSavedByItsManagerThenLoadedFromTheFile() throws Exception {
        assertEquals(TITLES, titles());
        // The first open has the playlist manager expand the list and save it as a JSON file named
        // after the screen class.
        assertTrue(sent("PlaylistManager.action.EXPAND"));
        assertTrue(screen.getFileStreamPath(name() + "_playlist.json").exists());

        leave();
        // Cleared so sent() sees only what the second open starts: a LOAD from the saved file and
        // no EXPAND.
        host.started.clear();
        open();
        assertEquals(TITLES, titles());
        assertTrue(sent("PlaylistManager.action.LOAD"));
        assertFalse(sent("PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        play(0);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track One", host.audioService.getNowPlayingText());
        assertTrue(text(R.id.track_title).contains("Track One"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // After three seconds the seek bar only has to reach 2000 ms, which allows for the
        // interval between progress updates.
        assertTrue(progress >= 2000);
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
        // The total comes from the Host's 30-second tracks.
        assertEquals("0:30", text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        play(0);
        tap(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View currentTime = screen.findViewById(R.id.time_current);
        // While paused, the current time alternates visibility every 500 ms: hidden after the
        // first half second and shown after the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the time blinks while paused", View.INVISIBLE, currentTime.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, currentTime.getVisibility());
        tap(R.id.play);
        assertTrue(host.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, currentTime.getVisibility());
        tap(R.id.next);
        assertEquals("Track Two", host.audioService.getNowPlayingText());
        tap(R.id.prev);
        assertEquals("Track One", host.audioService.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats it as the user dragging the bar and seeks the
        // service to 12000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.run();
        assertEquals(12000, host.audioService.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsLeftPaused() {
        play(0);
        tap(R.id.pause);
        View currentTime = screen.findViewById(R.id.time_current);
        leave();
        // Records whatever state the blink left, then checks that half a second later it has not
        // changed.
        int visibility = currentTime.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, currentTime.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        play(0);
        tap(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        tap(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The first repeat tap gave ONE_TRACK; the menu then picks ALL_TRACKS, and shuffle off
        // then on leaves shuffle on for the reopened screen to show.
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);

        leave();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
    }

    @Test
    public void longPressShowsTrackInfoSetsSoundsAndShares() {
        // contextItem passes the row as the item id and the action as the group id; group 6 asks
        // for track info.
        contextItem(6, 0);
        // A progress dialog is shown while the info is fetched, before the info dialog itself.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Track One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description(0), ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Groups 1 and 3 each insert one media store row, in call order, and together they set the
        // default ringtone and alarm. Group 2 on the live stream only shows a toast, so the row
        // count stays at two.
        contextItem(1, 1);
        contextItem(3, 0);
        assertEquals("Track Two", host.mediaStore.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Track One", host.mediaStore.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        contextItem(2, LIVE_STREAM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, host.mediaStore.size());

        contextItem(4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track Two"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAskedForBeforeARotationIsShownAfterItWhileThePlaylistLoads() throws Exception {
        // The same request as contextItem(6, 0) but without host.run, so the info is still
        // undelivered when the activity is recreated.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        screen = controller.recreate().get();
        // the system restores the getting-info dialog (id 3) as the activity's managed dialogs are restored
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        prepare.invoke(screen, 3, create.invoke(screen, 3));
        // Only now is the info work delivered, and it must reach the recreated screen's dialog.
        host.run();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsFigures() {
        contextItem(6, LIVE_STREAM);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The station server's stream title ends the title, and its listener limit is formatted
        // into the station figures.
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith(StationServer.STREAM_TITLE));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
    }

    @Test
    public void sharesWhatIsPlayingRefreshesAndShowsAbout() {
        play(1);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Track Two"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Cleared so the refresh check sees only the EXPAND that refresh starts.
        host.started.clear();
        menu(R.id.refresh);
        assertTrue(sent("PlaylistManager.action.EXPAND"));
        assertEquals(TITLES, titles());

        menu(R.id.about);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.app_version) != null);
    }

    @Test
    public void playbackGoesOnWhenTheScreenIsLeftAndShowsAgainOnReturn() throws Exception {
        play(1);
        leave();
        // Two seconds after the screen is destroyed the service is still playing, and the reopened
        // screen reads its state back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.audioService.isPlaying());

        open();
        assertTrue(text(R.id.track_title).contains("Track Two"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:30", text(R.id.time_total));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowElseSaysNothingPlays() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Row 3 is Song Two; the selection is moved to row 0 first so the jump back to row 3 is
        // visible.
        play(3);
        ListView list = ((ListActivity) screen).getListView();
        list.setSelection(0);
        // Resetting the toasts makes the count check cover only the second menu tap.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(3, list.getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorMessage() {
        // Registers an IOException for row 2's location, Song One, before playing it, so the
        // shadow player fails to open it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(location(2)), new IOException("gone"));
        play(2);
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.error_playing_track, "Song One"), text(R.id.track_title));
    }

    void open() throws Exception {
        controller = host.openFromDashboard(tile());
        screen = controller.get();
    }

    void leave() {
        // Drives the screen through pause, stop and destroy, then lets the Host deliver whatever
        // the screen started or posted while closing.
        controller.pause().stop().destroy();
        host.run();
    }

    String name() {
        return screen.getClass().getSimpleName();
    }

    List<String> titles() {
        ListView list = ((ListActivity) screen).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((AudioItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    String description(int position) {
        ListView list = ((ListActivity) screen).getListView();
        return ((AudioItem) list.getAdapter().getItem(position)).getDescription();
    }

    boolean sent(String action) {
        for (Intent intent : host.started) {
            // Manager actions end with the screen's class name, a dot and the action, so only this
            // screen's intents match.
            if (intent.getAction() != null && intent.getAction().endsWith(name() + "." + action)) {
                return true;
            }
        }
        return false;
    }

    String location(int position) {
        return ((AudioItem) ((ListActivity) screen).getListView().getAdapter().getItem(position)).getLocation();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int indicator(int id) {
        // getCreatedFromResId gives the drawable resource the image was built from, which can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void play(int position) {
        shadowOf(((ListActivity) screen).getListView()).performItemClick(position);
        host.run();
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    void contextItem(int group, int position) {
        // The row position becomes the item id and the group picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }
}
