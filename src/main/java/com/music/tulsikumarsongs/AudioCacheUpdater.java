package com.music.tulsikumarsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache map of
 * AUDIO_CACHE_FILENAME, a map that is not the selected one, and saves that map: SAVED, CANCELLED
 * or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final File file = getFileStreamPath(filename);

        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if ( map == null )
            {
                try
                {
                    map = AudioCacheMap.load(file, AudioCacheService.getMaxCacheSize());
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }

            if ( cancelled )
            {
                broadcast("CANCELLED", intent);
                return;
            }

            map.setItemPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setCached(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            broadcast("SAVED", intent);
        }
        catch (IOException e)
        {
            broadcast("ERROR", intent);
        }
    }
}
