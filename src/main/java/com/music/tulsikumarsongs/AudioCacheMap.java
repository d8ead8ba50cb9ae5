/*
 * Keeps the cache's items by key in insertion order, oldest first, capped at maxSize: each new key
 * may evict the oldest entries and delete their kept files, reporting each deletion to
 * deleteCallback. Most accessors and setters lock on the map, and any setter that names an unknown
 * key creates its item through item() and put(), so even a status change can evict. Status changes
 * reach statusListener outside the lock. save and load write and read the items as a JSON array in
 * the same order, and mergeFrom folds in another map's items.
 */
package com.music.tulsikumarsongs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the track's url), oldest first, at most maxSize of them: adding one
 * more drops the oldest and deletes its file. Files live in one folder of the app's temporary
 * directory.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheConnection.CacheStatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback)
    {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file name unique to the key that keeps the url's own name at its end.
     */
    public String getItemFileName(String key)
    {
        if ( key == null || key.length() == 0 ) return "";

        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        return Integer.toHexString(key.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    public String createItemPath(String key)
    {
        return new File(getDirectory(), getItemFileName(key)).getPath();
    }

    public synchronized String getItemPath(String key)
    {
        final CacheItem item = items.get(key);

        return item != null ? item.path : "";
    }

    public synchronized void setItemPath(String key, String path)
    {
        // Like every setter here, an unknown key creates its item, which can evict the oldest
        // entries.
        item(key).path = path;
    }

    public synchronized boolean hasItem(String key)
    {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        final CacheItem item = items.get(key);

        // An unknown key gets CacheItem.empty(), which is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key)
    {
        final CacheItem item = items.get(key);

        // Cached means the item exists and is marked keep, not that its file is on disk.
        return item != null && item.keep;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).keep = cached;
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        final boolean changed;

        synchronized (this)
        {
            final CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }

        // Read once into a local and called outside the lock, only when the status really changed,
        // so the callback runs without the map's lock and a concurrent reset of statusListener to
        // null cannot fail between check and call.
        final CacheConnection.CacheStatusListener listener = statusListener;

        if ( changed && listener != null ) listener.onStatusChanged(key, status);
    }

    public void setItemStatusAt(String key, int index, CacheItem.CacheStatus status)
    {
        // The index is set first, so a listener told of the status change already finds the new
        // index.
        setItemIndex(key, index);
        setItemStatus(key, status);
    }

    public synchronized void setItemIndex(String key, int index)
    {
        item(key).index = index;
    }

    /**
     * Takes in the other map's items: those this map lacks, and a cached file where this map's
     * item has none.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Other's items come through copyItems, which builds a new map under other's lock, so this
        // loop never iterates other's own map.
        final Map<String, CacheItem> copies = other.copyItems();

        for ( Map.Entry<String, CacheItem> entry : copies.entrySet() )
        {
            final CacheItem mine = items.get(entry.getKey());

            if ( mine == null )
            {
                // A key this map lacks is added at the newest end through put, and may evict this
                // map's oldest items.
                put(entry.getKey(), entry.getValue());
            }
            else if ( !mine.keep && entry.getValue().keep )
            {
                // Replacing an existing key keeps its place in the order and the size, so nothing
                // is evicted.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        final LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();

        for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) copies.put(entry.getKey(), entry.getValue().copy());

        return copies;
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);

        if ( item == null )
        {
            item = new CacheItem();
            put(key, item);
        }

        return item;
    }

    private void put(String key, CacheItem item)
    {
        // Re-putting an existing key keeps its first position in the LinkedHashMap's order.
        items.put(key, item);

        final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();

        // Walks from the oldest entry until the size is back to maxSize; with maxSize 2 holding A
        // and B, putting C removes A. The item just put is skipped, so it survives even with
        // maxSize 0.
        while ( items.size() > maxSize && oldest.hasNext() )
        {
            final Map.Entry<String, CacheItem> entry = oldest.next();

            if ( entry.getValue() == item ) continue;

            oldest.remove();

            final String path = entry.getValue().path;

            // Only a kept item with a path has its file deleted; deleteCallback learns whether
            // File.delete succeeded.
            if ( entry.getValue().keep && path.length() > 0 )
            {
                final boolean deleted = new File(path).delete();
                final DeleteCallback callback = deleteCallback;

                if ( callback != null ) callback.onDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    /**
     * Writes the items to file as JSON.
     */
    synchronized void save(File file) throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            final JSONArray array = new JSONArray();

            for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
            {
                final CacheItem item = entry.getValue();
                // Each object holds key, path, keep, status by enum name, and index, written
                // oldest first so load rebuilds the same order.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("keep", item.keep)
                        .put("status", item.status.name()).put("index", item.index));
            }

            out.write(array.toString().getBytes("UTF-8"));
        }
        catch (JSONException e)
        {
            // A JSONException is wrapped, so IOException is the only checked exception callers
            // see.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that save wrote; FileNotFoundException for a missing file, IOException for
     * one that is not a cache map.
     */
    static AudioCacheMap load(File file, int maxSize) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        // A missing file has length 0 here; FileInputStream then throws the FileNotFoundException.
        final byte[] data = new byte[(int) file.length()];

        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(data);

            final JSONArray array = new JSONArray(new String(data, "UTF-8"));

            for ( int i = 0; i < array.length(); i++ )
            {
                final JSONObject o = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.path = o.getString("path");
                item.keep = o.getBoolean("keep");
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                item.index = o.getInt("index");
                // Items go through put in file order, so a file with more entries than maxSize
                // loses its oldest ones while loading, and their kept files are deleted; a
                // repeated key replaces the earlier value at the earlier position.
                map.put(o.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // A malformed array, a missing field or an unknown status name (valueOf's
            // IllegalArgumentException) all end here.
            throw new IOException("Not a cache map: " + file, e);
        }

        return map;
    }
}
