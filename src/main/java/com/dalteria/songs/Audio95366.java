/*
 * Runs a playlist screen: a list of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a track info dialog. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio95366_PlaylistManager. Its broadcasts reach
 * PlaylistManagerReceiver, which installs the manager's current playlist, reconciles it with
 * AudioService and refreshes the adapter. Commands go to AudioService as started-service intents
 * while onStart binds and onStop unbinds. AudioServiceReceiver shows state broadcasts only while
 * this playlist is the service's. Shuffle and repeat modes persist in shared preferences, and
 * track info loads asynchronously behind a progress dialog.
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

public class Audio95366 extends SherlockListActivity implements 
		View.OnClickListener
{
	static boolean autoResumeEnabled = true;

    /**
     * Holds the refresh action only while onCreateOptionsMenu keeps it in the menu, and is null
     * otherwise. While it is null, showProgressIndicator cannot show the spinner, so it sets
     * showProgressWhenReady and the spinner is applied once the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Static, so one helper is shared by every instance of this activity; onCreate asks it whether
     * the "classic" theme is enabled before configuring the action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * If set, onStop cancels this task with interruption and drops the reference.
     */
    private CacheStateTask cacheStatusTask;
    /**
     * The view inflated for DIALOG_TRACK_INFO in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    private ImageView backgroundImage;
	/**
	 * The loader that is currently fetching track info. onPrepareDialog sets it, postTrackInfo and
	 * a failed asset open clear it, and onDestroy cancels it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared with a live stream's location in isChangedHtml: when they match, no metadata fetch
	 * is started and empty info is posted instead. It survives recreation under the bundle key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * List view state captured in onSaveInstanceState or read back in onRestoreInstanceState,
     * applied once in onResume and then cleared so a later resume does not jump back.
     */
    private Parcelable listState;

	// Set when the refresh action should show progress as soon as the menu exists.
	private boolean showProgressWhenReady;

    /**
     * True while the track info dialog is on screen. When set at creation, onCreate loads the
     * saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays. It gates the load,
	 * expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
    boolean cacheServiceConnected;
	/**
	 * When true, refreshListAdapter starts track 0 once the playlist and the service are both
	 * present. onCreate resets it to false.
	 */
	boolean autoPlayPending;

    /**
     * -1 means not yet resolved; onCreate replaces it with ActionBarHelper.getActivityIndex, and
     * the value is passed to the action bar helpers and used for the app title in share text.
     */
    int themeId = -1;


// Flags for context menu items
	private static final int CONTEXT_TYPE_RINGTONE =            1;
	/**
	 * Each CONTEXT_TYPE value is used as a menu group id, while the menu item id carries the row
	 * position. onContextItemSelected switches on the group id, and unknown groups go to the
	 * superclass.
	 */
	private static final int CONTEXT_TYPE_NOTIFICATION =        2;
	private static final int CONTEXT_TYPE_ALARM =               3;
	private static final int CONTEXT_TYPE_SHARE =               4;
	private static final int CONTEXT_TYPE_TRACK_INFO = 			6;

	private static final int CONTEXT_TYPE_CACHE_AND_PLAY =		11;
	private static final int CONTEXT_TYPE_CACHE =               12;
	private static final int CONTEXT_TYPE_CANCEL_CACHE =		13;

	private static final int CONTEXT_TYPE_PLAY_ITEM =           14;
	private static final int CONTEXT_TYPE_PLAY_ITEM_STREAM =    15;
	private static final int CONTEXT_TYPE_PAUSE_ITEM =          16;
	private static final int CONTEXT_TYPE_STOP_ITEM =           17;
	private static final int CONTEXT_TYPE_RESET_ITEM =          18;
	private static final int CONTEXT_TYPE_DELETE_FROM_CACHE =  	19;

// Dialog identifiers
	private static final int DIALOG_ABOUT_ID =                  0;
	/**
	 * Passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog runs
	 * before every showing to fill it or to start loading.
	 */
	static final int DIALOG_TRACK_INFO =                2;
	static final int DIALOG_GETTING_TRACK_INFO =        3;

	/**
	 * The item whose info is being loaded. It is saved under "GettingTrackInfo" so that, after
	 * recreation, onCreate knows a load was in progress.
	 */
	AudioItem trackInfoItem;

	// Track info shown in the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState stores it only
	 * while the dialog is showing, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Both buttons are looked up lazily and cached. updatePlayPauseButtons keeps exactly one of
	 * them visible once both are found.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    boolean isServiceConnected = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind a second time before the
     * connection callback arrives. onStop unbinds if either this or isServiceConnected is set and
     * then resets both.
     */
    private boolean bindRequested = false;

	/**
	 * Null until the service connection supplies it and cleared in onDestroy, so nearly every use
	 * below is guarded by a null check or by isPlayingPlaylist.
	 */
	AudioService audioService;
	Playlist playlist;
    AudioCache audioCache;
	private AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;

	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText", and the Stopped branch
	 * of AudioServiceReceiver compares it with the no_track string.
	 */
	String statusText;

	/**
	 * Cached views. onStop drops seekBar and trackTitleView so they are looked up again on the
	 * next start.
	 */
	SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

	// Context menu features
	private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between wiring a ShareActionProvider to the share menu item and removing that item
     * in onCreateOptionsMenu.
     */
    private boolean shareProviderEnabled = true;

	// Context menu options
	private int contextOffset;

	boolean showTimeOnBlink = false;
 	
    /**
     * Created while the activity is being constructed on the main thread, so the runnables posted
     * to it by postTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

 	// Display rotation when the activity was created.
 	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Runs TimeBlinkRunnable repeatedly while playback is paused. It is started by the Paused
	 * broadcast and by PlaylistManagerReceiver, and stopped by the other states and in onDestroy.
	 */
	RepeatingTimer blinkTimer = new RepeatingTimer(new TimeBlinkRunnable(this));
	/**
	 * Posted on the seek bar one second after updatePlaybackUi finds the service playing.
	 */
	Runnable seekBarUpdater = new ProgressTask(this);

// Main operations...

	static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever of the three are non-empty, adds the
	 * location when the item shows it, and wraps the result in R.string.listening_to. For example,
	 * title "Song" with artist "A", no album and year "2001" gives "Song (A, 2001)". With no
	 * title, only the location is used. If nothing is available it returns "", and callers then
	 * fall back to the app title.
	 */
	private String formatTrackLabel(AudioItem audioItem)
	{
		String labelText = "";
		if (audioItem != null)
		{
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				labelText = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					labelText += " (";
					if (hasArtist)
					{
						labelText += artist;
						if (hasAlbum)
						{
							labelText += ", " + album;
						}
						if (hasYear)
						{
							labelText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						labelText += album;
						if (hasYear)
						{
							labelText += ", " + year;
						}
					}
					else if (hasYear)
					{
						labelText += year;
					}

					labelText += ")";
				}

				// The location is added only on the titled path; an untitled item already uses its
				// location as the whole label.
				if (audioItem.showsLocation())
				{
					if (labelText.length() > 0)
					{
						labelText += " ";
					}
					labelText += audioItem.getLocation();
				}
			}
			else
			{
				String location = audioItem.getLocation();
				if (location != null && location.length() > 0)
				{
					labelText = audioItem.getLocation();
				}
			}
		}

		// An empty label returns "" rather than a wrapped empty string, because callers test for
		// length 0.
		return labelText.length() > 0 ? getString(R.string.listening_to, labelText) : "";
	}

	/**
	 * Checks run in a fixed order: storage mounted, playlist present, index valid, item found, not
	 * a live stream, telephony present for ringtones. The first failure shows a long toast. On
	 * success the work is handed to SetRingtoneService with the item, the playlist folder and the
	 * sound type. soundType must be one of the three RingtoneManager types, because
	 * getSoundTypeName throws for any other value, even on the error paths.
	 */
	private void setRingtoneFromItem(int itemIndex, int soundType)
	{
		// Make sure external storage is available
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(itemIndex))
				{
					audioItem = playlist.getItem(itemIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.getTrackType().isLiveStream())
					{
						String errMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// set on any device.
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

							setRingtoneIntent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer arrives later
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED makes
	 * PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent loadPlaylistIntent = new Intent("com.dalteria.songs.Audio95366.PlaylistManager.action.LOAD",
                                               null, this, Audio95366_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                                    "Audio95366_playlist.json");
		loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
	 * view keeps its adapter object. It then restores the scroll position written by
	 * savePlaybackState and performs any pending autoplay. A null listView makes the whole call a
	 * no-op.
	 */
	private void refreshListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio95366));
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();

				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				int listTop = sharedPreferences.getInt("listTop", 0);
				// With no saved values this is setSelectionFromTop(0, 0), which shows the list
				// from its top.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// isThisPlaylist is true when the service is already on this playlist, so a paused
			// session of this playlist is left alone instead of being restarted at track 0.
			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start from the first track when the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
					playTrackAt(0);
				}
				// Cleared even when no track was started, so autoplay is attempted at most once
				// per request.
				autoPlayPending = false;
			}
		}
	}

	// Fills the track info fields from an item and its stream metadata.
	void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		// The title gains two line separators and the stream's song title, for example "Station" +
		// separator + separator + "Current Song". The stream block holds five lines: online or
		// offline (any non-zero status counts as online), current and unique listeners, peak,
		// maximum, and bitrate. Artist, album and year are cleared so onPrepareDialog hides those
		// sections.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.getCurrentListeners(), trackInfo.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							trackInfo.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							trackInfo.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, trackInfo.getBitrate()))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	// Hands the loaded track info to the main thread.
	void postTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
        // Clearing both fields before posting stops onSaveInstanceState from recording a load that
        // has already finished.
        trackInfoLoader = null;
		trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new TrackInfoUpdater(this, audioItem, trackInfo));
        }
	}

	/**
	 * False when the cache service is not bound or the location is null or empty; otherwise it
	 * checks that the file at the path the service gives for this location exists.
	 */
	boolean isCached(String location)
	{
		return audioCacheService != null && location != null && location.length() > 0
				&& new File(audioCacheService.getFilePath(location)).exists();
	}

	// Gives a newly loaded playlist to the service, keeping the current track where possible.
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		// When called from PlaylistManagerReceiver, the playlist field already refers to
		// loadedPlaylist, so the equality test below compares the service's list with the new one.
		// Without a bound service nothing happens and the service keeps its old list.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkConsistency();

				if (!serviceList.isEqualTo(playlist))
				{
					// The service is on some other playlist, so return without replacing it.
					if (!serviceList.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					// The service list's own index is trusted only if it still points at the item
					// the service is playing. Otherwise the item is looked up in the loaded list,
					// first as an item and then by location. For example, an item at index 3
					// before expansion may sit at index 5 afterwards, and indexOf finds 5.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfLocation(currentItem.getLocation());
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 is not applied, so the loaded list keeps whatever current
					// index it already had.
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copying the service's playback state lets the list rows show playing or paused
				// for the kept track.
				loadedPlaylist.setPlayerState(audioService.getPlaybackState());
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Both SEQUENTIAL and any other mode show the "off" icon. Nothing happens if the indicator
	 * view is absent from the layout.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's list, updates the icon,
	 * stores the mode name under "PLAYLIST_MODE" and shows msg when it is non-empty. The menu path
	 * passes null, so it shows no toast. getPlaylistMode reads the stored name back with valueOf,
	 * so the name must match a PlaylistMode constant.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			// The service list is shuffled again only when its order differs from the activity's
			// freshly shuffled list. When both names refer to the same list, that list keeps the
			// single shuffle done above. Without an activity playlist it is always shuffled.
			serviceList.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				// If the playlists are not the same, then shuffle the service list.
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString("PLAYLIST_MODE", mode.name());
				preferenceEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service itself and on the activity's playlist, not on the service's
	 * list. It then updates the icon, stores the mode name under "REPEAT_MODE" for getRepeatMode,
	 * and shows msg when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString("REPEAT_MODE", mode.name());
				preferenceEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * A "playing" report counts only if the service is on this activity's playlist. Otherwise the
	 * play button stays visible, so another playlist's playback is never shown as this one's.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null yields false, which makes onPrepareDialog post empty info instead of fetching.
	 */
	private boolean isChangedHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Sets the current index, makes the service adopt this playlist with auto-resume off, and
	 * starts it with the play action and TRACK_INDEX. The item is read from the list adapter at
	 * the same index, so the adapter and the playlist must line up. trackTitleView is dropped so
	 * updatePlaybackUi, which sets the title only when that view is null, takes the new title from
	 * the service.
	 */
	void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);

		if (audioItem != null && audioService != null)
		{
			// Make sure the AudioService has a reference to the Playlist we are
			// about to play.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                              this, audioService.getClass());

			serviceIntent.putExtra("com.dalteria.songs.extra.TRACK_INDEX", index);

			startService(serviceIntent);
			trackTitleView = null;

			// Binding with the same intent lets the connection callback finish the UI update. Once
			// already bound, the UI is refreshed at once.
			if (!isServiceConnected)
			{
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	// Methods for setting new values in the UI
	final void setCurrentTime(String time)
	{
		// The view is looked up on first use; if the layout lacks it, the call does nothing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

        if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

        if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Forces the current time visible, because the blink may have left it hidden. This happens
	 * only once the view has been looked up.
	 */
	void stopTimeBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Zeroes both the seek bar and the time label, for example when the service reports Stopped.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Both icons follow the modes stored in shared preferences, not the playlist objects.
	 */
	void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds an empty playlist with this folder and the stored modes and publishes it as the
	 * manager's current playlist, since the intent carries only resource ids and a file name. It
	 * then asks the manager to fill and save it. The spinner shown here is hidden by
	 * PLAYLIST_EXPANDED or by an ERROR broadcast with ERROR_EXPANDING. If the build fails, the
	 * existing playlist is shown instead.
	 */
	final void expandPlaylist()
	{
		// Get a new playlist for the service to expand.
		Intent loadPlaylistIntent = new Intent("com.dalteria.songs.Audio95366.PlaylistManager.action.EXPAND",
                                                null, getApplicationContext(), Audio95366_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Audio95366/playlist_529789_503402_95366")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(
                getClass().getName()).build();

		if (newPlaylist != null)
		{
			Audio95366_PlaylistManager.setCurrentPlaylist(newPlaylist);
			loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID",
                                        R.array.Audio95366_track_files);
			loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID",
                                        R.array.Audio95366_track_titles);
			loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        R.array.Audio95366_track_descriptions);
			loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        R.array.Audio95366_track_types);

			loadPlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                                        "Audio95366_playlist.json");
			loadPlaylistIntent.putExtra(
                        "com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(loadPlaylistIntent);
			showProgressIndicator();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			// Show the current playlist.
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and read by the
	 * Stopped branch.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

        if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shared preferences come first, with OFF as the default. Because getString returns that
	 * default, mode stays null only when no preferences object is returned, and only then are the
	 * playlist, then the service, then OFF consulted. valueOf throws IllegalArgumentException if a
	 * stored name is not a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences sharedPreferences = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
				RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as
	 * the key.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;

		SharedPreferences sharedPreferences = getSharedPreferences("com.dalteria.songs.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			mode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
				PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Records the first visible row and its top edge in pixels, which is negative when the row is
	 * partly scrolled off. For example, row 12 at top -30 is later restored by
	 * setSelectionFromTop(12, -30) in refreshListAdapter. It also stores the playlist's player
	 * state name and current index.
	 */
	private void savePlaybackState()
	{
		int listIndex = getListView().getFirstVisiblePosition();

		View listItem = getListView().getChildAt(0);
		int listTop = (listItem == null) ? 0 : listItem.getTop();

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The gate used throughout: true only when a service is bound and its playlist is the same
	 * playlist as this activity's.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True when the device has a phone, or when its phone type can't be read.
	private boolean hasTelephony()
	{
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The text is chosen in this order: the service's now-playing text (unless it is the no_track
	 * placeholder) followed by the item's location when it shows one; else the label of the
	 * playlist's current item; else "listening to" plus the app title. So the shared text is never
	 * empty.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		if (audioService != null && audioService.isPrepared())
		{
			shareText = audioService.getNowPlayingText();
			if (shareText != null && shareText.length() > 0 && !(shareText.equals(getString(R.string.no_track))))
			{
				shareText = getString(R.string.listening_to, shareText);
			}
			else
			{
				shareText = "";
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsLocation())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += audioItem.getLocation();
			}
		}
		else
		{
            if (playlist != null && playlist.getCurrentIndex() != -1)
			{
                shareText = formatTrackLabel(playlist.getCurrentItem());
			}
		}

		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

		// Launch the "Share via" chooser intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/**
	 * Before the menu exists, the request is stored in showProgressWhenReady, and
	 * onCreateOptionsMenu calls this again once the refresh item is available.
	 */
	private void showProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgressWhenReady = false;
		}
		else
		{
			showProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a spinner requested earlier does not appear when the
	 * menu is created later.
	 */
	final void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		showProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, which replaces the reference onStop dropped. The
	 * bar is enabled only for this playlist's playback. Position and duration come from the
	 * service once it is prepared, with -1 shown as "0:00". The update task is posted only while
	 * playing, and the listener and buttons are refreshed each time.
	 */
	final void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Get updated info from the service
					int duration;

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Start the seekBarUpdater task again (after rotation, etc.)
						final int SEEK_BAR_UPDATE_INTERVAL_MILLISECONDS = 1000;

						seekBar.postDelayed(seekBarUpdater, SEEK_BAR_UPDATE_INTERVAL_MILLISECONDS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter, because the SAVE intent
	 * carries only the file name.
	 */
	final void savePlaylist()
	{
		// Start the service that saves the track list for this playlist for later retrieval
		Intent savePlaylistIntent = new Intent("com.dalteria.songs.Audio95366.PlaylistManager.action.SAVE",
                                               null, this, Audio95366_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                                    "Audio95366_playlist.json");
		Audio95366_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

// Overridden activity lifecycle and other methods...

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * LifecycleHelper runs before the superclass finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play re-targets the service at this playlist and starts at its current index, or at 0
	 * without a playlist. Pause and stop only forward intents. Previous and next go to the service
	 * while this playlist is playing; otherwise they move the playlist's selection and redraw the
	 * rows. The shuffle box toggles, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Handle Pause and Play button presses...
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.dalteria.songs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingPlaylist also proves audioService is non-null, so the dereference below
				// is guarded.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// When not playing, only move the selection in the list.
					playlist.moveToPrevious();

					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					// When not playing, only move the selection in the list.
					playlist.moveToNext(AdvanceReason.MANUAL);

					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
                // The toggle reads the stored mode, so it stays correct even when the playlist
                // object has not loaded yet.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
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
				// Change the repeat mode (cycle through states)
				RepeatMode repeatMode = getRepeatMode();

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

					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position. Item id -1 and unknown
	 * groups go to the superclass. Every handled group returns true, even when its own checks skip
	 * the work.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;

		int index = item.getItemId();

		if (index != -1)
		{
			// Menu item ids are list positions; add the offset to get the playlist index.
			int itemIndex = contextOffset + index;

			// Determine which sub-menu was selected...
			switch (item.getGroupId())
			{
				// The ringtone, notification and alarm groups share setRingtoneFromItem, which
				// runs its own checks and toasts.
				case CONTEXT_TYPE_RINGTONE:
					if (ringtoneEnabled)
					{
						setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case CONTEXT_TYPE_NOTIFICATION:
					if (notificationEnabled)
					{
						setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case CONTEXT_TYPE_ALARM:
					if (alarmEnabled)
					{
						setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					}
					break;

				case CONTEXT_TYPE_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null)
							{
								String shareText = formatTrackLabel(audioItem);

								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case CONTEXT_TYPE_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioItem.getTrackType().isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case CONTEXT_TYPE_CACHE_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						// Live streams and items that are not cacheable are skipped without a
						// message. A bound cache service is called directly; otherwise a DOWNLOAD
						// intent starts the service, with AUTOPLAY carrying the same true or false
						// as the direct call's last argument.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.getLocation(), false, true);
							}
							else
							{
								Intent cacheAudioIntent = new Intent("com.dalteria.songs.AudioCache.action.DOWNLOAD",
                                                                     null, getApplicationContext(), AudioCacheService.class);
								cacheAudioIntent.putExtra("com.dalteria.songs.extra.FROM_URI", audioItem.getLocation());
								cacheAudioIntent.putExtra("com.dalteria.songs.extra.AUTOPLAY", true);
								startService(cacheAudioIntent);
							}
						}
					}
					break;

				case CONTEXT_TYPE_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.getLocation(), false, false);
							}
							else
							{
								Intent cacheAudioIntent = new Intent("com.dalteria.songs.AudioCache.action.DOWNLOAD",
                                                                     null, getApplicationContext(), AudioCacheService.class);
								cacheAudioIntent.putExtra("com.dalteria.songs.extra.FROM_URI", audioItem.getLocation());
								cacheAudioIntent.putExtra("com.dalteria.songs.extra.AUTOPLAY", false);
								startService(cacheAudioIntent);
							}
						}
					}
					break;

				case CONTEXT_TYPE_CANCEL_CACHE:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getLocation());
						}
					}
					break;

				case CONTEXT_TYPE_PLAY_ITEM:
					playTrackAt(itemIndex);
					break;

				case CONTEXT_TYPE_PLAY_ITEM_STREAM:
					playTrackAt(itemIndex);
					break;

				// Pause and stop act only when the chosen row is the current item of the playlist
				// the service is playing, so they cannot affect another playlist's playback.
				case CONTEXT_TYPE_PAUSE_ITEM:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.syncPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_TYPE_STOP_ITEM:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.syncPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// For the playing item the service seeks to 0; in all cases a bound cache service
				// records position 0 for the item's location. Rows are redrawn only when something
				// changed, and nothing changes without a cache service for an item that is not
				// playing.
				case CONTEXT_TYPE_RESET_ITEM:
					if (audioService != null && playlist != null)
					{
						boolean changed;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemPosition(playlist.getItemLocation(itemIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemPosition(playlist.getItemLocation(itemIndex), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_TYPE_DELETE_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getLocation());
							}
							else
							{
								Intent deleteIntent = new Intent("com.dalteria.songs.AudioCache.action.DELETE",
                                                                 null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalteria.songs.extra.FROM_URI", audioItem.getLocation());
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

        return result;
	}

	/**
	 * Inflates the controls, wires the buttons, theme, context menu and background, and restores
	 * saved flags. It then picks the playlist source: the manager's saved file for an expandable
	 * playlist, resource arrays otherwise, or nothing while the manager is already busy. The
	 * buttons are looked up only after the ViewStub is inflated, because they live in the inflated
	 * controls layout.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which the
			// findViewById calls below depend on.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView != null)
			{
				TextView trackTitle = (TextView)inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						// A colour string that ColorParser rejects leaves the title in its default
						// colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ex)
					{
						// No op
					}
				}
			}
			else
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}

        // Resolved only once, so a value already set is kept.
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getActivityIndex(this);
        }
		// Apply the theme to the action bar.
 		ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
 		{
			ActionBarHelper.configureActionBar(actionBar, false, themeHelper.isThemeEnabled(this, "classic"));
			ActionBarHelper.setupActionBar(this, actionBar, themeId);
 		}

		// Enable context menu for individual list items
		ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio95366_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// Semi-transparent dark grey
			frosting.setBackgroundColor(0x7F333333);
		}

		// If we are restoring state, there are a few boolean flags we need to restore
        boolean hasTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Restores the value that isChangedHtml compares against.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			String logMessage = "got mLastBad7Html: " + lastBadHtml;

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a load was in progress at save time or the dialog was showing, and in both
            // cases the saved playlist is loaded with a maximum age of 0.
            hasTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay is off for every creation, so opening the screen never starts playback by
		// itself.
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested by intent and arrives
		// later by broadcast, while a fixed playlist is built synchronously from the four resource
		// arrays and listed at once.
		if (!Audio95366_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio95366_track_types, R.array.Audio95366_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A saved playlist up to a day old is accepted unless track info is being shown or loaded.
				loadPlaylistFromFile(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
			}
			else
			{
				playlist = new PlaylistBuilder(this).setFolder("Audio95366/playlist_529789_503402_95366")
                        .setResources(this, R.array.Audio95366_track_files, R.array.Audio95366_track_titles,
                                R.array.Audio95366_track_descriptions, R.array.Audio95366_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

				refreshListAdapter(listView);
			}
		}
		else
		{
			// The playlist manager is already working on the playlist in the background
			if (savedInstanceState == null)
			{
				// Flags are derived afresh only on a first start; after recreation the values
				// restored from the bundle stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio95366_track_types, R.array.Audio95366_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner now, and PlaylistManagerReceiver hides it when
			// the expansion finishes or fails.
			if (Audio95366_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}

		// Make sure we can control the media stream regardless of which activity is active.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		AppInitializer.initialize(this);

		// Records the rotation at creation, read from the default display of the window manager.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Menu item ids are row positions, not playlist indexes; onContextItemSelected adds
	 * contextOffset back. Nothing is added for an invalid index. A track info entry appears only
	 * when the item exists, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int itemIndex = info.position + contextOffset;

		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(CONTEXT_TYPE_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXT_TYPE_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_TYPE_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_TYPE_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_TYPE_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it. The progress dialog is indeterminate, and cancelling it
	 * goes to CancelTaskListener. Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		AlertDialog.Builder builder;
		ProgressDialog progressDialog;

		// Create appropriate dialog based on given identifier
		switch (id)
		{
			case DIALOG_ABOUT_ID:
				dialog = AboutDialogs.createAboutDialog(this);
				break;

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new OnClickFlagListener(this)).
						setOnCancelListener(new OnCancelFlagListener(this));

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTaskListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
			}

		return dialog;
	}

	/**
	 * The share provider receives the share intent computed at menu creation, with its history
	 * kept in share_history.xml. The default menu is inflated after the activity menu. The refresh
	 * item stays only when needRefreshAction is set, and a spinner requested earlier is applied to
	 * it here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareProviderEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();

				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showProgressWhenReady)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blink timer, cancels any track info loader, drops the service reference and clears
	 * the background drawables so the image is not kept after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		blinkTimer.stop();

		AudioService audioService = this.audioService;

		// Stop loading the track info.
        if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);

			trackInfoLoader = null;
		}
		trackInfoItem = null;
		this.audioService = null;

		// Release the background image
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Rows map to playlist indexes through contextOffset, and a negative result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Start playing the item in the list that was clicked.
		int itemIndex = contextOffset + position;

		if (itemIndex >= 0)
		{
			playTrackAt(itemIndex);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Shuffle items leave handled false, so ActionBarHelper and then the superclass also see them.
	 * Repeat items count as handled only when a playlist exists. Refresh saves the scroll position
	 * before expanding, so refreshListAdapter can restore it once the expanded playlist arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(stopIntent);
			}
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Save the playback state and then expand the playlist
			savePlaybackState();
			expandPlaylist();
			handled = true;
		}
		else if (id == R.id.share)
		{
			startActivity(createShareIntent());
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);

				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);

				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			if (playlist != null)
			{
				AudioService audioService = this.audioService;
				if (isPlayingPlaylist() && audioService.isPrepared())
				{
					// The service's current index minus contextOffset gives the row to select;
					// this returns directly so the toast below is skipped.
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - contextOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (!handled)
 		{
			handled = ActionBarHelper.handleOptionsItem(this, item);
		}

        return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state on every pause, and clears configRetained, which
	 * onRetainNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		
		super.onPause();

		savePlaybackState();

		configRetained = false;
	}

	/**
	 * DIALOG_TRACK_INFO shows each section (artist, album, year, stream data, description) only
	 * when its text is non-empty and hides its heading and line otherwise.
	 * DIALOG_GETTING_TRACK_INFO starts the matching loader for trackInfoItem: metadata for live
	 * streams, asset info for assets, stream info for the rest. Results arrive asynchronously;
	 * failures post a task to the main handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
				else
				{
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingTextView != null)
					{
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingTextView != null)
					{
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
				else
				{
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
 				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
 				{
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the scrollview
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posting delays the scroll until after the dialog has been laid out, so
						// the restored offset is applied to the filled view.
						if (scrollView != null)
						{
							scrollView.post(new ScrollToPositionTask(this, scrollView));
						}
                    }
                }
				else
				{
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				if (audioItem.getTrackType().isLiveStream())
				{
					String sourceText = audioItem.getLocation();

					// A location equal to lastBadHtml, or a null one, skips the fetch and posts
					// empty metadata, which setStreamTrackInfo turns into a title-only dialog.
					if (isChangedHtml(sourceText))
					{
						trackInfoItem = audioItem;

						LoadListener loadListener = new LoadListener(this, audioItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(loadListener);
						trackInfoLoader = metadataTask;
						metadataTask.execute(audioItem.getLocation());
					}
					else
					{
						postTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;

					InfoCallback infoCallback = new InfoCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
						trackInfoLoader = assetInfoTask;

						try
						{
							String uriString = audioItem.getLocation();
							String playlistFolder = playlist != null ? playlist.getFolder() : "Audio95366/playlist_529789_503402_95366";
							// Asset paths are relative to the playlist folder, for example folder
							// + "/" + "track.mp3". An empty or null folder leaves the location as
							// it is.
							if (playlistFolder != null && !("".equals(playlistFolder)))
							{
								uriString = playlistFolder + "/" + uriString;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uriString);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException ex)
						{
							// On a failed open both fields are cleared so the state is not saved
							// as loading, and ShowInfoTask is posted for the item.
							ex.printStackTrace();
							
							trackInfoLoader = null;
							trackInfoItem = null;

           	        	    if (mainHandler != null)
           	        	    {
           	        	        mainHandler.post(new ShowInfoTask(this, audioItem));
           	        	    }
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
						trackInfoLoader = streamInfoTask;
						streamInfoTask.execute(audioItem.getLocation());
					}
				}
			}
			else
			{
    	        // With no item to load, TrackInfoErrorTask is posted instead.
    	        if (mainHandler != null)
    	        {
                    mainHandler.post(new TrackInfoErrorTask(this));
    	        }
            }
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown, so the checks follow changes made from the control bar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem menuItem = shuffleSubMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
						 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				int repeatMenuId = R.id.repeat_mode_off;

				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMenuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;

					default:
						repeatMenuId = R.id.repeat_mode_off;
						break;
				}

				MenuItem menuItem = repeatSubMenu.findItem(repeatMenuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: an EXPANDED status triggers a fresh expansion, a SAVED status
	 * reloads the file if it is at most a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();

			PlaylistStatus status = Audio95366_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist if it is at most a day old.
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	/**
	 * The list state is only held here and applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restore the list scroll position.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}

    /**
     * Marks that the activity is being recreated for a configuration change; the returned object
     * is the superclass's.
     */
    @Override
	public Object onRetainNonConfigurationInstance()
    {
		configRetained = true;

		return super.onRetainNonConfigurationInstance();
    }

	/**
	 * Keys must match those read in onCreate and onRestoreInstanceState. "GettingTrackInfo" is
	 * written only while a load is pending, so onCreate gets null otherwise. The scroll offset is
	 * written only while the dialog is showing, and otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		// Also kept in listState, which onResume applies and clears if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);

		if (trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll offset (after rotating the screen, etc.)
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}
	
	/**
	 * Binds with the START action and player type 0 without starting playback, registers the three
	 * receivers, then refreshes the playback UI. While audioService is still null, that refresh
	 * disables the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service without starting playback
		if (!isServiceConnected && !bindRequested)
		{
			bindRequested = true;

			Intent bindIntent = new Intent("com.dalteria.songs.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The service broadcasts are filtered by action and the default category.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalteria.songs.broadcast.STATE_CHANGED");
			filter.addAction("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalteria.songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalteria.songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalteria.songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalteria.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalteria.songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalteria.songs.Audio95366.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * unbinds if connected or a bind is pending, unregisters every receiver, drops the cached
	 * views and hides the spinner, so onStart can start again from a clean state.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist unless the playlist manager is already busy with it
		if (playlistExpandable && !Audio95366_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

        if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
        
        // A bind that is still pending is unbound too, because bindService has already been called
        // for it.
        if (isServiceConnected || bindRequested)
        {
        	unbindService(audioServiceConnection);
        	isServiceConnected = false;
        	bindRequested = false;
        }
        
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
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
	 * A static nested receiver with an explicit activity reference. Every broadcast is ignored
	 * while the service is on another playlist, so the controls reflect only this playlist's
	 * playback.
	 */
	static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Audio95366 activity;

		AudioServiceReceiver(Audio95366 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!activity.isPlayingPlaylist())
			{
				return;
			}

			if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or
				// unknown names.
				switch (PlaybackState.valueOf(intent.getStringExtra("com.dalteria.songs.extra.STATE")))
				{
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();

						// zero the current time & seek bar
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					// The title is cleared unless it already shows the no_track placeholder, which
					// stays visible.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();

						// clear the track title unless it shows 'no track'
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;

					// Paused starts the blink, and every other state stops it and leaves the time
					// visible.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;

					default:
						break;
				}
				// After any state change the rows are redrawn so each item shows its new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while the seek bar reference is null, as it is
				// after onStop.
				if (activity.seekBar != null)
				{
					final int position = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(formatTime(position));
				}
			}
			else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track placeholder. While the service is stopped, any
				// other text is replaced with "" unless the placeholder is already showing, so a
				// stale title does not come back after a stop.
				String text = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null)
				{
					if (activity.audioService.getPlaybackState() == PlaybackState.Stopped && activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("com.dalteria.songs.broadcast.ERROR".equals(action))
			{
				// Shows the service's error message in the title area when one is supplied.
				String message = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
				if (message != null)
				{
					activity.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered from onStart to onStop for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	static class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Audio95366 activity;

		SetRingtoneReceiver(Audio95366 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// RINGTONE_SET and ERROR: nothing to show
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist, apply the stored modes and
	 * reconcile the playlist with the service. Only LOADED saves the playlist again and refreshes
	 * playback, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding. An ERROR
	 * hides the spinner only when its status is ERROR_EXPANDING.
	 */
	static class PlaylistManagerReceiver extends BroadcastReceiver
	{
		private static final String BROADCAST = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.";

		final Audio95366 activity;

		PlaylistManagerReceiver(Audio95366 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean loaded = (BROADCAST + "PLAYLIST_LOADED").equals(action);
			if (loaded || (BROADCAST + "PLAYLIST_EXPANDED").equals(action))
			{
				// Computed before the playlist field is replaced, because it compares the
				// service's list with the old playlist; later it tells whether the new list should
				// be pushed to the service.
				boolean attachToService = activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				// The stored modes override whatever modes the loaded playlist carries.
				final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();
				final Playlist currPlaylist = Audio95366_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null)
				{
					activity.playlist = currPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.applyLoadedPlaylist(activity.playlist);
					activity.refreshListAdapter(activity.getListView());
					activity.updateModeIndicators();
					// A freshly loaded playlist is saved again through savePlaylist.
					if (loaded)
					{
						activity.savePlaylist();
					}
					if (attachToService)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
					if (loaded)
					{
						activity.updatePlaybackUi();
						if (activity.audioService != null && activity.isPlayingPlaylist()
								&& activity.audioService.getPlaybackState() == PlaybackState.Paused)
						{
							activity.startTimeBlink();
						}
					}
				}
				// The spinner belongs to expansion, so it is hidden even when the manager has no
				// current playlist.
				if (!loaded)
				{
					activity.hideProgressIndicator();
				}
			}
			else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// A missing or too old saved playlist is rebuilt by expansion, which also shows
				// the spinner.
				activity.expandPlaylist();
			}
			else if ((BROADCAST + "ERROR").equals(action))
			{
				String status = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus constant when it is present; valueOf
				// throws otherwise.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
				{
					activity.hideProgressIndicator();
				}
			}
		}
	}
}
