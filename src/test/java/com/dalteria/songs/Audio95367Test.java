/*
 * Tile-1 tests beyond the inherited cases. One seeks the playing track and checks that context
 * item 18 moves it back near the start. The other runs CacheStatusTask against the host's cache
 * service. It expects only the entry whose file exists to stay cached.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;

public class Audio95367Test extends PlayerScreenTest {
    @Override
    int tile() {
        return 1;
    }

    @Test
    public void resettingThePlayingItemSeeksItToTheStart() {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek goes through the bar's own listener with fromUser true, as a drag to 12000
        // would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.run();
        contextItem(18, 0);
        // The bound is under 1000 rather than exactly 0, leaving room for playback that moves on
        // after the reset.
        assertTrue(host.audioService.getCurrentPosition() < 1000);
    }

    @Test
    public void theCacheStatusTaskClearsTheFlagOfACachedFileThatIsGone() throws Exception {
        Audio95367 player = (Audio95367) screen;
        player.cacheService = host.cacheService;
        String kept = player.playlist.getItemLocation(0);
        String gone = player.playlist.getItemLocation(1);
        // Only the kept entry gets a real, empty file; the gone entry points at the same path plus
        // ".gone", which is never created.
        File file = new File(host.cacheService.createFilePath(kept));
        file.getParentFile().mkdirs();
        file.createNewFile();
        host.cacheService.setFilePath(kept, file.getPath());
        host.cacheService.setFilePath(gone, file.getPath() + ".gone");
        host.cacheService.setFlag(kept, true);
        host.cacheService.setFlag(gone, true);

        CacheStatusTask task = new CacheStatusTask();
        // The task works on this player, whose cacheService was set above, so it checks the same
        // cache the asserts query.
        task.activity = player;
        task.execute();
        host.run();
        assertTrue(host.cacheService.isCached(kept));
        assertFalse(host.cacheService.isCached(gone));
    }
}
