package com.music.tulsikumarsongs;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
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
    private AudioService service;

    /**
     * The device's media: every track lasts 3 s, but the remote file can't be opened.
     */
    @Before
    public void launch()
    {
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

    @Test
    public void tappingARowPlaysItAndPauseBlinksTheTime()
    {
        list(activity).getChildAt(1).performClick();
        host.settle();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second Song", text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(activity, R.id.time_total));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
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

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void contextGroupsPlayPauseStopAndRewindATrack()
    {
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
        contextItem(activity, 18, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPosition(), 100);

        contextItem(activity, 17, 1);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCantBeOpenedShowsTheError()
    {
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
        tap(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("First Song", service.getTitle());

        tap(R.id.indicator_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Second Song", service.getTitle());
    }
}
