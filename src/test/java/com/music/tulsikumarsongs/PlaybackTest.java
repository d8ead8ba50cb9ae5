/*
 * Drives the playback screen under Robolectric. Each test launches Audio480854 through a Host and
 * clicks rows, transport buttons, menus or the seek bar. It then settles the host or idles the
 * main looper before checking the views and the AudioService taken from that same host.
 * ShadowMediaPlayer gives every playable source one fixed length, so the completion and blink
 * checks work by idling for set durations.
 */
package com.music.tulsikumarsongs;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.music.tulsikumarsongs.ScreenTest.contextItem;
import static com.music.tulsikumarsongs.ScreenTest.list;
import static com.music.tulsikumarsongs.ScreenTest.optionsMenu;
import static com.music.tulsikumarsongs.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    static final String REMOTE = "http://127.0.0.1:8000/stubs/media/remote.wav";

    private Host host;
    private Audio480854 activity;
    /**
     * Taken from the same host as the activity, so a click on the screen can be checked directly
     * against the service's state and title.
     */
    private AudioService service;

    /**
     * The device's media: every track lasts 3 s, but the remote file can't be opened.
     */
    @Before
    public void launch()
    {
        // MediaInfo(3000, 0) means a 3000 ms length with no preparation delay, which is why the
        // seek bar's max is 3000 and the total time reads 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(DataSource.toDataSource(REMOTE)) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host();
        activity = host.launch().get();
        service = host.service(AudioService.class);
    }

    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int i)
    {
        // list lays the recycler out first, so the i-th child exists and can be clicked.
        list(activity).getChildAt(i).performClick();
        host.settle();
    }

    private String rowState(int i)
    {
        return ((TextView) list(activity).getChildAt(i).findViewById(R.id.track_state)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksTheTime()
    {
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second Song", text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("Playing", rowState(1));
        // Only the playing row carries a status.
        assertEquals("", rowState(0));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", rowState(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks: 600 ms after the pause it is hidden, and by 1100
        // ms it shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Picking another row while paused switches track and starts it playing.
        tapRow(0);
        assertEquals("First Song", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void transportButtonsAndStopMoveTheService()
    {
        tap(R.id.play);
        assertEquals("First Song", service.getTitle());
        tap(R.id.next);
        assertEquals("Second Song", service.getTitle());
        tap(R.id.prev);
        assertEquals("First Song", service.getTitle());
        tap(R.id.pause);
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("First Song", service.getTitle());

        optionsMenu(activity).performIdentifierAction(R.id.stop, 0);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void onAnotherPlaylistPrevAndNextOnlyMoveTheList()
    {
        final Playlist other = new Playlist.Builder(activity).build();
        other.id = other.playlistId = "elsewhere";
        service.setPlaylist(other);

        tap(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        final Playlist mine = ScreenTest.playlist(activity);
        assertEquals(1, mine.getCurrentIndex());
        // With the service on another playlist, next and prev leave it stopped and move only the
        // screen's index. Next goes 0 → 1, then the two prevs go 1 → 0 → 3, wrapping to the last
        // of four rows.
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(3, mine.getCurrentIndex());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void seekBarDragSeeksTheService()
    {
        tap(R.id.play);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Calling the listener with fromUser true acts as a user drag to 2000 ms. Idling the main
        // looper lets the seek reach the service, whose position is checked within 100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void contextGroupsPlayPauseStopAndRewindATrack()
    {
        // The group ids are checked by their effect: group 14 on row 1 makes Second Song current,
        // and group 16 entries 0 and 1 play and pause.
        contextItem(activity, 14, 1);
        host.settle();
        assertEquals("Second Song", service.getTitle());
        contextItem(activity, 16, 0);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        contextItem(activity, 16, 1);
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        contextItem(activity, 15, 1);
        host.settle();
        service.seekTo(1500);
        // After a seek to 1500 ms, group 18 on row 1 brings the position back to 0 within 100 ms.
        contextItem(activity, 18, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPosition(), 100);
        tap(R.id.prev);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        contextItem(activity, 17, 0);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCantBeOpenedShowsTheError()
    {
        // Row 2 is the source the media provider refuses, so playback ends stopped with no current
        // item.
        list(activity).getChildAt(2).performClick();
        host.settle();

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote Song", text(activity, R.id.track_title));
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aCompletedTrackAdvancesAsTheRepeatModeSays()
    {
        tap(R.id.indicator_repeat);
        tapRow(0);
        tap(R.id.pause);
        tapRow(0);
        // 3100 ms runs past the 3000 ms length, so the track completes; with repeat-one set by the
        // first tap, the same track plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("First Song", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The next tap repeats all songs, so completion now moves on to Second Song.
        tap(R.id.indicator_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Second Song", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void goToCurrentTrackMovesTheListToIt()
    {
        optionsMenu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        tapRow(3);
        // Clearing the toast lets the null check below prove the second use showed none.
        ShadowToast.reset();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows 0 and 1 fill the 150 px window until the entry scrolls the list to row 3.
        assertEquals(1, lastRowShown(list));
        optionsMenu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(3, lastRowShown(list));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The last row that the list shows in a window two rows high.
     */
    private static int lastRowShown(RecyclerView list)
    {
        // Exact 1000 x 150 specs and a matching layout fix the window, overriding the 2000 px
        // layout that list applies.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 150);

        return ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
    }
}
