package com.music.tulsikumarsongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder()
    {
        playlist.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), new java.util.TreeSet<>(playlist.shuffleOrder).stream().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aSavedPlaylistLoadsBackAsTheSame() throws IOException
    {
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "p.json");

        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(RuntimeEnvironment.getApplication(), "p.json");
        final Playlist loaded = new Playlist(file, RuntimeEnvironment.getApplication());

        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.id, loaded.playlistId);
        assertEquals(playlist.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.itemAt(2).source.isLiveStream());
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 10000);
    }

    @Test
    public void aMissingOrBrokenFileFailsToLoad() throws IOException
    {
        try
        {
            new Playlist.PlaylistFile().load(RuntimeEnvironment.getApplication(), "none.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }

        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0))
        {
            out.write("{\"timestamp\": 1, \"items\": [{\"source\": \"NOWHERE\"}]}".getBytes());
        }

        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();

        try
        {
            file.load(RuntimeEnvironment.getApplication(), "bad.json");
            fail();
        }
        catch (IOException expected)
        {
            assertEquals(Playlist.PlaylistFile.FileState.FAILED, file.state);
        }
    }
}
