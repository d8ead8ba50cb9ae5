/*
 * Exercises the playlist manager both through full activity launches and directly through a
 * ServiceController. Its local broadcasts are recorded by the last segment of the action, and its
 * stored status is read after each step. The saved playlist file in the app's private files is
 * read and rewritten to give it fresh, stale and future timestamps. Since the manager runs as an
 * IntentService, direct tests idle its worker looper through reflection before checking status.
 */
package com.music.tulsikumarsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.music.tulsikumarsongs.ScreenTest.list;
import static com.music.tulsikumarsongs.ScreenTest.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action names are PREFIX + "broadcast." + name for what the manager sends, and PREFIX +
     * "action." + name for commands.
     */
    static final String PREFIX = "com.music.tulsikumarsongs.Audio480854.PlaylistManager.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    private void listen()
    {
        final IntentFilter filter = new IntentFilter();

        for ( String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"} )
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }

        // A filter matches only intents whose categories it lists, so the default category is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the part after the last dot: PREFIX + "broadcast.PLAYLIST_SAVED" is
                // recorded as PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private PlaylistManagerStatus status()
    {
        return Audio480854_PlaylistManager.readStatus(new android.content.ContextWrapper(app));
    }

    private File file()
    {
        return app.getFileStreamPath("Audio480854_playlist.json");
    }

    private void stamp(long timestamp) throws Exception
    {
        // Rewrites only the timestamp of the saved JSON, keeping the rest as the manager wrote it.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        json.put("timestamp", timestamp);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void aFirstStartExpandsTheArraysAndSavesThem()
    {
        final Host host = new Host();
        listen();
        host.launch();

        // A first start finds no file, then expands and saves, in that order.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(file().exists());
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionArrives()
    {
        final Host host = new Host();
        final Audio480854 activity = host.launch().get();
        final MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);

        optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded until settle lets the expansion arrive,
        // then collapses.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aSavedPlaylistLoadsFreshWithTheIndexSavedOnStop() throws Exception
    {
        final Host host = new Host();
        final ActivityController<Audio480854> first = host.launch();
        ScreenTest.playlist(first.get()).setCurrentIndex(3);
        // Pausing and stopping the first activity saves index 3 for the next launch to read.
        first.pause().stop();
        host.settle();

        listen();
        final Audio480854 second = host.launch().get();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(3, ScreenTest.playlist(second).getCurrentIndex());
        assertEquals(4, list(second).getAdapter().getItemCount());

        // 2 * 86400000 ms is two days. A file stamped that far back isn't loaded, so the playlist
        // is expanded and saved again.
        stamp(System.currentTimeMillis() - 2 * 86400000L);
        broadcasts.clear();
        host.launch();
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));

        // A stamp one day ahead is refused too.
        stamp(System.currentTimeMillis() + 86400000L);
        broadcasts.clear();
        host.launch();
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(0));
    }

    @Test
    public void aMissingOrBrokenFileIsNotLoaded() throws IOException
    {
        new Host();
        final ServiceController<Audio480854_PlaylistManager> manager = Robolectric.buildService(Audio480854_PlaylistManager.class).create();
        final Intent load = Audio480854_PlaylistManager.createLoadIntent(app, "Audio480854_playlist.json");
        // startCommand only queues the intent on the service's worker looper; idle runs it before
        // the status is read.
        manager.withIntent(load).startCommand(0, 1);
        idle(manager);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());

        // A file that exists but isn't JSON gives ERROR_LOADING instead.
        try (FileOutputStream out = new FileOutputStream(file()))
        {
            out.write("not json".getBytes());
        }

        manager.withIntent(load).startCommand(0, 2);
        idle(manager);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelEndsLoadingAndExpandingWithAnError()
    {
        new Host();
        listen();
        final ServiceController<Audio480854_PlaylistManager> manager = Robolectric.buildService(Audio480854_PlaylistManager.class).create();
        // CANCEL is queued ahead of the load, and both the load and the later expand end as
        // cancelled.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
        manager.withIntent(Audio480854_PlaylistManager.createLoadIntent(app, "Audio480854_playlist.json")).startCommand(0, 2);
        idle(manager);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());

        Audio480854_PlaylistManager.setLoadedPlaylist(new Playlist.Builder(app).build());
        manager.withIntent(new Intent(PREFIX + "action.EXPAND")).startCommand(0, 3);
        idle(manager);
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        // Local broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("ERROR", "ERROR"), broadcasts);
    }

    private static void idle(ServiceController<Audio480854_PlaylistManager> manager)
    {
        try
        {
            // IntentService keeps its worker looper in a private field; idling that looper runs
            // every queued command.
            final java.lang.reflect.Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(manager.get())).idle();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
