/*
 * Reads a stream's metadata in the background and hands the result to a TrackInfoCallback3.
 * doInBackground takes its first argument as the source string and builds a TrackInfo with
 * MediaMetadataRetriever; onPostExecute then delivers it unless the task was cancelled. A null or
 * empty source, or a RuntimeException during extraction, yields TrackInfo.empty(), and the
 * retriever is released whether extraction succeeds or fails. Cancelling clears the listener so no
 * result is delivered afterwards.
 */
package com.dalteria.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

public final class StreamInfoTask extends AsyncTask implements TrackInfoTask {

    private TrackInfoCallback3 listener;

    public StreamInfoTask(final TrackInfoCallback3 listener) {
        this.listener = listener;
    }

    /**
     * Extracts song info from the given stream.
     *
     * @param args The first argument is a required 'source'
     *
     * @return A TrackInfo object containing the song info
     */
    private static TrackInfo extractTrack(final String... args) {
        TrackInfo track;
        if (args[0] != null && args[0].length() > 0) {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // From API 14 the overload taking a headers map is used; the map is empty, so no
                // extra request headers are passed.
                if ((Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                    mmr.setDataSource(args[0], new HashMap());
                } else {
                    mmr.setDataSource(args[0]);
                }
                // Artist falls back to the album artist when the artist key is missing; each
                // builder setter turns null into an empty string, so absent keys become empty
                // fields.
                track = new TrackMetadataBuilder()
                        .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist((mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
                                ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (final IllegalArgumentException e) {
                track = TrackInfo.empty();
                e.printStackTrace();
            } catch (final RuntimeException e) {
                track = TrackInfo.empty();
                e.printStackTrace();
            } finally {
                try {
                    // The catch is needed because release declares IOException here; a failure is
                    // only logged and the track built above is still returned.
                    mmr.release();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            track = TrackInfo.empty();
        }
        return track;
    }

    @Override
    protected final Object doInBackground(final Object[] args) {
        // Only the first execute argument is used, and it must be a String.
        return extractTrack((String) args[0]);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    /**
     * Sends the related TrackInfo back to the handler.
     *
     * @param result Contains data relating to the song being played
     */
    @Override
    protected final void onPostExecute(final Object result) {
        final TrackInfo track = (TrackInfo) result;

        // Delivery needs both an uncancelled task and a listener still set, since onCancelled
        // clears it.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(track);
        }
    }
}
