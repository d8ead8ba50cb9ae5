/*
 * Background service that writes one named cache map, looked up in AudioCacheService, to the app's
 * private file of that name and reports the outcome through the worker's broadcast.
 */
package com.music.tulsikumarsongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files: SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // A destroyed service ends the request as CANCELLED before anything is written.
        if ( cancelled )
        {
            broadcast("CANCELLED", intent);
            return;
        }

        try
        {
            // An unregistered name becomes ERROR through the same catch as a failed write.
            if ( map == null ) throw new IOException("No cache map named " + filename);

            map.save(getFileStreamPath(filename));
            broadcast("SAVED", intent);
        }
        catch (IOException e)
        {
            broadcast("ERROR", intent);
        }
    }
}
