package com.dalteria.songs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A track of a playlist: where it is (an asset file name in the playlist's folder, or a URL), what it is called,
 * its type and its tags.
 */
public class AudioItem implements Parcelable {
    /**
     * The item for no track: blank location, title and description, type URL.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    private final String location;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Artist, album and year default to "".
     */
    AudioItem(String location, String title, String description, TrackType trackType) {
        this(location, title, description, trackType, "", "", "");
    }

    AudioItem(String location, String title, String description, TrackType trackType, String artist, String album,
            String year) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The item that stands for no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    String getLocation() {
        return location;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    TrackType getTrackType() {
        return trackType;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Whether the track can be downloaded into the cache: a file on a web server. */
    boolean isCacheable() {
        String lowerCaseLocation = location == null ? "" : location.toLowerCase();
        // An asset is never cacheable, even if its name starts with http.
        return !isAsset() && (lowerCaseLocation.startsWith("http://") || lowerCaseLocation.startsWith("https://"));
    }

    /** Whether sharing the track shares its location rather than its title alone. */
    boolean showsLocation() {
        return trackType.isLiveStream();
    }

    /**
     * Two nulls are the same; a null and a non-null are not. Description and tags are ignored, so
     * retagging a track keeps it the same item.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return TextUtils.equals(a.location, b.location) && TextUtils.equals(a.title, b.title)
                && a.trackType == b.trackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match createFromParcel. The type goes by name, so it must be non-null and a
        // constant of TrackType.
        out.writeString(location);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
