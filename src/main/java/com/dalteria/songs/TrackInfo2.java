package com.dalteria.songs;

/**
 * The stats of a live stream read from its server's status page: the song playing, whether the stream is up,
 * its listeners and its bitrate.
 */
public final class TrackInfo2 {

    /**
     * Empty title and every count 0, so its status reads as down.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    /**
     * Fixed order: title, status, then current, unique, peak and max listeners, then bitrate. Five
     * ints in a row are easy to swap unnoticed.
     */
    TrackInfo2(final String songTitle, final int status, final int currentListeners, final int uniqueListeners,
            final int peakListeners, final int maxListeners, final int bitrate) {
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The stats of a stream whose status page was not read.
     */
    public static TrackInfo2 empty() {
        // Always the same shared instance.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * @return 1 while the stream is on the air, 0 when it is down
     */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /**
     * @return the stream's bitrate in kbit/s
     */
    public int getBitrate() {
        return bitrate;
    }
}
