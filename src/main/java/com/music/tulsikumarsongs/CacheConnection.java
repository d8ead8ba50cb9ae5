package com.music.tulsikumarsongs;

/**
 * What a client may ask of the audio cache, item by item (the key is the track's url).
 */
public interface CacheConnection
{
    interface CacheStatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setItemKeep(String key, boolean keep);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemStatusAt(String key, int index, CacheItem.CacheStatus status);

    /**
     * Stores the playback position (ms) to resume the item at.
     */
    void setItemIndex(String key, int index);
}
