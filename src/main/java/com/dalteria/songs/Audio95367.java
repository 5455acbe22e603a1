/*
 * Shows one playlist of audio tracks from the app's resources in a list with play controls, and
 * drives an AudioService by sending it action intents; the service is bound in onStart and unbound
 * in onStop. The playlist comes from Audio95367_PlaylistManager, a service asked to load, expand
 * from resource arrays or save it. The Playlist object itself passes through the manager's static
 * current-playlist slot, and results come back as broadcasts that PlaylistManagerReceiver turns
 * into adapter, service and indicator updates. AudioServiceReceiver keeps the title, seek bar,
 * time text and play/pause buttons in step with playback broadcasts, but only while the service
 * holds this activity's playlist. Shuffle and repeat modes live in a named SharedPreferences file,
 * the list scroll position in the activity's own preferences, and dialog and track-info state in
 * the instance-state bundle.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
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
import android.view.View.OnClickListener;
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
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicator boxes,
 * and dispatches on view id in onClick. Many view fields are looked up lazily and some are reset
 * in onStop, so code that reads them must tolerate null.
 */
public class Audio95367 extends SherlockListActivity implements OnClickListener
{
    /**
     * Keys for the activity's own preferences (getPreferences), written by saveListPosition;
     * updateListAdapter reads the index and top offset back to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_TOP_KEY = "listTop";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    static boolean autoResumeEnabled = true;

    /**
     * Shared across instances; onCreate asks it whether the "classic" theme is enabled when it
     * configures the action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Minus one means not yet resolved; onCreate then fills it from
     * ActionBarHelper.getActivityIndex. It is passed on for action bar styling and for the app
     * title used in share text.
     */
    int themeId = -1;
    
	/**
	 * Name of the shared preferences file that stores the shuffle and repeat modes as enum names.
	 * It is separate from the activity-private preferences that hold the list position, so the two
	 * sets are read and written independently.
	 */
	private static final String PREFERENCES_NAME = "com.dalteria.songs.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Instance-state bundle keys for the status text, the deferred refresh spinner flag, whether
	 * the refresh item is offered, and whether the playlist can be expanded from resources.
	 * onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids for showDialog. onCreateDialog builds each dialog once per id;
	 * onPrepareDialog refills the track-info dialog and starts the fetch for the getting-info
	 * dialog each time one is shown.
	 */
	private static final int ABOUT_DIALOG = 0;
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_INFO_DIALOG = 3;


    // Reused for all status messages.
    private Toast toast = null;

    /**
     * Cached seek bar. updatePlaybackUi and resetSeekBar look it up again and onStop clears it, so
     * the position broadcast only moves the bar after one of those has run.
     */
    SeekBar seekBar;
    /**
     * bindRequested stops onStart from binding twice before a connection arrives. onStop unbinds
     * when either flag is set and clears both, so the next onStart binds again.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Feature switches that decide which context menu entries are added and whether a chosen entry
	 * does anything.
	 */
	private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    boolean showTimeOnBlink = false;

    /**
     * Used to post track-info results and errors to the main thread's message queue, where the
     * dialog work runs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Cached title view. playTrack and onStop null it, which makes the next updatePlaybackUi
     * rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;

    private ServiceConnection audioConnection = new PlayerServiceConnection(this); 
    AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no-track string by the playback receiver.
     */
    String statusText;

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    boolean cacheServiceConnected;
    /**
     * The bound cache service, or null. Cache actions call it directly when it is present;
     * otherwise they start AudioCacheService with an intent that carries the track location.
     */
    AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    Playlist playlist;
    AudioCache audioCache;

    /**
     * Blinks the current time while playback is paused. It is started by the Paused state and by
     * the loaded-playlist path, and stopped by stopTimeBlink and onDestroy.
     */
    RepeatingTimer blinkTimer = new RepeatingTimer(new BlinkTask(this));
    /**
     * True when the resource arrays allow the playlist to be built from them. It decides whether
     * onRestart reloads or re-expands the playlist and whether onStop asks the manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * When set, updateListAdapter starts track 0 once the adapter is bound and then clears the
     * flag; onCreate resets it to false.
     */
    boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * List view state captured in onRestoreInstanceState and held until onResume applies it once;
     * onResume then clears it.
     */
    private Parcelable listState;
    /**
     * The action bar refresh item. It is null when onCreateOptionsMenu removed it or the menu is
     * not built yet. The progress spinner is shown as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu shows the
     * spinner then, and hideProgressIndicator clears the flag.
     */
    private boolean showProgressOnRefresh;
    private boolean canRefreshPlaylist;
    /**
     * Added to list positions to get playlist indices, and subtracted when the list is scrolled to
     * the current track.
     */
    private int playlistOffset;

    /**
     * showingTrackInfo is true while the track-info dialog is up; pendingTrackItem is the item
     * whose info is being fetched. Both are saved in the bundle so a recreated activity knows info
     * was in progress.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;

    /**
     * Text for the sections of the track-info dialog; a null or empty value hides its section.
     * trackInfoScrollY is the description scroll offset carried across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private View trackInfoView;
    private CacheStatusTask cacheStatusTask;

    /**
     * The running info fetch. onDestroy cancels it with interruption, and it is cleared when a
     * result is delivered.
     */
    TrackInfoTask infoTask;
    /**
     * A stream location equal to this value is not fetched again; isNewHtml compares against it.
     * The value is saved and restored through the bundle.
     */
    volatile String lastBadHtml;

    static String formatTime(int seconds)
    {
        return TimeFormatter.format(seconds);
    }

    /**
     * Builds the status line for one item. A non-empty title gets a bracketed list of whichever of
     * artist, album and year are present, joined by comma and space, then the location if the item
     * shows it. With no title the location stands alone, with no metadata. Examples: title "Song",
     * artist "A", year "1999", no album gives "Song (A, 1999)"; year only gives "Song (1999)". A
     * null item, or nothing to show, gives an empty string rather than the listening-to phrase.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
        	trackTitle = item.getTitle();
        	
        	// A null or empty title falls back to the location and skips the metadata branch
        	// entirely.
        	if (trackTitle == null || trackTitle.length() <= 0)
        	{
        		trackTitle = item.getLocation();
        		if (trackTitle == null || trackTitle.length() <= 0)
        			trackTitle = "";
        	}
        	else
        	{
	            String artist = item.getArtist();
	            String album = item.getAlbum();
	            String year = item.getYear();
	
	            boolean hasArtist = (artist != null && artist.length() > 0);
	            boolean hasAlbum = (album != null && album.length() > 0);
	            boolean hasYear = (year != null && year.length() > 0);
	
	            // The nested checks put a comma only between parts that exist, so no leading or
	            // trailing separator appears.
	            if (hasArtist || hasAlbum || hasYear)
	            {
	                trackTitle += " (";
	
	                if (hasArtist)
	                {
	                    trackTitle += artist;
	
	                    if (hasAlbum)
	                    {
	                        trackTitle += ", " + album;
	
	                        if (hasYear)
	                        {
	                            trackTitle += ", " + year;
	                        }
	                    }
	                    else
	                    {
	                        if (hasYear)
	                        {
	                            trackTitle += ", " + year;
	                        }
	                    }
	                }
	                else
	                {
	                    if (hasAlbum)
	                    {
	                        trackTitle += album;
	
	                        if (hasYear)
	                        {
	                            trackTitle += ", " + year;
	                        }
	                    }
	                    else
	                    {
	                        if (hasYear)
	                        {
	                            trackTitle += year;
	                        }
	                    }
	                }
	
	                trackTitle += ")";
	            }
	            
	            // The location follows a single space even after the bracketed metadata, e.g.
	            // "Song (A) " followed by the location.
	            if (item.showsLocation())
	            {
	            	if (trackTitle.length() > 0)
	            		trackTitle += " ";
	            	
	            	trackTitle += item.getLocation();
	            }
        	}
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Checks run in this order: external storage mounted, a playlist loaded, a valid index, the
     * item not a live stream, and telephony present when the type is ringtone. Each failure shows
     * a long toast. On success the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService. type must be one of the three RingtoneManager types, because
     * getTypeLabel throws for any other.
     */
    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                // An out-of-range position leaves audioItem null, which reports that the selected
                // item could not be fetched.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    // We can only set ringtones that are files. Do not allow the
                    // user to try setting a ringtone from a stream.
                    if (audioItem.getTrackType().isLiveStream())
                    {
                        Toast.makeText(Audio95367.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio95367.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio95367.this, SetRingtoneService.class);
                        intent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio95367.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio95367.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio95367.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge is the oldest
     * saved copy it should accept, in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalteria.songs.Audio95367.PlaylistManager.action.LOAD",
        		null, this, Audio95367_PlaylistManager.class);

        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", "Audio95367_playlist.json");
        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Binds the current playlist to the list. An existing adapter is reused and given the new
     * playlist rather than replaced. The list then scrolls to the position saveListPosition
     * stored. A null listView skips everything, autoplay included.
     */
    private void updateListAdapter(ListView listView)
    {
        // Create or update the list adapter and restore the list position.
        if (listView != null)
        {
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio95367));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                // Defaults of zero scroll to the first row with no offset when nothing was saved.
                int selection = prefs.getInt(LIST_INDEX_KEY, 0);
                int top = prefs.getInt(LIST_TOP_KEY, 0);

                getListView().setSelectionFromTop(selection, top);
            }

            // Start the first track if the service is idle, or paused on another playlist.
            //
            if (autoPlayPending && playlist != null && audioService != null)
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	// True when the service holds this same playlist. Example: a service paused on
            	// this list means no autoplay; a service paused on another list, or stopped, makes
            	// track 0 start.
            	boolean playing = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);

                // Only do this once, when the adapter is first set up.
            	//
            	autoPlayPending = false;
            }
        }
    }

    /**
     * Fills the track-info fields for a stream. With no result, or the shared empty result, only
     * the item title shows. Otherwise the title gets two line separators and the current song
     * title, and the server section lists online or offline (any nonzero status counts as online),
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always blanked so their sections hide.
     */
    void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 result)
    {
        // The empty check compares references, so it matches only the instance TrackInfo2.empty()
        // returns.
        if (result == null || result == TrackInfo2.empty())
        {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        else
        {
            String lineSep = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.getTitle() + lineSep + lineSep + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.getTitle();
            }

            int serverStatus;

            if (result.getStatus() != 0)
            {
                serverStatus = R.string.metadata_status_online;
            }
            else
            {
                serverStatus = R.string.metadata_status_offline;
            }

            trackInfoShoutcast = getString(serverStatus);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners());
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.getPeakListeners());
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.getMaxListeners());
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, result.getBitrate());
        }

        trackInfoYear = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";

        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Clears the in-flight state first, so a later save does not record a finished request, then
     * posts ShowStreamInfoTask to present the result.
     */
    void deliverTrackInfo(AudioItem audioItem, TrackInfo2 result)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
            uiHandler.post(new ShowStreamInfoTask(this, audioItem, result));
    }

    /**
     * Any mode other than SHUFFLE, unknown ones included, shows the off icon; a missing indicator
     * view is skipped.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            Drawable drawable;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    break;
                case SHUFFLE:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    break;
            }

            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Applies a mode to the displayed playlist and to the service's playlist, then updates the
     * icon, stores the mode name and shows the toast. The displayed list is shuffled first for a
     * reason: when the service holds a list whose order already matches it, as when both are the
     * same object, the second shuffle is skipped and the two keep one order. A null or empty
     * toastString, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(PlaylistMode shuffleMode, String toastString)
    {
        Playlist listToShuffle = null;

        // Apply the mode to the displayed playlist, reshuffling it if needed.
        //
        if (playlist != null)
        {
            listToShuffle = playlist;

            playlist.setPlaylistMode(shuffleMode);

            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            // This local shadows the playlist field; from here on, playlist means the service's
            // list.
            Playlist playlist = audioService.getPlaylist();
            
            // If the streaming service is using the same playlist, only change its mode and do not
            // reshuffle it.
            //
            if (playlist != null)
            {
                playlist.setPlaylistMode(shuffleMode);

                boolean shuffledAlready = false;

                if (shuffleMode == PlaylistMode.SHUFFLE && listToShuffle != null)
                {
                    if (playlist.hasSameOrder(listToShuffle))
                    {
                        shuffledAlready = true;
                    }
                }

                if (shuffleMode == PlaylistMode.SHUFFLE && !shuffledAlready)
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save it in shared preferences.
        //
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes to disk before returning, so the stored mode is in place when the
                // method goes on.
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            Drawable drawable;

            switch (repeatMode)
            {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    break;
            }

            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Repeat is set both on the service itself and on the displayed playlist; unlike shuffle there
     * is nothing to reorder. The new mode is then shown, stored under REPEAT_MODE_KEY and
     * announced.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastString)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

    	if (playlist != null)
    		playlist.setRepeatMode(repeatMode);
    		
        updateRepeatIndicator(repeatMode);

        // Save it in shared preferences.
        //
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise the play button shows. When both views are found, exactly one of them is visible.
     * Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playerPlaying = (playing && isPlayingPlaylist());

        ImageButton button = playButton;

        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }

        if (button != null)
        {
            if (playerPlaying)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(View.VISIBLE);
        }

        button = pauseButton;

        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null)
        {
            if (playerPlaying)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the URI to;
     * a null or empty URI gives false.
     */
    boolean isFileCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null location counts as not new; any other value that differs from lastBadHtml is new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Makes trackIndex current in the displayed playlist. If the service is known, it gets this
     * playlist with auto-resume off, and playback starts through a play intent that carries the
     * index. Without a service only the current index changes. trackIndex indexes both the
     * playlist and the adapter, so the two must line up.
     */
    void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);

        if (item != null)
        {
            if (audioService != null)
            {
                // Hand the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoResume(false);

                // Start the audio service playing.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalteria.songs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view forces the next updatePlaybackUi to write the new
                // track's title.
                trackTitleView = null;

	            // When no connection is up, this binds with the same intent and sets bindRequested
	            // so onStart does not bind again; with a live connection the UI is refreshed at
	            // once.
	            if (!serviceConnected)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Gives the service a newly loaded playlist, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Acts only when both the service and the new playlist exist. If the service already holds
        // a list equal to the displayed one, only the playback state is copied over. If it holds a
        // different playlist altogether, the method returns and the service is left untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Finds the service's current track in the new list. The stored index is
                    // trusted only when the item at it is the one the service is playing;
                    // otherwise the item is searched for by identity, then by location. Example:
                    // the service is on index 3 and the reloaded list has that track at 5, so the
                    // new list's current index becomes 5. If the track is not found the index
                    // stays -1, which is invalid, so the new list keeps its own current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfLocation(currentItem.getLocation());
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Carries the service's playback state into the new list before the list is handed
                // over.
                newPlaylist.setPlayerState(audioService.getPlaybackState());
            }

            // A service that had no playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio95367.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    private TextView timeTotalView;

    TextView timeCurrentView;

    /**
     * Looks the view up on first use and caches it; a missing view is ignored.
     */
    private void setTotalTimeText(String text)
    {
        TextView tView = timeTotalView;

        if (tView == null)
        {
            tView = (TextView) findViewById(R.id.time_total);
            timeTotalView = tView;
        }

        if (tView != null)
        {
            tView.setText(text);
        }
    }

    final void setCurrentTimeText(String text)
    {
        TextView tView = timeCurrentView;

        if (tView == null)
        {
            tView = (TextView) findViewById(R.id.time_current);
            timeCurrentView = tView;
        }

        if (tView != null)
        {
            tView.setText(text);
        }
    }

    /**
     * Starts rebuilding the playlist from the resource arrays. A Playlist built with the folder,
     * the stored modes and this class as owner becomes the manager's current playlist before the
     * EXPAND intent goes out, since the intent carries only resource ids and the file name. The
     * manager is told to save after expanding. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * hides the spinner shown here. A null build shows a toast and rebinds the adapter to the
     * existing playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.dalteria.songs.Audio95367.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Audio95367_PlaylistManager.class);

        Playlist listToExpand = new PlaylistBuilder(this)
        	.setFolder("Audio95367/playlist_529789_503402_95367")
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlaylistMode(getPlaylistMode())
        	.setRepeatMode(getRepeatMode())
        	.setOwner(getClass().getName())
        	.build();
        
        if (listToExpand != null)
        {
        	Audio95367_PlaylistManager.setCurrentPlaylist(listToExpand);

	        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95367_track_files);
	        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95367_track_titles);
	        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95367_track_descriptions);
	        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95367_track_types);
	        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", "Audio95367_playlist.json");
	        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
	        startService(intent);
	
            showProgressIndicator();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the receiver's
     * no-track comparisons and the saved state still see it.
     */
    final void setTrackTitle(String text)
    {
    	statusText = text;
    	
        TextView tView = trackTitleView;

        if (tView == null)
        {
            tView = (TextView) findViewById(R.id.track_title);
            trackTitleView = tView;
        }

        if (tView != null)
        {
            tView.setText(text);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf throws on an unknown name rather
     * than returning null, so the playlist, service and OFF fallbacks apply only when no
     * preferences object comes back.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
            	repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Follows the same rules as getRepeatMode, with SEQUENTIAL as the default and as the last
     * fallback.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            shuffleMode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge, the pair
     * setSelectionFromTop takes back. Example: row 4 first visible with its top 20 pixels above
     * the list gives (4, -20), which restores the same scroll. With no rows the offset is 0. The
     * playlist's player state and current index are stored too when a playlist exists.
     */
    private void saveListPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View item = getListView().getChildAt(0);
        int top = (item == null) ? 0 : item.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
		    Editor edit = prefs.edit();

		    if (edit != null)
		    {
		        edit.putInt(LIST_INDEX_KEY, index);
		        edit.putInt(LIST_TOP_KEY, top);
		        
		        if (playlist != null)
		        {
			        edit.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
			        edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
		        }
		        
		        edit.commit();
		    }
		}
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped. Many paths use it to choose between driving the service and changing only the local
     * list.
     */
    final boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Shows the current time again after it was blinking.
    private void stopTimeBlink()
    {
        // Needs both the timer and the view; the view is made visible because a blink may have
        // left it hidden.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * A device that reports any phone type other than none has telephony. A null TelephonyManager
	 * also counts as having it, so the ringtone entry stays offered.
	 */
	private boolean hasTelephony()
    {
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Builds a plain-text ACTION_SEND intent. When the service is prepared, its now-playing text
	 * is used (unless it is the no-track string), plus the current item's location when that item
	 * shows it. Otherwise the displayed playlist's current item is described. An empty result
	 * becomes the listening-to phrase with the app title. The service branch is chosen whenever
	 * the service is prepared, whichever playlist it holds.
	 */
	private Intent buildShareIntent()
    {
	    String status = "";

	    if (audioService != null && audioService.isPrepared())
	    {
	        String trackTitle = audioService.getNowPlayingText();

	        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
	            status = getString(R.string.listening_to, trackTitle);

	        AudioItem audioItem = audioService.getCurrentItem();

	        if (audioItem != null && audioItem.showsLocation())
	        {
	        	if (status.length() > 0)
	        		status += " ";
	        	
	        	status += audioItem.getLocation();
	        }
	    }
	    else
	    {
	        if (playlist != null && playlist.getCurrentIndex() != -1)
	        {
	            status = buildNowPlayingText(playlist.getCurrentItem());
	        }
	    }

        // If status is empty, nothing is playing or no track is selected.
        if (status.length() == 0)
            status = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));

	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, status);
	    return intent;
    }

	/**
	 * Swaps the refresh item for an indeterminate spinner. If the menu does not exist yet, the
	 * request is remembered and onCreateOptionsMenu shows the spinner later.
	 */
	private void showProgressIndicator()
	{
	    if (refreshItem != null)
	    {
	        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        showProgressOnRefresh = false;
	    }
	    else
	        showProgressOnRefresh = true;
	}

    /**
     * Zeroes the seek bar and the current time, looking the bar up again if the cached one was
     * cleared.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Also drops any deferred request, so a later menu rebuild does not bring the spinner back.
     */
    final void hideProgressIndicator()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        showProgressOnRefresh = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up
     * afresh on each call and cached. It is enabled only when the service holds this playlist;
     * otherwise it is disabled and nothing else changes. Positions and durations are treated as
     * seconds, and -1 means unknown and shows as 0:00. Before the service is prepared, the bar
     * sits at 0.
     */
    final void updatePlaybackUi()
    {
        SeekBar progressBar = (SeekBar)findViewById(R.id.seekbar);

        seekBar = progressBar;

        if (progressBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The title view is reset in onStop() and playTrack().
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seconds = audioService.getCurrentPosition();

                    if (seconds != -1)
                    {
                        progressBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seconds = audioService.getDuration();

                    if (seconds != -1)
                        setTotalTimeText(TimeFormatter.format(seconds));
                    else
                        setTotalTimeText("0:00");

                    // While playing, progressUpdater is scheduled one second later on the bar's
                    // queue to move the display on.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // A new SeekListener is attached on every refresh and replaces the previous one.
                progressBar.setOnSeekBarChangeListener(new SeekListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
            }
        }
    }

    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * The manager receives the Playlist object through its static slot, so setCurrentPlaylist must
     * run before the SAVE intent starts; the intent names only the file.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.dalteria.songs.Audio95367.PlaylistManager.action.SAVE",
        		null, this, Audio95367_PlaylistManager.class);

        intent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", "Audio95367_playlist.json");

        // Hand the current playlist to the manager before saving.
        Audio95367_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Starts the current time blinking.
    void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes; used after a new playlist arrives.
     */
    void updateIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper runs before super, which finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
    	LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Routes clicks by view id. Play, pause and stop act only when the service reference
        // exists. Prev and next move the displayed list's selection instead when the service is on
        // another playlist.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Hand the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    // Start the audio service playing.
                    int playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.dalteria.songs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", playerType);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service plays this list, it steps tracks itself. Otherwise only the local
                // current index moves, and the rows are redrawn so the highlight follows.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(AdvanceReason.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between the two modes; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                PlaylistMode shuffleMode = getPlaylistMode();

                if (shuffleMode == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action. Positions
     * are shifted by playlistOffset into playlist indices. Known groups return true even when a
     * feature switch made them do nothing; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean returnValue;
        int position = item.getItemId();

        if (position != -1)
        {
        	position += playlistOffset;
        	
            switch (item.getGroupId())
            {
                case 1: // Ringtone
                    if (ringtoneEnabled)
                    {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled)
                    {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled)
                    {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // Share
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String status = buildNowPlayingText(audioItem);

                                if (status.length() == 0)
                                    status = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else
                            {
                                Toast.makeText(Audio95367.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio95367.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // fetch for pendingTrackItem, so the field must be set before showDialog.
                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();

                            pendingTrackItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                }
                break;
	            // Download applies only to cacheable items that are not live streams. The bound
	            // cache service is called directly; otherwise an intent starts AudioCacheService
	            // with the location and the autoplay choice, true here and false for a plain
	            // download.
	            case 11: // Download and play
	            {
	                if (playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);

	                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
	                    {
	                    	if (cacheService != null)
	                        {
                    			cacheService.startDownload(audioItem.getLocation(), false, true);
	                        }
	                        else
	                        {
	                            Intent intent = new Intent("com.dalteria.songs.AudioCache.action.DOWNLOAD",
		                			null, getApplicationContext(), AudioCacheService.class);

                    			intent.putExtra("com.dalteria.songs.extra.FROM_URI", audioItem.getLocation());
                    			intent.putExtra("com.dalteria.songs.extra.AUTOPLAY", true);
	                            startService(intent);
	                        }
	                    }
	                }
	            }
	            break;
	            case 12: // Download
	            {
	                if (playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);

	                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
	                    {
	                    	if (cacheService != null)
	                        {
                    			cacheService.startDownload(audioItem.getLocation(), false, false);
	                        }
	                        else
	                        {
	                            Intent intent = new Intent("com.dalteria.songs.AudioCache.action.DOWNLOAD",
		                			null, getApplicationContext(), AudioCacheService.class);

                    			intent.putExtra("com.dalteria.songs.extra.FROM_URI", audioItem.getLocation());
                    			intent.putExtra("com.dalteria.songs.extra.AUTOPLAY", false);
	                            startService(intent);
	                        }
	                    }
	                }
	            }
	            break;
	            // Cancel needs the bound cache service; without it nothing happens.
	            case 13: // Cancel download
	            {
	                if (playlist != null && cacheService != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);
	
	                    if (audioItem != null)
	                    	cacheService.cancelDownload(audioItem.getLocation());
	                }
	            }
	            break;
                // Play and resume both start playback through playTrack.
                case 14: // Play
                    playTrack(position);
                    break;
	            case 15: // Resume
	            {
	                playTrack(position);
	            }
	            break;
                // Pause and stop act only when the row is the service's current track on this same
                // playlist; auto-resume is turned off first.
                case 16: // Pause
                {
                    if (audioService != null && playlist != null)
                    {
                    	Playlist servicePlaylist = audioService.getPlaylist();
                    	
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
	            case 17: // Stop
	            {
	                if (audioService != null && playlist != null)
	                {
	                	Playlist servicePlaylist = audioService.getPlaylist();
	                	
	                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
	                    {
	                        audioService.syncPlaylist();
	                        audioService.setAutoResume(false);

	                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                        startService(intent);
	                    }
	                }
	            }
	            break;
                // For the service's current track, this seeks to 0 and resets the cached position.
                // For any other row only the cached position is reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                case 18: // Reset cache status
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemPosition(playlist.getItemLocation(position), 0);

							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemPosition(playlist.getItemLocation(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
	            // Deletes the cached file either directly or through a DELETE intent, the same
	            // split as for download.
	            case 19: // Delete from cache
	            {
	                if (playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);

	                    if (audioItem != null)
	                    {
	                    	if (cacheService != null)
	                        {
                    			cacheService.deleteItem(audioItem.getLocation());
	                        }
	                        else
	                        {
	                            Intent intent = new Intent("com.dalteria.songs.AudioCache.action.DELETE",
		                			null, getApplicationContext(), AudioCacheService.class);

                    			intent.putExtra("com.dalteria.songs.extra.FROM_URI", audioItem.getLocation());
	                            startService(intent);
	                        }
	                    }
	                }
	            }
	            break;
				default:
                    returnValue = super.onContextItemSelected(item);
                    return returnValue;
            }

            returnValue = true;
        }
        else
        {
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires listeners and the action bar, and restores dialog and
        // track-info state from the bundle. It then picks how the playlist arrives: the manager
        // loads it asynchronously when it can be expanded, it is built directly from resources
        // when it cannot, or a load or expansion the manager already has running is left to
        // finish.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the music controls.
        ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);

        if (controlView != null)
        {
            controlView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the controls layout gives its root instead of replacing it.
            controlView.setInflatedId(View.NO_ID);
            View inflatedView = controlView.inflate();

            if (inflatedView == null)
            {
                controlView.setVisibility(View.GONE);
            }
            else
            {
                TextView tView = (TextView)inflatedView.findViewById(R.id.track_title);

                if (tView != null)
                {
                    try
                    {
                        // If the colour string does not parse, the default colour stays.
                        tView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // Keep the default color.
                    }
                }
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        View indicator = findViewById(R.id.indicator_shuffle_box);

        if (indicator != null)
            indicator.setOnClickListener(this);

        indicator = findViewById(R.id.indicator_repeat_box);

        if (indicator != null)
            indicator.setOnClickListener(this);

		if (themeId == -1)
		    themeId = ActionBarHelper.getActivityIndex(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
	        ActionBarHelper.configureActionBar(actionBar, false, themeHelper.isThemeEnabled(this, "classic"));
	        ActionBarHelper.setupActionBar(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu with adapter menu info.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio95367_background_image);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
        	frostingView.setBackgroundColor(0x7f333333);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            String logMessage = "got mLastBad7Html: " + lastBadHtml;

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // Track info counts as in progress if a fetch item was saved or the dialog was
            // showing.
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            	setTrackTitle(statusText);

            showProgressOnRefresh = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            canRefreshPlaylist = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        autoPlayPending = false;

        // Check whether the playlist manager has a playlist.
        if (!Audio95367_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check whether a fresh one can be made from the resources.
            boolean allInfoPresent = Playlist.isExpandable(this,
                R.array.Audio95367_track_types, R.array.Audio95367_track_files);

            playlistExpandable = allInfoPresent;

            if (allInfoPresent)
            {
                canRefreshPlaylist = true;
                // A zero max age is passed when track info was in progress; otherwise 86400000 ms,
                // which is 24 hours. The playlist arrives later by broadcast.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Otherwise build the playlist directly from the resources.
                playlist = new PlaylistBuilder(this)
                	.setFolder("Audio95367/playlist_529789_503402_95367")
                	.setResources(this,
	                	R.array.Audio95367_track_files,
	                	R.array.Audio95367_track_titles,
	                	R.array.Audio95367_track_descriptions,
	                	R.array.Audio95367_track_types)
	            	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
	            	.setPlaylistMode(getPlaylistMode())
	            	.setRepeatMode(getRepeatMode())
	            	.setOwner(getClass().getName())
	            	.build();

                // The playlist was built synchronously, so the adapter can be bound at once.
                updateListAdapter(getListView());
            }
        }
        else
        {
            // With a saved bundle the flags were already restored; on a fresh start they are
            // computed here. A running expansion gets the spinner.
            if (savedInstanceState == null)
            {
                boolean allInfoPresent = Playlist.isExpandable(this,
                    R.array.Audio95367_track_types, R.array.Audio95367_track_files);
                playlistExpandable = allInfoPresent;
                canRefreshPlaylist = allInfoPresent;
            }

            if (Audio95367_PlaylistManager.isExpanding(this))
            	showProgressIndicator();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the long-press menu only for a row that maps to a valid playlist index. Each
        // entry's item id is the raw list position, and onContextItemSelected adds the offset to
        // it again. Track info needs a non-null item, and the ringtone entry also needs telephony.
        // The other entries follow their feature switches.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int position = info.position + playlistOffset;
        boolean enabled = false;

        if (playlist != null && playlist.isValidIndex(position))
        {
            enabled = true;
        }

        if (enabled)
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(6, info.position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id. The track-info view is inflated here and kept in
        // trackInfoView so onPrepareDialog can fill it each time. The progress dialog's cancel
        // listener handles abandoning a fetch.
        Dialog returnValue;

        switch (id)
        {
            case ABOUT_DIALOG:
                returnValue = AboutDialogs.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(Audio95367.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                returnValue = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OnClickFlagListener2(this))
                    .setOnCancelListener(new OnCancelFlagListener2(this))
                    .create();
            }
            break;
            case GETTING_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new CancelTaskListener2(this));
                returnValue = dialog;
            }
            break;
            default:
                returnValue = super.onCreateDialog(id);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share intent is built once here, from the state at menu creation. The refresh item
        // is kept only when the playlist can be refreshed, and a deferred spinner request is
        // applied now that the item exists.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.share);

            // Fetch and set up the ShareActionProvider
            if (item != null)
            {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();

                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

		inflater.inflate(R.menu.default_options_menu, menu);

        if (canRefreshPlaylist)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (showProgressOnRefresh)
                showProgressIndicator();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
    	// Stops the blink timer, cancels any info fetch with interruption, drops the service and
    	// pending-item references, and detaches the background image's drawables.
    	LifecycleHelper.onDestroy(this);
        super.onDestroy();
        blinkTimer.stop();

        AudioService audioService = this.audioService;

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        this.audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
    	// Maps the row to a playlist index and plays it; a negative index is ignored.
    	int trackIndex = position + playlistOffset;
    	
        if (trackIndex >= 0)
            playTrack(trackIndex);

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; the rest go to ActionBarHelper, then to the superclass.
        boolean returnValue;
        boolean itemHandled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                itemHandled = true;
                break;
            case R.id.refresh:
            	{
                	itemHandled = true;

                	// The scroll position is saved first so the list can return to it after the
                	// expanded playlist is bound.
                	saveListPosition();
                	expandPlaylist();
            	}
                break;
            case R.id.share:
            {
                startActivity(buildShareIntent());
            }
            itemHandled = true;
            break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.goto_current_track:
            	{
            		// Scrolls to the service's current track only when the service holds this
            		// playlist and is prepared, and returns at once. Any other case shows a
            		// no-current-track toast.
            		if (playlist != null)
            		{
            			AudioService currentService = this.audioService;
            			if (isPlayingPlaylist() && currentService.isPrepared())
            			{
            				getListView().setSelection(currentService.getPlaylist().getCurrentIndex() - playlistOffset);
            				return true;
            			}
            		}
            		
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
            	
            	itemHandled = true;
            	break;
            default:
                itemHandled = false;
                break;
        }

        if (itemHandled)
        {
            returnValue = true;
        }
        else if (ActionBarHelper.handleOptionsItem(this, item))
        {
            returnValue = true;
        }
        else
        {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onPause()
    {
    	LifecycleHelper.onPause(this);
        super.onPause();
        // Saving on every pause lets updateListAdapter restore the scroll after recreation or a
        // reload.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the track-info dialog, fills each section from the trackInfo fields. For the
        // getting-info dialog, starts the fetch that suits pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title shows a fixed no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each section shows its heading, rule line and text only when its value is
                // non-empty, and hides all three otherwise; the same pattern repeats for each
                // section below.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the text into position once the view is laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new ScrollToPositionTask2(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG)
        {
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null)
            {
                // Live streams: a location that matches lastBadHtml gets an empty result at once,
                // so the dialog falls back to the item title. Any other location starts
                // MetadataFetchTask with LoadListener2 as its callback.
                if (audioItem.getTrackType().isLiveStream())
                {
                    if (isNewHtml(audioItem.getLocation()))
                    {
                        pendingTrackItem = audioItem;

                        LoadListener2 callback = new LoadListener2(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(audioItem.getLocation());
                    }
                    else
                    {
                        deliverTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;
                    InfoCallback2 listener = new InfoCallback2(this, audioItem);

                    // Asset tracks open a file descriptor at folder/location and read it in
                    // AssetInfoTask. Example: folder "music" and location "a.mp3" open
                    // "music/a.mp3"; an empty folder opens the location alone. Other files are
                    // read by StreamInfoTask from the location.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;

                        try
                        {
                            String fileName = audioItem.getLocation();
                            String audioFolder = playlist != null ? playlist.getFolder() : "Audio95367/playlist_529789_503402_95367";

                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                fileName = audioFolder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();

                            // Drop the task and report the failure on the UI thread.
                            //
                            infoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new ShowInfoTask2(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.getLocation());
                    }
                }
            }
            else
            {
                // No item to get info for; report it on the UI thread.
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoErrorTask2(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio item that matches the stored modes. Any mode other than SEQUENTIAL
        // checks shuffle-on, and an unknown repeat mode checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                PlaylistMode playlistMode = getPlaylistMode();
                int id = R.id.shuffle_mode_off;

                if (playlistMode != PlaylistMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;

                item = subMenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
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

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        // Only an expandable playlist is refreshed here. An EXPANDED status re-runs the expansion,
        // SAVED reloads and accepts a copy up to 24 hours old, and any other status does nothing.
        super.onRestart();

        // For an expandable playlist, expand or reload it depending on the manager's status.
        //
        if (playlistExpandable)
        {
        	LifecycleHelper.onRestart();
        	
            PlaylistStatus status = Audio95367_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore list state if needed.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the list state, the in-flight item (only when there is one), and all track-info
        // and menu flags. The description scroll offset is read from the live view only while the
        // dialog is showing; otherwise no offset is written and onCreate reads 0.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, showProgressOnRefresh);
        outState.putBoolean(NEED_REFRESH_KEY, canRefreshPlaylist);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the service with a START intent unless a bind is up or pending. It then registers
        // the three receivers, each guarded so a repeated start does not register twice; onStop
        // undoes all of this. bindService connects asynchronously, so updatePlaybackUi here works
        // from whatever service reference is already held.
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dalteria.songs.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalteria.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalteria.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver(this);

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.dalteria.songs.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dalteria.songs.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver(this);
	        
	        if (ringtoneReceiver != null)
	        {
	            registerReceiver(ringtoneReceiver, filter);
	        }
        }

        if (playlistReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver(this);
	        
	        if (playlistReceiver != null)
	        {
	            registerReceiver(playlistReceiver, filter);
	        }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, and
        // cancels cache status work. It then unbinds and unregisters everything onStart set up,
        // and forgets cached views so they are looked up again after a restart.
        super.onStop();

        // Save an expandable playlist unless the manager reports it as saved.
        //
        if (playlistExpandable && !Audio95367_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceConnected || bindRequested)
        {
            // Both flags reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }

	/**
	 * Applies playback broadcasts from the audio service to the activity it was built with, which
	 * it holds by a strong reference. Every broadcast is ignored while the service holds another
	 * playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Audio95367 activity;

		public AudioServiceReceiver(Audio95367 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!activity.isPlayingPlaylist()) {
				return;
			}

			if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateStr = intent.getStringExtra("com.dalteria.songs.extra.STATE");
				intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on an
				// unknown or null name.
				switch(PlaybackState.valueOf(playbackStateStr)) {
				// Preparing shows the new title and the pause button, and zeroes the time ahead of
				// playback.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();

					// zero the current time & seek bar
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;

				// Stopped clears the title unless it already shows the no-track text, which then
				// stays.
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();

					// clear the track title unless it shows 'no track'
					if (activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					activity.updatePlaybackUi();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;

				// Paused shows the play button and starts blinking the time.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;

				default:
					break;
				}
				// After any state change the rows are redrawn, so per-track state in the adapter
				// stays current.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar only when it is cached, and shows the same value as seconds in the
				// time text.
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
				// Empty text means no track. With the service stopped, new text clears the title
				// unless the title shows no-track. Example: stopped while showing a track name, a
				// text update blanks the title.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null) {
					PlaybackState state = activity.audioService.getPlaybackState();
					if (state == PlaybackState.Stopped && 
							activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action)) {
				// no-op
			}
			else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}

		}

	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service through the filter
	 * registered in onStart; neither changes the activity.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio95367 activity;

		public SetRingtoneReceiver(Audio95367 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no-op
			}
			else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
				// no-op
			}
		}

	}

	/**
	 * Turns playlist manager broadcasts into UI and service updates; loaded and expanded playlists
	 * are taken from the manager's static slot.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio95367 activity;

		public PlaylistManagerReceiver(Audio95367 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attachToService = false;
			final String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Whether to attach is decided before the displayed playlist is replaced: the
				// service takes the new list when it has none or holds the old displayed one.
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() == null || 
							activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
						attachToService = true;
					}
				}
				final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();
				final Playlist currPlaylist = Audio95367_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					// The stored shuffle and repeat modes override whatever the loaded list
					// carried. The service's list is then reconciled, the adapter rebound, the
					// indicators redrawn and the list saved back.
					activity.playlist = currPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.updateServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateIndicators();
					activity.savePlaylist();
					if (attachToService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
					activity.updatePlaybackUi();
					// A service paused on this playlist gets the blinking time again.
					if (activity.audioService != null &&
							activity.isPlayingPlaylist() && 
							activity.audioService.getPlaybackState() == PlaybackState.Paused) {
						activity.startTimeBlink();
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				activity.expandPlaylist();
			} 
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Handled like a load, but nothing is saved here, since the expansion intent asked
				// the manager to save. The spinner is hidden even when no playlist came back.
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() == null || 
							activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
						attachToService = true;
					}
				}
				final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();
				final Playlist currPlaylist = Audio95367_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					activity.playlist = currPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.updateServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateIndicators();
					if (attachToService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
				}
				activity.hideProgressIndicator();
			} 
			else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// no-op
			}
			else if (BROADCAST_ERROR.equals(action)) {
				final String statusStr = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only an expansion error needs UI work; the status string must be a
					// PlaylistStatus name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						// no-op
						break;
					}
				}
			}
		}

		/**
		 * These must match the actions in the filter onStart builds for this receiver.
		 */
		private static final String BROADCAST_PLAYLIST_LOADED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_PLAYLIST_SAVED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_ERROR = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.ERROR";

	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio95367 activity;

		@Override
		public void onReceive(Context packageContext, Intent receivedIntent) {
		}

	}
}
