/*
 * Deletes the file at the first path passed to execute on a background thread, then hands
 * File.delete's result to the listener, if any, on the main thread.
 */
package com.music.tulsikumarsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteListener
    {
        void onResult(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; false means the file was not deleted, including when it did not
        // exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if ( listener != null ) listener.onResult(result);
    }
}
