package com.dalteria.songs;

/**
 * The tags read from a track's file: artist, album and year.
 */
public final class TrackInfo {

    /**
     * One shared instance: empty() returns the same object every time.
     */
    private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

    private final String artist;
    private final String album;
    private final String year;

    /**
     * The byte parameter is not read.
     */
    TrackInfo(final TrackMetadataBuilder builder, final byte unused) {
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
    }

    /**
     * The tags of a file that could not be read: all empty.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
