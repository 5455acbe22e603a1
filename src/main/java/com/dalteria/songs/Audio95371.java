/*
 * Shows one playlist as a list with playback controls and drives it through AudioService. onCreate
 * either builds the playlist at once from the Audio95371_track_* resource arrays or, when those
 * need expanding, asks Audio95371_PlaylistManager to load or expand it; the manager answers with
 * broadcasts that PlaylistManagerReceiver turns back into the playlist field. onStart binds
 * AudioService and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the controls only track the service between those two calls. Shuffle and
 * repeat modes are stored in the "com.dalteria.songs.AudioActivity" preferences, which the
 * indicators, menus and newly built playlists all read back. Track info uses a progress dialog (id
 * 3) that starts a background task and an info dialog (id 2) filled from the trackInfo* fields,
 * which the static nested listeners and runnables write through their activity reference.
 */
package com.dalteria.songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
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

import java.io.IOException;

/**
 * The sixth player screen ("Playlist 6"): lists its playlist, built from its Audio95371_track_* arrays and kept
 * by Audio95371_PlaylistManager, plays it through AudioService with the playback controls, the seek bar and the
 * shuffle and repeat modes, and offers track info, set as ringtone and share for each track.
 */
public class Audio95371 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Static, so every instance shares it; passed to setAutoResume whenever the service connection
     * adopts or hands over a playlist, whereas playTrack passes false for a track the user picked.
     */
    private static boolean autoResumeEnabled = true;
    /**
     * Static and shared; used only in onCreate, where whether the "classic" theme is enabled
     * decides if the action bar shows Up.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * The item whose track info is being fetched: set before showDialog(3), read by
     * onPrepareDialog to start the fetch, cleared once the info arrives or the fetch is cancelled,
     * and saved as "GettingTrackInfo" so a recreated screen fetches it again.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, or null; kept so the cancel listener and onDestroy can cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of a live stream whose status page could not be read, set by
     * StreamMetadataCallback.onError; isNewMetadata compares against it so that stream is not
     * fetched again. It is volatile so a write from another thread is seen on the main thread, and
     * is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view: saved across recreation, restored
     * by RestoreScrollRunnable, and reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the info dialog's sections; an empty or null value
     * hides the matching heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up: set before showDialog(2), cleared by its OK and cancel
     * listeners. onPrepareDialog fills the dialog only when it is true, and on recreation it makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; when the service already holds the same playlist, the service
     * connection replaces this with the service's instance so both work on one object.
     */
    Playlist playlist;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The text last put in the track title view, saved as "StatusText" and shown again on
     * recreation.
     */
    String nowPlayingText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Position of this class in activity_000_classes, looked up once in onCreate; -1 means not
     * found and makes the title and share fallbacks use the app name.
     */
    int themeIndex = -1;
    /**
     * One reused Toast, so quick repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    AudioService audioService;
    /**
     * serviceConnected is true between onServiceConnected and disconnect or onStop; bindRequested
     * marks a bind already asked for, so onStart does not bind twice. onStop unbinds when either
     * is set and clears both.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Flipped on every run of CurrentTimeBlinkTask, alternating the current time between visible
     * and invisible.
     */
    boolean showTimeOnBlink = false;
    /**
     * True when the track arrays call for expansion, in which case the playlist goes through
     * Audio95371_PlaylistManager and its JSON file rather than being built directly; restored from
     * state as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume, then cleared.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed. When a
     * spinner is asked for before the menu is created, showProgressWhenReady records it and
     * onCreateOptionsMenu shows it later.
     */
    private MenuItem refreshMenuItem;
    private boolean showProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity on the main thread, so runnables posted here by track-info
     * callbacks run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);
    AudioCacheService cacheService;
    boolean cacheServiceConnected;
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    /**
     * Runs CurrentTimeBlinkTask repeatedly while playback is paused; started on Paused and stopped
     * when playback resumes, stops or the screen is destroyed.
     */
    RepeatingTimer blinkTimer = new RepeatingTimer(new CurrentTimeBlinkTask(this));
    /**
     * A single instance posted on the seek bar, so ProgressUpdater can repost itself each second
     * while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdater(this);

    /** @return a string describing the track the user is currently listening to. */
    private String buildNowPlayingText(AudioItem track) {
        boolean hasArtist = false;
        String result = "";
        if (track != null) {
            result = track.getTitle();
            if (result != null && result.length() > 0) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Builds "title (artist, album, year)" from whichever parts are non-empty: for
                // title "Song", no artist, album "Live" and year "1999" the result is "Song (Live,
                // 1999)"; with none of the three the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                // For items that show their location the location is appended after a space,
                // giving for example "Song (Live) <location>".
                if (track.showsLocation()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.getLocation();  
                }
            } else {
                String uri = track.getLocation();
                if (uri != null && uri.length() > 0) {
                    result = track.getLocation();
                } else {
                    result = "";
                }
            }
        }
        // Wraps the text in the listening_to format; an empty result stays empty so callers can
        // substitute the app title.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /** 
     * Starts a service to set a ringtone, notification sound, or alarm from the specified playlist item.
     * @param position the position of the item in the playlist.
     * @param type RingtoneManager constant for the type.
     */
    private void startSetRingtone(int position, int type) {
        // Checked first: with no mounted external storage the user gets a toast naming the
        // requested type and no service is started.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // An out-of-range position gives a null item and the "could not get selected item"
                // toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot become ringtones, notification sounds or alarms; the
                    // toast names the requested type.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type; it reports back through the RINGTONE_SET and ERROR
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Loads the playlist.
     * @param maxAgeMilliseconds how long the playlist will still be considered fresh.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager reads the playlist from "Audio95371_playlist.json" and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver handles the latter by expanding the
        // playlist from the resource arrays.
        Intent intent = new Intent("com.dalteria.songs.Audio95371.PlaylistManager.action.LOAD", null, this, 
                Audio95371_PlaylistManager.class);
        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", "Audio95371_playlist.json");
        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    /**
     * Updates the list adapter using the current playlist. A new adapter is set if there is none,
     * otherwise the existing one is updated. The displayed list position will be restored 
     * to the state saved in onPause().
     * @param listView the view containing the list.
     */
    private void updateListAdapter(ListView listView) {
        if (listView != null) {
            // The first call creates the PlaylistAdapter; later calls only swap its playlist, so
            // the list view keeps its adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio95371));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row and pixel offset stored by saveListPosition in this activity's own
            // preferences; with nothing stored the list goes to the top (0, 0).
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Stores the info about the specified track for the track info dialog.
     * @param item the item the info belongs to.
     * @param info object containing the info, or null if no info could be obtained.
     */
    void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        // Info equal to the instance returned by TrackInfo2.empty() is treated like null: only the
        // item's title and description are shown.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the server reports a song title, it is placed under the item's title after a
            // blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Builds the stream statistics section, one value per line: online when the status is
            // nonzero, then current and unique listeners, peak, maximum and bitrate, each
            // formatted by its own string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Stream statistics carry no tags, so the artist, album and year sections are emptied and
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Shows info about the specified track.
     * @param item the item to get info about.
     * @param trackInfo object containing the info, or null if no info could be obtained.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Cleared before posting so that a recreation after this point does not start the fetch
        // again.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // The dialog work is posted through uiHandler so it runs on the main thread.
            uiHandler.post(new TrackInfoReadyRunnable(this, item, trackInfo));
        }
    }
    
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the shuffle-off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    private void setPlaylistMode(PlaylistMode mode, String toast) {
        // The screen's playlist is shuffled first; the service's playlist is then shuffled only
        // when its order differs from the screen's, so one already in the new order is left as it
        // is. With no screen playlist, the service's playlist is always shuffled on SHUFFLE.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist player = audioService != null ? audioService.getPlaylist() : null;
        if (player != null) {
            player.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !player.hasSameOrder(playlist) : true)) {
                player.shuffle();
            }
        }  
        updateShuffleIndicator(mode);
        // Persisted in the named preferences file "com.dalteria.songs.AudioActivity" under
        // PLAYLIST_MODE; getSavedPlaylistMode reads it back for the indicator, the menu and newly
        // built playlists.
        SharedPreferences settings = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the indicator clicks produce a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * The mode goes to the service and the screen's playlist, then to the indicator and to the
     * REPEAT_MODE preference that getSavedRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    /**
     * Updates the visibility of the play and pause buttons.
     * @param isPlaying true if the player is playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist is this
        // screen's; playback of another screen's playlist leaves the play button showing.
        boolean playerIsPlaying = isPlaying && isServicePlayingPlaylist();
        // Button views are looked up lazily and cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null location or for the location stored in lastBadHtml, e.g. a stream whose
     * status page just failed is not asked again.
     */
    private boolean isNewMetadata(String metadata) {
        boolean isNew = metadata != null;
        if (isNew) {
            isNew = !metadata.equals(lastBadHtml);
        }
        return isNew;
    }
    
    /**
     * Marks the tapped row current in the screen's playlist before the service receives it, so
     * playback and the list agree on the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter; a null item starts nothing.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            // Nothing is played until the service has connected, since audioService stays null
            // before then.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                // A track picked by the user is not auto-resumed.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                intent.putExtra("com.dalteria.songs.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view lets refreshNowPlaying look it up again and write
                // the service's now-playing text into it.
                trackTitleView = null;
                // After a disconnect the service is bound again with the same intent, and the
                // connection callback refreshes the screen; while connected, the screen refreshes
                // at once.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, 
                            android.content.Context.BIND_AUTO_CREATE);
                } else  {
                    refreshNowPlaying();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track selected
     * when the service is playing the same playlist.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; with no playlist in the service, the
        // new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service holds something other than the screen's current playlist, the
                // new list is adopted only if it is the same playlist as the service's; otherwise
                // the service is left playing its own.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept unless it is -1 or its item differs
                    // from the service's current item; then the current item is looked up in the
                    // new list, first as an item and then by location. Example: the service is on
                    // a track whose item sits at index 5 of the new list, so 5 becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so it shows the same
                // state.
                newPlaylist.setPlayerState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and later only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            // Callers pass only the three RingtoneManager types handled above; any other value
            // throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void setTotalTime(String totalTimeString) {
        // Time views are looked up lazily and cached; onStop does not clear them.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    final void setElapsedTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /** 
     * Starts the playlist manager service to expand the playlist and save it afterwards.
     */
    final void expandPlaylist() {
        // Builds an empty playlist carrying the folder, saved modes and owner, and stores it in
        // the manager's static current playlist; the manager fills it from the four resource
        // arrays, saves it to the JSON file, and answers with PLAYLIST_EXPANDED or an ERROR
        // broadcast, both of which hide the spinner.
        Intent intent = new Intent("com.dalteria.songs.Audio95371.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio95371_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setFolder("Audio95371/playlist_529789_503402_95371")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getSavedPlaylistMode())
                .setRepeatMode(getSavedRepeatMode()) 
                .setOwner(getClass().getName())
                .build();
        if (newPlaylist != null) {
            Audio95371_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio95371_track_files);
            intent.putExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio95371_track_titles);
            intent.putExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio95371_track_descriptions);
            intent.putExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio95371_track_types);
            intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", "Audio95371_playlist.json");
            intent.putExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        } 
    }

    /**
     * Also stores the text in nowPlayingText so it survives recreation.
     */
    final void setNowPlayingText(String songTitle) {
        nowPlayingText = songTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(songTitle);
        }
    }
    
    final RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        // Reads the REPEAT_MODE preference that setRepeatMode writes, defaulting to OFF when
        // nothing is stored; the playlist and service are consulted only if the preferences cannot
        // be had.
        SharedPreferences settings = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

   final PlaylistMode getSavedPlaylistMode() {
        PlaylistMode playlistMode = null;
        // Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL.
        SharedPreferences settings = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", 
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    private void saveListPosition() {
        // Stores the first visible row and the pixel offset of its top edge, so restoring puts the
        // same row at the same place: row 12 scrolled 30 pixels up is saved as index 12, top -30.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // With a playlist, the player state name and current index are stored as well.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /** @return true if the service is playing this screen's playlist. */
    final boolean isServicePlayingPlaylist() {
        // False while the service is unbound or no playlist exists; other methods use it to decide
        // whether the controls act on the service or only on the screen's list.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    void stopCurrentTimeBlink() {
        // Makes the time visible again, since the blink may have left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) 
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        return telephonyManager == null || 
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private Intent createShareIntent() {
        String trackName = "";
        String description = "";
        // Prefers the service's now-playing text when the service is prepared, skipping the "no
        // track" text, and appends the current item's location when it is shown; otherwise the
        // screen's current item is described.
        if (audioService != null && audioService.isPrepared()) {
            trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && 
                    !trackName.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, trackName);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.showsLocation()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getLocation();  
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = buildNowPlayingText(playlist.getCurrentItem());
        }
        // With nothing to describe, the text becomes "listening to" with the screen title, or with
        // the app name when themeIndex is -1.
        if (description.length() == 0) {
            description = getString(R.string.listening_to, 
                    ActionBarHelper.getAppTitle(this, themeIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

    private void showRefreshProgress() {
        // onCreate runs before onCreateOptionsMenu, so when the menu item does not exist yet the
        // request is remembered and applied there.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        } else {
            showProgressWhenReady = true;
        }
    }

    void resetProgress() {
        // Puts the seek bar at 0 and the current time at "0:00" when playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }
    
    /** Takes the refresh progress off the action bar once the playlist is expanded (or could not be). */
    final void hideRefreshProgress() {
        // Also clears any pending request so a later onCreateOptionsMenu shows no spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showProgressWhenReady = false;
    }
    
    final void refreshNowPlaying() {
        // Looked up again on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is disabled when the service is unbound or playing another screen's
            // playlist.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is written only when no title view is cached, e.g.
                    // right after playTrack or onStop cleared it.
                    if (trackTitleView == null) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    // A position or duration of -1 shows as "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setElapsedTime(TimeFormatter.format(currentPos)); 
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTime(TimeFormatter.format(maxPos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop; ProgressUpdater keeps it going only
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh so user drags seek the service.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /** Starts the playlist manager service to save the playlist. */
    final void savePlaylist() {
        // The manager saves whatever playlist is in its static current playlist, so it is set
        // before the service starts.
        Intent saveIntent = new Intent("com.dalteria.songs.Audio95371.PlaylistManager.action.SAVE", null, this, 
                Audio95371_PlaylistManager.class);
        saveIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", "Audio95371_playlist.json");
        Audio95371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    void startCurrentTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both indicators come from the stored preferences, not from the playlist's own modes.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }
    
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    /** Handles clicks on the playback controls and the shuffle and repeat indicators. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's playlist to the service and starts at its current index, or
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                            audioService.getClass());
                    intent.putExtra("com.dalteria.songs.extra.TRACK_INDEX", playlist != null ? 
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, 
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track itself;
                // otherwise only the screen's current item moves and the rows are redrawn.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, 
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, 
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two modes based on the stored mode, showing a toast
                // either way.
                if (getSavedPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = getSavedRepeatMode();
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
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean menuProcessed = false;
        // onCreateContextMenu puts the list position in each item's id and the action in its
        // group: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    // Sharing from the context menu describes the chosen track rather than the one
                    // playing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String description = buildNowPlayingText(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, 
                                        ActionBarHelper.getAppTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                // Track info stores the item and opens the progress dialog; onPrepareDialog(3)
                // then starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Unknown groups, and items with id -1, go to the superclass and are not counted
                // as handled here.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            menuProcessed = true;
        } else {
            menuProcessed = super.onContextItemSelected(menuItem);
        }
        return menuProcessed;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls are inflated into the stub; View.NO_ID keeps the id the layout gives the
        // inflated root.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // A parse failure leaves the title in its default color.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException exc) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getActivityIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is turned off and Up shown only when the "classic" theme is enabled;
            // setupActionBar then turns the title back on with this screen's title.
            ActionBarHelper.configureActionBar(actionBar, false, themeHelper.isThemeEnabled(this, "classic"));
            ActionBarHelper.setupActionBar(this, actionBar, themeIndex);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio95371_background_image);
        }
        view = findViewById(R.id.background_frosting);
        if (view != null) {
            // ARGB with alpha 0x7f, so the dark gray frosting is about half transparent over the
            // background image.
            view.setBackgroundColor(0x7f333333);
        }
        boolean isRotating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog marks this as a recreation of a screen
            // showing track info.
            isRotating = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null) {
                setNowPlayingText(nowPlayingText);
            }
            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its file, with maximum age 0 when recreating with track info and one day otherwise; a
        // plain playlist is built straight from the resource arrays and shown at once.
        if (! Audio95371_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95371_track_types,
                    R.array.Audio95371_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || isRotating ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio95371/playlist_529789_503402_95371")
                        .setResources(this, R.array.Audio95371_track_files, 
                                R.array.Audio95371_track_titles, R.array.Audio95371_track_descriptions,
                                R.array.Audio95371_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getSavedPlaylistMode())
                        .setRepeatMode(getSavedRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // While the manager is busy, its result arrives through the receiver registered in
            // onStart; on a first start the flags are worked out here, otherwise the restored
            // values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio95371_track_types,
                        R.array.Audio95371_track_files);
            }
            // A running expansion shows the refresh spinner, deferred until the menu exists if
            // need be.
            if (Audio95371_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items exist only for a valid position; the track info item needs a non-null item and the
        // ringtone item needs telephony.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, ((AdapterView.AdapterContextMenuInfo) menuInfo).position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (hasTelephony()) {
                menu.add(1, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, 
                        R.string.audio_context_menu_ringtone);
            }
            menu.add(2, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, 
                    R.string.audio_context_menu_notification_sound);
            menu.add(3, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, 
                    R.string.audio_context_menu_alarm_sound);
            menu.add(4, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0,
                    R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog ids: 0 is About, shown by ActionBarHelper.handleOptionsItem; 2 is the track
            // info; 3 is the progress dialog. The activity caches each and calls onPrepareDialog
            // each time it is shown, which is why removeDialog(3) is used to discard it.
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this));
                dialog = builder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new GettingTrackInfoCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets its intent when the menu is created.
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
            ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
            if (provider != null) {
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Stops the blink timer, cancels any fetch with interruption and drops the background
        // drawables.
        blinkTimer.stop();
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

    @Override
    protected void onListItemClick(ListView listView, View listItem, int position, long id) {
        playTrack(position);
        super.onListItemClick(listView, listItem, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuProcessed = false;
        switch (item.getItemId()) {
            // The shuffle cases leave menuProcessed false, so after setting the mode the item also
            // goes through ActionBarHelper and the superclass.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass()));
                }
                menuProcessed = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                menuProcessed = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                menuProcessed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    menuProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    menuProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    menuProcessed = true;
                }
                break;
            // Jumps to the service's current track only when the service plays this playlist and
            // is prepared; otherwise a toast says there is none.
            case R.id.goto_current_track: {
                if (isServicePlayingPlaylist() && audioService.isPrepared()) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuProcessed = true;
            }
            default:
                break;
        }
        // Unhandled items go to the shared About and Up handling, then to the superclass.
        if (!menuProcessed) {
            menuProcessed = ActionBarHelper.handleOptionsItem(this, item);
            if (!menuProcessed) {
                menuProcessed = super.onOptionsItemSelected(item);
            }
        }
        return menuProcessed;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The list position is saved on each pause for updateListAdapter to restore.
        saveListPosition();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections (title aside) is shown with its heading and divider only when
        // its text is non-empty, and hidden entirely otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scroller = (ScrollView) 
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll happens after the dialog is laid out.
                            scroller.post(new RestoreScrollRunnable(this, scroller));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item, choosing a task by the kind of item.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is asked for its status page unless its location matches the last
                // failure, in which case the dialog shows at once with title and description only.
                if (item.getTrackType().isLiveStream()) {
                    if (isNewMetadata(item.getLocation())) {
                        pendingItem = item;
                        StreamMetadataCallback listener = 
                                new StreamMetadataCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getLocation());
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback2 callback = 
                            new TrackInfoCallback2(this, item);
                    // An asset is opened as a file descriptor under the playlist's folder: folder
                    // "F" and location "t.mp3" give "F/t.mp3"; an empty folder leaves the location
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String urlString = item.getLocation();
                            String folder = playlist != null ? playlist.getFolder() : "Audio95371/playlist_529789_503402_95371";
                            if (folder != null && !"".equals(folder)) {
                                urlString = folder + "/" + urlString;
                            }
                            task.execute(getAssets().openFd(urlString));
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its location by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getLocation());
                    }
                }
            } else {
                // With no pending item, e.g. a progress dialog reshown without one, it is closed
                // and a toast says no info could be had.
                if (uiHandler != null) {
                    uiHandler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored shuffle and repeat modes each time the menu
        // opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlaylistMode playlistMode = getSavedPlaylistMode();
                menuItem = subMenu.findItem(playlistMode == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getSavedRepeatMode();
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
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a manager status of EXPANDED expands again,
        // SAVED loads the file with a maximum age of one day, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio95371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved list state is applied once and dropped so later resumes keep the user's
        // scroll.
        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also kept in the field, so onResume restores it if the activity resumes without being
        // recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        // Binds with flag value 1, which is Context.BIND_AUTO_CREATE, using the START action and
        // player type 0.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalteria.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        // Each receiver is registered only if it is not yet registered; onStop unregisters and
        // clears all three, so each start registers them once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalteria.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalteria.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalteria.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls in line with whatever the service is doing now.
        refreshNowPlaying();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && ! Audio95371_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; with seekBar null,
        // ProgressUpdater stops reposting.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    /** The connection to AudioCacheService: takes the service and selects this screen's cache file. */
    static final class CacheServiceConnection implements ServiceConnection {
        final Audio95371 activity;

        CacheServiceConnection(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the ServiceBinder and selects "Audio95371_cache.dat" in it.
            activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.cacheServiceConnected = true;
            activity.cacheService.selectAudio("Audio95371_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            activity.cacheServiceConnected = false;
        }
    }

    /** The connection to AudioService: takes the service and brings the screen and the service's playlist in line. */
    static final class AudioServiceConnection implements ServiceConnection {
        final Audio95371 activity;

        AudioServiceConnection(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service, refreshes the controls and starts blinking when playback is
            // paused.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.serviceConnected = true;
            activity.refreshNowPlaying();
            if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                activity.startCurrentTimeBlink();
            }
            // If the service holds a non-empty playlist that is this screen's, the screen adopts
            // the service's instance and adapter; if it holds none or an empty one, the screen's
            // playlist is handed over. A different non-empty playlist is left alone.
            if (activity.playlist != null && activity.audioService != null) {
                Playlist list = activity.audioService.getPlaylist();
                if (list != null && list.size() != 0) {
                    // Adopt the service's playlist when it is this screen's
                    if (activity.playlist.isSamePlaylist(list)) {
                        activity.playlist = list;
                        activity.audioService.syncPlaylist();
                        activity.audioService.setAutoResume(autoResumeEnabled);
                        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                    activity.audioService.setAutoResume(autoResumeEnabled);
                }
            }
            activity.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            activity.serviceConnected = false;
        }
    }

    /** Moves the seek bar and the current time with the playback position, once a second while playing. */
    static final class ProgressUpdater implements Runnable {
        final Audio95371 activity;

        ProgressUpdater(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Updates the bar and time from the service's position and reposts itself after 1000
            // ms while the service is playing; the loop ends when playback stops or onStop clears
            // the seek bar.
            if (activity.audioService != null) {
                if (activity.seekBar != null) {
                    int position = activity.audioService.getCurrentPosition();
                    if (position != -1) {
                        activity.seekBar.setProgress(position);
                        activity.setElapsedTime(TimeFormatter.format(position));
                    } else {
                        activity.seekBar.setProgress(position);
                        activity.setElapsedTime("0:00");
                    }
                    if (activity.audioService.isPlaying()) {
                        activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                    }
                }
            }
        }
    }

    /** Seeks the service to where the user drags the seek bar. */
    static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Audio95371 activity;

        SeekBarListener(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count; the service seeks only when it plays this playlist, but the
            // time label follows the drag either way.
            if (fromUser && activity.audioService != null) {
                if (activity.isServicePlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setElapsedTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Blinks the current time while playback is paused: shows or hides it on each run. */
    static final class CurrentTimeBlinkTask implements Runnable {
        final Audio95371 activity;

        CurrentTimeBlinkTask(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Each run flips the visibility; how often it runs is up to the RepeatingTimer.
            if (activity.currentTimeView != null) {
                if (activity.showTimeOnBlink) {
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    activity.currentTimeView.setVisibility(View.INVISIBLE);
                }
                activity.showTimeOnBlink = !activity.showTimeOnBlink;
            }
        }
    }

    /** Shows the track info dialog for a stream, on the main thread, once its stats are in. */
    static final class TrackInfoReadyRunnable implements Runnable {
        final Audio95371 activity;
        final AudioItem item;
        final TrackInfo2 info;

        TrackInfoReadyRunnable(Audio95371 activity, AudioItem item, TrackInfo2 info) {
            this.activity = activity;
            this.item = item;
            this.info = info;
        }

        @Override
        public final void run() {
            // Discards the progress dialog, stores the info, and sets showingTrackInfo before
            // showDialog(2) so onPrepareDialog fills the dialog.
            activity.removeDialog(3);
            activity.applyTrackInfo(item, info);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** The OK button of the track info dialog: the dialog is no longer showing. */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Audio95371 activity;

        TrackInfoOkListener(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // Clearing the flag stops onPrepareDialog and onSaveInstanceState treating the dialog
            // as open.
            activity.showingTrackInfo = false;
        }
    }

    /** Cancelling the track info dialog: the dialog is no longer showing. */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Audio95371 activity;

        TrackInfoCancelListener(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            activity.showingTrackInfo = false;
        }
    }

    /** Cancelling the "getting track info" dialog: cancels the running track-info task. */
    static final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Audio95371 activity;

        GettingTrackInfoCancelListener(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            // Does nothing when no task is running; otherwise cancels it with interruption,
            // forgets the item and discards the progress dialog.
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }
    }

    /** Scrolls the track info dialog back to where it was. */
    static final class RestoreScrollRunnable implements Runnable {
        final Audio95371 activity;
        final ScrollView scrollView;

        RestoreScrollRunnable(Audio95371 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public final void run() {
            // Returns the dialog's scroll view to the offset saved before recreation, or 0 for
            // fresh info.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /** Receives a live stream's stats for the track info; keeps the page a server could not be read from. */
    static final class StreamMetadataCallback implements LoadCallback {
        final Audio95371 activity;
        final AudioItem item;

        StreamMetadataCallback(Audio95371 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo2 trackInfo) {
            // Hands the stats to showTrackInfo, which posts the dialog to the main thread.
            activity.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only the two status-page errors record the URL, so isNewMetadata skips that stream
            // next time; other error codes change nothing.
            switch (code) {
                case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
                case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                    activity.lastBadHtml = url;
                    break;
                default:
                    break;
            }
        }
    }

    /** Receives the tags of an asset or a file for the track info and shows the dialog. */
    static final class TrackInfoCallback2 implements TrackInfoCallback3 {
        final Audio95371 activity;
        final AudioItem item;

        TrackInfoCallback2(Audio95371 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Discards the progress dialog and fills the dialog fields from the tags; null info
            // gives empty artist, album and year, which hides those sections.
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.getTitle();
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.getArtist();
                activity.trackInfoAlbum = trackInfo.getAlbum();
                activity.trackInfoYear = trackInfo.getYear();
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }
    }

    /** Shows the track info dialog without tags, when the asset could not be opened. */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio95371 activity;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio95371 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as tags that could not be read: title and description only.
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** Closes the "getting track info" dialog and says the track info could not be had. */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio95371 activity;

        NoTrackInfoRunnable(Audio95371 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog and tells the user the track info could not be had.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    static class AudioServiceReceiver extends BroadcastReceiver
    {
        final Audio95371 activity;

        AudioServiceReceiver(Audio95371 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (activity.isServicePlayingPlaylist())
            {
                if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state extra is a PlaybackState constant name.
                    String state = intent.getStringExtra("com.dalteria.songs.extra.STATE");
                    intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state))
                    {
                        // Preparing shows the new track's text and the pause button, stops the
                        // blink and resets progress to 0:00.
                        case Preparing:
                        {
                            if (activity.audioService != null)
                            {
                                activity.setNowPlayingText(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            activity.stopCurrentTimeBlink();

                            if (activity.seekBar != null)
                            {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setElapsedTime("0:00");
                            break;
                        }
                        // Playing refreshes everything, which also starts the progress loop.
                        case Playing:
                        {
                            activity.refreshNowPlaying();
                            activity.updatePlayPauseButtons(true);
                            activity.stopCurrentTimeBlink();
                            break;
                        }
                        case Paused:
                        {
                            activity.updatePlayPauseButtons(false);
                            activity.startCurrentTimeBlink();
                            break;
                        }
                        // Stopped resets progress and clears the title text, unless it already
                        // shows the "no track" text.
                        case Stopped:
                        {
                            activity.resetProgress();
                            activity.updatePlayPauseButtons(false);
                            activity.stopCurrentTimeBlink();

                            if (activity.nowPlayingText != null)
                            {
                                if (!(activity.nowPlayingText.equals(activity.getString(R.string.no_track))))
                                {
                                    activity.setNowPlayingText("");
                                }
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // The rows are redrawn after every state change.
                    BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (activity.seekBar != null)
                    {
                        // A seek reported by the service moves the bar and time; a missing extra
                        // gives 0.
                        int seekPosition = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setElapsedTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string; while stopped, any other text is
                    // blanked unless "no track" is already showing, so a stopped player shows
                    // either "no track" or nothing.
                    if (text == null || text.length() == 0)
                    {
                        text = activity.getString(R.string.no_track);
                    }
                    else if (activity.audioService != null
                            && activity.audioService.getPlaybackState() == PlaybackState.Stopped
                            && activity.nowPlayingText != null
                            && !(activity.nowPlayingText.equals(activity.getString(R.string.no_track))))
                    {
                        text ="";
                    }
                    activity.setNowPlayingText(text);
                }
                else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes.
                }
                else if ("com.dalteria.songs.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the track title.
                    String errorMessage = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        activity.setNowPlayingText(errorMessage);
                    }
                }
            }
        }
    }

    static class SetRingtoneReceiver extends BroadcastReceiver
    {
        final Audio95371 activity;

        SetRingtoneReceiver(Audio95371 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No action needed.
            }
            else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action))
            {
                // No action needed.
            }
        }
    }

    static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        final Audio95371 activity;

        PlaylistManagerReceiver(Audio95371 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean update = true;
                // The service playlist is replaced at the end only when the service is bound and
                // holds no playlist or this same playlist.
                if (activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
                {
                    update = false;
                }

                // The stored modes are read first and override the modes saved with the loaded
                // playlist.
                RepeatMode savedRepeatMode = activity.getSavedRepeatMode();
                PlaylistMode savedPlaylistMode = activity.getSavedPlaylistMode();

                // The manager leaves its result in its static current playlist; a null result
                // changes nothing.
                Playlist playlist = Audio95371_PlaylistManager.getCurrentPlaylist();
                if ((playlist != null))
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(savedRepeatMode);
                    activity.playlist.setPlaylistMode(savedPlaylistMode);

                    // The screen's list and indicators follow the new playlist, which is then
                    // saved back to the file.
                    activity.updateServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());

                    activity.updateModeIndicators();
                    activity.savePlaylist();

                    if (update)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }

                    // Refreshes the controls and resumes blinking when the service is paused on
                    // this playlist.
                    activity.refreshNowPlaying();

                    if (activity.audioService != null)
                    {
                        if (activity.isServicePlayingPlaylist())
                        {
                            if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
                            {
                                activity.startCurrentTimeBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist means building it again from the resource arrays.
                activity.expandPlaylist();
            }
            else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, except no save is started, since the expand request asked the
                // manager to save after expanding; the spinner is hidden even when the result is
                // null.
                boolean update = true;
                if (activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
                {
                    update = false;
                }

                RepeatMode savedRepeatMode = activity.getSavedRepeatMode();
                PlaylistMode savedPlaylistMode = activity.getSavedPlaylistMode();

                Playlist playlist = Audio95371_PlaylistManager.getCurrentPlaylist();
                if ((playlist != null))
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(savedRepeatMode);
                    activity.playlist.setPlaylistMode(savedPlaylistMode);

                    activity.updateServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());

                    activity.updateModeIndicators();

                    if (update)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
                }

                activity.hideRefreshProgress();
            }
            else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING needs the
                // spinner hidden, other errors are ignored.
                String status = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    static class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Audio95371 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
