/*
 * Checks the main screen's first state, its shuffle and repeat toggles, sharing, and what survives
 * recreation. It also supplies the static helpers the other screen tests import to reach rows, the
 * activity's private playlist and both kinds of menu without a real display. The helpers act on an
 * already launched Audio480854 and never settle the host themselves, so callers settle after
 * acting.
 */
package com.music.tulsikumarsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    static RecyclerView list(Audio480854 activity)
    {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // measure(0, 0) passes UNSPECIFIED specs; the fixed 1000 x 2000 layout then creates the
        // rows as children so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        return list;
    }

    static Playlist playlist(Audio480854 activity)
    {
        try
        {
            // The activity keeps its playlist in a private field named playlist; reflection errors
            // become test failures.
            final java.lang.reflect.Field field = Audio480854.class.getDeclaredField("playlist");
            field.setAccessible(true);

            return (Playlist) field.get(activity);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static String text(Audio480854 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Menu optionsMenu(Audio480854 activity)
    {
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu brings the checked states up to date before tests read or invoke its
        // items.
        activity.onPrepareOptionsMenu(menu);

        return menu;
    }

    /**
     * Long-presses row i: the row's context menu, filled as the app fills it.
     */
    static Menu contextMenu(Audio480854 activity, int i)
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).getChildAt(i).createContextMenu(menu);

        return menu;
    }

    /**
     * Picks an entry of group group for track i, as the context menu would.
     */
    static void contextItem(Audio480854 activity, int group, int i)
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // A bare item carrying only group and id goes straight to onContextItemSelected, with no
        // menu shown or long press made.
        activity.onContextItemSelected(menu.add(group, i, 0, "entry"));
    }

    @Test
    public void opensWithTitleTracksAndIdleControls()
    {
        final Audio480854 activity = new Host().launch().get();

        // Before any playback the list holds four tracks, the title reads No track and only play
        // is visible.
        assertEquals("Songs", activity.getTitle().toString());
        final RecyclerView list = list(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Second Song", ((TextView) list.getChildAt(1).findViewById(R.id.track_name)).getText().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsToggleAndPersist()
    {
        final Host host = new Host();
        final Audio480854 activity = host.launch().get();
        final ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        final ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);

        // Shuffle goes on, and repeat moves from off to repeating the current song with the
        // repeat-one icon.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // A second launch on the same host reads both modes back into the options menu.
        final Audio480854 next = host.launch().get();
        final Menu menu = optionsMenu(next);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Repeat cycles one → all → off, and shuffle toggles off.
        next.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        next.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        next.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Menu items set the modes directly; preparing the menu again shows them checked.
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        final Menu again = optionsMenu(next);
        assertTrue(again.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(again.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesTheCurrentTrackAndAChosenTrack()
    {
        final Audio480854 activity = new Host().launch().get();

        // With nothing chosen, sharing the current track uses the first track.
        optionsMenu(activity).performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to First Song", sent.getStringExtra(Intent.EXTRA_TEXT));

        final Menu menu = contextMenu(activity, 2);
        // Share is the last entry of a row's context menu, and for the remote row the shared text
        // adds its URL.
        final MenuItem share = menu.getItem(menu.size() - 1);
        assertEquals("Share", share.getTitle().toString());
        activity.onContextItemSelected(share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Song http://127.0.0.1:8000/stubs/media/remote.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nowPlayingTextFollowsTheItemsDetails()
    {
        final Audio480854 activity = new Host().launch().get();
        final AudioItem item = (AudioItem) ((PlaylistAdapter) list(activity).getAdapter()).getItem(0);

        // Details are appended in the order artist, album, year, each only when set. An empty
        // title falls back to track1.wav with no details at all.
        item.year = "2001";
        assertEquals("Listening to First Song (2001)", shareFirst(activity));
        item.album = "B";
        assertEquals("Listening to First Song (B, 2001)", shareFirst(activity));
        item.artist = "A";
        assertEquals("Listening to First Song (A, B, 2001)", shareFirst(activity));
        item.title = "";
        assertEquals("Listening to track1.wav", shareFirst(activity));
    }

    /**
     * The text that the context menu's Share sends for the first track.
     */
    private static String shareFirst(Audio480854 activity)
    {
        contextItem(activity, 4, 0);

        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void recreationBringsBackStatusRefreshAndListPosition()
    {
        final Host host = new Host();
        final ActivityController<Audio480854> controller = host.launch();
        list(controller.get()).getChildAt(2).performClick();
        host.settle();
        assertEquals("Unable to play Remote Song", text(controller.get(), R.id.track_title));

        final Bundle state = new Bundle();
        // The error title survives a saved instance state restored into a new activity.
        controller.saveInstanceState(state);
        assertEquals("Unable to play Remote Song",
                text(Robolectric.buildActivity(Audio480854.class).create(state).get(), R.id.track_title));

        controller.recreate();
        // listIndex is written after recreate and before settle; in the 150 px window below, the
        // first visible row then sits past row 0.
        controller.get().getPreferences(0).edit().putInt("listIndex", 2).commit();
        host.settle();
        final Audio480854 again = controller.get();
        // The refresh item exists again after recreation.
        assertTrue(optionsMenu(again).findItem(R.id.refresh) != null);
        final RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 150);
        final LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        // Growing the window to 300 px and pausing saves the first fully visible row back into
        // listIndex.
        list.layout(0, 0, 1000, 300);
        controller.pause();
        assertEquals(layout.findFirstCompletelyVisibleItemPosition(), again.getPreferences(0).getInt("listIndex", -1));
        assertTrue(layout.findFirstCompletelyVisibleItemPosition() > 0);
    }
}
