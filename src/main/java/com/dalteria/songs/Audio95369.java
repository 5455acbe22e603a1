/*
 * Presents one playlist as a list with playback controls and passes user actions to a bound
 * AudioService as intents sent through startService. The playlist is either built straight from
 * resource arrays or, when expandable, comes from Audio95369_PlaylistManager, which loads, expands
 * or saves it as a JSON file and answers with broadcasts. PlaylistManagerReceiver turns those
 * broadcasts into a new playlist field, a rebound list and a playlist offered to the service.
 * onStart binds the service and registers the three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so these broadcasts are only acted on between the two calls.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local and the
 * service playlist, and a context menu on each row sets sounds, shares, manages cached downloads
 * and opens a track info dialog filled by background tasks.
 */
package com.dalteria.songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Extends the list activity so the playlist rows come from getListAdapter, and acts as the click
 * listener for the play, pause, previous, next, shuffle and repeat controls that onCreate wires
 * up.
 */
public class Audio95369 extends SherlockListActivity implements
        View.OnClickListener {

    // /////////////////////////////////////////////////
    // -- FIELDS --
    // ///////////////////////////////////////////////

    private MenuItem refreshItem;

    // Saved list view state, restored in onResume().
    private Parcelable listState;

    /**
     * Index that ActionBarHelper uses for the app title and action bar styling; -1 means not yet
     * resolved, and onCreate then asks ActionBarHelper.getActivityIndex for it.
     */
    int themeId = -1;

    // the current player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when showRefreshProgress runs before onCreateOptionsMenu has found the refresh item, so
     * that method shows the spinner once the menu exists. Saved and restored across recreation
     * under StartProgressWhenActionReady.
     */
    private boolean showProgressWhenReady;

    /**
     * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     * onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    // Reused for showing short toasts.
    private Toast toast = null;

    // Loads track info for the track info dialog.
    TrackInfoTask loadTask;

    /**
     * Background task that onStop cancels with interruption and clears when it is set.
     */
    private InfoTask cacheStatusTask;

    // The last URL whose HTML could not be parsed; it is not retried.
    volatile String lastBadHtml;

    // Item whose track info is loaded when the progress dialog is shown.
    AudioItem pendingItem;

    /**
     * True while the track info dialog should show the loaded fields; onPrepareDialog fills dialog
     * 2 only when it is set, the OK and cancel listeners clear it, and onCreate passes a max age
     * of zero to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Dialog title text; updateTrackInfo sets it to the item title, with the stream's current song
     * appended after a blank line when metadata is available.
     */
    String trackInfoTitle;

    /**
     * Album, artist and year for the dialog; updateTrackInfo always sets them to empty strings,
     * which makes onPrepareDialog hide their sections.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status summary built by updateTrackInfo; it is empty when there is no
     * metadata, which hides that section.
     */
    String trackInfoShoutcast;

    /**
     * Item description, shown last in the dialog and the only section that triggers the scroll
     * restore.
     */
    String trackInfoDescription;

    /**
     * View inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * through ScrollRestoreRunnable after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and reapplied in onCreate; the service receiver compares it with the no_track string.
     */
    String statusText;

    /**
     * Whether the track list is expandable by Audio95369_PlaylistManager; it decides between
     * loading through the manager and building from resources, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, bindList starts track 0 once the list is bound and the service is stopped, or
     * paused on another playlist, and then clears it; onCreate resets it to false.
     */
    boolean autoPlayPending;

    /**
     * True between onRetainNonConfigurationInstance and the next onPause, that is, while a
     * configuration change is recreating the activity.
     */
    private boolean configChanging;

    /**
     * Shared by all instances; onCreate asks it whether the classic theme is enabled when
     * configuring the action bar.
     */
    private static ThemeHelper styleHelper = new ThemeHelper();

    static boolean autoResumeEnabled = true;

    /**
     * Created with the activity, so runnables posted here run on the thread that built it; it
     * delivers track info results, load failures and the no-track notice.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * The activity's playlist; null until built in onCreate or delivered by
     * PlaylistManagerReceiver, which replaces it after each load or expansion. The service may
     * hold this same playlist or a different one.
     */
    Playlist playlist;

    AudioCache audioCache;

    // /////////////////////////////////////////////////
    // -- PRIVATE FIELDS WITH INITIALIZATION --
    // ///////////////////////////////////////////////

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so it is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playback service reached through the binding; null before the connection and after
     * onDestroy, so its uses are guarded by a null check or by isPlayingPlaylist.
     */
    AudioService audioService;

    /**
     * Cache service; when null, download and delete requests fall back to intents for
     * AudioCacheService, while cancelling and position resets are skipped.
     */
    AudioCacheService cacheService;

    boolean cacheServiceConnected;

    /**
     * serviceConnected and bindRequested together keep onStart and playTrack from binding twice;
     * onStop unbinds if either is set and clears both.
     */
    boolean serviceConnected = false;

    private boolean bindRequested = false;

    /**
     * Added to list row positions to get playlist indices, and subtracted when scrolling to the
     * current track.
     */
    private int listOffset;

    /**
     * Feature switches for the context menu actions and the share action item; all five start
     * enabled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Play and pause buttons are looked up lazily; updatePlayButtons shows one of them and hides
     * the other.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Cleared in onStop and looked up again on each updateSeekBar call.
     */
    SeekBar seekBar;

    /**
     * Current position text; stopCurrentTimeBlink makes it visible again after stopping the blink
     * timer.
     */
    TextView currentTimeView;

    private TextView totalTimeView;

    boolean showTimeOnBlink = false;

    /**
     * Nulled by playTrack and onStop; updateSeekBar only rewrites the title from the service while
     * this is null, so clearing it forces a title refresh on the next update.
     */
    private TextView trackTitleView;

    /**
     * Background view loaded in onCreate; onDestroy drops its drawables.
     */
    private ImageView backgroundImage;

    // /////////////////////////////////////////////////
    // -- HELPER FUNCTIONS --
    // ///////////////////////////////////////////////

    private String nowPlayingText(AudioItem item) {
        // Builds the listening_to text for an item: the title, then any non-empty album, artist
        // and year in parentheses joined by commas, then the location if the item shows it. For
        // title Song, no album, artist Band and year 1999 the core is Song (Band, 1999). Without a
        // title only the location is used, and a null item or an empty result gives an empty
        // string rather than a formatted one.
        String result;
        if (item != null) {
            result = item.getTitle();
            if (result != null && result.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of the three parts is present; the
                // first present part opens the list and each later one is preceded by a comma.
                if (gotAlbum || gotArtist || gotYear) {
                    result += " (";
                    if (gotAlbum) {
                        result += album;
                        if (gotArtist) {
                            result += ", " + artist;
                        }
                        if (gotYear) {
                            result += ", " + year;
                        }
                    } else if (gotArtist) {
                        result += artist;
                        if (gotYear) {
                            result += ", " + year;
                        }
                    } else if (gotYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The location follows the title and details, separated by a single space.
                if (item.showsLocation()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.getLocation();
                }
            } else {
                // No title: fall back to the bare location, without any details.
                String url = item.getLocation();
                if (url != null && url.length() > 0) {
                    result = item.getLocation();
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets a playlist item as a ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type; the service answers
     * through SetRingtoneReceiver. Each refusal shows a long toast instead: external storage not
     * mounted, no playlist, an invalid index or null item, a live stream, or a ringtone request on
     * a device without a phone radio.
     */
    private void setAsSound(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        // This is the value of Environment.MEDIA_MOUNTED; any other state, such as read-only or
        // removed storage, stops here.
        if (!"mounted".equals(externalStorageState)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still set on such devices.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.dalteria.songs.SetRingtoneService.AUDIO_ITEM",
                                item);

                        intent.putExtra(
                                "com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());

                        intent.putExtra(
                                "com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.dalteria.songs.Audio95369.PlaylistManager.action.LOAD",
                null, this, Audio95369_PlaylistManager.class);

        intent.putExtra(
                "com.dalteria.songs.PlaylistManager.extra.FILENAME",
                "Audio95369_playlist.json");

        intent.putExtra(
                "com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Binds the current playlist to the list: creates the adapter the first time and otherwise
     * swaps its playlist, restores the scroll position that savePosition stored, and then plays
     * the first track when autoPlayPending is set. Does nothing when listView is null.
     */
    private void bindList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio95369));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) getListAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }

            // Defaults of 0 and 0 scroll to the top when no position was saved yet.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int offset = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, offset);
            }

            // Auto play starts only when the service is stopped, or paused on a different
            // playlist, so a paused session of this playlist is not restarted from track 0; the
            // flag is cleared either way once a playlist and a service exist.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. Metadata counts only
     * when it is non-null and not the TrackInfo2.empty() instance, compared by identity; then the
     * song is appended to the title after a blank line and the status summary lists online state,
     * listeners, peak, maximum and bitrate, one per line. Artist, year and album are always
     * emptied and the description always comes from the item.
     */
    void updateTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        boolean gotShoutcast = (trackInfo != null && trackInfo != TrackInfo2
                .empty());
        if (gotShoutcast) {
            String newLine = System.getProperty("line.separator");
            String song = trackInfo.getSongTitle();
            if (song.length() > 0) {
                trackInfoTitle = item.getTitle() + newLine + newLine
                        + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads as online and zero as offline.
            String status = (trackInfo.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
            trackInfoShoutcast = status
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                            trackInfo.getCurrentListeners(), trackInfo.getUniqueListeners()) + newLine
                    + getString(R.string.metadata_peak_listeners,
                            trackInfo.getPeakListeners()) + newLine
                    + getString(R.string.metadata_max_listeners,
                            trackInfo.getMaxListeners()) + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.getBitrate());
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoAlbum = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Called when a track info load finishes. Clearing loadTask and pendingItem stops
     * onSaveInstanceState from storing the item, so a recreated activity does not start the same
     * load again; showing the result is posted to the handler rather than done inline.
     */
    void postTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new AlternateShowTrackInfoRunnable(this, item, trackInfo));
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the current track
    // selected if the service was playing an equivalent playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist that is not equal to the local one, the new
        // playlist is handed over only if isSamePlaylist matches it with the service's; otherwise
        // the method returns and the service keeps its own. With no service playlist the new one
        // is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index while the item there is still the service's current
                    // item; otherwise look up the current item in the new playlist, first as an
                    // item and then by location, giving -1 when it is not found.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(svcPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfLocation(item.getLocation());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service had a playlist, including when it
                // was equal to the local one.
                newPlaylist.setPlayerState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Stops the blink and leaves the current time visible; does nothing if the timer or the view
     * is missing.
     */
    private void stopCurrentTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startCurrentTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar and time text after playback stops, looking the seek bar up again if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads both modes from preferences and redraws the two indicators.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and then to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message if it is
     * non-empty. Switching to SHUFFLE reshuffles the local playlist on every call.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist()
                : null);
        if (svcPlaylist != null) {
            svcPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or its
                // order differs from the local one, so a service playlist already in the local
                // order, such as the same object, is not shuffled a second time.
                if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Same preference file that getPlaylistMode reads, so the choice survives restarts; commit
        // writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.dalteria.songs.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode name under REPEAT_MODE for getRepeatMode; menu callers pass a null message,
     * so no toast appears.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.dalteria.songs.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist; in every other case play is shown. Buttons are looked up first if not cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or the URL last recorded as unparseable, so dialog 3 posts empty
     * metadata for that stream instead of fetching it again.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Starts a track: marks the index current, hands the local playlist to the service with auto
     * resume off and sends a play intent carrying the index. The item comes from the adapter, so
     * nothing more happens when it is null, and without a service only the index is updated. If
     * not yet connected it also binds; once connected it refreshes the seek bar immediately.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio95369.this, audioService.getClass());
                intent.putExtra("com.dalteria.songs.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces updateSeekBar to take the title from the service again.
                trackTitleView = null;
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }

            }
        }
    }

    /**
     * One toast is kept and only its text replaced, so rapid messages such as shuffle and repeat
     * changes reuse it; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Assumes telephony when the manager cannot be obtained; otherwise a phone type of NONE, as on
     * devices without a phone radio, means none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Looks the view up on first use and ignores it if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; also used by the receiver and resetProgress.
     */
    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Asks the playlist manager to build the full playlist from the four resource arrays and save
     * it afterwards. A fresh playlist with this folder, the stored modes and this class as owner
     * is handed over through the static setCurrentPlaylist before the intent is sent, and the
     * refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If the
     * builder returns null, a toast appears and the existing playlist is bound instead.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalteria.songs.Audio95369.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio95369_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist workingPlaylist = builder
                .setFolder("Audio95369/playlist_529789_503402_95369")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();

        if (workingPlaylist != null) {
            // The working playlist is handed to the PlaylistManager class
            // instead of being put in the intent.
            Audio95369_PlaylistManager.setCurrentPlaylist(workingPlaylist);

            intent.putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio95369_track_files);

            intent.putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio95369_track_titles);

            intent.putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio95369_track_descriptions);

            intent.putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio95369_track_types);

            intent.putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.FILENAME",
                    "Audio95369_playlist.json");

            intent.putExtra(
                    "com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            // The spinner is requested after starting; if the menu does not exist yet it is
            // deferred through showProgressWhenReady.
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            bindList(getListView());
        }
    }

    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the repeat mode name stored by setRepeatMode, defaulting to OFF when none is stored,
     * so the stored value wins over the playlist and the service. The fallbacks to the playlist,
     * the service and then OFF run only when getSharedPreferences returns null. A stored name such
     * as ALL_TRACKS round-trips through valueOf.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dalteria.songs.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            result = PlaylistMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first visible row and the pixel top of its view, for example row 12 with top -30
     * when that row is partly scrolled off, which bindList feeds back into setSelectionFromTop. An
     * empty list gives offset 0. The playlist's player state name and current index are stored
     * alongside when a playlist exists.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches the local one by isSamePlaylist;
     * controls use this to choose between commanding the service and only moving the local
     * selection.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share intent. With a prepared service it uses the service's now-playing text
     * unless that is the no_track string, plus the item location if the item shows it; otherwise
     * the local current item through nowPlayingText. If both give nothing, it shares listening_to
     * with the app title.
     */
    private Intent buildShareIntent() {
        String subject = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(this.getString(R.string.no_track))) {
                subject = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsLocation()) {
                if (subject.length() > 0) {
                    subject += " ";
                }
                subject += item.getLocation();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // nowPlayingText already wraps its result in listening_to.
            subject = nowPlayingText(playlist.getCurrentItem());
        }
        if (subject.length() == 0) {
            subject = getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        return intent;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view, or, before the menu exists,
     * records that onCreateOptionsMenu should do so.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        } else {
            showProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request, so a spinner asked for
     * before the menu existed is not shown later.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgressWhenReady = false;
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. The bar is enabled only while
     * the service holds this playlist; a position or duration of -1 shows 0:00, and while playing
     * progressRunnable is posted to run after 1000 ms. A new seek listener is attached on every
     * call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                int position;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only when the title view was cleared, which playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new AlternateProgressSeekListener(this));
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the local playlist to the manager through the static setter and starts a save to the
     * same JSON file that loadPlaylist reads; the PLAYLIST_SAVED reply needs no action.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.dalteria.songs.Audio95369.PlaylistManager.action.SAVE",
                null, this, Audio95369_PlaylistManager.class);
        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                "Audio95369_playlist.json");
        Audio95369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // /////////////////////////////////////////////////
    // -- ACTIVITY OVERRIDES --
    // ///////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The helper is told before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Play hands the local playlist to the service and plays
     * its current index, or index 0 without a playlist, with player type 0. Previous and next go
     * to the service only when it holds this playlist; otherwise they just move the local
     * selection and redraw the list without playing.
     */
    @Override
    public void onClick(View clicked) {
        if (clicked != null) {
            int id = clicked.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio95369.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalteria.songs.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio95369.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio95369.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio95369.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter audioAdapter = (BaseAdapter) getListAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio95369.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio95369.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter audioAdapter = (BaseAdapter) getListAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio95369.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Handles a context menu choice: the item id carries the list row and the group id the action,
     * and row plus listOffset gives the playlist index. Groups 1 to 4 match the entries added in
     * onCreateContextMenu and check the same feature switches. Known groups report the item as
     * handled even when nothing could be done, while unknown groups and an id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;

        int index = item.getItemId();
        if (index != -1) {
            int position = listOffset + index;
            int group = item.getGroupId();
            switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                // Shares the row's item text, falling back to listening_to with the app title when
                // nowPlayingText returns nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String subject = nowPlayingText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        ActionBarHelper.getAppTitle(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.getTrackType().isLiveStream();
                        // Showing dialog 3 with pendingItem set makes onPrepareDialog start the
                        // background load for this item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Cacheable items that are not live streams are downloaded; group 11 asks for auto
                // play afterwards and group 12 does not. Without a bound cache service the request
                // goes as a DOWNLOAD intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getTrackType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.getLocation(), false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalteria.songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalteria.songs.extra.FROM_URI",
                                    audioItem.getLocation());
                            intent.putExtra(
                                    "com.dalteria.songs.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getTrackType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.getLocation(), false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalteria.songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalteria.songs.extra.FROM_URI",
                                    audioItem.getLocation());
                            intent.putExtra(
                                    "com.dalteria.songs.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getLocation());
                    }
                }
                break;
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            case 16:
                // Pause here and stop in group 17 act only when the service holds this playlist
                // and the row is its current track; the service's auto resume is turned off first.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist
                            .isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio95369.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio95369.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewinds the row to the start: for the current track the service seeks to 0,
                    // and the cache's stored position for the row is reset whenever the cache
                    // service is bound. The list is redrawn only when one of these happened.
                    boolean doUpdate = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemLocation(position),
                                    0);
                        }
                        doUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getItemLocation(position), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        BaseAdapter audioAdapter = (BaseAdapter) getListAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            cacheService.deleteItem(audioItem.getLocation());
                        } else {
                            Intent intent = new Intent(
                                    "com.dalteria.songs.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalteria.songs.extra.FROM_URI",
                                    audioItem.getLocation());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result directly, skipping the handled flag
                // below.
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen, wires the controls and gets the playlist going. Saved state is restored
     * before the playlist decision because the track info flags choose the load age, and no
     * playlist request is sent while the manager is still loading or expanding for an earlier
     * instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls stub gets its layout here; an inflated id of -1, View.NO_ID, keeps the
            // inflated root's own id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) view.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // A parse failure is ignored and the default text color stays.
                        titleView.setTextColor(ColorParser
                                .parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicatorLayout = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorLayout != null) {
            shuffleIndicatorLayout.setOnClickListener(this);
        }
        View repeatIndicatorLayout = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorLayout != null) {
            repeatIndicatorLayout.setOnClickListener(this);
        }

        boolean showingProgress = false;

        if (themeId == -1) {
            themeId = ActionBarHelper.getActivityIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configureActionBar(actionBar, false, styleHelper
                    .isThemeEnabled(this, "classic"));
            ActionBarHelper.setupActionBar(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio95369_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restore instance state, if necessary.
        if (savedInstanceState != null) {
            // A non-null pendingItem means a track info load was in progress, so the progress
            // dialog counts as showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String msg = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingProgress = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is already busy, its broadcast will deliver the playlist; only flags
        // and the spinner are restored here.
        boolean loadingOrExpanding = Audio95369_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // Expandable lists are loaded from the saved JSON; the age limit is 1000 × 60 × 60 ×
            // 24 = 86,400,000 ms, one day, normally, and 0 while track info is showing or loading.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95369_track_types,
                    R.array.Audio95369_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Pass zero as MAX_AGE_MILLISECS while track info is being
                // shown or loaded.
                boolean showingInfo = (showingProgress || showingTrackInfo);
                boolean stale = (!showingInfo);
                long maxAge = (stale ? 1000 * 60 * 60 * 24 * 1 : 0);
                loadPlaylist(maxAge);
            } else {
                // Plain lists are built directly from the four resource arrays with the stored
                // modes and bound at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder
                        .setFolder("Audio95369/playlist_529789_503402_95369")
                        .setResources(
                                this,
                                R.array.Audio95369_track_files,
                                R.array.Audio95369_track_titles,
                                R.array.Audio95369_track_descriptions,
                                R.array.Audio95369_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                bindList(listView);
            }

        } else {
            // With saved state these flags were already restored above, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95369_track_types,
                        R.array.Audio95369_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio95369_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        AppInitializer.initialize(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Adds the row's entries: track info when the item exists, then ringtone (only with
     * telephony), notification, alarm and share as enabled. Each entry's id is the raw list
     * position and its group the action, which onContextItemSelected reads back. An invalid index
     * adds no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the managed dialogs: 0 is the about dialog, 2 the track info dialog and 3 the
     * progress dialog shown while track info loads. Each is created once through the
     * managed-dialog mechanism and refilled by onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
        case 0:
            result = AboutDialogs.createAboutDialog(this);
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * Inflates the list menu and then the default menu. The share provider gets its history file
     * and an intent built at this moment, and with sharing disabled the item is removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner deferred by
     * showRefreshProgress is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Fetch and store ShareActionProvider
                ShareActionProvider provider = (ShareActionProvider) item
                        .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            // Remove the Menu item since it won't be used:
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // Only show the refresh menu item if it applies.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menu);
        return result;
    }

    /**
     * Stops the blink timer, cancels a running track info load with interruption, drops the
     * service reference and releases the background image drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        blinkTimer.stop();
        AudioService service = audioService;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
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
     * Plays the tapped row adjusted by listOffset; negative positions are ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View v, int index, long id) {
        int position = listOffset + index;
        if (position >= 0) {
            playTrack(position);
        }
        super.onListItemClick(listView, v, index, id);
    }

    /**
     * Handles action bar and overflow items; anything left with result false here, including the
     * shuffle items, is then offered to ActionBarHelper and finally to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio95369.this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        case R.id.refresh:
            // Saves the scroll position first so bindList can restore it once the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();
            result = true;
            break;

        case R.id.share:
            Intent intent = buildShareIntent();
            startActivity(intent);
            result = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; otherwise nothing is set.
            if (playlist != null) {
                result = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                result = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                result = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService service = audioService;
                // isPlayingPlaylist guarantees a service here; the row to show is the service's
                // current index minus listOffset.
                if (isPlayingPlaylist() && service.isPrepared()) {
                    getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                    return true;
                }
            }
            // Reached when there is no playlist or the service is not prepared on this playlist.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            result = true;
            break;
        }
        // If the item was not handled here, let the helper or the superclass
        // try it.
        result = result || ActionBarHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Refills dialog 2 from the track info fields, or starts the load behind dialog 3. For dialog
     * 2, artist, album, year, status and description each show their heading, separator and text
     * only when the field is non-empty, and hide all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            // A null or empty title falls back to the track_has_no_title string.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view;
                    TextView tview;
                    // Hide or show artist info
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    // Hide or show album info
                    view = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    tview = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    // Hide or show year info
                    view = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    tview = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    // Hide or show shoutcast info
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    tview = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    // Hide or show description info
                    view = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView
                            .findViewById(R.id.description_line);
                    tview = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoDescription);
                            tview.setVisibility(View.VISIBLE);

                            ScrollView sview = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (sview != null) {
                                // The scroll restore is posted to the scroll view so it runs after
                                // the new text has been laid out.
                                sview.post(new ScrollRestoreRunnable(this, sview));
                            }

                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 chooses a loader by track kind: live streams get MetadataFetchTask unless
            // their URL last failed to parse, assets get AssetInfoTask on a descriptor from the
            // app assets, and other tracks get StreamInfoTask on their URL. Results come back
            // through the listener objects; with no pending item NoTrackRunnable is posted
            // instead.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    if (hasNewHtml(item.getLocation())) {
                        pendingItem = item;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener(
                                this, item);
                        MetadataFetchTask task = new MetadataFetchTask(
                                listener);
                        loadTask = task;
                        task.execute(new String[] { item.getLocation() });
                    } else {
                        postTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener(this,
                            item);
                    if (item.isAsset()) {
                        // The track is an asset, so read it from the
                        // application's assets.
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        loadTask = loader;
                        try {
                            String assetName = item.getLocation();
                            // The asset path is folder/location, or the location alone when the
                            // folder is empty; for location a.mp3 in the default folder it becomes
                            // Audio95369/playlist_529789_503402_95369/a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : "Audio95369/playlist_529789_503402_95369";
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + assetName : assetName;
                            loader.execute(new AssetFileDescriptor[] { getAssets()
                                    .openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the load state is cleared and
                            // OpenFailedRunnable reports it through the handler.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new OpenFailedRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask parser = new StreamInfoTask(listener);
                        loadTask = parser;
                        parser.execute(new String[] { item.getLocation() });
                    }

                }
            } else {
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * shown; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // Update the Shuffle/Repeat menu items.
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                item = subMenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion and SAVED a load with the one-day limit
     * of 86,400,000 ms; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio95369_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Keeps the list state until onResume, when it is applied to the list view.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Applies the saved list state once and clears it, so later resumes keep the current scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores the list scroll, the track info dialog content and flags, and the pending load item
     * under the keys that onCreate reads back. The item is written only while a load is pending,
     * and the dialog scroll only while track info is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once with the START action and player type 0, registers the
     * service, ringtone and playlist manager receivers, and refreshes the seek bar. The null
     * checks keep a repeated onStart from registering a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // The player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalteria.songs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalteria.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalteria.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalteria.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(
                    this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache status task, unbinds, unregisters the receivers, forgets cached
     * views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio95369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceConnected || bindRequested) {
            unbindService(serviceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so the next updateSeekBar looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    // /////////////////////////////////////////////////
    // -- CALLBACKS --
    // ///////////////////////////////////////////////

    private ServiceConnection serviceConnection = new AlternatePlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new AlternateCacheServiceConnection(this);

    /**
     * Posted by updateSeekBar to run 1000 ms later while the service is playing.
     */
    Runnable progressRunnable = new ProgressRunnable(this);

    /**
     * Started when playback pauses, and stopped on other playback states, in stopCurrentTimeBlink
     * and in onDestroy.
     */
    RepeatingTimer blinkTimer = new RepeatingTimer(
            new AlternateBlinkRunnable(this));

    /**
     * Reacts to playback broadcasts from the service, but only while the service holds this
     * activity's playlist; everything is ignored otherwise. Being static, it reaches the activity
     * only through host.
     */
    static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio95369 host;

        AudioServiceReceiver(Audio95369 audio95369) {
            host = audio95369;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (host.isPlayingPlaylist()) {
                if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.dalteria.songs.extra.STATE");
                    intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);

                    // valueOf needs the state extra to be a PlaybackState constant name.
                    PlaybackState state = PlaybackState.valueOf(playbackStateName);
                    // Preparing shows the new title and the pause button and zeroes the time;
                    // Playing refreshes the seek bar; Paused starts the blinking time; Stopped
                    // zeroes progress and clears the title unless it already reads no_track.
                    switch (state) {
                        case Preparing:
                            if (host.audioService != null) {
                                host.setTrackTitle(host.audioService.getNowPlayingText());
                            }
                            host.updatePlayButtons(true);
                            host.stopCurrentTimeBlink();
                            if (host.seekBar != null) {
                                host.seekBar.setProgress(0);
                            }
                            host.setCurrentTime("0:00");
                            break;

                        case Playing:
                            host.updateSeekBar();
                            host.updatePlayButtons(true);
                            host.stopCurrentTimeBlink();
                            break;

                        case Paused:
                            host.updatePlayButtons(false);
                            host.startCurrentTimeBlink();
                            break;

                        case Stopped:
                            host.resetProgress();
                            host.updatePlayButtons(false);
                            host.stopCurrentTimeBlink();
                            if (host.statusText != null && !host.statusText.equals(host.getString(R.string.no_track))) {
                                host.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so the row indicators follow playback.
                    BaseAdapter adapter = (BaseAdapter) host.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and the time text, but only when the seek bar
                    // is present.
                    if (host.seekBar != null) {
                        int position = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
                        host.seekBar.setProgress(position);

                        host.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is blanked instead while the
                    // service is stopped, unless the current title already reads no_track.
                    if (title == null || title.length() == 0) {
                        title = host.getString(R.string.no_track);
                    }
                    else if (host.audioService != null) {
                        if (host.audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (host.statusText != null && !host.statusText.equals(host.getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }

                    host.setTrackTitle(title);
                }
                else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action)) {
                    // track changes need no update here
                }
                else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title.
                    String errMsg = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        host.setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; both are received without
     * any visible response.
     */
    static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio95369 host;

        SetRingtoneReceiver(Audio95369 audio95369) {
            host = audio95369;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no feedback is shown
            }
            else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
                // no feedback is shown
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. For LOADED and EXPANDED it takes the manager's
     * current playlist, applies the stored modes, offers it to the service, rebinds the list and
     * redraws the indicators; LOADED also saves it and restores seek bar and blink state.
     * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio95369 host;

        PlaylistManagerReceiver(Audio95369 audio95369) {
            host = audio95369;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before host.playlist is replaced: false with no service, true when the
                // service has no playlist, otherwise whether the service's playlist matches the
                // old local one. When true, the new playlist is forced onto the service after
                // updateServicePlaylist.
                boolean mustUpdateAudioService = host.audioService == null ? false
                        : (host.audioService.getPlaylist() != null ? (host.audioService
                                .getPlaylist().isSamePlaylist(host.playlist) ? true
                                : false) : true);

                RepeatMode repeatMode = host.getRepeatMode();
                PlaylistMode plMode = host.getPlaylistMode();

                Playlist loaded = Audio95369_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    host.playlist = loaded;
                    host.playlist.setRepeatMode(repeatMode);
                    host.playlist.setPlaylistMode(plMode);
                    host.updateServicePlaylist(host.playlist);
                    host.bindList(host.getListView());
                    host.updateModeIndicators();
                    // Saving right after loading writes the playlist back to the same JSON file.
                    host.savePlaylist();

                    if (mustUpdateAudioService) {
                        host.audioService.setPlaylist(host.playlist);
                        host.audioService.syncPlaylist();
                    }

                    host.updateSeekBar();
                    // A paused service on this playlist restarts the blinking time.
                    if (host.audioService != null && host.isPlayingPlaylist()) {
                        if (host.audioService.getPlaybackState() == PlaybackState.Paused) {
                            host.startCurrentTimeBlink();
                        }
                    }
                }
            }
            else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                host.expandPlaylist();
            }
            else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean mustUpdateAudioService = host.audioService == null ? false
                        : (host.audioService.getPlaylist() != null ? (host.audioService
                                .getPlaylist().isSamePlaylist(host.playlist) ? true
                                : false) : true);

                RepeatMode repeatMode = host.getRepeatMode();
                PlaylistMode plMode = host.getPlaylistMode();

                Playlist expanded = Audio95369_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    host.playlist = expanded;
                    host.playlist.setRepeatMode(repeatMode);
                    host.playlist.setPlaylistMode(plMode);
                    host.updateServicePlaylist(host.playlist);
                    host.bindList(host.getListView());
                    host.updateModeIndicators();

                    if (mustUpdateAudioService) {
                        host.audioService.setPlaylist(host.playlist);
                        host.audioService.syncPlaylist();
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                host.hideRefreshProgress();
            }
            else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to update after saving
            }
            else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING
                    // gets a response.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            host.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio95369 host;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * OK on the track info dialog clears showingTrackInfo, so the dialog is not refilled and the
     * next onCreate uses the normal one-day age limit.
     */
    static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Audio95369 activity;

        TrackInfoOkListener(Audio95369 audio95369) {
            activity = audio95369;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the dialog, for example with back, clears the same flag as OK.
     */
    static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Audio95369 activity;

        TrackInfoCancelListener(Audio95369 audio95369) {
            activity = audio95369;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            activity.showingTrackInfo = false;
        }
    }
}
