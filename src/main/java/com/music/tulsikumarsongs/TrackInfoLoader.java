package com.music.tulsikumarsongs;

import android.os.AsyncTask;

/**
 * Loads a track's info off the main thread and hands the result to its listener, or null when it
 * could not be had. A cancelled loader tells nobody.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R>
{
    public interface Listener<R>
    {
        void onResult(R result);
    }

    private final Listener<R> listener;

    TrackInfoLoader(Listener<R> listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(R result)
    {
        listener.onResult(result);
    }
}
