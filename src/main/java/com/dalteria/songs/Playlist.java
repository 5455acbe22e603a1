package com.dalteria.songs;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's playlist: its tracks, the current track, and the rules for moving through them
 * (sequential or shuffled order; repeat off, one track, or all tracks).
 */
public class Playlist {
    private static final Random RANDOM = new Random();

    private final String id;
    private final String title;
    private final String folder;
    final String owner;
    final PlaylistLoadMode loadMode;
    private final List<AudioItem> items;
    private PlaylistMode playlistMode;
    private RepeatMode repeatMode;
    private int currentIndex;
    private PlaybackState playerState = PlaybackState.Stopped;
    /** The order tracks are played in: item indexes, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<Integer>();

    Playlist(String id, String title, String folder, String owner, PlaylistLoadMode loadMode, List<AudioItem> items,
            PlaylistMode playlistMode, RepeatMode repeatMode, int currentIndex) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.owner = owner;
        this.loadMode = loadMode;
        // The list is copied, so later changes to the caller's list don't reach the playlist.
        this.items = new ArrayList<AudioItem>(items);
        this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
        // An out-of-range index falls back to the first track, or to -1 when there are no tracks.
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : (this.items.isEmpty() ? -1 : 0);
        // This is set last because the order is built from items and currentIndex. playlistMode is
        // still null here, so the order is always built.
        setPlaylistMode(playlistMode == null ? PlaylistMode.SEQUENTIAL : playlistMode);
    }

    /** Whether a screen's arrays hold an entry that expands into several tracks (a playlist file). */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // valueOf throws on a type name that isn't a TrackType. Entries beyond the shorter
            // array are ignored.
            if (TrackType.valueOf(types[i]) == TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; the playlists keep no shared state to check. */
    static void checkConsistency() {
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getFolder() {
        return folder;
    }

    List<AudioItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemLocation(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getLocation();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getLocation(), location)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range indexes are ignored and the current track stays.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    void setPlaylistMode(PlaylistMode mode) {
        // Setting the same mode keeps the order as it is, so a shuffle is not redone.
        if (mode != playlistMode) {
            playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                shuffle();
            } else {
                order.clear();
                for (int i = 0; i < items.size(); i++) {
                    order.add(i);
                }
            }
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlaybackState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlaybackState state) {
        playerState = state;
    }

    /** Shuffles the play order; the current track stays first, so it keeps playing. */
    void shuffle() {
        // For example, with 5 tracks and current 2: the other four are shuffled, say 4,0,3,1, and
        // 2 is put first, giving 2,4,0,3,1.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        // With no current track (-1), every index is shuffled and none is put first.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /** Whether the other playlist plays its tracks in the same order as this one. */
    boolean hasSameOrder(Playlist other) {
        // Only the play orders are compared, not the tracks.
        return other != null && order.equals(other.order);
    }

    /**
     * Moves to the track after the current one in the play order. A track that ended by itself is played again
     * under ONE_TRACK; after the last track the order starts again under ALL_TRACKS, and otherwise the playlist
     * stops: the index stays and false is returned.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended by itself repeats; a skip by the user still moves on under
        // ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With no current track, indexOf gives -1, so the first track in the order is taken.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // The index changes only here, so a false return leaves it as it was.
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one in the play order; before the first, to the last under ALL_TRACKS. */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2. It wraps to the last track under ALL_TRACKS and
        // otherwise stops.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Whether the other playlist is this screen's playlist (it has the same id). */
    boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared; tracks and modes are not (isEqualTo compares those).
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether the other object is an equal playlist: the same playlist, tracks, modes and current track. */
    boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        // The cheap checks come first. playerState and the play order are not part of equality.
        if (!isSamePlaylist(p) || p.items.size() != items.size() || p.currentIndex != currentIndex
                || p.playlistMode != playlistMode || p.repeatMode != repeatMode) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameItem(items.get(i), p.items.get(i))) {
                return false;
            }
        }
        return true;
    }
}
