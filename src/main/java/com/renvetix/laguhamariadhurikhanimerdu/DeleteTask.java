package com.renvetix.laguhamariadhurikhanimerdu;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute off the main thread, then reports on it. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after the background delete finishes.
        callback.onResult(success);
    }
}
