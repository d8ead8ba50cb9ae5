/*
 * Drives one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and mirrors a bound AudioService in a seek bar, time labels and play,
 * pause, shuffle and repeat controls. onStart binds the audio and cache services and registers
 * three local broadcast receivers, and onStop undoes each of these, so the two must stay paired.
 * Loading, expanding and saving the playlist go through Audio480854_PlaylistManager intents, and
 * their results return as broadcasts that swap in the new playlist and pass it to the service.
 * Track context menus set sounds after permission steps, share, show track info dialogs and manage
 * cached downloads.
 */
package com.music.tulsikumarsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio480854 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterTrackListener, PlaylistAdapter.PlaylistAdapterMenuListener {
    /**
     * Static, so the value is shared by every instance of this activity in the process.
     */
    private static boolean firstLaunch = true;
    /**
     * Shared by all instances. In the code shown, only isParentReachable consults it, asking
     * whether the "material" theme is enabled for this context.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Last toolbar swatch colour passed to onToolbarSwatchReady other than -1. It is used as the
     * background of the music controls bar.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten. It is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Null until the audio service connects, and cleared again in onDestroy. onServiceDisconnected
     * only clears serviceBound and leaves this reference in place, so the two fields can disagree.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Many menu actions call it directly when set and fall
     * back to a startService intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created and started on every cache-service connection. onStop cancels it so
     * its onPostExecute does not touch the list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog scrolls back to it after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2. onSaveInstanceState writes them under
     * keys that onCreate reads back, and onPrepareDialog hides each optional section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3. A non-null value marks a pending lookup,
     * and onCreate treats a restored one as pending track info and loads the playlist with a zero
     * maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata loader. Cancelling progress dialog 3 or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * hasNewHtml compares live-stream urls against this value. A stream whose url equals it gets
     * empty metadata at once instead of a new network load.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.hasSavedPlaylist reported a saved playlist. It gates the reload in
     * onRestart and the save to file in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available. refreshList
     * and onServiceConnected each clear it after acting, so the first track is started at most
     * once.
     */
    private boolean playFirstOnLoad;
    /**
     * Set while a configuration change retains state, and cleared in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view expands to show progress. It is null before the menu is
     * created and whenever refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when a saved playlist
     * exists and is carried across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should show. Both dismissal paths of that dialog clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheServiceConnection cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, or -1 when absent. Share actions use
     * it to look up a fallback title when no track text is available.
     */
    int activityIndex = -1;
    /**
     * Together with pendingItemIndex, this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which track are waiting for a permission result. -1 in both
     * fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, and showToast replaces its text each time.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added and whether a chosen action runs.
     * All of them start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink toggle. Each blinker tick applies the current phase, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread.
     * showTrackInfo and onPrepareDialog rely on this to touch dialogs from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once, when both
     * the playlist and the service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls, and
     * then reconciles this screen's playlist with the service's before any automatic playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio480854.this.audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
            Audio480854.this.serviceBound = true;
            Audio480854.this.refreshPlaybackUi();
            // A paused service on this playlist makes the current-time label blink straight away,
            // matching what the Paused state broadcast would do.
            if (Audio480854.this.audioService != null && Audio480854.this.isPlayingCurrentPlaylist()) {
                final AudioService.PlaybackState state = Audio480854.this.audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    Audio480854.this.startTitleBlink();
                }
            }
            if (Audio480854.this.playlist != null && Audio480854.this.audioService != null) {
                final Playlist servicePlaylist = Audio480854.this.audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this screen's playlist.
                // setPlayOnReady(false) keeps the handover from starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio480854.this.audioService.setPlaylist(Audio480854.this.playlist);
                    Audio480854.this.audioService.startIndex = 0;
                    Audio480854.this.audioService.setPlayOnReady(false);
                } else if (Audio480854.this.playlist.isSameAs(servicePlaylist)) {
                    // When the service holds an equivalent playlist, this screen adopts the
                    // service's instance. Both sides then share one object, current index and
                    // state, and the adapter is rebound to it.
                    Audio480854.this.playlist = servicePlaylist;
                    Audio480854.this.audioService.startIndex = 0;
                    Audio480854.this.audioService.setPlayOnReady(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) Audio480854.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoPlayTrack takes priority over playFirstOnLoad, and either one is
                // consumed here. Example: autoPlayTrack 2 plays track 2 and resets it to -1.
                if (Audio480854.this.autoPlayTrack < 0) {
                    if (Audio480854.this.playFirstOnLoad) {
                        Audio480854.this.playTrack(0);
                        Audio480854.this.playFirstOnLoad = false;
                    }
                } else {
                    Audio480854.this.playTrack(Audio480854.this.autoPlayTrack);
                    Audio480854.this.autoPlayTrack = -1;
                    Audio480854.this.playFirstOnLoad = false;
                }
            }
            // The icons are refreshed after reconciliation because the effective modes can fall
            // back to the playlist or service that only now became available.
            Audio480854.this.updateShuffleIcon(Audio480854.this.getEffectiveShuffleMode());
            Audio480854.this.updateRepeatIcon(Audio480854.this.getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            Audio480854.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It makes "audio_cache.dat" the active cache map, starts a
     * merge of this screen's own cache file, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio480854.this.cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
            Audio480854.this.cacheServiceBound = true;
            final AudioCacheService cacheService = Audio480854.this.cacheService;
            // If another cache file is active under a non-empty name, its map is registered and
            // saved under that name before switching. When a map exists without a filename,
            // selectCacheMap gets true, and in the other switching cases it gets false.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCacheMap("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCacheMap("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCacheMap("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared cache
            if ("Audio480854_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(cacheService, "Audio480854_cache.dat")
                    && !"Audio480854_cache.dat".equals(cacheService.currentFilename)) {
                // The merge runs through an AudioCacheLoader started from the cache service's
                // context. The extras name this screen's file and request merge-and-delete.
                final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.tulsikumarsongs.extra.FILENAME", "Audio480854_cache.dat");
                intent.putExtra("com.music.tulsikumarsongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            Audio480854.this.cacheSyncTask = new CacheSyncTask();
            Audio480854.this.cacheSyncTask.activity = Audio480854.this;
            Audio480854.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio480854.this.cacheServiceBound = false;
            Audio480854.this.cacheConnection = null;
        }
    };

    /**
     * Despite the name, the blinker toggles the current-time label, not the title. INVISIBLE is
     * used rather than GONE, so the label keeps its space and the neighbouring controls do not
     * shift on each tick.
     */
    private DelayedBlinker titleBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            // Guards ticks that run before the controls are inflated or after the label is gone.
            if (Audio480854.this.currentTimeView != null) {
                Audio480854.this.currentTimeView.setVisibility(Audio480854.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Audio480854.this.titleVisible = !Audio480854.this.titleVisible;
            }
        }
    });

    /**
     * Reschedules itself once a second only while the service reports playing. Once playback stops
     * the loop ends, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio480854.this.audioService != null) {
                if (Audio480854.this.seekBar != null) {
                    final int position = Audio480854.this.audioService.getPosition();
                    // A position of -1 means the service has no position. The label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        Audio480854.this.seekBar.setProgress(position);
                        Audio480854.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio480854.this.seekBar.setProgress(position);
                        Audio480854.this.setCurrentTimeText("0:00");
                    }
                    if (Audio480854.this.audioService.isPlaying()) {
                        Audio480854.this.seekBar.postDelayed(Audio480854.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item, wrapped in the listening_to string. A title gets a
     * parenthesised suffix of artist, album and year, skipping empty parts. Examples: "Song (A, B,
     * 2001)", "Song (B, 2001)", "Song (2001)".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The branch below joins the present parts with ", " and always starts with the
                // first one present. Artist comes first, then album, then year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their url appended after a space. An item without a title falls
                // back to its url alone, and a null item leaves the text empty.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Computes the control colours. An argument of -1 means derive the active colour as the
     * contrast colour of the toolbar theme. The inactive colour blends the toolbar style with the
     * active colour. Shuffle and repeat start tinted inactive, and the update icon methods later
     * choose per mode.
     */
    private void applyToolbarColors(final int activeColor) {
        if (activeColor != -1) {
            this.activeColor = activeColor;
        } else {
            final int resolveThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolveThemeRes != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, resolveThemeRes));
            }
        }
        // Without a toolbar theme the inactive colour stays equal to the active one, so the
        // shuffle and repeat indicators look enabled.
        this.inactiveColor = this.activeColor;
        final int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, toolbarThemeRes), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }

    /**
     * From Marshmallow on, changing system sounds needs the user-granted WRITE_SETTINGS access.
     * Earlier versions need no such grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts the manager's EXPAND action and shows refresh progress. A shell playlist with path,
     * modes and owner but no tracks is handed over first through the static setLoadedPlaylist. The
     * track resource arrays travel as extras, and the manager is asked to save to the JSON file
     * after expanding. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.music.tulsikumarsongs.Audio480854.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio480854_PlaylistManager.class);
        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistPath = "Audio480854/playlist_0";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getEffectiveShuffleMode();
        playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio480854_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480854_track_files);
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480854_track_titles);
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480854_track_descriptions);
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480854_track_types);
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.FILENAME", "Audio480854_playlist.json");
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Repeat mode in order of preference: saved preference, then the playlist, then the service,
     * then OFF. Because getSavedRepeatMode supplies OFF when the key is missing, the later
     * fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.getSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending at SEQUENTIAL. A missing preference key already
     * yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.getSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The file name is not tied to this class, so the repeat and shuffle modes saved here apply to
     * any code opening the same name.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.music.tulsikumarsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            return Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Stored under "PLAYLIST_MODE". setShuffleMode writes the same key, and Enum.valueOf throws on
     * an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            return Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Anything else, including request
     * code 3, throws.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * A null url counts as not new. Only a non-null url different from lastBadHtml returns true.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Collapses the progress action view and drops any pending request, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Requires a bound cache service and a non-empty key. It then checks that the file at the
     * cache service's item path exists on disk.
     */
    private boolean isCachedFilePresent(final String key) {
        return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getItemPath(key)).exists();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE hides the
     * ringtone option and makes setItemAsSound refuse ringtones.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Most UI paths mirror the service only when this returns true, that is when the service is
     * bound and holds a playlist that isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * maxAgeMillis is passed as MAX_AGE_MILLISECS. onCreate passes 0 while a track info dialog is
     * being restored and a day otherwise, and onRestart also uses a day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.music.tulsikumarsongs.Audio480854.PlaylistManager.action.LOAD", null, this, Audio480854_PlaylistManager.class);
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.FILENAME", "Audio480854_playlist.json");
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The first call creates the adapter with this activity in all three listener roles. Later
     * calls only swap the playlist. The saved scroll position is then restored, and automatic
     * playback is considered.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Automatic play starts only when the service is stopped, or paused on a different
        // playlist. A track that is playing is never interrupted. Example: autoPlayTrack 3 while
        // paused on the same playlist plays nothing but still clears autoPlayTrack.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending first-track request this returns early and leaves
                // playFirstOnLoad false, as it already is.
                if (!this.playFirstOnLoad) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * Re-finds the seek bar on each call, because onStop clears it. Returns early if the layout
     * has none. When the service is on this playlist it shows max, position, times and the
     * buttons. Otherwise it resets everything to 0:00 and "no track".
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title replaces the label only when there is no label, no status or
                // the "no track" text. This avoids replacing a now-playing or error text that a
                // broadcast set earlier.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTitle());
                }
                final int position = this.audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTimeText(currentTime);
                final int duration = this.audioService.getDuration();
                String totalTime;
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                this.setTotalTimeText(totalTime);
                // Starts the one-second progress loop. It keeps itself going only while playback
                // continues.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is reattached on each refresh. Only user drags seek, and only when the
            // service is still on this playlist, yet the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    if (Audio480854.this.audioService == null) {
                        return;
                    }
                    if (Audio480854.this.isPlayingCurrentPlaylist()) {
                        Audio480854.this.audioService.seekTo(progress);
                    }
                    Audio480854.this.setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            // recyclerView is assigned in onCreate, which runs before onStart first calls this
            // method. Rows are redrawn so per-item playing marks are cleared.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Remembers the action and the track so onActivityResult can resume when the system
     * WRITE_SETTINGS screen returns under request code 50. OK opens that screen. Cancel,
     * any other button or a dismissal clears the pending pair.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package
                        // instead of a general list.
                        intent.setData(Uri.parse("package:com.music.tulsikumarsongs"));
                        Audio480854.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio480854.this.pendingRequestCode = -1;
                        Audio480854.this.pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio480854.this.pendingRequestCode = -1;
                        Audio480854.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio480854.this.pendingRequestCode = -1;
                Audio480854.this.pendingItemIndex = -1;
            }
        });
    }

    private void restoreListPosition() {
        // Reads the index written by saveListPosition in this activity's private preferences,
        // defaulting to the top of the list.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, together
     * with the file name it is written to.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.music.tulsikumarsongs.Audio480854.PlaylistManager.action.SAVE", null, this, Audio480854_PlaylistManager.class);
        intent.putExtra("com.music.tulsikumarsongs.PlaylistManager.extra.FILENAME", "Audio480854_playlist.json");
        Audio480854_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex;
        // -1 means no row is fully visible, for example with an empty list or a row taller than
        // the screen, so position 0 is saved instead.
        if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            listIndex = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * Request codes are 1 for ringtone, 2 for notification and 3 for alarm, and code 3 maps to
     * TYPE_ALARM. Without WRITE_EXTERNAL_STORAGE, the
     * pending pair stays set and the work continues in onRequestPermissionsResult under the same
     * code. Otherwise the sound is set at once and the pair cleared.
     */
    private void setAsSoundWithPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog appears first, and only
            // OK issues the permission request under the pending code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio480854.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio480854.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio480854.this.pendingRequestCode = -1;
                                Audio480854.this.pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio480854.this.pendingRequestCode = -1;
                                Audio480854.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio480854.this.pendingRequestCode = -1;
                        Audio480854.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out at once. The result comes back in
            // onRequestPermissionsResult, which finishes the work and clears the pending pair.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            return;
        }
        // With the permission already held, the pending code is mapped to its RingtoneManager type
        // and applied immediately. An unknown code does nothing, but the pair is still cleared.
        switch (pendingRequestCode) {
            case 1: {
                this.setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Looks the label up lazily and caches it. The text is dropped silently if the layout has no
     * current-time view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks run in this order: writable storage, a playlist, a playable index, not a live stream,
     * and for a ringtone a telephony radio. Notification and alarm sounds are allowed without
     * telephony. The outcome is reported by RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsSound(final int itemIndex, final int soundType) {
        if (!isExternalStorageWritable()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        // canPlayItem screens the index before itemAt is called. An invalid index from a stale
        // menu gets the could-not-get-item toast.
        if (this.playlist.canPlayItem(itemIndex)) {
            audioItem = this.playlist.itemAt(itemIndex);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no fixed file to copy, so they are refused for every sound type.
        if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds go ahead even on a device without telephony. Only a
        // ringtone on such a device falls through to the wifi toast below.
        if (this.isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.music.tulsikumarsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.music.tulsikumarsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.music.tulsikumarsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
            return;
        }
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and persists it. A null
     * or empty toast text, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            final SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Selecting SHUFFLE reshuffles the local playlist every time, even if it was already shuffled.
     * The service's playlist then takes a copy of that order, so both advance through the same
     * sequence.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The copy is made only when sizes agree or the service has no items. Example: 10 local
        // items and 10 service items share one order, while 10 local and 12 service items make the
        // service shuffle on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // Reuse this activity's shuffle order so both playlists stay in step
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            final SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so callers comparing it see the new value even
     * if the title view is absent.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back
     * or a tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With no menu item yet, the request is only flagged and onCreateOptionsMenu shows progress
     * later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Empty or null text is ignored, so callers may pass optional messages without checking.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the pending task and item first, so onSaveInstanceState no longer records a lookup in
     * progress. Then, on the main thread, it closes progress dialog 3, fills the track info fields
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfoShoutcast;
                    Audio480854.this.removeDialog(3);
                    // Missing metadata and the shared empty instance are treated alike. The item
                    // title is used and an empty shoutcast section, which onPrepareDialog hides.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio480854.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title goes below the item title after a blank line.
                        // Example: "Radio" and "Live Show" give "Radio", an empty line, then "Live
                        // Show".
                        if (streamMetadata.getStreamTitle().length() > 0) {
                            Audio480854.this.trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getStreamTitle();
                        } else {
                            Audio480854.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        int status = R.string.metadata_status_offline;
                        // Any non-zero online flag selects the online status string. The listener,
                        // peak, maximum and bitrate lines follow, one per line.
                        if (streamMetadata.onlineFlag != 0) {
                            status = R.string.metadata_status_online;
                        }
                        trackInfoShoutcast = builder.append(getString(status)).append(newline).append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(newline).append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)).append(newline).append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)).append(newline).append(getString(R.string.metadata_bitrate, streamMetadata.bitrate)).toString();
                    }
                    Audio480854.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio480854.this.trackInfoArtist = "";
                    Audio480854.this.trackInfoAlbum = "";
                    Audio480854.this.trackInfoYear = "";
                    Audio480854.this.trackInfoDescription = audioItem.description;
                    Audio480854.this.trackInfoScrollY = 0;
                    // Artist, album and year were cleared above, so only title, shoutcast and
                    // description can appear. The zero scroll offset starts the dialog at the top.
                    Audio480854.this.showingTrackInfo = true;
                    Audio480854.this.showDialog(2);
                    Audio480854.this.hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Posts the first tick after the blinker's delay. The running flag keeps a second call from
     * scheduling a parallel toggle.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            final DelayedBlinker blinker = this.titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Resets the blinker and forces the label visible, so stopping between ticks never leaves the
     * time hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.reset();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When this
     * screen's playlist differs field by field from the service's, newPlaylist must still be
     * isSameAs the service's, or nothing is handed over. Its current index is then aimed at the
     * playing item. The service's state is copied into newPlaylist either way.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                final Playlist current = this.playlist;
                boolean same = true;
                // Identity first, then a field-by-field comparison. The instanceof test is false
                // only when this screen has no playlist, which counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.playlistPath, current.playlistPath)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.expanderState, current.expanderState)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first with
                    // equals and then by url ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look the playing item up in the new playlist, first by identity, then by url
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is set only when newPlaylist can play it, so a failed search (-1)
                    // leaves its current index unchanged.
                    if (newPlaylist.canPlayItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached even when the service has no playlist, so the service always ends with
            // newPlaylist and a start index of 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * and ALL_TRACKS the plain icon tinted active. Other values get the plain icon tinted
     * inactive.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it inactive. SHUFFLE keeps whatever drawable is
     * shown and only tints it active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the local cursor, then fetches the item through the adapter. Without an adapter, an
     * item or a service, only the cursor moves. Otherwise the playlist goes to the service and a
     * PLAY intent carries the index.
     */
    void playTrack(final int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(i);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnReady(false);
            final Intent playAction = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playAction.putExtra("com.music.tulsikumarsongs.extra.TRACK_INDEX", i);
            this.startService(playAction);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // When already bound the controls refresh now. Otherwise the same intent is bound, and
            // onServiceConnected performs the refresh and playlist reconciliation.
            if (this.serviceBound) {
                this.refreshPlaybackUi();
                return;
            }
            this.serviceBinding = true;
            this.bindService(playAction, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onTrackClicked(final int i) {
        // Negative positions, which RecyclerView uses for NO_POSITION, are ignored.
        if (i < 0) {
            return;
        }
        this.playTrack(i);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int index) {
        // Each item's id is the track index and its group is the action. onContextItemSelected
        // reads both back. Group 1 appears only when ringtones are enabled and the device has
        // telephony.
        if (this.playlist != null && this.playlist.canPlayItem(index)) {
            // An item that resolves gets its title as the menu header plus a track info entry.
            // Otherwise the generic title is shown and the info entry is left out.
            final AudioItem item = this.playlist.itemAt(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio480854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only while the shared theme helper reports the "material" theme
     * as enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio480854.themeHelper.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettings. If access is
     * now granted, the saved action is resumed through setAsSoundWithPermission, which may still
     * ask for storage permission. Otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both halves of the pending pair must be set. A pair cleared in the meantime does
                // nothing.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play and pause go to the service as intents. Previous
     * and next move the service when it is on this playlist, and otherwise only the local cursor.
     * Shuffle and repeat cycle the effective mode.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    // Without a playlist, index 0 is requested. The playlist itself was already
                    // passed to the service as null just above.
                    currentIndex = 0;
                }
                intent.putExtra("com.music.tulsikumarsongs.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.music.tulsikumarsongs.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Not playing this playlist: only the highlighted row moves and the list redraws,
                // with no playback started.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Any mode other than SEQUENTIAL is treated as
            // on and switched to SEQUENTIAL.
            if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (this.getEffectiveRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Each menu item's id is the track index and its group the action. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 to 18
     * pause, stop and restart, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                // WRITE_SETTINGS is checked first. Only when it is held does the storage
                // permission step run, and otherwise the settings screen request is raised with
                // the same code and index.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    // The item's share text is used when non-empty, otherwise a text built from
                    // the activity title. A missing playlist or item shows an error toast and
                    // sends nothing.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.itemAt(itemId);
                        if (item != null) {
                            final String builtText = this.buildNowPlayingText(item);
                            String nowPlayingText;
                            if (builtText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                            } else {
                                nowPlayingText = builtText;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                // Only the item is recorded here. showDialog(3) triggers onPrepareDialog, which
                // starts the metadata loader for it.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.itemAt(itemId);
                    if (item != null) {
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.itemAt(itemId);
                    // Download then auto-play. Only cacheable, non-live items qualify. The play
                    // PendingIntent names the track, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the playlist JSON.
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodeGenerator.
                        // PendingIntents with equal intents and the same code would otherwise be
                        // shared.
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.music.tulsikumarsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.music.tulsikumarsongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.music.tulsikumarsongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.music.tulsikumarsongs.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.music.tulsikumarsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio480854_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.music.tulsikumarsongs.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio480854_PlaylistManager.createLoadIntent(this, "Audio480854_playlist.json");
                        playIntent.putExtra("com.music.tulsikumarsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent carries the url and the auto-play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.url, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.music.tulsikumarsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.music.tulsikumarsongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.music.tulsikumarsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.itemAt(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.url);
                        } else {
                            final Intent downloadIntent = new Intent("com.music.tulsikumarsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.music.tulsikumarsongs.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.itemAt(itemId);
                    if (item != null) {
                        final AudioCacheService service = this.cacheService;
                        final String url = item.url;
                        if (service.cacheMap != null && url != null && url.length() > 0) {
                            final CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                            // Cancelling is sent only for entries still queued or downloading. The
                            // timestamp and the active cache file name go with the url.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.music.tulsikumarsongs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.music.tulsikumarsongs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.music.tulsikumarsongs.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause applies only when the chosen row is the service's current item on this
                // same playlist. Taps on other rows are consumed without effect.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnReady(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnReady(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // If the row is the service's current item, playback seeks to 0 and the cache
                // entry is reset. Otherwise only the cache entry is reset through
                // setItemIndex(url, 0), and that needs a bound cache service. The list redraws
                // only if something was done.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnReady(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemIndex(this.playlist.getUrlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemIndex(this.playlist.getUrlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.itemAt(itemId);
                    if (item != null) {
                        // Deletion goes through the bound cache service when available, or through
                        // a DELETE intent that starts it.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.music.tulsikumarsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.music.tulsikumarsongs.extra.FROM_URI", item.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Runs in this order: inflate the controls stub, wire the buttons, set up the list, find
     * activityIndex, restore instance state, read the auto-play extra, then choose where the
     * playlist comes from. The theme colours are applied last.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio480854_activity_title);
        // The controls come from a ViewStub. If it inflates nothing, the stub is hidden and the
        // later lookups simply find no views.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Matches the full class name against each array entry prefixed with the package name.
        // Example: entry "Audio480854" matches "com.music.tulsikumarsongs.Audio480854". No match
        // leaves -1.
        if (this.activityIndex == -1) {
            final String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int length = classNames.length, i = 0; i < length; ++i) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean trackInfoPending = false;
        // Each key here must match the one written in onSaveInstanceState. A restored status text
        // is put back on the title label at once.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // If the manager is idle, a saved playlist is loaded asynchronously and arrives as
        // PLAYLIST_LOADED. Without one, the playlist is built synchronously from the four resource
        // arrays and shown.
        if (!Audio480854_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.playlistPath = "Audio480854/playlist_0";
                playlistBuilder.expanderState = Playlist.Builder.ExpanderState.RESOURCE;
                final Resources resources = this.getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio480854_track_files), resources.getStringArray(R.array.Audio480854_track_titles), resources.getStringArray(R.array.Audio480854_track_descriptions), resources.getStringArray(R.array.Audio480854_track_types));
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getEffectiveShuffleMode();
                playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            // The manager is busy, so the activity waits for its broadcast. On a fresh start the
            // refresh flags are derived here, because no bundle supplied them.
            if (bundle == null) {
                this.refreshNeeded = Playlist.hasSavedPlaylist(this);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Audio480854_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys change the media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // getRotation reports the screen's rotation constant at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, filled by onPrepareDialog. Dialog 3 is an indeterminate progress
     * dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Both the OK button and cancellation clear showingTrackInfo, so a later
                        // recreation does not show the dialog again.
                        Audio480854.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio480854.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling aborts the loader and removes dialog 3, so the next
                        // showDialog(3) builds a fresh dialog and runs onPrepareDialog again. This
                        // happens only while a task is recorded.
                        if (Audio480854.this.trackInfoTask != null) {
                            Audio480854.this.trackInfoTask.cancel(true);
                            Audio480854.this.trackInfoTask = null;
                            Audio480854.this.trackInfoItem = null;
                            Audio480854.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share item is kept as an icon action when sharing is enabled and removed otherwise. The
     * refresh item survives only when refreshNeeded is set, and a pending progress request is
     * shown once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the loader and drops the item and service references, so late callbacks after
     * destruction find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. The shuffle entries and unknown ids fall through to the
     * superclass as well. The repeat entries are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean b = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                // Scrolls to the playing row only if the service has a track from this playlist.
                // Otherwise a toast says there is no current track.
                if (this.isPlayingCurrentPlaylist() && this.audioService.hasTrack() && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            // Share text comes from the service when it has a track: its title inside
            // listening_to, plus the url for remote items. Otherwise it comes from the playlist's
            // current item, and failing both from the activity title.
            case R.id.share: {
                String string = "";
                // A title equal to "no track" is not used, but the url of a remote current item is
                // still appended after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String string2 = string;
                        if (string.length() > 0) {
                            string2 = string + " ";
                        }
                        string = string2 + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track and the playlist has a current
                    // index other than -1.
                    string = this.buildNowPlayingText(this.playlist.currentItem());
                }
                String string3 = string;
                if (string.length() == 0) {
                    string3 = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, string3);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here stores the scroll position and playback state whenever the screen leaves the
     * foreground, including before a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configurationChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the metadata loader suited to
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section's heading, divider line and text are shown or hidden
        // together, depending on whether the field is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text.
                            // Scrolling earlier would be clamped to zero height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio480854.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams use MetadataLoader unless their url matches lastBadHtml, in which case
            // empty metadata is shown at once. Local items read an asset through
            // AssetMetadataLoader, and other items use RemoteMetadataLoader.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLiveStream()) {
                    if (this.hasNewHtml(trackInfoItem.url)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoListener streamInfoListener = new StreamInfoListener(this, trackInfoItem);
                        final MetadataLoader metadataLoader = new MetadataLoader(streamInfoListener);
                        this.trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{trackInfoItem.url});
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    return;
                }
                // Re-stored here and in the live-stream branch, so onSaveInstanceState keeps a
                // pending lookup until showTrackInfo or cancellation clears it.
                this.trackInfoItem = trackInfoItem;
                final FileInfoListener fileInfoListener = new FileInfoListener(this, trackInfoItem);
                if (trackInfoItem.isLocal()) {
                    final AssetMetadataLoader trackInfoTask = new AssetMetadataLoader(fileInfoListener);
                    this.trackInfoTask = trackInfoTask;
                    try {
                        String path = trackInfoItem.url;
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "audio" and url "t1.mp3" open "audio/t1.mp3". openFd throws IOException
                        // for compressed assets as well as missing ones, and for an item whose
                        // playlist is still loading after recreation, which then shows no metadata.
                        if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                            path = this.playlist.folder + "/" + path;
                        }
                        trackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ItemInfoRunnable(this, trackInfoItem));
                        }
                        return;
                    }
                }
                final RemoteMetadataLoader remoteMetadataLoader = new RemoteMetadataLoader(fileInfoListener);
                this.trackInfoTask = remoteMetadataLoader;
                remoteMetadataLoader.execute(new String[]{trackInfoItem.url});
                return;
            }
            // With no pending item, for example after cancellation, a runnable is posted to close
            // the progress dialog.
            if (this.handler != null) {
                this.handler.post(new InfoProgressCloser(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu is prepared, so
     * they reflect changes made with the control bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS shows
                // as off.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getEffectiveRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request was interrupted, hence the length check.
                // Request code 3 maps to TYPE_ALARM.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared whatever the outcome, so a denial does not leave a stale
        // action behind.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On returning to a screen with a saved playlist, the manager status decides the next step.
     * EXPANDED starts expansion again, and SAVED reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistManagerStatus readStatus = Audio480854_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistManagerStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being rebuilt for a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll position is taken from the live view only
     * while dialog 2 is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a changed preference applies when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bind from starting while one is already in flight.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.music.tulsikumarsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.tulsikumarsongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download outlives this screen's unbinding in onStop.
        this.startService(new Intent("com.music.tulsikumarsongs.AudioCache.action.START", null, this, AudioCacheService.class));
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, which keeps registrations balanced across start and stop
        // cycles.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.music.tulsikumarsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.music.tulsikumarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.music.tulsikumarsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.music.tulsikumarsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.music.tulsikumarsongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.music.tulsikumarsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.music.tulsikumarsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Until the service connects this shows the reset no-track state. onServiceConnected
        // refreshes the controls again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds both services and unregisters the receivers. The cached views are dropped because
     * onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The isSaving check avoids starting a second save of the same file while one is still in
        // progress.
        if (this.playlistExpandable && !Audio480854_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbind whenever a bind was made, connected yet or not. unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (this.serviceBound || this.serviceBinding) {
            // After unbinding, both flags are cleared so the next onStart binds again.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onStart always binds the cache service.
        this.unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int n) {
        // A swatch of -1 leaves the controls background unchanged. n goes to applyToolbarColors,
        // where -1 means derive the colour from the toolbar theme.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyToolbarColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.music.tulsikumarsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.tulsikumarsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the new playlist with the
     * effective modes. NOT_LOADED falls back to expansion from resources. ERROR hides refresh
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. The service takes the new playlist
                // only if it has none or holds one equivalent to the playlist shown before the
                // load.
                boolean serviceTakesPlaylist = false;
                if (Audio480854.this.audioService == null) {
                    serviceTakesPlaylist = false;
                } else if (Audio480854.this.audioService.getPlaylist() == null || Audio480854.this.audioService.getPlaylist().isSameAs(Audio480854.this.playlist)) {
                    serviceTakesPlaylist = true;
                }
                // The saved modes replace whatever modes the loaded file carried, so the user's
                // latest shuffle and repeat choice wins.
                final Playlist.RepeatMode effectiveRepeatMode = Audio480854.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio480854.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio480854_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio480854.this.playlist = loadedPlaylist;
                    Audio480854.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio480854.this.playlist.shuffleMode = effectiveShuffleMode;
                    // syncServicePlaylist moves the new playlist's current index to the service's
                    // playing track. refreshList then rebinds the adapter and may start automatic
                    // playback.
                    Audio480854.this.syncServicePlaylist(Audio480854.this.playlist);
                    Audio480854.this.refreshList();
                    Audio480854.this.updateShuffleIcon(Audio480854.this.getEffectiveShuffleMode());
                    Audio480854.this.updateRepeatIcon(Audio480854.this.getEffectiveRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back to the
                    // JSON file.
                    Audio480854.this.savePlaylistToFile();
                    if (serviceTakesPlaylist) {
                        Audio480854.this.audioService.setPlaylist(Audio480854.this.playlist);
                        Audio480854.this.audioService.startIndex = 0;
                    }
                    Audio480854.this.refreshPlaybackUi();
                    if (Audio480854.this.audioService != null && Audio480854.this.isPlayingCurrentPlaylist() && Audio480854.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio480854.this.startTitleBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt from the resource arrays and saved
            // once expanded.
            if ("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio480854.this.expandPlaylist();
                return;
            }
            // Same installation as for LOADED, but without a save, since expandPlaylist asked the
            // manager to save after expanding. Refresh progress is hidden even if no playlist was
            // handed over.
            if ("com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = false;
                if (Audio480854.this.audioService == null) {
                    serviceTakesPlaylist = false;
                } else if (Audio480854.this.audioService.getPlaylist() == null || Audio480854.this.audioService.getPlaylist().isSameAs(Audio480854.this.playlist)) {
                    serviceTakesPlaylist = true;
                }
                final Playlist.RepeatMode effectiveRepeatMode = Audio480854.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio480854.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio480854_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio480854.this.playlist = loadedPlaylist;
                    Audio480854.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio480854.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio480854.this.syncServicePlaylist(Audio480854.this.playlist);
                    Audio480854.this.refreshList();
                    Audio480854.this.updateShuffleIcon(Audio480854.this.getEffectiveShuffleMode());
                    Audio480854.this.updateRepeatIcon(Audio480854.this.getEffectiveRepeatMode());
                    if (serviceTakesPlaylist) {
                        Audio480854.this.audioService.setPlaylist(Audio480854.this.playlist);
                        Audio480854.this.audioService.startIndex = 0;
                    }
                }
                Audio480854.this.hideRefreshAction();
                return;
            }
            if (!"com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.music.tulsikumarsongs.Audio480854.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.music.tulsikumarsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant.
                    final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio480854.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts on the controls. Every broadcast is ignored unless the
     * service is playing from this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio480854.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.music.tulsikumarsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.music.tulsikumarsongs.extra.STATE");
                intent.getIntExtra("com.music.tulsikumarsongs.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes Enum.valueOf throw NullPointerException, and an
                // unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once, stops any blink and resets the
                    // bar, before the track actually starts.
                    case Preparing:
                        if (Audio480854.this.audioService != null) {
                            Audio480854.this.setTrackTitle(Audio480854.this.audioService.getTitle());
                        }
                        Audio480854.this.updatePlayPauseButtons(true);
                        Audio480854.this.stopTitleBlink();
                        if (Audio480854.this.seekBar != null) {
                            Audio480854.this.seekBar.setProgress(0);
                        }
                        Audio480854.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again if onStop cleared it. A real title is
                    // blanked, while "no track" stays.
                    case Stopped:
                        if (Audio480854.this.seekBar == null) {
                            Audio480854.this.seekBar = (SeekBar) Audio480854.this.findViewById(R.id.seekbar);
                        }
                        if (Audio480854.this.seekBar != null) {
                            Audio480854.this.seekBar.setProgress(0);
                        }
                        Audio480854.this.setCurrentTimeText("0:00");
                        Audio480854.this.updatePlayPauseButtons(false);
                        Audio480854.this.stopTitleBlink();
                        if (Audio480854.this.statusText != null && !Audio480854.this.statusText.equals(Audio480854.this.getString(R.string.no_track))) {
                            Audio480854.this.setTrackTitle("");
                        }
                        break;
                    // The full refresh sets the bar's maximum for the new track and restarts the
                    // one-second progress loop.
                    case Playing:
                        Audio480854.this.refreshPlaybackUi();
                        Audio480854.this.updatePlayPauseButtons(true);
                        Audio480854.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio480854.this.updatePlayPauseButtons(false);
                        Audio480854.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so per-row play marks follow the
                // service.
                final RecyclerView.Adapter adapter = Audio480854.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Missing position extras count as 0. Nothing is shown while the seek bar is not
            // found.
            if ("com.music.tulsikumarsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio480854.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.music.tulsikumarsongs.extra.SEEK_POSITION", 0);
                    Audio480854.this.seekBar.setProgress(position);
                    Audio480854.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text shows "no track". When the service is stopped and the label already holds
            // a real title, the label is blanked instead.
            if ("com.music.tulsikumarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.music.tulsikumarsongs.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio480854.this.getString(R.string.no_track);
                } else if (Audio480854.this.audioService != null && Audio480854.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio480854.this.statusText != null && !Audio480854.this.statusText.equals(Audio480854.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio480854.this.setTrackTitle(text);
                return;
            }
            // Error broadcasts show their message in the title label. TRACK_CHANGED needs no
            // handling here.
            if (!"com.music.tulsikumarsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.music.tulsikumarsongs.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.music.tulsikumarsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio480854.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for this playlist with the files on disk and the service's
     * playback, off the main thread. It returns whether any entry changed, and onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. Every field access goes through it.
         */
        Audio480854 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts as ready, because the task only checks whether
                // files exist.
                final boolean storageReady = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                final boolean allowed = ConnectionPolicy.isAutoDownloadAllowed();
                // With a bound service, entry statuses also track playback. Without one, only the
                // keep and downloaded flags are reconciled.
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (sameAs) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, AudioItem.none() stands for the
                        // current item, so no row counts as current.
                        audioItem = AudioItem.none();
                    }
                    final int size = this.activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop stops the scan between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            final String url = item.url;
                            boolean isCurrentItem;
                            // Items are matched through AudioItem.toKey, ignoring case, so url
                            // spelling variants map to the same entry.
                            if (audioItem != null && item.url != null && audioItem.url != null) {
                                isCurrentItem = AudioItem.toKey(item.url).equalsIgnoreCase(AudioItem.toKey(audioItem.url));
                            } else {
                                isCurrentItem = false;
                            }
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A kept entry whose file is gone, or whose storage is
                                // unavailable, loses keep. A downloaded entry with its file
                                // present gains keep, and without the file it is reset to NONE.
                                if (cacheItem.keep) {
                                    if (!(storageReady && this.activity.isCachedFilePresent(url))) {
                                        this.activity.cacheService.setItemKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFilePresent(url)) {
                                        this.activity.cacheService.setItemKeep(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries begin downloading only when ConnectionPolicy
                                // allows automatic downloads, and only for cacheable items that
                                // are not live streams.
                                if (allowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!sameAs || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: playing gives
                            // STREAMING or PLAYING, and paused gives PAUSED. In any other state
                            // the entry is left alone.
                            if (sameAs && isCurrentItem) {
                                CacheItem.CacheStatus cacheStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(url, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same keep and downloaded rules as above, without the status updates that
                    // need a service.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    if (storageReady && this.activity.isCachedFilePresent(url)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemKeep(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFilePresent(url)) {
                                        this.activity.cacheService.setItemKeep(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as an Object through autoboxing. onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object obj) {
            final Boolean changed = (Boolean) obj;
            // A task cancelled in onStop never touches the list, even if its background work
            // already finished.
            if (!this.isCancelled() && changed != null) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
