package com.dalteria.songs;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps one MediaPlayer and tracks its lifecycle in state. Most calls first record the command,
 * then throw IllegalStateException when PlayerCommand does not allow it in the current state.
 */
public final class MediaPlayerWrapper {

    private StateCallback stateCallback;
    private SourceCallback sourceCallback;
    MediaPlayer player;
    MediaPlayer.OnPreparedListener preparedCallback;
    private MediaPlayer.OnPreparedListener internalPreparedListener = new PreparedListenerAdapter(this);
    MediaPlayer.OnCompletionListener completionCallback;
    private MediaPlayer.OnCompletionListener internalCompletionListener = new CompletionListenerAdapter(this);
    MediaPlayer.OnErrorListener errorCallback;
    private MediaPlayer.OnErrorListener internalErrorListener = new ErrorListenerAdapter(this);
    private MediaPlayer.OnBufferingUpdateListener bufferingCallback;
    MediaPlayer.OnInfoListener infoCallback;
    MediaPlayer.OnSeekCompleteListener seekCompleteCallback;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeCallback;

    PlayerHolder owner;
    volatile PlayerState state;
    volatile PlayerCommand command;
    DataSourceType sourceType;
    String dataSource;
    long accumulatedPosition;
    long playStartMillis;
    boolean positionTracking;

    MediaPlayerWrapper() {
        sourceType = DataSourceType.NONE;
        dataSource = "";
        player = new MediaPlayer();
        state = PlayerState.IDLE;
        command = PlayerCommand.NONE;

        // The internal listeners update state first and then forward to the user callbacks.
        player.setOnPreparedListener(internalPreparedListener);
        player.setOnCompletionListener(internalCompletionListener);
        player.setOnErrorListener(internalErrorListener);
    }

    /**
     * Returns whether the player is currently in the preparing state.
     *
     * @return Whether the player is preparing
     */
    private boolean isPreparing() {
        return state == PlayerState.PREPARING;
    }

    /**
     * Resets and recreates the player.<br>
     */
    public final void recreate() {
        // Checked before the old player is dropped. A player that is still preparing is released
        // on its own thread, so this call does not wait for it. After release() the player is null
        // and nothing is freed.
        if (isPreparing()) {
            new Thread(new ReleasePlayerTask(player)).start();
        } else if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        setState(PlayerState.IDLE);
        command = PlayerCommand.NONE;
        if (sourceCallback != null) {
            /* SourceCallback declares no methods, so there is nothing to notify */
        }
        sourceType = DataSourceType.NONE;
        dataSource = "";
        // A new MediaPlayer has no listeners, so the internal ones and any user callbacks that are
        // set are attached again.
        player.setOnPreparedListener(internalPreparedListener);
        player.setOnCompletionListener(internalCompletionListener);
        player.setOnErrorListener(internalErrorListener);
        if (bufferingCallback != null) {
            player.setOnBufferingUpdateListener(bufferingCallback);
        }
        if (infoCallback != null) {
            player.setOnInfoListener(infoCallback);
        }
        if (seekCompleteCallback != null) {
            player.setOnSeekCompleteListener(seekCompleteCallback);
        }
        if (videoSizeCallback != null) {
            player.setOnVideoSizeChangedListener(videoSizeCallback);
        }
    }

    /**
     * Sets the player's audio volume on both channels
     *
     * @param leftVolume  Left volume value
     * @param rightVolume Right volume value
     */
    public final void setVolume(final float leftVolume, final float rightVolume) {
        // The command is recorded even when the check then throws.
        setCommand(PlayerCommand.SET_VOLUME);
        if (!isCommandAllowed(PlayerCommand.SET_VOLUME)) {
            throw new IllegalStateException();
        }
        player.setVolume(leftVolume, rightVolume);
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public final void seekTo(final int msec) {
        // Allowed states come from PlayerCommand.isAllowedIn.
        setCommand(PlayerCommand.SEEK_TO);
        if (!isCommandAllowed(PlayerCommand.SEEK_TO)) {
            throw new IllegalStateException();
        }
        player.seekTo(msec);
        // The manual estimate restarts from msec. Its clock runs only if playback has already
        // started; otherwise nothing accrues until start().
        if (positionTracking) {
            /* Remember the seek target so the position can be estimated manually */
            accumulatedPosition = msec;
            playStartMillis = (state == PlayerState.STARTED ? System.currentTimeMillis() : 0L);
        }
    }

    /**
     * Records the last issued command.
     *
     * @param cmd The command
     */
    final void setCommand(final PlayerCommand cmd) {
        // Untracked commands leave the last tracked one in place.
        if (cmd.isTracked()) {
            command = cmd;
        }
        if (sourceCallback != null) {
            /* SourceCallback declares no methods, so there is nothing to notify */
        }
    }

    /**
     * Sets the player state.<br>
     *
     * @param newState The new Player state
     */
    final void setState(final PlayerState newState) {
        // Setting the same state again does nothing.
        if (newState != state) {
            if (stateCallback != null) {
                /* StateCallback declares no methods, so there is nothing to notify */
            }
            state = newState;
        }
    }

    public final void setDataSource(final String path) throws IOException {
        setCommand(PlayerCommand.SET_DATA_SOURCE);
        // Only valid from IDLE. Any failure moves the state to ERROR and rethrows, so reset() or
        // recreate() is needed before another attempt.
        if (state == PlayerState.IDLE) {
            try {
                player.setDataSource(path);
                sourceType = DataSourceType.PATH_OR_URL;
                dataSource = path;
                setState(PlayerState.INITIALIZED);
                // Must come after setState, because isRemoteSource requires an active state and
                // INITIALIZED counts as one. For example, an "rtsp:" path turns tracking on.
                positionTracking = isRemoteSource();
            } catch (final IllegalArgumentException e) {
                setState(PlayerState.ERROR);
                throw e;
            } catch (final IllegalStateException e) {
                setState(PlayerState.ERROR);
                throw e;
            } catch (final IOException e) {
                setState(PlayerState.ERROR);
                throw e;
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Sets a part of an open file, such as an asset, as the data source.
     *
     * @param fd     the file descriptor
     * @param offset where the data starts in the file
     * @param length the length of the data in bytes
     */
    public final void setDataSource(final FileDescriptor fd, final long offset, final long length) throws IOException {
        setCommand(PlayerCommand.SET_DATA_SOURCE);
        if (state == PlayerState.IDLE) {
            try {
                player.setDataSource(fd, offset, length);
                sourceType = DataSourceType.FILE_DESCRIPTOR;
                dataSource = "";
                setState(PlayerState.INITIALIZED);
                // A descriptor source is never treated as remote, so the player's own position is
                // always used.
                positionTracking = false;
            } catch (final IOException e) {
                setState(PlayerState.ERROR);
                throw e;
            } catch (final RuntimeException e) {
                setState(PlayerState.ERROR);
                throw e;
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Prepares the player in the background; the prepared listener is called when it is ready.
     */
    public final void prepareAsync() {
        setCommand(PlayerCommand.PREPARE_ASYNC);
        if (!isCommandAllowed(PlayerCommand.PREPARE_ASYNC)) {
            throw new IllegalStateException();
        }
        // PreparedListenerAdapter later moves the state to PREPARED.
        setState(PlayerState.PREPARING);
        player.prepareAsync();
    }

    /**
     * Starts or resumes playback.
     */
    public final void start() {
        setCommand(PlayerCommand.START);
        if (!isCommandAllowed(PlayerCommand.START)) {
            throw new IllegalStateException();
        }
        // The state changes only after player.start returns, so a throw leaves it as it was.
        player.start();
        if (positionTracking) {
            playStartMillis = System.currentTimeMillis();
        }
        setState(PlayerState.STARTED);
    }

    /**
     * Gets the duration of the data source.
     *
     * @return the duration in milliseconds, or -1 when it is not known
     */
    public final int getDuration() {
        setCommand(PlayerCommand.GET_DURATION);
        // -1 means the current state does not allow asking for the duration.
        return isCommandAllowed(PlayerCommand.GET_DURATION) ? player.getDuration() : -1;
    }

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping whether to loop or not
     */
    public final void setLooping(final boolean looping) {
        setCommand(PlayerCommand.SET_LOOPING);
        if (!isCommandAllowed(PlayerCommand.SET_LOOPING)) {
            throw new IllegalStateException();
        }
        player.setLooping(looping);
    }

    /**
     * Checks whether the player is in an active state.
     *
     * @return true if the player is playing, paused, initialized, preparing, prepared or completed
     */
    public final boolean isActive() {
        // isPlaying records IS_PLAYING through setCommand, so this check can replace the last
        // tracked command.
        return this.isPlaying() ||
               this.isPaused() ||
               state == PlayerState.INITIALIZED ||
               state == PlayerState.PREPARING ||
               state == PlayerState.PREPARED ||
               state == PlayerState.PLAYBACK_COMPLETED;
    }

    public final boolean isCommandAllowed(final PlayerCommand command) {
        return command.isAllowedIn(state);
    }

    public final boolean isRemoteSource() {
        // Each length test stops substring from throwing on short strings. Prefixes match in any
        // case, so "HTTPS:" counts. An empty source gives false.
        return (isActive() && sourceType == DataSourceType.PATH_OR_URL &&
                (dataSource != null && (dataSource.length() > 4 && "http:".equalsIgnoreCase(dataSource.substring(0, 5)) ||
                                        dataSource.length() > 5 && "https:".equalsIgnoreCase(dataSource.substring(0, 6)) ||
                                        dataSource.length() > 4 && "rtsp:".equalsIgnoreCase(dataSource.substring(0, 5)))));
    }

    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    public final boolean isPlaying() {
        setCommand(PlayerCommand.IS_PLAYING);
        return isCommandAllowed(PlayerCommand.IS_PLAYING) &&
               player.isPlaying();
    }

    /**
     * Check if the player has been paused.
     *
     * @return true if the player has been paused, otherwise false
     */
    public final boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    /**
     * Pauses playback.
     */
    public final void pause() {
        setCommand(PlayerCommand.PAUSE);
        if (!isCommandAllowed(PlayerCommand.PAUSE)) {
            throw new IllegalStateException();
        }
        player.pause();
        // Adds the time played since the last start. For example, 30000 accumulated plus a start
        // 4000 ms ago gives 34000. The zero check stops a second pause from counting the same span
        // twice.
        if (positionTracking && playStartMillis > 0L) {
            accumulatedPosition += System.currentTimeMillis() - playStartMillis;
            playStartMillis = 0L;
        }
        setState(PlayerState.PAUSED);
    }

    /**
     * Resets the MediaPlayer to its uninitialized state.
     * After calling this method, you will have to initialize it again by setting the data source
     * and calling prepare().
     */
    public final void reset() {
        setCommand(PlayerCommand.RESET);
        // There is no command check, so reset is accepted in any state while a player exists.
        player.reset();
        if (positionTracking) {
            playStartMillis = 0L;
            accumulatedPosition = 0L;
        }
        setState(PlayerState.IDLE);
    }

    /**
     * Releases resources associated with the player.
     */
    public final synchronized void release() {
        // Read before the state changes, because RELEASING would hide PREPARING.
        final boolean preparing = isPreparing();
        setCommand(PlayerCommand.RELEASE);
        setState(PlayerState.RELEASING);
        if (preparing) {
            new Thread(new ReleasePlayerTask(player)).start();
        } else {
            player.release();
        }
        setState(PlayerState.RELEASED);
        // After this, only recreate() gives the wrapper a usable player again.
        player = null;
    }

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    public final int getCurrentPosition() {
        setCommand(PlayerCommand.GET_CURRENT_POSITION);
        int position = 0;
        if (isCommandAllowed(PlayerCommand.GET_CURRENT_POSITION)) {
            // While tracking, a reported 0 is replaced by an estimate built from the seek target
            // and the elapsed play time.
            if (positionTracking) {
                position = player.getCurrentPosition();
                if (position == 0) {
                    if (accumulatedPosition > 0L || playStartMillis > 0L) {
                        // For example, seeking to 30000 and starting 2500 ms ago gives 32500. The
                        // long sum is cast to int.
                        position = (int) (accumulatedPosition +
                                (playStartMillis > 0L ? System.currentTimeMillis() - playStartMillis : 0L));
                    }
                } else {
                    /* We got a non-zero value, stop tracking the position ourselves */
                    accumulatedPosition = 0L;
                    playStartMillis = 0L;
                    // Tracking stays off for this source once the player reports a non-zero
                    // position.
                    positionTracking = false;
                }
            } else {
                position = player.getCurrentPosition();
            }
        }
        return position;
    }
}
