package com.dalvofen.music.muslime;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() in the background and reports the result on the main
 * thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean isSuccess);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(final DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean isSuccess) {
        callback.onResult(isSuccess);
    }
}
