/*
 * Pairs each MediaPlayer call that MediaPlayerWrapper makes with the set of PlayerState values it
 * may be made in, and with a flag for whether it counts as the player's last command. isAllowedIn
 * is a membership test on that set. isTracked separates the calls that change the player from NONE
 * and the queries IS_PLAYING, GET_CURRENT_POSITION and GET_DURATION.
 */
package com.dalteria.songs;

import static com.dalteria.songs.PlayerState.IDLE;
import static com.dalteria.songs.PlayerState.INITIALIZED;
import static com.dalteria.songs.PlayerState.PAUSED;
import static com.dalteria.songs.PlayerState.PLAYBACK_COMPLETED;
import static com.dalteria.songs.PlayerState.PREPARED;
import static com.dalteria.songs.PlayerState.STARTED;
import static com.dalteria.songs.PlayerState.STOPPED;

import java.util.EnumSet;

/**
 * A call MediaPlayerWrapper makes on its MediaPlayer, with the player states the call is valid in. The calls that
 * change the player are tracked as its last command; the queries are not.
 */
public enum PlayerCommand {
    NONE(false, EnumSet.allOf(PlayerState.class)),
    SET_VOLUME(true, EnumSet.of(IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
    SEEK_TO(true, EnumSet.of(PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
    /**
     * Only an IDLE player takes a data source; in any other state isAllowedIn gives false.
     */
    SET_DATA_SOURCE(true, EnumSet.of(IDLE)),
    SET_LOOPING(true, EnumSet.of(IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
    IS_PLAYING(false, EnumSet.of(IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
    PAUSE(true, EnumSet.of(STARTED, PAUSED, PLAYBACK_COMPLETED)),
    RESET(true, EnumSet.allOf(PlayerState.class)),
    RELEASE(true, EnumSet.allOf(PlayerState.class)),
    GET_CURRENT_POSITION(false, EnumSet.of(IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
    /**
     * START's set leaves out STOPPED while this set includes it, so a stopped player goes through
     * PREPARE_ASYNC before it can start.
     */
    PREPARE_ASYNC(true, EnumSet.of(INITIALIZED, STOPPED)),
    START(true, EnumSet.of(PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
    GET_DURATION(false, EnumSet.of(PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED));

    private final boolean tracked;
    private final EnumSet<PlayerState> allowedStates;

    PlayerCommand(boolean tracked, EnumSet<PlayerState> allowedStates) {
        this.tracked = tracked;
        this.allowedStates = allowedStates;
    }

    boolean isTracked() {
        return tracked;
    }

    boolean isAllowedIn(PlayerState state) {
        return allowedStates.contains(state);
    }
}
