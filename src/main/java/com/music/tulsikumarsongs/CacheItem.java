package com.music.tulsikumarsongs;

/**
 * One entry of an AudioCacheMap: its file's path, whether the file is kept (downloaded), its
 * status and the stored playback position.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean keep;
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int index;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        final CacheItem item = new CacheItem();
        item.keep = keep;
        item.path = path;
        item.status = status;
        item.index = index;

        return item;
    }
}
