package com.dalteria.songs;

/**
 * Every field starts as "" and each setter turns null into "", so build() never passes a null
 * field. Setters return this for chaining.
 */
public final class TrackMetadataBuilder {

    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    /**
     * Kept as text, the way the retriever reports milliseconds.
     */
    String duration = "";
    String genre = "";

    /**
     * Builds a new TrackInfo
     *
     * @return new TrackInfo object
     */
    public final TrackInfo build() {
        return new TrackInfo(this, (byte) 0);
    }

    /**
     * Sets the track title
     *
     * @param title Track title
     *
     * @return The builder
     */
    public final TrackMetadataBuilder setTitle(final String title) {
        this.title = (title == null ? "" : title);
        return this;
    }

    /**
     * Sets the track artist
     *
     * @param artist Track artist
     *
     * @return The builder
     */
    public final TrackMetadataBuilder setArtist(final String artist) {
        this.artist = (artist == null ? "" : artist);
        return this;
    }

    /**
     * Sets the track album
     *
     * @param album Track album
     *
     * @return The builder
     */
    public final TrackMetadataBuilder setAlbum(final String album) {
        this.album = (album == null ? "" : album);
        return this;
    }

    /**
     * Sets the track year
     *
     * @param year Track year
     *
     * @return The builder
     */
    public final TrackMetadataBuilder setYear(final String year) {
        this.year = (year == null ? "" : year);
        return this;
    }

    /**
     * Sets the track duration
     *
     * @param duration Track duration
     *
     * @return The builder
     */
    public final TrackMetadataBuilder setDuration(final String duration) {
        this.duration = (duration == null ? "" : duration);
        return this;
    }

    /**
     * Sets the track genre
     *
     * @param genre Track genre
     *
     * @return The builder
     */
    public final TrackMetadataBuilder setGenre(final String genre) {
        this.genre = (genre == null ? "" : genre);
        return this;
    }
}
