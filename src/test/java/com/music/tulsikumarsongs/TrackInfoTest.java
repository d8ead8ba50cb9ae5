/*
 * Checks, under Robolectric, the player activity's track information dialog for local, remote and
 * live-stream playlist items. Each test starts from an activity launched before it by a Host,
 * opens the info for a playlist position through info, and reads the dialog's text views through
 * section, which gives null for a hidden view. The tests also cover the status page fetch and how
 * its failure is remembered, cancelling the loading progress, recreating the activity while info
 * is open or loading, and StreamMetadata.parse on its own.
 */
package com.music.tulsikumarsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static com.music.tulsikumarsongs.ScreenTest.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Kept so that a test can call settle after the controller recreates the activity.
     */
    private Host host;
    private ActivityController<Audio480854> controller;

    @Before
    public void launch()
    {
        Host.serveMedia();
        host = new Host();
        controller = host.launch();
    }

    private Dialog info(int track)
    {
        // Idling the main looper runs the work the action posted, so the dialog returned is
        // whichever one the action ended with, the progress while a load is held back or the
        // finished info.
        contextItem(controller.get(), 6, track);
        shadowOf(Looper.getMainLooper()).idle();

        return ShadowDialog.getLatestDialog();
    }

    private static String section(Dialog dialog, int id)
    {
        final TextView view = (TextView) dialog.findViewById(id);

        // Mapping a hidden view to null lets a test check that a section is not shown at all with
        // assertNull, rather than that it is merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLocalOrRemoteTrackShowsWhatItsFileSays()
    {
        // The metadata is registered under the remote item's URL before the dialog opens, so the
        // retriever reports an artist and a year but no album.
        ShadowMediaMetadataRetriever.addMetadata(PlaybackTest.REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Singer");
        ShadowMediaMetadataRetriever.addMetadata(PlaybackTest.REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        final Dialog local = info(0);
        assertEquals("First Song", section(local, R.id.title_text));
        assertEquals("A short tone", section(local, R.id.description_text));
        assertNull(section(local, R.id.artist_text));
        assertNull(section(local, R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it: the shown one is removed.
        controller.get().removeDialog(2);
        final Dialog remote = info(2);
        assertEquals("Remote Song", section(remote, R.id.title_text));
        assertEquals("A Singer", section(remote, R.id.artist_text));
        assertEquals("1999", section(remote, R.id.year_text));
        assertNull(section(remote, R.id.album_text));
        // An absent album must hide its heading as well, not only the empty text.
        assertFalse(remote.findViewById(R.id.album_heading).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLiveStreamShowsItsStatusPage()
    {
        final Dialog dialog = info(3);

        // The expected texts are joined with the platform line separator, so they match on any
        // host.
        final String nl = System.getProperty("line.separator");
        assertEquals("Live Radio" + nl + nl + "Stand-in Radio - Evening Song", section(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 12" + nl + "Max listeners: 100"
                + nl + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhosePageFailsIsNotFetchedAgain()
    {
        final AudioItem stream = ScreenTest.playlist(controller.get()).itemAt(3);
        // Pointing the live item at a URL whose status page fails leaves the dialog with the title
        // alone.
        stream.url = "http://127.0.0.1:8000/stubs/media/none/";

        final Dialog dialog = info(3);
        assertEquals("Live Radio", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        // The failing URL is remembered in lastBadHtml; the second open, with tasks only recorded,
        // must queue nothing, so the page is not fetched again.
        assertEquals(stream.url, controller.get().lastBadHtml);

        final List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        assertEquals("Live Radio", section(info(3), R.id.title_text));
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void cancellingTheProgressCancelsTheLoader()
    {
        final List<Runnable> tasks = new ArrayList<>();
        // Recording tasks instead of running them keeps the loader pending, so info returns the
        // progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        final Dialog progress = info(2);
        assertTrue(progress instanceof ProgressDialog);
        final TrackInfoLoader loader = controller.get().trackInfoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loader.isCancelled());
        assertNull(controller.get().trackInfoItem);
        // Running the recorded load after the cancel must not replace the progress with an info
        // dialog, which the last assertion checks.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreationBringsTheOpenInfoBack()
    {
        info(0);

        controller.recreate();
        host.settle();

        // Android re-shows a managed dialog after recreation; Robolectric keeps no managed
        // dialogs, so the test shows it as Android would.
        final Audio480854 again = controller.get();
        // The recreated activity must still know that track info was open.
        assertTrue(again.showingTrackInfo);
        again.showDialog(2);
        assertEquals("First Song", section(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("A short tone", section(ShadowDialog.getLatestDialog(), R.id.description_text));

        // Recreated while a local track's info loads: the progress is shown again before the
        // playlist is back, and the info then shows what the item says.
        again.removeDialog(2);
        // A do-nothing executor keeps the load from ever finishing, so the recreation below
        // happens mid-load.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        info(0);
        controller.recreate();
        controller.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First Song", section(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void theStatusPageIsParsedOrRefused()
    {
        // Traced: the fields after the wrapper are online 1, flag 0, then 2, 3, unique 4, bitrate
        // 64, and everything after the sixth comma is the title, commas included.
        final StreamMetadata metadata = StreamMetadata.parse("<html><body>1,0,2,3,4,64,Song, with comma</body></html>");
        assertEquals(0, metadata.onlineFlag);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Song, with comma", metadata.getStreamTitle());

        // One page has too few fields and the other non-numeric ones; each must throw, and fail
        // names any page that was accepted.
        for ( String page : new String[]{"<html>1,1,2</html>", "a,b,c,d,e,f,g"} )
        {
            try
            {
                StreamMetadata.parse(page);
                fail(page);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
