/*
 * Robolectric tests of the audio cache: AudioCacheService as the launched screen binds it or as
 * started intents drive it, plus AudioCacheMap on its own. Each test gets a fresh Host, whose
 * constructor clears the broadcast manager and the shared maps, and the local media server. serve
 * records the short name of every AudioCache broadcast in order, so tests can assert on sequences
 * such as DOWNLOADING, DOWNLOADED, SAVED. Tests call host.settle before asserting on work a
 * request starts, since started intents and looper messages are delivered there.
 */
package com.music.tulsikumarsongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.music.tulsikumarsongs.ScreenTest.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Served by Host.serveMedia from stubs/media/remote.wav under the project root.
     */
    static final String REMOTE = "http://127.0.0.1:8000/stubs/media/remote.wav";
    static final String PREFIX = "com.music.tulsikumarsongs.";

    private Host host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void serve()
    {
        Host.serveMedia();
        host = new Host();
        final IntentFilter filter = filter(PREFIX + "AudioCache.broadcast.DOWNLOADING");

        // One filter takes all seven cache broadcast actions, each the AudioCache.broadcast prefix
        // plus a short name.
        for ( String name : new String[]{"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "ALREADY_IN_CACHE"} )
        {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }

        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the text after the last dot is kept, so
                // "com.music.tulsikumarsongs.AudioCache.broadcast.SAVED" is recorded as "SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Deletes whatever file a map would create for REMOTE, so a downloaded copy left by an
        // earlier test cannot make REMOTE look present.
        new File(new AudioCacheMap(1, null).createItemPath(REMOTE)).delete();
    }

    private static IntentFilter filter(String action)
    {
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        return filter;
    }

    /**
     * A map with a bound of 10 that holds one key, marked cached at the given path; the path need
     * not exist.
     */
    private static AudioCacheMap map(String key, String path) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath(key, path);
        map.setCached(key, true);

        return map;
    }

    /**
     * audio_cache.dat is the shared map and Audio480854_cache.dat the screen's own. After launch
     * the service has selected the shared one and holds the keys of both, the screen's file is
     * deleted and recorded as not found, and one LOADED broadcast was sent for each file.
     */
    @Test
    public void bindingSelectsTheSharedMapAndMergesTheScreensOwn() throws IOException
    {
        map("http://a/1.wav", "/x/1.wav").save(host.app.getFileStreamPath("audio_cache.dat"));
        map("http://a/2.wav", "/x/2.wav").save(host.app.getFileStreamPath("Audio480854_cache.dat"));
        host.launch();
        final AudioCacheService cache = host.service(AudioCacheService.class);

        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached("http://a/1.wav"));
        assertEquals("/x/2.wav", cache.getItemPath("http://a/2.wav"));
        assertFalse(host.app.getFileStreamPath("Audio480854_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio480854_cache.dat"));
        assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts);
    }

    @Test
    public void theSyncTaskKeepsTheFlagsInStepWithTheFiles() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File present = File.createTempFile("present", ".wav");
        // REMOTE and track1 point at a real temporary file, track2 at a path that does not exist.
        // track1 is only marked DOWNLOADED, never setCached, so the sync must set its cached flag
        // from the file while clearing track2's.
        final AudioCacheMap map = map(REMOTE, present.getPath());
        map.setItemPath("track1.wav", present.getPath());
        map.setItemStatus("track1.wav", CacheItem.CacheStatus.DOWNLOADED);
        map.setItemPath("track2.wav", "/nowhere/track2.wav");
        map.setCached("track2.wav", true);
        map.save(host.app.getFileStreamPath("audio_cache.dat"));
        // The sync runs when the screen connects to the cache, so on its return once the map and
        // the playlist have been loaded.
        host.launch().stop().restart();
        host.settle();
        final AudioCacheService cache = host.service(AudioCacheService.class);

        assertTrue(cache.isCached(REMOTE));
        assertTrue(cache.isCached("track1.wav"));
        assertFalse(cache.isCached("track2.wav"));
    }

    /**
     * One download traced end to end. The request leaves REMOTE QUEUED until settle runs it; the
     * last three broadcasts are then DOWNLOADING, DOWNLOADED, SAVED, and the stored file, the
     * final progress maximum and the final progress all equal the 4044 bytes of the stub, so the
     * notification ends full. The map on disk also has REMOTE cached.
     */
    @Test
    public void aDownloadFillsTheCacheAndSavesTheMap() throws Exception
    {
        final Audio480854 activity = host.launch().get();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Cleared so that only broadcasts after launch are recorded.
        broadcasts.clear();

        contextItem(activity, 12, 2);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(REMOTE).status);
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // Registered after the request but before settle, so it reads the notification at each
        // PROGRESS broadcast of the download.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter(PREFIX + "FileDownloader.broadcast.PROGRESS"));
        host.settle();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.subList(broadcasts.size() - 3, broadcasts.size()));
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(REMOTE).status);
        assertEquals(4044, new File(cache.getItemPath(REMOTE)).length());
        final Notification progress = shown.get(shown.size() - 1);
        assertEquals(4044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(4044, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("audio_cache.dat"), 10).isCached(REMOTE));

        // The same request again is answered with ALREADY_IN_CACHE, and no download notification
        // is left showing.
        contextItem(activity, 12, 2);
        host.settle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // This choice removes both the file and the cached flag, ending with a DELETED broadcast.
        contextItem(activity, 19, 2);
        host.settle();
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());
        assertFalse(cache.isCached(REMOTE));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile()
    {
        final List<DataSource> played = new ArrayList<>();
        // Every data source the player opens is recorded and reported as 3000 ms long, so the last
        // entry shows what was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        final Audio480854 activity = host.launch().get();

        contextItem(activity, 11, 2);
        host.settle();

        final AudioService service = host.service(AudioService.class);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(REMOTE));
        assertEquals("Remote Song", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The player's last source is the cached file's path, and the service does not report
        // streaming.
        assertEquals(DataSource.toDataSource(cache.getItemPath(REMOTE)), played.get(played.size() - 1));
        assertFalse(service.isStreaming());

        // After two more choices on the same item the service is still Playing.
        contextItem(activity, 17, 2);
        contextItem(activity, 11, 2);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aDownloadGoesOnAfterTheScreenIsLeft()
    {
        final ActivityController<Audio480854> controller = host.launch();

        contextItem(controller.get(), 12, 2);
        // Leaving destroys every service that was only bound, so the download has to finish in a
        // started service; the result is read from the static shared map, since the bound instance
        // is gone.
        host.leave(controller);
        host.settle();

        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(REMOTE));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile()
    {
        final Audio480854 activity = host.launch().get();
        final AudioCacheService cache = host.service(AudioCacheService.class);

        // Both choices are made before anything settles; the item ends CANCELLED, uncached, with
        // no file at its path.
        contextItem(activity, 12, 2);
        contextItem(activity, 13, 2);
        host.settle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(REMOTE).status);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());
    }

    @Test
    public void aMissingOrHtmlFileIsAnError()
    {
        host.launch();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        broadcasts.clear();

        // The Host server answers the missing file with 404 and an empty body and serves 7.html as
        // text/html; both downloads end in ERROR, and the HTML leaves no file behind.
        final String missing = "http://127.0.0.1:8000/stubs/media/none.wav";
        final String html = "http://127.0.0.1:8000/stubs/media/stream/7.html";
        cache.startDownload(missing);
        cache.startDownload(html);
        host.settle();

        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(missing).status);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(html).status);
        assertFalse(new File(cache.getItemPath(html)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void startedActionsDownloadSaveLoadAndDelete() throws Exception
    {
        // The service is created directly, with no launched screen, and driven only by started
        // intents.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra(PREFIX + "extra.FROM_URI", REMOTE);
        host.app.startService(download);
        host.settle();
        assertTrue(cache.isCached(REMOTE));

        final Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        save.putExtra(PREFIX + "extra.FILENAME", "other.dat");
        host.app.startService(save);
        host.settle();
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("other.dat"), 10).isCached(REMOTE));

        // A change made while a save runs is still unsaved once that save is confirmed.
        cache.saveCache("other.dat");
        // The 5 ms pause lets that save begin before the QUEUED entry is added.
        Thread.sleep(5);
        cache.cacheMap.setItemStatus("http://a/5.wav", CacheItem.CacheStatus.QUEUED);
        host.settle();
        broadcasts.clear();
        // ONLY_IF_CHANGED still saves here, giving exactly one SAVED broadcast.
        save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        host.app.startService(save);
        host.settle();
        assertEquals(Arrays.asList("SAVED"), broadcasts);

        // A load of a map that is not selected is not applied, and does not block the next one.
        map("http://a/3.wav", "/x/3.wav").save(host.app.getFileStreamPath("other.dat"));
        final Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        load.putExtra(PREFIX + "extra.FILENAME", "other.dat");
        host.app.startService(load);
        host.settle();
        assertFalse(cache.isCached("http://a/3.wav"));
        map("http://a/4.wav", "/x/4.wav").save(host.app.getFileStreamPath("other.dat"));
        // Once other.dat is the selected map, the same LOAD_CACHE intent is applied and a/4
        // appears.
        cache.selectCacheMap("other.dat", false);
        host.app.startService(load);
        host.settle();
        assertTrue(cache.isCached("http://a/4.wav"));

        final Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
        delete.putExtra(PREFIX + "extra.FROM_URI", REMOTE);
        host.app.startService(delete);
        host.settle();
        assertFalse(cache.isCached(REMOTE));
    }

    /**
     * The map is switched away before settle runs the download, yet the result lands in first.dat,
     * the map selected when the download was started.
     */
    @Test
    public void aDownloadForAMapNoLongerSelectedIsRecordedByTheUpdater() throws IOException
    {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectCacheMap("first.dat", false);
        cache.startDownload(REMOTE);
        cache.selectCacheMap("second.dat", false);
        host.settle();

        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("first.dat"), 10).isCached(REMOTE));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void theMapKeepsItsBoundAndMergesCachedItems() throws IOException
    {
        final List<String> deleted = new ArrayList<>();
        final File file = File.createTempFile("cached", ".wav");
        // A bound of 2 with three keys pushes out "a", the one added first: its file is deleted
        // and the listener hears "a true".
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setItemPath("a", file.getPath());
        map.setCached("a", true);
        map.setItemStatus("b", CacheItem.CacheStatus.QUEUED);
        map.setItemStatus("c", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);

        final AudioCacheMap other = new AudioCacheMap(5, null);
        other.setItemPath("b", "/x/b.wav");
        other.setCached("b", true);
        other.setItemStatus("d", CacheItem.CacheStatus.ERROR);
        final AudioCacheMap merged = new AudioCacheMap(5, null);
        // b already has a NONE entry here, yet the merge takes other's path for it; d, absent
        // here, arrives with its ERROR status.
        merged.setItemStatus("b", CacheItem.CacheStatus.NONE);
        merged.mergeFrom(other);
        assertEquals("/x/b.wav", merged.getItemPath("b"));
        assertEquals(CacheItem.CacheStatus.ERROR, merged.getStatus("d"));
    }
}
