/*
 * Runs each requested download as its own AsyncTask, kept in a map under its source URL, so a
 * second start for the same URL is ignored and a cancel can find the task. Each task broadcasts
 * DOWNLOADING, fetches over HTTP into a side file, renames it into place and broadcasts the
 * result. Every finished or cancelled task leaves the map, and the service stops itself once the
 * map is empty. Each broadcast carries the source, target and autoplay flag so receivers can match
 * it to its request.
 */
package com.dalteria.songs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a URL (extra FROM_URI) to a file (TO_PATH) in the background and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR; the CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends Service {
    /**
     * Touched only from onStartCommand and the tasks' onPostExecute and onCancelled, which all run
     * on the main thread.
     */
    private final Map<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is driven only through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
        if ("com.dalteria.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = downloads.get(from);
            if (task != null) {
                // cancel(false) doesn't interrupt the worker; the copy loop stops at its next
                // isCancelled check, and the task then ends in onCancelled.
                task.cancel(false);
            }
        } else if (!downloads.containsKey(from)) {
            DownloadTask task = new DownloadTask(intent);
            downloads.put(from, task);
            task.execute();
        }
        // Covers a start that launched nothing, such as a cancel for a URL with no running task.
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** One download, as its start intent asks it. */
    private final class DownloadTask extends AsyncTask<Void, Void, String> {
        final String from;
        final String to;
        final String acceptHeader;
        final boolean autoplay;
        final boolean overwrite;
        final ArrayList<String> unacceptableMimeTypes;

        DownloadTask(Intent intent) {
            from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
            to = intent.getStringExtra("com.dalteria.songs.extra.TO_PATH");
            acceptHeader = intent.getStringExtra("com.dalteria.songs.extra.ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra("com.dalteria.songs.extra.AUTOPLAY", false);
            overwrite = intent.getBooleanExtra("com.dalteria.songs.extra.OVERWRITE", false);
            unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalteria.songs.extra.UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        protected void onPreExecute() {
            broadcast("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADING", null);
        }

        /** Returns null when the file is in place, else what went wrong. */
        @Override
        protected String doInBackground(Void... none) {
            File target = new File(to);
            // An existing file without OVERWRITE counts as success, so DOWNLOADED is broadcast
            // with no request made.
            if (!overwrite && target.exists()) {
                return null;
            }
            // the file is written beside its place and moved there complete
            File partial = new File(to + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
                try {
                    if (acceptHeader != null) {
                        connection.setRequestProperty("Accept", acceptHeader);
                    }
                    int code = connection.getResponseCode();
                    // Accepts only 2xx: for example 404 / 100 is 4, giving "HTTP 404 Not Found";
                    // returning here still runs the finally that disconnects.
                    if (code / 100 != 2) {
                        return "HTTP " + code + " " + connection.getResponseMessage();
                    }
                    String type = connection.getContentType();
                    // Parameters are dropped before the comparison: "Audio/MPEG; charset=x"
                    // becomes "audio/mpeg" and is matched against the list.
                    if (type != null && unacceptableMimeTypes != null
                            && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                        return "Unacceptable content type: " + type;
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partial);
                    try {
                        byte[] buffer = new byte[8192];
                        // Ends at end of stream (-1) or as soon as the task is cancelled, leaving
                        // a partial file.
                        for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                // A cancelled download leaves no file behind; its null result is ignored, since a
                // cancelled AsyncTask calls onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    partial.delete();
                    return null;
                }
                // The target appears only once complete; a failed rename becomes an error message.
                return partial.renameTo(target) ? null : "Could not write " + to;
            } catch (IOException e) {
                // Any network or file failure removes the partial file and reports the exception
                // text.
                partial.delete();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                broadcast("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADED", null);
            } else {
                broadcast("com.dalteria.songs.FileDownloader.broadcast.ERROR", error);
            }
            finished();
        }

        @Override
        protected void onCancelled() {
            broadcast("com.dalteria.songs.FileDownloader.broadcast.CANCELLED", null);
            finished();
        }

        /**
         * Once the last download leaves the map, the service stops.
         */
        private void finished() {
            downloads.remove(from);
            if (downloads.isEmpty()) {
                stopSelf();
            }
        }

        private void broadcast(String action, String errorMessage) {
            Intent bcast = new Intent(action);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra("com.dalteria.songs.extra.FROM_URI", from);
            bcast.putExtra("com.dalteria.songs.extra.TO_PATH", to);
            bcast.putExtra("com.dalteria.songs.extra.AUTOPLAY", autoplay);
            // Null for every outcome except ERROR.
            bcast.putExtra("com.dalteria.songs.extra.ERROR_MESSAGE", errorMessage);
            sendBroadcast(bcast);
        }
    }
}
