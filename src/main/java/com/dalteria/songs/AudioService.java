package com.dalteria.songs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist in the background. The player screens bind it (action START), hand it their
 * playlist, send it the play, pause, stop, next and previous intents, and follow its broadcasts of the
 * playback state, the position, the title of the track and errors. When a track ends it moves on by the
 * playlist's rules.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PLAY = "com.dalteria.songs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalteria.songs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalteria.songs.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dalteria.songs.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dalteria.songs.audio.action.PREVIOUS";
    private static final String ACTION_PLAY_IF_PAUSED = "com.dalteria.songs.audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = "com.dalteria.songs.extra.TRACK_INDEX";
    private static final String EXTRA_AUDIO_ITEM = "com.dalteria.songs.extra.AUDIO_ITEM";

    private MediaPlayerWrapper player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** Whether playback may resume by itself: the screens set it when they connect, clear it before a user command. */
    private boolean autoResume;
    /** The cache, bound while the service lives: a track it holds plays from its cached file. */
    private AudioCacheService cacheService;
    /**
     * Binding is asynchronous. Until onServiceConnected runs, cacheService is null and tracks play
     * from their asset or URL.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Callbacks are wired before any track can start.
        player = new MediaPlayerWrapper();
        player.preparedCallback = this;
        player.completionCallback = this;
        player.errorCallback = this;
        // BIND_AUTO_CREATE creates the cache service if needed; it is unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        player.release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the index extra, the current track plays. Without a playlist, play() returns
            // at once.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // moveToNext is false when there is no next track; nothing changes then.
            if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrentItem();
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when resuming is allowed, the player is paused and the item matches the
            // current one by location, title and type. A null item never matches a current track.
            if (autoResume && playbackState == PlaybackState.Paused && AudioItem.isSameItem(item, currentItem)) {
                resume();
            }
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at the index; the paused track is resumed where it was. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The paused track resumes from its position; any other track restarts from the beginning.
        if (playbackState == PlaybackState.Paused && AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
            resume();
        } else {
            playCurrentItem();
        }
    }

    /** Starts the playlist's current track from its beginning. */
    private void playCurrentItem() {
        // currentItem is set before the state changes, so STATE_CHANGED receivers and
        // getNowPlayingText see the new track. The player is reset because MediaPlayer takes a
        // data source only when idle.
        currentItem = playlist.getCurrentItem();
        player.reset();
        // Preparing is set before the title is broadcast, because getNowPlayingText gives "" while
        // stopped.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent("com.dalteria.songs.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException e) {
            // Failures from the player surface as runtime exceptions too; both kinds stop with an
            // error message.
            stopWithError();
        } catch (RuntimeException e) {
            stopWithError();
        }
    }

    /** The track's cached copy, else its asset in the playlist's folder, else its URL. */
    private void setDataSource(AudioItem item) throws IOException {
        // A cached copy wins even for a URL track.
        String cachedFile = getCachedFile(item);
        if (cachedFile != null) {
            player.setDataSource(cachedFile);
        } else if (item.isAsset()) {
            String path = item.getLocation();
            if (!TextUtils.isEmpty(playlist.getFolder())) {
                // E.g. folder "rock" and location "a.mp3" give "rock/a.mp3".
                path = playlist.getFolder() + "/" + path;
            }
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed whether or not setDataSource succeeds.
                fd.close();
            }
        } else {
            player.setDataSource(item.getLocation());
        }
    }

    /** The path of the track's copy in the audio cache, or null when it has none. */
    private String getCachedFile(AudioItem item) {
        String location = item.getLocation();
        if (cacheService == null || !item.isCacheable() || !cacheService.isCached(location)) {
            return null;
        }
        String path = cacheService.getFilePath(location);
        // The record may say cached while the file is gone; the track then plays from its
        // location.
        return path != null && new File(path).exists() ? path : null;
    }

    private void pause() {
        // Ignored while preparing, paused or stopped.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // No state check: callers call this only once a track is prepared or paused.
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    private void stop() {
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        // A bound service keeps running until its clients unbind.
        stopSelf();
    }

    private void stopWithError() {
        // Stops first, so receivers get STOPPED before ERROR. currentItem still holds the failed
        // track for the message.
        stop();
        broadcast(new Intent("com.dalteria.songs.broadcast.ERROR").putExtra("com.dalteria.songs.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, currentItem.getTitle())));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the track is prepared.
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track, the playlist's rules pick the next one; with none left, the
        // service stops.
        if (playlist != null && playlist.moveToNext(AdvanceReason.AUTOMATIC)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopWithError();
        // Returning true marks the error handled, so MediaPlayer doesn't call onCompletion after
        // it.
        return true;
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist records the state before the broadcast, so receivers reading the playlist
        // already see it.
        syncPlaylist();
        broadcast(new Intent("com.dalteria.songs.broadcast.STATE_CHANGED")
                .putExtra("com.dalteria.songs.extra.STATE", state.name())
                .putExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must declare it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Brings the playlist up to date with the service: it records the playback state. */
    void syncPlaylist() {
        if (playlist != null) {
            playlist.setPlayerState(playbackState);
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether a track is ready in the player: playing or paused. */
    boolean isPrepared() {
        // Preparing and Stopped are not prepared, so duration and position are -1 then.
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return player.isRemoteSource();
    }

    /** The duration of the track in milliseconds, -1 when it is not known. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, -1 when it is not known. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms) {
        if (isPrepared()) {
            // POSITION_CHANGED carries the requested position in ms.
            player.seekTo(ms);
            broadcast(new Intent("com.dalteria.songs.broadcast.POSITION_CHANGED")
                    .putExtra("com.dalteria.songs.extra.SEEK_POSITION", ms));
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track being played, "" when stopped. */
    String getNowPlayingText() {
        // While preparing, the title already shows.
        return currentItem == null || playbackState == PlaybackState.Stopped ? "" : currentItem.getTitle();
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
