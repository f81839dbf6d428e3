/*
 * Deletes the given paths on a background thread and passes one result to the callback on the main
 * thread. The result is true only if every delete succeeded, and true for an empty path list.
 */
package com.peldano.twice;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (final String path : paths) {
            // The &= keeps the loop going after a failed delete, so every path is still tried.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        this.callback.onComplete(deleted);
    }
}
