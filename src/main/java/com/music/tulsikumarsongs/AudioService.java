/*
 * Runs playback for one playlist at a time: start commands drive a single MediaPlayer that is
 * rebuilt for every track, prepared asynchronously, and either started or left paused in
 * onPrepared according to playOnReady. A play request naming a playlist other than the one held is
 * parked in pendingPlaylistId until the manager reports it loaded through the static instance.
 * Each state change is copied into the playlist and broadcast locally with the now-playing title,
 * and track changes, seeks and errors are broadcast too. Remote tracks play from a cached file
 * when the cache map holds one, and otherwise stream from their url.
 */
package com.music.tulsikumarsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: local tracks from the assets under the playlist's
 * folder, remote files and live streams from their url. Every change is broadcast locally.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.music.tulsikumarsongs.audio.action.";
    private static final String EXTRA_PREFIX = "com.music.tulsikumarsongs.extra.";
    private static final String BROADCAST_PREFIX = "com.music.tulsikumarsongs.broadcast.";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * The position, in milliseconds, at which the next prepared track starts.
     */
    public int startIndex;
    /**
     * Decides whether onPrepared starts the prepared track or leaves it Paused; PLAY, a completed
     * track moving on, and onPlaylistLoaded set it true.
     */
    private boolean playOnReady;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seek calls check
     * it before touching the player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Whether the current remote track plays from its url rather than from a cached file.
     */
    private boolean streaming;
    /**
     * A play request waiting for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the playlist named by pendingPlaylistId arrives.
     */
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so onPlaylistLoaded and onPlaylistExpanded change the service's
     * fields on the main thread whatever thread calls them.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPrevAction() { return ACTION_PREFIX + "PREV"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    /**
     * The manager loaded a playlist: a play request waiting for it starts now.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;

        // Nothing happens while no service runs; a playlist whose id was not requested is ignored
        // inside the posted task.
        if ( service == null || loaded == null ) return;

        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if ( loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId) )
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.setPlayOnReady(true);
                    // Plays the index saved with the request, not the playlist's own current
                    // index.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The manager rebuilt a playlist: a stopped service lets go of the old one, so the next
     * screen that binds hands it the new one.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;

        if ( service == null || expanded == null ) return;

        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A playing, paused or preparing service keeps the playlist it holds; only a
                // stopped one drops it.
                if ( service.state == PlaybackState.Stopped && expanded.isSameAs(service.playlist) )
                {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        if ( playlist != null )
        {
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }
    }

    public void setPlayOnReady(boolean playOnReady) { this.playOnReady = playOnReady; }

    public PlaybackState getState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /**
     * Whether the current track plays from a url rather than from the assets or the cache.
     */
    public boolean isStreaming() { return currentItem != null && currentItem.isRemote() && streaming; }

    public boolean hasTrack() { return currentItem != null && state != PlaybackState.Stopped; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getTitle()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position)
    {
        // Before preparation the seek is dropped and no POSITION_CHANGED is sent.
        if ( !prepared ) return;

        player.seekTo(position);

        final Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A held playlist's own mode wins; the field only answers while no playlist is held.
     */
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : repeatMode; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;

        if ( playlist != null ) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : shuffleMode; }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Published for the static callbacks; onDestroy clears it only if no newer instance has
        // replaced it.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();

        if ( instance == this ) instance = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new CacheBinder around this service.
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent gives a null action, which matches none of the branches below.
        final String action = intent != null ? intent.getAction() : null;

        if ( getPlayAction().equals(action) )
        {
            // Without TRACK_INDEX the playlist's current index plays again, or 0 when no playlist
            // is held.
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            if ( playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)) )
            {
                // Not this playlist: have it loaded, and play once onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;

                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

                // Without a load intent the request stays parked; a cancelled one drops it.
                try
                {
                    if ( loadIntent != null ) loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            else if ( state == PlaybackState.Paused && playlist != null && AudioItem.isSameItem(currentItem, playlist.itemAt(index)) )
            {
                // Resuming the same paused track restarts the prepared player in place instead of
                // preparing it again, so its position is kept.
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                playOnReady = true;
                play(index);
            }
        }
        else if ( getPauseAction().equals(action) )
        {
            if ( state == PlaybackState.Playing )
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if ( getStopAction().equals(action) )
        {
            stop();
        }
        else if ( getPrevAction().equals(action) )
        {
            // The new track starts on its own only if the service was playing or playOnReady was
            // already true; the OR never clears it.
            playOnReady |= isPlaying();

            if ( playlist != null && playlist.previous() ) play(playlist.getCurrentIndex());
        }
        else if ( getNextAction().equals(action) )
        {
            playOnReady |= isPlaying();

            // No playlist, or advance returning false, leaves the current track as it is.
            if ( playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) ) play(playlist.getCurrentIndex());
        }

        // After the system kills the process, the service is not recreated just to repeat these
        // commands.
        return START_NOT_STICKY;
    }

    private void play(int index)
    {
        // A playlist that cannot play the index, including an index saved with a pending load,
        // gets an ERROR broadcast while the current player keeps running.
        if ( playlist == null || !playlist.canPlayItem(index) )
        {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The index is stored before the old player is released, so the playlist points at the new
        // track even if preparing it fails.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if ( currentItem.isLocal() )
            {
                final String folder = playlist.folder;
                // Example: folder "songs" and url "a.mp3" open the asset "songs/a.mp3"; a null or
                // empty folder opens the url as given.
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            }
            else
            {
                // A download in the cache that the screen selects plays from its file.
                final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The lookup uses the raw url as key; an uncached url gives the path "", for which
                // isFile() is false, so the track streams from its url, and a cached entry whose
                // file is gone streams as well.
                final String path = cache != null && cache.isCached(currentItem.url) ? cache.getItemPath(currentItem.url) : "";
                streaming = !new File(path).isFile();
                player.setDataSource(streaming ? currentItem.url : path);
            }

            // Listeners get TRACK_CHANGED before the Preparing state; prepareAsync returns at
            // once, and onPrepared or onError continues later.
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // The title is read before stop(), which clears currentItem.
            final String title = currentItem.title;
            stop();
            broadcastError(getString(R.string.error_unable_to_play, title));
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        // Cleared before the release, so position, duration and seek calls stop using the player
        // first.
        prepared = false;

        if ( player != null )
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;

        // startIndex applies to this one prepared track only and is reset to 0 after use.
        if ( startIndex > 0 ) mediaPlayer.seekTo(startIndex);

        startIndex = 0;

        if ( playOnReady )
        {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // When advance reports a next track it plays at once; otherwise playback stops and the
        // current item is cleared.
        if ( playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED) )
        {
            playOnReady = true;
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title));

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would try to advance.
        return true;
    }

    private void setState(PlaybackState state)
    {
        this.state = state;

        // Each change is written into the held playlist too, then sent as STATE_CHANGED with the
        // state's name and NOW_PLAYING_TEXT_CHANGED with the current title, or "" once stopped.
        if ( playlist != null ) playlist.playbackState = state;

        final Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcastManager.sendBroadcast(intent);

        final Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem != null ? currentItem.title : "");
        broadcastManager.sendBroadcast(text);
    }

    private void broadcastError(String message)
    {
        final Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only builds the intent with the default category; callers add extras and send it.
     */
    private static Intent broadcast(String name)
    {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }
}
