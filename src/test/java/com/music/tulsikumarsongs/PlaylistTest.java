/*
 * Checks how Playlist steps through a three-track list built from plain arrays. It covers what
 * advance returns and where it lands under each repeat mode and reason, and how shuffle mode
 * routes advance and previous through shuffleOrder.
 */
package com.music.tulsikumarsongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private Playlist playlist;

    @Before
    public void build()
    {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.playlistPath = "Audio480854/playlist_0";
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"local", "remote", "stream"});
        playlist = builder.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode()
    {
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, a completed last track stays put and advance returns false, yet a
        // manual advance wraps 2 → 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one replays only on completion; a manual advance still moves 0 → 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // Repeat-all wraps both ways: 2 → 0 on completion, 0 → 2 on previous.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder()
    {
        playlist.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Along [2, 0, 1], advance from 2 gives 0; previous returns to 2, then wraps to the end of
        // the order, 1.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffle();
        // The TreeSet drops order and repeats, so this checks which indices the new order holds.
        assertEquals(Arrays.asList(0, 1, 2), new java.util.TreeSet<>(playlist.shuffleOrder).stream().collect(java.util.stream.Collectors.toList()));
    }
}
