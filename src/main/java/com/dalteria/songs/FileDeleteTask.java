package com.dalteria.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and, once it is gone, tells its callback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already missing counts as gone, so deleting twice still calls back.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        // Runs on the main thread. If the file stays, the callback isn't called and the record
        // keeps its state.
        if (gone) {
            callback.onDeleted();
        }
    }
}
