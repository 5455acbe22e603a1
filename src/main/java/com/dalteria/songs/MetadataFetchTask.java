package com.dalteria.songs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A task which fetches the stats of a live stream in the background from the status page of its SHOUTcast
 * server (/7.html at the stream's host and port) and hands them to a LoadCallback.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoTask {

    /** The server has no status page, or the page is not in the 7.html form. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or did not answer in time. */
    private static final int ERROR_NO_ANSWER = -2;
    /** The status page's figures are not numbers. */
    static final int ERROR_BAD_STATUS_PAGE = -3;

    /**
     * The timeout applies to connecting and to each read separately, not to the whole fetch.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private LoadCallback listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(final LoadCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo2 doInBackground(final String... params) {
        // The URL is kept for onError, which reports the stream URL that was asked for.
        url = params[0];
        // When no status URL can be formed from the stream URL, no request is made.
        final String statusUrl = NetworkUtils.resolveUrl("/7.html", url);
        if (statusUrl.length() == 0) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            try {
                // SHOUTcast servers send the status page to browsers only, the stream to anyone else
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 counts as no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                // The page is read as UTF-8, whatever charset the server names.
                final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                final StringBuilder html = new StringBuilder();
                final char[] buffer = new char[1024];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    html.append(buffer, 0, count);
                }
                return parse(html.toString());
            } finally {
                // The connection is dropped on every path, including the early return and parse
                // failures.
                connection.disconnect();
            }
        } catch (final IOException e) {
            e.printStackTrace();
            // Any I/O failure, including timeouts, is reported as no answer.
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
    }

    /**
     * Reads the stats of a status page, whose body holds
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the song title may itself hold commas).
     *
     * @return the stats, or null with errorCode set when the page is not a status page
     */
    private TrackInfo2 parse(final String html) {
        // For example, <body>12,1,40,100,30,128,Artist - Song, Live</body>: the split limit of 7
        // keeps "Artist - Song, Live" whole as fields[6].
        final int start = html.indexOf("<body>");
        final int end = html.indexOf("</body>", start);
        final String[] fields = start < 0 || end < 0
                ? new String[0] : html.substring(start + "<body>".length(), end).split(",", 7);
        // A body with fewer than six commas, or no body tags at all, is not a status page.
        if (fields.length < 7) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }
        try {
            return new TrackInfo2(fields[6], Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[5]));
        } catch (final NumberFormatException e) {
            errorCode = ERROR_BAD_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(final TrackInfo2 trackInfo) {
        // A cancelled task reports nothing. Neither does one whose listener is gone.
        if (!isCancelled() && listener != null) {
            if (trackInfo != null) {
                listener.onLoaded(trackInfo);
            } else {
                listener.onError(url, errorCode);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means no later callback reaches the caller and the task no longer
        // references it.
        listener = null;
    }
}
