package com.healthcare.metallica.ringtones;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback, on the main thread, whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; false when the file is absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Runs on the main thread, so the callback may touch views.
        callback.onDeleted(result);
    }
}
