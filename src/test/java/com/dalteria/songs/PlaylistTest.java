/*
 * Checks Playlist navigation directly, with no service involved. One test covers moveToNext and
 * moveToPrevious under each RepeatMode. The other checks that a shuffled walk starts at the
 * current track and visits each track once. The helper builds playlists of numbered ASSET items in
 * SEQUENTIAL mode, starting at index 0.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3, RepeatMode.OFF);
        // With three tracks and repeat OFF, two advances of either reason reach index 2. A third
        // automatic advance returns false and leaves the index at 2.
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertTrue(p.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse("repeat off stops after the last track", p.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats only on an AUTOMATIC advance, where index 1 stays at 1; a MANUAL
        // advance still moves from 1 to 2.
        assertTrue(p.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals("the ended track plays again", 1, p.getCurrentIndex());
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals("the user still moves on", 2, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from index 2 gives 0, and previous from 0 gives 2.
        assertTrue(p.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals("wraps to the first", 0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals("and back to the last", 2, p.getCurrentIndex());
    }

    @Test
    public void shuffleWalksEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = playlist(20, RepeatMode.OFF);
        p.setCurrentIndex(7);
        // Shuffle is switched on after the index is set to 7. The walk below must start at 7 and
        // list all 20 indices exactly once before moveToNext returns false under repeat OFF.
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        List<Integer> walk = new ArrayList<Integer>();
        walk.add(p.getCurrentIndex());
        while (p.moveToNext(AdvanceReason.AUTOMATIC)) {
            walk.add(p.getCurrentIndex());
        }
        assertEquals(7, (int) walk.get(0));
        assertEquals(20, new HashSet<Integer>(walk).size());
        assertEquals(20, walk.size());
        assertFalse("a shuffled order is not the sequential one", isSequential(walk));

        Playlist other = playlist(20, RepeatMode.OFF);
        // hasSameOrder compares the play order: the shuffled playlist differs from a fresh
        // sequential one until it is switched back to SEQUENTIAL.
        assertFalse(p.hasSameOrder(other));
        p.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        assertTrue(p.hasSameOrder(other));
    }

    /**
     * Returns true when each entry is one more than the entry before it; a walk of zero or one
     * entries counts as sequential.
     */
    private static boolean isSequential(List<Integer> walk) {
        for (int i = 1; i < walk.size(); i++) {
            if (walk.get(i) != walk.get(i - 1) + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Item i is the asset t<i>.wav titled "Track i", so a size of 3 gives t0.wav to t2.wav.
     */
    private static Playlist playlist(int size, RepeatMode repeat) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", TrackType.ASSET));
        }
        return new Playlist("id", "title", "folder", null, PlaylistLoadMode.AUTOMATIC, items, PlaylistMode.SEQUENTIAL,
                repeat, 0);
    }
}
