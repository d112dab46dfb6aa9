package com.mivorio.dev842139.app1061805;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** true when the file no longer exists. */
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    /** callback may be null when the result does not matter. */
    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** params[0]: absolute path. A file that is already missing counts as deleted. */
    @Override
    protected Boolean doInBackground(String... params) {
        File file = new File(params[0]);
        return file.delete() || !file.exists();
    }

    /** Not called for a cancelled task (AsyncTask calls onCancelled instead). */
    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
