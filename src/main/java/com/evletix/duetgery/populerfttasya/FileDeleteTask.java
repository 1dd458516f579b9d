/*
 * Removes one file on a background thread and hands the result to a callback on the main thread.
 */
package com.evletix.duetgery.populerfttasya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread after the delete, so the callback may touch views.
        callback.onComplete(deleted);
    }
}
