/*
 * Keeps a selected audio cache map and hands work on it to other services: downloads go to
 * FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and downloads for other
 * maps to AudioCacheUpdater. Requests arrive as onStartCommand actions or through the binder's
 * CacheConnection methods. Results return as local broadcasts to four inner receivers registered
 * in onCreate, which update item status and pending keys and re-broadcast AudioCache events. Maps
 * are shared across those services through a static registry keyed by filename. While downloads
 * run, a counter keeps the service in the foreground with a progress notification. When the
 * counter reaches zero, the service starts a save if the map changed since the last confirmed save
 * and leaves the foreground.
 */
package com.music.tulsikumarsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnection
{
    /**
     * Capacity given to every AudioCacheMap built in this class; selectCacheMap reads it through
     * getMaxCacheSize.
     */
    private final static int MAX_CACHE_SIZE = 1024;

    /**
     * Static registry of maps by filename, shared by all instances and created on first
     * registration. The saver intent carries only a filename, so startSave registers the map under
     * that name first, making it reachable through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; the PROGRESS handler posts updates through it under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so progress updates change one notification instead of
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Null until onCreate, so the broadcast methods and receivers depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Incremented once per download started here. It drops when a pending key's download ends
     * (downloaded, cancelled, failed or finished by the updater) and is clamped at zero. At zero a
     * save may start and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Name of the selected map, empty until selectCacheMap runs. SAVE_CACHE and LOAD_CACHE fall
     * back to it, and each download intent carries it so the downloader receiver can tell whether
     * a result belongs to the selected map.
     */
    String currentFilename = "";
    /**
     * The load in flight. loadFile refuses a second load of the same name, and the loader receiver
     * clears it on a matching result.
     */
    private String loadingFilename;
    /**
     * The save in flight. startSave refuses a second save of the same name until a saver result
     * for it clears this field.
     */
    private String savingFilename;
    /**
     * A load queued behind a save. It runs when the save succeeds, is cancelled or fails, and
     * loadFile clears it when it loads that same name.
     */
    private String pendingFilename = "";

    /**
     * Keys with a download in flight. Created lazily and set back to null when emptied, so null
     * means none; as a set, it ignores duplicate keys.
     */
    private Set<String> pendingDownloads;

    /**
     * A change newer than the last confirmed save marks the map dirty. For example, a status
     * change at 5000 ms after a save at 4000 ms means a save is needed, while a save at 6000 ms
     * clears it. A save counts from the time it started, so a change made while it ran is kept.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Taken when startSave launches the saver and copied to lastSaveTime by the matching SAVED
     * result.
     */
    private long saveStartTime;

    /**
     * The selected map, replaced by selectCacheMap and by merge loads and set to null in
     * onDestroy. Most public methods check it for null and fall back to an empty result.
     */
    AudioCacheMap cacheMap;

    /**
     * When set, this listener gets each status change after STATUS_CHANGE has been broadcast.
     */
    private CacheConnection.CacheStatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to each map this service selects or adopts, so deletes that the map performs are
     * reported as DELETED, or as an ERROR carrying the unable_to_delete_file message and path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted(final String key, final String path, final boolean success)
        {
            if ( success )
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached as the map's status listener. It stamps lastChangeTime first, which is what later
     * makes hasChangedSinceSave true, then broadcasts the status and forwards it.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);

            if ( statusListener != null )
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService()
    {
        super();

        // This map has no status listener yet; onCreate attaches cacheStatusListener, so status
        // changes before onCreate are neither timestamped nor broadcast.
        cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
    }

    /**
     * Each call counts one download. Repeated startForeground calls under the same id replace the
     * shown notification instead of adding one.
     */
    private void startForegroundNotification(final Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry, so callers can unregister
     * a filename with the same method.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if ( filename == null || filename.length() <= 0 ) return;

        if ( cacheMaps == null ) cacheMaps = new ConcurrentHashMap<>();

        if ( cacheMaps != null )
        {
            if ( cacheMap != null )
            {
                cacheMaps.put(filename, cacheMap);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    static int getMaxCacheSize()
    {
        return MAX_CACHE_SIZE;
    }

    /**
     * Reads the flag markNotFound writes under "notfound_" plus the filename in the private
     * "AudioCacheService" preferences. It returns false if the flag was never set or the filename
     * is empty. The filename must not be null, since its length is read first.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        boolean result = false;

        if ( filename.length() > 0 )
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if ( prefs != null )
            {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already saving. For example,
     * two saveCache("a") calls before SAVED arrives start only one saver. The second call becomes
     * possible once the saver reports SAVED, CANCELLED or ERROR for "a".
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if ( filename == null || filename.length() <= 0 || cacheMap == null ) return;

        if ( filename.equals(savingFilename) ) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);

        intent.putExtra("com.music.tulsikumarsongs.extra.FILENAME", filename);

        savingFilename = filename;
        // Recorded before the service starts, so any change made while the save runs is newer and
        // still marks the map dirty.
        saveStartTime = System.currentTimeMillis();

        // Below Android O this falls back to a plain start. From O on, the started service has to
        // call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ( filename != null && filename.length() > 0 && cacheMaps != null )
        {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * The flag is written with apply, which commits asynchronously, and nothing in this class
     * clears it again.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ( filename == null || filename.length() <= 0 ) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putBoolean("notfound_" + filename, true);

                editor.apply();
            }
        }
    }

    /**
     * Strictly newer: a change stamped at the same millisecond as the confirmed save counts as
     * saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename; if no map was ever selected that name is empty and startSave
     * ignores the call.
     */
    private void saveIfChanged()
    {
        if ( hasChangedSinceSave() )
        {
            System.currentTimeMillis();

            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once, so repeated progress updates neither let the user dismiss it nor alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPendingDownload(String key)
    {
        if ( pendingDownloads == null )
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    final void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Uses a plain startService, unlike the saver. A name that is already loading is ignored.
     * Clearing a matching pendingFilename stops the same load from being started again after a
     * save ends.
     */
    final void loadFile(String filename)
    {
        if ( filename == null || filename.length() <= 0 || filename.equals(loadingFilename) ) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.music.tulsikumarsongs.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if ( filename.equals(pendingFilename) )
        {
            pendingFilename = "";
        }
    }

    /**
     * If nothing is registered for the filename, a fresh empty map is selected and registered, and
     * a load is started. Its LOADED result calls this again and finds the registered map. If a map
     * is registered, it is adopted and wired to this service's callbacks. With merge set,
     * mergeFrom is called with the previous map only when the two differ. Either way the filename
     * becomes current.
     */
    final void selectCacheMap(String filename, boolean merge)
    {
        final AudioCacheMap cacheMap = getCacheMap(filename);

        if ( cacheMap == null )
        {
            this.cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            this.cacheMap.statusListener = this.cacheStatusListener;

            registerCacheMap(filename, this.cacheMap);

            loadFile(filename);
        }
        else
        {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = this.cacheStatusListener;

            if ( merge && this.cacheMap != null && cacheMap != this.cacheMap )
            {
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }
    final boolean isPendingDownload(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final String getItemFileName(String key)
    {
        // An empty string stands for "no map", both here and in the two getters below.
        return cacheMap != null ? cacheMap.getItemFileName(key) : "";
    }

    public final String getItemPath(String key)
    {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns true when a download is already pending, or when the file is already cached and
     * present. Returns false with no map, an empty key, or when ConnectionPolicy disallows.
     * Otherwise it queues a download and returns true. The cache check comes before the policy
     * check, so a cached file is still served when downloads are not allowed.
     */
    public final boolean download(String key, boolean overwrite, boolean addToLibrary, PendingIntent autoplayIntent)
    {
        if ( isPendingDownload(key) ) return true;

        if ( cacheMap == null || key == null || key.length() <= 0 )
        {
            return false;
        }

        if ( !overwrite && cacheMap.isCached(key) )
        {
            final String path = cacheMap.getItemPath(key);

            // A key marked cached whose file is gone falls through to a fresh download instead of
            // being reported as present.
            boolean exists = new File(path).exists();

            if ( exists )
            {
                cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, path);

                try
                {
                    // A cancelled autoplay intent is dropped silently; the cache hit has already
                    // been reported.
                    if ( autoplayIntent != null ) autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {

                }

                return true;
            }
        }

        if ( !ConnectionPolicy.isAllowed() )
        {
            return false;
        }

        // QUEUED is set before the path exists, so listeners learn of the download before any
        // downloader event.
        cacheMap.setItemStatus(key, CacheItem.CacheStatus.QUEUED);

        File cacheDir = new File(cacheMap.getDirectory());

        cacheDir.mkdirs();

        // A new path is made and stored on the item, and the intent reads it back from the map, so
        // the downloader writes where the map expects the file.
        final String path = cacheMap.createItemPath(key);

        cacheMap.setItemPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", key);
        intent.putExtra("com.music.tulsikumarsongs.extra.TO_PATH", cacheMap.getItemPath(key));
        intent.putExtra("com.music.tulsikumarsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.music.tulsikumarsongs.extra.AUTOPLAY", addToLibrary);
        // The selected map's name travels with the request, and the downloader receiver compares
        // it with currentFilename to tell whether a result belongs to the selected map.
        intent.putExtra("com.music.tulsikumarsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.music.tulsikumarsongs.extra.TIMESTAMP", System.currentTimeMillis());

        if ( autoplayIntent != null )
        {
            intent.putExtra("com.music.tulsikumarsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.music.tulsikumarsongs.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Responses of type text/html are listed as unacceptable to the downloader.
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.music.tulsikumarsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // The counter goes up here, so each started download is later matched by one decrement
        // when its key leaves pendingDownloads.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // Once pending, further download calls for this key return true at the first line without
        // starting a second transfer.
        addPendingDownload(key);

        return true;
    }

    /**
     * Plain download: no overwrite, no autoplay, and a cached file that exists is reported instead
     * of fetched again.
     */
    public final boolean startDownload(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Returns false without a map or key, when ConnectionPolicy disallows, or when the key is not
     * cached. Returns true for a cached key even when its path is empty. An existing file is
     * deleted on a background task that reports DELETED or ERROR when done. A missing file only
     * has its item state reset, and no broadcast is sent.
     */
    public final boolean deleteCachedFile(String key)
    {
        if ( cacheMap == null || key == null || key.length() <= 0 || !ConnectionPolicy.isAllowed() )
        {
            return false;
        }

        if ( cacheMap.isCached(key) )
        {
            final String path = cacheMap.getItemPath(key);

            if ( path != null && path.length() > 0 )
            {
                final boolean exists = new File(path).exists();

                if ( exists )
                {
                    // The result arrives later, so the map updates and broadcasts happen after
                    // this method has already returned true.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                    {
                        @Override
                        public void onResult(final boolean result)
                        {
                            if ( result )
                            {
                                cacheMap.setCached(key, false);
                                cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);

                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so the item is marked uncached and READY, and no
                    // DELETED broadcast is sent.
                    cacheMap.setCached(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        if ( cacheMap != null )
        {
            return cacheMap.getItem(key);
        }

        // A non-null empty item is returned when no map is selected, so callers need no null
        // check.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key)
    {
        if ( cacheMap != null )
        {
            return cacheMap.hasItem(key);
        }

        return false;
    }
    @Override
    public final boolean isCached(String key)
    {
        if ( cacheMap != null )
        {
            return cacheMap.isCached(key);
        }

        return false;
    }

    /**
     * Keeping an item is stored as its cached flag in the map.
     */
    @Override
    public final void setItemKeep(String key, boolean keep)
    {
        if ( cacheMap != null )
        {
            cacheMap.setCached(key, keep);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if ( cacheMap != null )
        {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemStatusAt(String key, int index, CacheItem.CacheStatus status)
    {
        if ( cacheMap != null )
        {
            cacheMap.setItemStatusAt(key, index, status);
        }
    }

    @Override
    public final void setItemIndex(String key, int index)
    {
        if ( cacheMap != null )
        {
            cacheMap.setItemIndex(key, index);
        }
    }

    /**
     * This and the other broadcast methods send only through LocalBroadcastManager, inside this
     * app. DELETED, DOWNLOADED and ALREADY_IN_CACHE carry the key under FROM_URI, while ERROR and
     * STATUS_CHANGE carry it under FILE.
     */
    final void broadcastDeleted(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", key);
        intent.putExtra("com.music.tulsikumarsongs.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key, final String message)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.tulsikumarsongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no ERROR_MESSAGE, used when a save, load or download fails
     * without a message.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String key, final CacheItem.CacheStatus status)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels as its enum name and must not be null.
        intent.putExtra("com.music.tulsikumarsongs.extra.STATUS", status.name());
        intent.putExtra("com.music.tulsikumarsongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", key);
        intent.putExtra("com.music.tulsikumarsongs.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", key);
        intent.putExtra("com.music.tulsikumarsongs.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tulsikumarsongs.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Creates the notification channel, makes sure a usable map with the status listener is in
     * place, and registers each of the four receivers if it is not already registered.
     * savingFilename and loadingFilename are reset alongside their receivers, so a new instance
     * never inherits an in-flight guard.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android O on, and notifications posted there need one. Low
        // importance, with no badge, lights or vibration, and hidden on the lock screen.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so later status changes never go to the
        // shared EMPTY map.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
        {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
        }

        cacheMap.statusListener = cacheStatusListener;

        if ( downloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.music.tulsikumarsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.tulsikumarsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.tulsikumarsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.tulsikumarsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.tulsikumarsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if ( downloaderReceiver != null ) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if ( saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.music.tulsikumarsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if ( saverReceiver != null )
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if ( loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.music.tulsikumarsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( loaderReceiver != null )
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if ( updaterReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.music.tulsikumarsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.tulsikumarsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( updaterReceiver != null ) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so no late result can change the map while it is torn
     * down. savingFilename is cleared, so the final saveIfChanged is not blocked by a save already
     * running for the same name. Its SAVED result no longer reaches this instance. The listeners
     * are detached because a map stays in the static registry after the service is gone.
     */
    @Override
    public void onDestroy()
    {
        if ( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if ( saverReceiver != null )
        {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        if ( loaderReceiver != null )
        {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }

        if ( updaterReceiver != null )
        {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, since startSave needs the map.
        saveIfChanged();

        if ( cacheMap != null )
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent action, which must be present because action.equals is called on
     * it. START and SET_ITEM change nothing here beyond getting the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if ( action.equals("com.music.tulsikumarsongs.AudioCache.action.START") )
        {

        }
        else if ( action.equals("com.music.tulsikumarsongs.AudioCache.action.SAVE_CACHE") )
        {
            String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");

            // An empty or missing filename falls back to the selected one. If both are empty,
            // startSave ignores the request.
            if ( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 )
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // confirmed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.ONLY_IF_CHANGED", false);

            if ( !onlyIfChanged || hasChangedSinceSave() )
            {
                saveCache(filename);
            }
        }
        else if ( action.equals("com.music.tulsikumarsongs.AudioCache.action.LOAD_CACHE") )
        {
            String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");

            if ( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 )
            {
                filename = currentFilename;
            }

            loadFile(filename);
        }
        else if ( action.equals("com.music.tulsikumarsongs.AudioCache.action.DELETE") )
        {
            final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");

            deleteCachedFile(key);
        }
        else if ( action.equals("com.music.tulsikumarsongs.AudioCache.action.DOWNLOAD") )
        {
            final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.OVERWRITE", false);
            final boolean addToLibrary = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.tulsikumarsongs.extra.AUTOPLAY_INTENT");

            download(key, overwrite, addToLibrary, autoplayIntent);
        }
        else if ( action.equals("com.music.tulsikumarsongs.AudioCache.action.SET_ITEM") )
        {

        }

        // Not sticky: if the process is killed, the system does not restart the service until
        // another start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles the downloader's events. selectedFile is true when the download was requested for
     * the map selected now. For any other map, the event is applied only if the current map
     * already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.AUDIO_CACHE_FILENAME");

            final boolean selectedFile = (filename != null && filename.equals(currentFilename));

            if ( "com.music.tulsikumarsongs.FileDownloader.broadcast.DOWNLOADING".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");

                if ( key != null && key.length() > 0 )
                {
                    if ( (selectedFile || cacheMap.hasItem(key)) )
                    {
                        final String path = intent.getStringExtra("com.music.tulsikumarsongs.extra.TO_PATH");

                        // A downloading key is added to the pending set here without raising
                        // activeDownloads, so downloads begun elsewhere are tracked as pending
                        // too.
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(key);

                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.music.tulsikumarsongs.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }

                }
            }

            if ( "com.music.tulsikumarsongs.FileDownloader.broadcast.DOWNLOADED".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");

                if ( key != null && key.length() > 0 )
                {
                    if ( selectedFile || cacheMap.hasItem(key) )
                    {
                        final String path = intent.getStringExtra("com.music.tulsikumarsongs.extra.TO_PATH");

                        // The item is marked cached before the DOWNLOADED status goes out, so
                        // listeners reacting to the status already see it cached.
                        cacheMap.setCached(key, true);

                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean addToLibrary = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.AUTOPLAY", false);
                        // For another map's download the updater below autoplays and reports it.
                        final boolean reportedByUpdater = !selectedFile && filename != null && !filename.isEmpty()
                                && path != null && !path.isEmpty();

                        if ( addToLibrary && !reportedByUpdater )
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.tulsikumarsongs.extra.AUTOPLAY_INTENT");

                            if ( autoplayIntent != null )
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Must be taken before the key is removed below, or the pending check
                        // would always be false.
                        final boolean removePending = selectedFile || isPendingDownload(key);

                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }

                        // The key was just removed from the pending set, so when the updater later
                        // reports this key it only broadcasts and does not lower the counter a
                        // second time.
                        if ( !reportedByUpdater ) broadcastDownloaded(key, path);

                        if ( removePending )
                        {
                            activeDownloads--;

                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for any download not stamped with the selected name, even when the
                    // current map lacks the key. The updater's SAVED result then does the pending
                    // cleanup and counter decrement that this branch skipped.
                    if ( !selectedFile )
                    {
                        final String path = intent.getStringExtra("com.music.tulsikumarsongs.extra.TO_PATH");

                        if ( filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty() )
                        {
                            final Intent updateIntent = new Intent("com.music.tulsikumarsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if ( intent != null )
                            {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are passed on to the updater along with the three explicit
                                // extras.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.music.tulsikumarsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.music.tulsikumarsongs.extra.KEY", key);
                            updateIntent.putExtra("com.music.tulsikumarsongs.extra.PATH", path);

                            // Started as a foreground service, so the updater has to call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");

                if ( key != null && key.length() > 0 )
                {
                    if ( (selectedFile || cacheMap.hasItem(key)) )
                    {
                        final long current = intent.getLongExtra("com.music.tulsikumarsongs.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.music.tulsikumarsongs.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.music.tulsikumarsongs.extra.TO_PATH");

                        // The notification shows only the file name. For example,
                        // "/data/cache/song.mp3" shows "song.mp3", a path without separators is
                        // shown whole, and a null path shows nothing.
                        String name = "";

                        if ( path != null )
                        {
                            int slash = path.lastIndexOf('/');

                            if ( slash < 0 ) slash = path.lastIndexOf('\\');

                            if ( slash >= 0 )
                            {
                                name = path.substring(slash + 1);
                            }
                            else
                            {
                                name = path;
                            }
                        }

                        // The byte counts are cast to int and keep only their low 32 bits, so they
                        // must fit in an int for the bar to be right. Posting under the foreground
                        // id updates the notification in place.
                        final Notification notification = getNotificationBuilder().setContentText(name)
                                .setProgress((int) total, (int) current, false).build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");

                if ( key != null && key.length() > 0 )
                {
                    if ( (selectedFile || cacheMap.hasItem(key)) )
                    {
                        // The key leaves the pending set and lowers the counter only when it was
                        // selected or pending, so an untracked cancel cannot pull the count down.
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);

                        boolean removePending = selectedFile || isPendingDownload(key);

                        if ( removePending )
                        {
                            if ( pendingDownloads != null )
                            {
                                pendingDownloads.remove(key);

                                if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                            }

                            activeDownloads--;

                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.FileDownloader.broadcast.ERROR".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.FROM_URI");

                if ( key != null && key.length() > 0 )
                {
                    if ( (selectedFile || cacheMap.hasItem(key)) )
                    {
                        // ERROR is recorded on the item before the error broadcast goes out.
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.ERROR);

                        final String error_message = intent.getStringExtra("com.music.tulsikumarsongs.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is forwarded under ERROR_MESSAGE, with the
                        // key under FILE. Otherwise a bare ERROR is sent.
                        if ( error_message != null && error_message.length() > 0 )
                        {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.tulsikumarsongs.extra.ERROR_MESSAGE", error_message);
                            errorIntent.putExtra("com.music.tulsikumarsongs.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            AudioCacheService.this.broadcastError();
                        }

                        // Same cleanup as for a cancel; when the last tracked download fails, a
                        // changed map is still saved.
                        boolean removePending = selectedFile || isPendingDownload(key);

                        if ( removePending )
                        {
                            if ( pendingDownloads != null )
                            {
                                pendingDownloads.remove(key);

                                if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                            }

                            activeDownloads--;

                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results, acting only when the result names the save in flight; any other
     * result is ignored. Each matching outcome clears savingFilename and then runs a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ( "com.music.tulsikumarsongs.AudioCacheSaver.broadcast.SAVED".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");

                if ( filename != null && filename.equals(savingFilename) )
                {
                    // Confirms the save as of its start, so hasChangedSinceSave stays false until
                    // the next change, and is true already for a change made while it ran.
                    lastSaveTime = saveStartTime;

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.music.tulsikumarsongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.music.tulsikumarsongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        loadFile(pendingFilename);
                        // Cleared here as well, because loadFile returns early, and leaves
                        // pendingFilename set, when that file is already loading.
                        pendingFilename = "";
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");

                if ( filename != null && filename.equals(savingFilename) )
                {
                    // A cancelled save is reported as CANCELLED for that filename. A failed save
                    // below sends only a bare ERROR.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheSaver.broadcast.ERROR".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");

                if ( filename != null && filename.equals(savingFilename) )
                {
                    broadcastError();
                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A merge-and-delete load folds another file's map into the
     * selected one. A normal load is applied only to the selected name. Cancel, not-found and
     * error results are matched against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ( "com.music.tulsikumarsongs.AudioCacheLoader.broadcast.LOADED".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.MERGE_AND_DELETE", false);

                // Example: with "b" selected, a merge load of "a" calls mergeFrom on a's map with
                // b's map. It makes a's map current and registers it under "b", then deletes file
                // "a", flags it not found and drops its registry entry. The change stamp then
                // makes the next saveIfChanged write the result as "b".
                if ( mergeAndDelete )
                {
                    if ( filename != null && filename.length() > 0 && !filename.equals(currentFilename) )
                    {
                        final AudioCacheMap cacheMap = getCacheMap(filename);

                        if ( cacheMap != null )
                        {
                            if ( cacheMap != null )
                            {
                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusListener = cacheStatusListener;

                                if ( cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null )
                                {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;

                                registerCacheMap(currentFilename, cacheMap);
                            }

                            // The file is taken from the app's private files directory by name and
                            // deleted on a background task whose result is not used.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if ( file.exists() )
                            {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                                {
                                    @Override
                                    public void onResult(boolean result)
                                    {

                                    }
                                }).execute(path);
                            }

                            // After this, wasNotFound returns true for the merged file's name.
                            markNotFound(AudioCacheService.this, filename);

                            if ( filename != null && filename.length() > 0 && cacheMaps != null )
                            {
                                cacheMaps.remove(filename);
                            }

                            // The merged entries count as a change, so the next saveIfChanged
                            // saves them.
                            lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                }
                else
                {
                    // Only the load for the selected filename is applied. A load that finishes
                    // after the selection has moved on is ignored, and its file may be loaded again.
                    if ( filename != null && filename.length() > 0 && filename.equals(currentFilename) )
                    {
                        // With merge set, anything added to the map in use while the file was
                        // loading is kept, when the registered map differs from it.
                        selectCacheMap(filename, true);

                        if ( filename.equals(pendingFilename) )
                        {
                            pendingFilename = "";
                        }

                        // A load marks the map as changed, so the next saveIfChanged writes it
                        // back out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if ( filename != null && filename.equals(loadingFilename) )
                    {
                        // A load of a name that is no longer selected still clears the in-flight
                        // guard, so that file can be loaded again later.
                        loadingFilename = "";
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");

                if ( filename != null && filename.equals(loadingFilename) )
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.MERGE_AND_DELETE", false);

                // For a merge load a missing file is only flagged not found, with no broadcast. A
                // normal load that is in flight is reported as an error.
                if ( mergeAndDelete )
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(loadingFilename) )
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheLoader.broadcast.ERROR".equals(action) )
            {
                final String filename = intent.getStringExtra("com.music.tulsikumarsongs.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not reported; only a normal load that is in flight
                // reports its error.
                if ( !mergeAndDelete )
                {
                    if ( filename != null && filename.equals(loadingFilename) )
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads stamped with a map other than the selected one.
     * Cleanup runs only for keys still pending, so the counter is lowered once per download. That
     * happens either here or in the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ( "com.music.tulsikumarsongs.AudioCacheUpdater.broadcast.SAVED".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.KEY");

                if ( key != null && key.length() > 0 )
                {
                    final String path = intent.getStringExtra("com.music.tulsikumarsongs.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.music.tulsikumarsongs.extra.AUTOPLAY", false);

                    // The updater receiver fires autoplay for the downloads that the downloader
                    // receiver left to it, because their map was not selected.
                    if ( autoplay )
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.tulsikumarsongs.extra.AUTOPLAY_INTENT");
                        if ( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {

                            }
                        }
                    }
                    // Still pending means the downloader receiver did not clean up this key,
                    // because the current map lacked it. Here it is removed, DOWNLOADED is sent,
                    // and the counter is lowered.
                    if ( isPendingDownload(key) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Already cleaned up by the downloader receiver, so only the DOWNLOADED
                        // broadcast is still owed.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.KEY");

                if ( key != null && key.length() > 0 )
                {
                    // A cancelled update sends no broadcast; only the pending set and counter are
                    // brought back into step.
                    if ( isPendingDownload(key) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }

                        activeDownloads--;

                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ( "com.music.tulsikumarsongs.AudioCacheUpdater.broadcast.ERROR".equals(action) )
            {
                final String key = intent.getStringExtra("com.music.tulsikumarsongs.extra.KEY");

                if ( key != null && key.length() > 0 )
                {
                    // As for a cancel, a failed update only clears the pending key and lowers the
                    // counter; it sends no broadcast.
                    if ( isPendingDownload(key) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }

                        activeDownloads--;

                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
