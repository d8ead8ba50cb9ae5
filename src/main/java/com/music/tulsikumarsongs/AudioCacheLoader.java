package com.music.tulsikumarsongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files and registers it under that name:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

        try
        {
            final AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename), AudioCacheService.getMaxCacheSize());

            if ( cancelled )
            {
                broadcast("CANCELLED", intent);
                return;
            }

            AudioCacheService.registerCacheMap(filename, map);
            broadcast("LOADED", intent);
        }
        catch (FileNotFoundException e)
        {
            broadcast("FILE_NOT_FOUND", intent);
        }
        catch (IOException e)
        {
            broadcast("ERROR", intent);
        }
    }
}
