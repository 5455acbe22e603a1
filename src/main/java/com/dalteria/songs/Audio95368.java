/*
 * Plays a bundled playlist of audio tracks in a list screen and controls a separately bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is either
 * built straight from string-array resources or, when those resources mark it as expandable,
 * loaded, expanded and saved as JSON by Audio95368_PlaylistManager, which reports back through
 * broadcasts handled by PlaylistManagerReceiver. That receiver installs the new playlist,
 * reconciles it with the one the service already holds, and refreshes the list.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time label, play/pause button and
 * blink updates, but only while the service is playing this screen's playlist. Shuffle and repeat
 * modes are kept in shared preferences and pushed into both the local and the service playlist;
 * the service binding and all receivers live between onStart and onStop.
 */
package com.dalteria.songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio95368 extends SherlockListActivity
    implements View.OnClickListener {

    static boolean autoResumeEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStatusRefreshTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, onCreate restores it, and resetTrackInfoScroll sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are filled by applyTrackInfo and saved and restored through the
     * instance bundle; onPrepareDialog shows a section of the info dialog only when its string is
     * non-empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set just before a fetch task starts and cleared by
     * showTrackInfo, so a non-null value means a fetch is in flight; onSaveInstanceState stores it
     * under "GettingTrackInfo" so a recreated activity reopens the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Location compared by isDifferentHtml: when a live stream's location equals this value its
     * metadata fetch is skipped and empty info is shown. Declared volatile, so a write made on any
     * thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources say the playlist can be expanded. It routes loading through
     * the playlist manager in onCreate and onRestart and makes onStop save the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshListAdapter call that has both a playlist and a service may start
     * track 0; onCreate clears it.
     */
    boolean autoPlayPending;
    private boolean configChanging;
    private Parcelable listState;
    /**
     * The refresh action item, kept only while refreshNeeded holds. showProgressWhenReady
     * remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * apply it later.
     */
    private MenuItem refreshItem;
    private boolean showProgressWhenReady;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indexes; with a value of 0 the two are
     * the same.
     */
    private int listOffset;
    Playlist playlist;
    AudioCache audioCache;
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the bundle and shown again after recreation.
     */
    String statusText;
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceConnected;
    /**
     * Bound cache service, or null. When null, the cache commands in the context menu fall back to
     * starting AudioCacheService with an intent.
     */
    AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet resolved; onCreate asks ActionBarHelper for the value, which is then used
     * for action bar setup and share text.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick series of mode changes replaces the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * serviceConnected and bindRequested together guard against binding twice; onStop unbinds when
     * either is set and clears both.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Switches that decide which context-menu and options-menu entries are offered and acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean showTimeOnBlink = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper; track info
     * results and error toasts are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Passed to bindService in onStart and startTrack and to unbindService in onStop.
     */
    private ServiceConnection audioConnection =
        new PlayerServiceConnection2(this);
    private ServiceConnection cacheConnection =
        new CacheServiceConnection2(this);
    /**
     * Started when playback pauses and stopped on any other playback state and in onDestroy.
     */
    RepeatingTimer blinkTimer =
        new RepeatingTimer(new BlinkRunnable(this));
    /**
     * Posted on the seek bar one second later by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share label for one item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; with only an album "B" it gives "Song (B)". The location is
     * appended after a space when the item shows it. With no title the location alone is used.
     */
    private String formatTrackLabel(AudioItem trackItem) {
        String result;
        if (trackItem != null) {
            result = trackItem.getTitle();
            if ((result != null) && (result.length() > 0)) {
                String artist = trackItem.getArtist();
                String album = trackItem.getAlbum();
                String year = trackItem.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String label = result + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += (", " + album);
                        }
                        if (hasYear) {
                            label += (", " + year);
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += (", " + year);
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    result = label + ")";
                }
                // The location is appended only on the titled path; the untitled path already uses
                // the location as the whole label.
                if (trackItem.showsLocation()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += trackItem.getLocation();
                }
            } else {
                String url = trackItem.getLocation();
                if ((url != null) && (url.length() > 0)) {
                    result = trackItem.getLocation();
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }
        // An empty label stays empty rather than being wrapped in the listening_to string, which
        // lets callers detect it and substitute the app title.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and telephony for the ringtone type; each failure shows its own toast. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(
        final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony())
                        && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent
                            .putExtra(
                                "com.dalteria.songs.SetRingtoneService.AUDIO_ITEM",
                                trackItem);
                        intent
                            .putExtra(
                                "com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent
                            .putExtra(
                                "com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age the file may
     * have. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist from resources instead.
     */
    private void requestPlaylistLoad(long millisecs) {
        Intent loadIntent =
            new Intent("com.dalteria.songs.Audio95368.PlaylistManager.action.LOAD",
                null, this, Audio95368_PlaylistManager.class);
        loadIntent
            .putExtra(
                "com.dalteria.songs.PlaylistManager.extra.FILENAME",
                "Audio95368_playlist.json");
        loadIntent
            .putExtra(
                "com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecs);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, so list
     * state is kept. It then restores the scroll position saved by savePlayerState in the
     * activity's own preferences. A null list view makes the whole call do nothing.
     */
    private void refreshListAdapter(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio95368));
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Auto-play starts track 0 only when the service is stopped, or paused on a different
            // playlist, so a session that is playing or paused on this playlist is not
            // interrupted. The flag is cleared once this check runs, so it fires at most once.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !samePlaylist)) {
                    startTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    static void refreshList(Audio95368 activity, ListView listView) {
        activity.refreshListAdapter(listView);
    }

    /**
     * Fills the dialog fields for one item. A live status appends the stream's song title after
     * two line separators, and the listener and bitrate lines are joined with the same separator.
     * TrackInfo2.empty() is matched by identity and treated like null. Artist, album and year are
     * always blanked, and trackItem must not be null because it is dereferenced on every path.
     */
    static void applyTrackInfo(
        Audio95368 activity, AudioItem trackItem, TrackInfo2 trackInfo) {
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                activity.trackTitle = trackItem.getTitle() + separator
                    + separator + trackInfo.getSongTitle();
            } else {
                activity.trackTitle = trackItem.getTitle();
            }
            activity.trackShoutcast = new StringBuilder()
                .append(trackInfo.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                .append(separator)
                .append(activity.getString(R.string.metadata_current_listeners,
                    trackInfo.getCurrentListeners(),
                    trackInfo.getUniqueListeners()))
                .append(separator)
                .append(activity.getString(R.string.metadata_peak_listeners,
                    trackInfo.getPeakListeners()))
                .append(separator)
                .append(activity.getString(R.string.metadata_max_listeners,
                    trackInfo.getMaxListeners()))
                .append(separator)
                .append(activity.getString(R.string.metadata_bitrate,
                    trackInfo.getBitrate()))
                .toString();
        } else {
            activity.trackTitle = trackItem.getTitle();
            activity.trackShoutcast = "";
        }
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = trackItem.getDescription();
    }

    /**
     * Clears the task and pending item first, so the fetch is marked finished before the result is
     * shown. The result is then posted to the main looper as a ShowTrackInfoRunnable carrying the
     * item and info.
     */
    private void showTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, trackItem, trackInfo));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon, including modes added later.
     */
    private void updateShuffleIcon(final PlaylistMode playlistMode) {
        ImageView indicator =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode under "PLAYLIST_MODE" and shows the toast when one is given. The local
     * playlist is shuffled every time shuffle is chosen.
     */
    private void setPlaylistMode(
        final PlaylistMode aPlaylistMode, final String toastMsg) {
        Playlist playerPlaylist;
        if (playlist != null) {
            playlist.setPlaylistMode(aPlaylistMode);
            if (aPlaylistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.setPlaylistMode(aPlaylistMode);
            // reshuffle the service's playlist only if it holds other tracks
            if ((aPlaylistMode == PlaylistMode.SHUFFLE)
                && ((playlist != null) ? (!playerPlaylist
                    .hasSameOrder(playlist)) : true)) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(aPlaylistMode);
        // commit writes synchronously, so getPlaylistMode called right after returns the new mode.
        SharedPreferences prefs =
            getSharedPreferences("com.dalteria.songs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", aPlaylistMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(final RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the icon, stores the
     * mode under "REPEAT_MODE" for getRepeatMode, and shows the toast only when a message is
     * given.
     */
    private void setRepeatMode(
        final RepeatMode aRepeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(aRepeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(aRepeatMode);
        }
        updateRepeatIcon(aRepeatMode);
        SharedPreferences prefs =
            getSharedPreferences("com.dalteria.songs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aRepeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Playing counts only when the service holds this screen's playlist, so another screen's
     * playback shows the play button here. When both views exist, exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(final boolean playerIsPlaying) {
        boolean playing = playerIsPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isReleaseBuild() {
        return true;
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service maps the url to.
     */
    static boolean isCached(Audio95368 activity, String url) {
        return (activity.cacheService != null) && (url != null)
            && (url.length() > 0)
            && new File(activity.cacheService.getFilePath(url)).exists();
    }

    /**
     * A null title returns false, so in onPrepareDialog a live stream with a null location goes
     * straight to empty info without a fetch.
     */
    private boolean isDifferentHtml(
        final String playerTitle) {
        return (playerTitle != null) && !playerTitle.equals(lastBadHtml);
    }

    /**
     * Sets the current index, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX, turning auto-resume off first. If the service is not yet connected it also
     * binds with the same intent; otherwise it refreshes the seek bar at once.
     */
    private void startTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // if the selected item is null, don't start the service
        AudioItem nowPlaying = (AudioItem)getListAdapter().getItem(trackIndex);
        if ((nowPlaying != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoResume(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                "com.dalteria.songs.extra.TRACK_INDEX",
                trackIndex);
            startService(intent);
            // clear the track title to force a refresh
            trackTitleView = null;
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    static void postTrackInfo(
        Audio95368 activity, AudioItem trackItem, TrackInfo2 trackInfo) {
        activity.showTrackInfo(trackItem, trackInfo);
    }

    /**
     * Hands a new playlist to the service while keeping its position. The shown callers pass the
     * activity's own playlist, so activity.playlist here equals newPlaylist.
     */
    static void syncServicePlaylist(Audio95368 activity, Playlist newPlaylist) {
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service holds a different playlist altogether it keeps it, and the method
                // returns without handing over anything.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's stored index no longer points at its current item, the
                    // item is searched in the new playlist first by identity and then by location.
                    // Example: service index 3 but its current item is now at position 5 in the
                    // new list, so 5 becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(
                        servicePlaylist.getItem(index),
                        activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfLocation(current.getLocation());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist whenever the
                // service has a playlist, even when the two were already equal.
                newPlaylist.setPlayerState(activity.audioService.getPlaybackState());
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.syncPlaylist();
        }
    }

    static void updateButtons(Audio95368 activity, boolean playing) {
        activity.updatePlayPauseButtons(playing);
    }

    /**
     * Null or empty text shows nothing. The single Toast is created lazily with empty text and
     * then retargeted on each call.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    static boolean isDebugBuild() {
        return false;
    }

    static boolean checkDifferentHtml(Audio95368 activity, String html) {
        return activity.isDifferentHtml(html);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. All callers shown pass one of the three.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String result;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "
                + ringtoneType);
        }
        return result;
    }

    private void setTotalTime(final String duration) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(duration);
        }
    }

    static boolean isProductionBuild() {
        return true;
    }

    static int resetTrackInfoScroll(Audio95368 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    final void setCurrentTime(final String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    static boolean isLoggingEnabled() {
        return false;
    }

    static AudioItem clearPendingItem(Audio95368 activity) {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Builds an empty playlist with the stored modes, registers it as the manager's current
     * playlist, and then asks the manager to fill it from the four resource arrays and save it as
     * JSON. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    final void expandPlaylist() {
        Intent intent =
            new Intent("com.dalteria.songs.Audio95368.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio95368_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
            .setFolder("Audio95368/playlist_529789_503402_95368")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (newPlaylist != null) {
            // The playlist is registered before the intent is sent; the receiver later reads the
            // manager's current playlist back from the same place.
            Audio95368_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent
                .putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio95368_track_files);
            intent
                .putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio95368_track_titles);
            intent
                .putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio95368_track_descriptions);
            intent
                .putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio95368_track_types);
            intent
                .putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.FILENAME",
                    "Audio95368_playlist.json");
            intent.putExtra(
                "com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Records the text even when the title view cannot be found, so onSaveInstanceState can still
     * store it.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    static TrackInfoTask clearTrackInfoTask(Audio95368 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Stored preference first, then the local playlist, then the service, then OFF. valueOf either
     * returns a constant or throws, so the fallbacks are reached only when no preferences object
     * is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs =
            getSharedPreferences("com.dalteria.songs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            result =
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // use default
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    final PlaylistMode getPlaylistMode() {
        PlaylistMode result = null;
        SharedPreferences prefs =
            getSharedPreferences("com.dalteria.songs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            result =
                PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                // use default
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first visible row and its pixel offset. Example: row 12 scrolled 30 px up is saved
     * as index 12 and top -30, and refreshListAdapter's setSelectionFromTop(12, -30) shows the
     * same view again. The playlist's player state and current index are saved alongside.
     */
    private void savePlayerState() {
        int index, top;
        View listItem;
        SharedPreferences prefs;
        index = getListView().getFirstVisiblePosition();
        // this is the Y position of the first item
        listItem = getListView().getChildAt(0);
        top = (listItem == null ? 0 : listItem.getTop());
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState()
                        .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Receivers
     * and the prev/next buttons use it to decide between driving the service and moving the local
     * cursor.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time label visible, so stopping the blink never leaves the label hidden.
     */
    static void stopBlinking(Audio95368 activity) {
        if ((activity.blinkTimer != null) && (activity.timeCurrent != null)) {
            activity.blinkTimer.stop();
            activity.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * disables ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Prefers the service's now-playing text when it is prepared, skipping the no_track
     * placeholder, and appends the current item's location when it shows one. Otherwise it uses
     * the label of the playlist's current item. When both are empty it shares listening_to with
     * the app title.
     */
    private Intent createShareIntent() {
        Intent intent;
        String nowPlaying = "";
        if ((audioService != null) && (audioService.isPrepared())) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0)
                && (!title.equals(getString(R.string.no_track)))) {
                nowPlaying =
                    getString(R.string.listening_to, title);
            }
            AudioItem trackItem = audioService.getCurrentItem();
            if ((trackItem != null) && (trackItem.showsLocation())) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += trackItem.getLocation();
            }
        } else if ((playlist != null)
            && (playlist.getCurrentIndex() != (-1))) {
            nowPlaying =
                formatTrackLabel(playlist.getCurrentItem());
        }
        String text = nowPlaying.length() == 0
            ? getString(R.string.listening_to,
                ActionBarHelper.getAppTitle(this, themeId))
            : nowPlaying;
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Without the action item yet, the request is remembered and onCreateOptionsMenu applies it
     * once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem
                .setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        } else {
            // show it once the action item exists
            showProgressWhenReady = true;
        }
    }

    /**
     * Looks up the seek bar if it has been dropped, then zeroes both the bar and the elapsed time
     * label.
     */
    static void resetSeekBar(Audio95368 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Also clears the deferred request, so a later menu creation does not bring the spinner back.
     */
    final void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the reference. The bar is
     * enabled only while the service holds this playlist; otherwise it is just disabled.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                // Before the service is prepared only the progress is zeroed; the duration and
                // time labels are left as they are.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as 0 rather than
                    // formatted.
                    if (position != (-1)) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != (-1)) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater is posted only while playing, so a paused or stopped
                        // track does not keep rescheduling updates.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call with the bar enabled, and the
                // play/pause buttons are synced with the service state.
                seekBar
                    .setOnSeekBarChangeListener(new ProgressSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is registered with the manager before the SAVE intent, since the manager saves
     * its registered current playlist rather than anything in the intent.
     */
    final void savePlaylistFile() {
        Intent saveIntent =
            new Intent(
                "com.dalteria.songs.Audio95368.PlaylistManager.action.SAVE",
                null,
                this,
                Audio95368_PlaylistManager.class);
        saveIntent.putExtra(
            "com.dalteria.songs.PlaylistManager.extra.FILENAME",
            "Audio95368_playlist.json");
        Audio95368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    static void startBlinking(Audio95368 activity) {
        if (activity.blinkTimer != null) {
            activity.blinkTimer.start();
        }
    }

    /**
     * Reads both modes from preferences and redraws both indicators; the playlist receiver calls
     * it after installing a new playlist.
     */
    static void updateModeIcons(Audio95368 activity) {
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio95368 activity) {
        activity.startTrack(0);
    }

    static boolean clearAutoPlayPending(Audio95368 activity) {
        activity.autoPlayPending = false;
        return false;
    }

    static AudioCache clearAudioCache(Audio95368 activity) {
        activity.audioCache = null;
        return null;
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play always hands this screen's playlist to the service first, taking over whatever it was
     * playing, and resumes at the current index or at 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    serviceIntent =
                        new Intent(audioService.getPlayAction(), null, Audio95368.this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                        "com.dalteria.songs.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra(
                        "com.dalteria.songs.extra.PLAYER_TYPE",
                        0);
                    startService(serviceIntent);
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    serviceIntent =
                        new Intent(audioService.getPauseAction(), null,
                            Audio95368.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    serviceIntent =
                        new Intent(audioService.getStopAction(), null,
                            Audio95368.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (view.getId() == R.id.prev) {
                // Go to the previous track
                if (isPlayingPlaylist()) {
                    serviceIntent =
                        new Intent(audioService.getPreviousAction(), null,
                            Audio95368.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                // Go to the next track
                if (isPlayingPlaylist()) {
                    serviceIntent =
                        new Intent(audioService.getNextAction(), null,
                            Audio95368.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle_box) {
                // toggles the shuffle mode and displays a toast
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat_box) {
                // Order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
                // own toast.
                RepeatMode repeatMode = getRepeatMode();
                // cycles through the repeat modes and displays a toast
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Menu entries are added with the command as group id and the list row as item id, so the
     * playlist index is the row plus listOffset. An item id of -1 and any unknown group go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int position = listOffset + itemId;
            Intent serviceIntent;
            AudioItem trackItem;
            switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    startSetRingtone(position,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    startSetRingtone(position,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    startSetRingtone(position,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares one row's label as plain text, using the same app-title fallback as
            // createShareIntent when the label is empty.
            case 4: // share
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String nowPlaying =
                                formatTrackLabel(trackItem);
                            String text = nowPlaying.length() == 0
                                ? getString(R.string.listening_to,
                                    ActionBarHelper.getAppTitle(this,
                                        themeId))
                                : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens dialog 3, whose onPrepareDialog starts the fetch that
            // matches the item's type.
            case 6: // track info
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.getTrackType().isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Live streams and items that are not cacheable are ignored. A bound cache service
            // gets the request directly; otherwise AudioCacheService is started with the url and
            // AUTOPLAY true. Group 12 sends the same request with false in both places.
            case 11: // download and play
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isCacheable()
                        && (!trackItem.getTrackType().isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.getLocation(), false,
                                true);
                        } else {
                            serviceIntent =
                                new Intent("com.dalteria.songs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent
                                .putExtra(
                                    "com.dalteria.songs.extra.FROM_URI",
                                    trackItem.getLocation());
                            serviceIntent
                                .putExtra(
                                    "com.dalteria.songs.extra.AUTOPLAY",
                                    true);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isCacheable()
                        && (!trackItem.getTrackType().isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.getLocation(), false,
                                false);
                        } else {
                            serviceIntent =
                                new Intent("com.dalteria.songs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent
                                .putExtra(
                                    "com.dalteria.songs.extra.FROM_URI",
                                    trackItem.getLocation());
                            serviceIntent
                                .putExtra(
                                    "com.dalteria.songs.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the command does nothing.
            case 13: // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.getLocation());
                    }
                }
                break;
            case 14: // play
                startTrack(position);
                break;
            case 15: // play
                startTrack(position);
                break;
            // Pause and stop act only on the row that is the current item of the playlist the
            // service is playing, so other rows do nothing.
            case 16: // pause
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.syncPlaylist();
                    audioService.setAutoResume(false);
                    serviceIntent =
                        new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.syncPlaylist();
                    audioService.setAutoResume(false);
                    serviceIntent =
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // If the row is the service's current track, playback seeks to 0 and the cached resume
            // position is reset; otherwise only the cached position is reset. The rows are redrawn
            // only when one of these happened.
            case 18: // restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(
                                playlist.getItemLocation(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(
                            playlist.getItemLocation(position), 0);
                        restarted = true;
                    } else {
                        restarted = false;
                    }
                    if (restarted) {
                        BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion uses the bound cache service when there is one, otherwise a DELETE intent
            // carrying the item's url.
            case 19: // delete cached file
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.getLocation());
                        } else {
                            serviceIntent =
                                new Intent("com.dalteria.songs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent
                                .putExtra(
                                    "com.dalteria.songs.extra.FROM_URI",
                                    trackItem.getLocation());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the control bar, wires every control to onClick, sets up the
     * action bar and background, restores saved state, and chooses where the playlist comes from.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoringTrackInfo = false;
        ViewStub controlsStub;
        View view;
        TextView titleView;
        setContentView(R.layout.audio_list);
        controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                titleView =
                    (TextView)view.findViewById(R.id.track_title);
                if (titleView != null) {
                    // If parsing throws IllegalArgumentException the exception is ignored and the
                    // title keeps the layout's color.
                    try {
                        titleView.setTextColor(ColorParser
                            .parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton =
            (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton =
            (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ActionBarHelper.getActivityIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configureActionBar(actionBar, false,
                themeHelper.isThemeEnabled(this, "classic"));
            ActionBarHelper.setupActionBar(this, actionBar, themeId);
        }
        final ListView listView = getListView();
        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage =
            (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                R.drawable.audio95368_background_image);
        }
        view = findViewById(R.id.background_frosting);
        if (view != null) {
            // semi-transparent grey over the background image
            view.setBackgroundColor(0x7f333333);
        }
        // These keys mirror those written in onSaveInstanceState. A pending item also counts as
        // restoring track info, so the reload below does not drop a fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                .getString("LastBad7Html");
            String logMessage = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = savedInstanceState
                .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription =
                savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressWhenReady =
                savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, an expandable playlist is requested
        // from the manager and any other playlist is built at once from the resource arrays.
        if (!Audio95368_PlaylistManager
            .isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist
                    .isExpandable(
                        this,
                        R.array.Audio95368_track_types,
                        R.array.Audio95368_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload a saved playlist older than a day unless track info is being restored
                requestPlaylistLoad((!showingTrackInfo
                    && !restoringTrackInfo ? 86400000L
                    : 0L));
            } else {
                playlist = new PlaylistBuilder(this)
                    .setFolder("Audio95368/playlist_529789_503402_95368")
                    .setResources(
                        this,
                        R.array.Audio95368_track_files,
                        R.array.Audio95368_track_titles,
                        R.array.Audio95368_track_descriptions,
                        R.array.Audio95368_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName()).build();
                refreshListAdapter(listView);
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. The flags are
            // computed only on a fresh start because a recreated activity has already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    refreshNeeded =
                        Playlist
                            .isExpandable(
                                this,
                                R.array.Audio95368_track_types,
                                R.array.Audio95368_track_files);
            }
            if (Audio95368_PlaylistManager
                .isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);
        // The display's rotation is read once here into displayRotation.
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Entries appear only for a valid playlist index. The header is the track title; track info is
     * offered only for a non-null item; ringtone also needs telephony. Each entry uses the row
     * position as its item id, which onContextItemSelected turns back into a playlist index.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
        AudioItem trackItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.getTitle());
                menu.add(6, info.position,
                    0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled)
                && hasTelephony()) {
                menu.add(1, info.position,
                    0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                    info.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                    info.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched. The
     * inflated track info view is kept in a field for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
        case 2: // track info
            trackInfoView =
                LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog =
                new AlertDialog.Builder(this).setTitle(
                    R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(
                    android.R.string.ok,
                    new ClearFlagClickListener(
                        this)).
                setOnCancelListener(new ClearFlagCancelListener(
                    this)).create();
            break;
        case 3: // getting track info
            ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
            dialog = trackInfoProgressDialog;
            trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoProgressDialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to CancelTaskListener3 with this activity.
            trackInfoProgressDialog.setOnCancelListener(new CancelTaskListener3(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built from the now-playing state at the time the menu is
     * created. The refresh item is kept only when the playlist can be refreshed, and a spinner
     * requested earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)item
                    .getActionProvider();
                if (actionProvider != null) {
                    // Set file with share history to the provider and
                    // set the share intent.
                    actionProvider
                        .setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info task with interruption allowed and releases the background drawables,
     * so the large image is not held after the activity ends.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        blinkTimer.stop();
        if (audioService != null) {
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indexes are ignored; every other row starts playback of its track.
     */
    @Override
    protected void onListItemClick(
        ListView listView, View view, int position, long id) {
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            startTrack(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent serviceIntent;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                serviceIntent =
                    new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        // The scroll position is saved before expanding, so the rebuilt list can return to it.
        case R.id.refresh:
            savePlayerState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        // The shuffle entries report not handled, so the item still reaches ActionBarHelper and
        // the superclass after the mode change.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Scrolls to the service's current index only when it is prepared and playing this
        // playlist; every other case falls through to the no-current-track toast.
        case R.id.goto_current_track:
            if (playlist != null) {
                if (audioService != null) {
                    if (isPlayingPlaylist() && audioService.isPrepared()) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                        return true;
                    }
                }
            }
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || ActionBarHelper.handleOptionsItem(this, item)
            || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll and playlist state here means it is stored on every way the screen is
     * left.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    /**
     * For dialog 2, each section is filled from its field and shown with its heading and rule only
     * when the text is non-empty; a missing title shows the track_has_no_title text instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText =
                    (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackTitle != null)
                        && (trackTitle.length() > 0)) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText
                            .setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                    trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackArtist != null)
                    && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                    trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackAlbum != null)
                    && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                    trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackYear != null)
                    && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                    trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null)
                    && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                    trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackDescription != null)
                    && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine
                            .setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText
                            .setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling before layout would have nothing to scroll to.
                        ScrollView scrollView =
                            (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView
                                .post(new ScrollToPositionRunnable(
                                    this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.getTrackType()
                    .isLiveStream()) {
                    if (isDifferentHtml(trackItem.getLocation())) {
                        pendingItem = trackItem;
                        trackInfoTask =
                            new MetadataFetchTask(new TrackLoadCallback(
                                Audio95368.this,
                                trackItem));
                        ((MetadataFetchTask)trackInfoTask)
                            .execute(new String[] {trackItem.getLocation()});
                    } else {
                        showTrackInfo(trackItem,
                            TrackInfo2.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    TrackInfoCallback callback =
                        new TrackInfoCallback(this, trackItem);
                    if (trackItem
                        .isAsset()) {
                        trackInfoTask =
                            new AssetInfoTask(callback);
                        try {
                            String fileName =
                                trackItem.getLocation();
                            String folderName = playlist != null ?
                                playlist.getFolder() : "Audio95368/playlist_529789_503402_95368";
                            // Relative asset names are placed under the playlist folder. Example:
                            // folder "F" and location "a.mp3" open "F/a.mp3"; an empty folder
                            // leaves the name as it is.
                            if ((folderName != null)
                                && (!("".equals(folderName)))) {
                                fileName =
                                    folderName + "/" + fileName;
                            }
                            ((AssetInfoTask)trackInfoTask)
                                .execute(new AssetFileDescriptor[] {getAssets()
                                    .openFd(fileName)});
                        } catch (IOException ioe) {
                            // On a failed open the fetch is abandoned and TrackInfoRunnable is
                            // posted with the item.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        trackInfoTask =
                            new StreamInfoTask(callback);
                        ((StreamInfoTask)trackInfoTask)
                            .execute(new String[] {trackItem.getLocation()});
                    }
                }
            } else {
                // With no pending item, ErrorToastRunnable is posted to the handler.
                if (handler != null) {
                    handler.post(new ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode falls to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        RepeatMode repeatMode;
        int subItem;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem current =
                    subMenu
                        .findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                default:
                case OFF:
                    subItem = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    subItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subItem = R.id.repeat_mode_all;
                    break;
                }
                MenuItem current = subMenu.findItem(subItem);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists react. An EXPANDED status expands again, a SAVED status reloads
     * the file if it is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status;
            status =
                Audio95368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The list state is held until onResume, which applies it to the list and then clears it.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore the list view state
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // restore the list view state
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    /**
     * Marks the stop as part of a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate, except "listState", which
     * onRestoreInstanceState reads. The dialog's scroll is read from the live view only while
     * track info is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        View scrollView;
        // save the list view state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState
            .putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start and registers three receivers, each only if not
     * already registered. onStop undoes all of it, so broadcasts are handled only while the screen
     * is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        Intent intent;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            intent =
                new Intent(
                    "com.dalteria.songs.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                "com.dalteria.songs.extra.PLAYER_TYPE",
                0);
            bindService(intent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter =
                new IntentFilter(
                    "com.dalteria.songs.broadcast.STATE_CHANGED");
            intentFilter
                .addAction("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalteria.songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalteria.songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalteria.songs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter =
                new IntentFilter(
                    "com.dalteria.songs.SetRingtoneService.RINGTONE_SET");
            intentFilter
                .addAction("com.dalteria.songs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter;
            intentFilter =
                new IntentFilter(
                    "com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                .addAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                .addAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                .addAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                .addAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs after the receivers are registered, so the bar shows the current position even
        // before the next broadcast.
        updateSeekBar();
    }

    /**
     * Saves the playlist file only when the manager is not already saving or expanding it. View
     * references are dropped so later updates look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio95368_PlaylistManager
            .isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceConnected || bindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
        }
    }

    /**
     * Drops every broadcast while the service plays a playlist other than this screen's, so
     * another screen's playback never changes these controls.
     */
    static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio95368 player;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (player.isPlayingPlaylist()) {
                if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
                    PlaybackState state = PlaybackState.valueOf(
                            intent.getStringExtra("com.dalteria.songs.extra.STATE"));
                    intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // A stop clears the title unless it is already null or the no_track text,
                        // and resets the bar, buttons and blink.
                        case Stopped:
                            Audio95368.resetSeekBar(player);
                            Audio95368.updateButtons(player, false);
                            Audio95368.stopBlinking(player);
                            if (player.statusText == null ||
                                    player.statusText.equals(player.getString(R.string.no_track))) break;
                            player.setTrackTitle("");
                            break;

                        case Preparing:
                            if (player.audioService != null) {
                                player.setTrackTitle(player.audioService.getNowPlayingText());
                            }
                            Audio95368.updateButtons(player, true);
                            Audio95368.stopBlinking(player);
                            if (player.seekBar != null) {
                                player.seekBar.setProgress(0);
                            }
                            player.setCurrentTime("0:00");
                            break;

                        case Playing:
                            player.updateSeekBar();
                            Audio95368.updateButtons(player, true);
                            Audio95368.stopBlinking(player);
                            break;

                        case Paused:
                            Audio95368.updateButtons(player, false);
                            Audio95368.startBlinking(player);
                            break;
                    }
                    // Rows are redrawn after every state change, so the list reflects the new
                    // state.
                    BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (player.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
                        player.seekBar.setProgress(seekPos);
                        player.setCurrentTime(Audio95368.formatTime(seekPos));
                    }
                } else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if ((player.audioService != null) &&
                                (player.audioService.getPlaybackState() == PlaybackState.Stopped)) {
                            if (player.statusText != null &&
                                    !player.statusText.equals(player.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = player.getString(R.string.no_track);
                    }
                    player.setTrackTitle(nowPlayingText);
                } else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        player.setTrackTitle(errorMsg);
                    }
                }
            }
        }

        AudioServiceReceiver(final Audio95368 player) {
            super();
            this.player = player;
        }
    }

    static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio95368 player;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
            }
        }

        SetRingtoneReceiver(final Audio95368 player) {
            super();
            this.player = player;
        }
    }

    /**
     * Installs playlists delivered by the manager, keeps the stored repeat and shuffle modes on
     * them, and reconciles them with the service.
     */
    static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio95368 player;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it is not holding a different one
                boolean attachToService = false;
                if (player.audioService != null) {
                    attachToService = true;
                    Playlist currentPlaylist = player.audioService.getPlaylist();
                    if (currentPlaylist != null && !currentPlaylist.isSamePlaylist(player.playlist)) {
                        attachToService = false;
                    }
                }
                RepeatMode currentRepeatMode = player.getRepeatMode();
                PlaylistMode currentPlaylistMode = player.getPlaylistMode();
                Playlist newPlaylist = Audio95368_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    player.playlist = newPlaylist;
                    player.playlist.setRepeatMode(currentRepeatMode);
                    player.playlist.setPlaylistMode(currentPlaylistMode);
                    Audio95368.syncServicePlaylist(player, player.playlist);
                    Audio95368.refreshList(player, player.getListView());
                    Audio95368.updateModeIcons(player);
                    // A loaded playlist is saved again right away through savePlaylistFile.
                    player.savePlaylistFile();
                    if (attachToService) {
                        player.audioService.setPlaylist(player.playlist);
                        player.audioService.syncPlaylist();
                    }
                    player.updateSeekBar();
                    // A service paused on this playlist gets its blink restarted, since the new
                    // list did not receive the earlier Paused broadcast.
                    if (player.audioService != null && player.isPlayingPlaylist() &&
                            player.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Audio95368.startBlinking(player);
                    }
                }
            } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                player.expandPlaylist();
            } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service only if it is not holding a different one
                boolean attachToService = false;
                if (player.audioService != null) {
                    attachToService = true;
                    Playlist currentPlaylist = player.audioService.getPlaylist();
                    if (currentPlaylist != null && !currentPlaylist.isSamePlaylist(player.playlist)) {
                        attachToService = false;
                    }
                }
                RepeatMode currentRepeatMode = player.getRepeatMode();
                PlaylistMode currentPlaylistMode = player.getPlaylistMode();
                Playlist newPlaylist = Audio95368_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    player.playlist = newPlaylist;
                    player.playlist.setRepeatMode(currentRepeatMode);
                    player.playlist.setPlaylistMode(currentPlaylistMode);
                    Audio95368.syncServicePlaylist(player, player.playlist);
                    Audio95368.refreshList(player, player.getListView());
                    Audio95368.updateModeIcons(player);
                    if (attachToService) {
                        player.audioService.setPlaylist(player.playlist);
                        player.audioService.syncPlaylist();
                    }
                }
                player.hideRefreshSpinner();
            } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error is acted on, by hiding the spinner; other error statuses
                // are ignored.
                String statusStr = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            player.hideRefreshSpinner();
                            break;
                    }
                }
            }
        }

        PlaylistManagerReceiver(final Audio95368 player) {
            super();
            this.player = player;
        }
    }

    static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio95368 player;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
