package com.music.tulsikumarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand. Results are sent as local intents, and the status is persisted in
 * shared preferences.
 */
public class Audio480854_PlaylistManager extends IntentService {

	/// Used for broadcasting results
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand and onDestroy on the main thread, and read on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This is static, so it is shared by all instances and outlives a stopped service for as long
	 * as the process lives.
	 */
	private static Playlist loadedPlaylist;


	/**
	 * Constructor
	 */
	public Audio480854_PlaylistManager() {
		super("Audio480854_PlaylistManager");
	}



	/**
	 * Create a load playlist intent
	 *
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
		                               Audio480854_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never rejected as STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}



	/**
	 * Load a new playlist into memory
	 *
	 * @param filename
	 * @param maxAgeMillis
	 * @return null on failure to load a playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// This local hides the static field. The static field changes only through
		// setLoadedPlaylist.
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before the load, so elapsed is measured from the start of
				// loading, not from its end.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled file sets no status here; the caller reports CANCELLED_LOADING. A
				// FAILED file throws IOException and so ends in ERROR_LOADING.
				if (!playlistFile.isCancelled()
				    && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {

					// Example: with maxAgeMillis = 86,400,000 and a file stamped 90,000,000 ms
					// before now, elapsed is greater than maxAgeMillis and the result is STALE. A
					// negative elapsed means the stamp is in the future.
					long elapsed = now - playlistFile.timestamp;

					if (maxAgeMillis > 0
					    && (elapsed < 0 || elapsed > maxAgeMillis)) {
						// It didn't get loaded because
						// [a] the file is too old, or
						// [b] the file has a time stamp that is in the
						//     future

						setStatus(PlaylistManagerStatus.STALE);
					} else {
						// Create a new playlist with the file data
						loadedPlaylist = (new Playlist(playlistFile, this));
						setStatus(PlaylistManagerStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}

			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}



	/**
	 * Read the persisted status value
	 *
	 * @param context
	 * @return PlaylistManagerStatus
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
		                                                       Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no
			// PlaylistManagerStatus constant.
			result = PlaylistManagerStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}

		return result;
	}



	/// Returns the prefix to be prepended to broadcasted actions
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}



	/**
	 * Setter for the globalish last loaded variable
	 *
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}



	/**
	 * Save a playlist to a file
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// This stays false when the playlist is null or the filename is null or empty, which also
		// yields ERROR_SAVING and an error intent.
		boolean ok = false;

		if (playlist != null
		    && filename != null && !"".equals(filename)) {

			setStatus(PlaylistManagerStatus.SAVING);

			playlistFile = (new Playlist.PlaylistFile(playlist));

			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					ok = true;

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (ok) {
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * Persist the status value
	 *
	 * @param status
	 */
	private void setStatus(PlaylistManagerStatus status) {
		// The status is persisted as well as kept in the field, so the static isLoading, isSaving
		// and isExpanding checks work from any context. commit() writes synchronously, before the
		// following broadcast.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}



	/**
	 * Broadcast 'saved' message
	 *
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PREFIX + BROADCAST_SAVED_SUFFIX);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}



	/**
	 * Persist a status value
	 *
	 * @param key
	 * @param value
	 */
	private void writeStatus(String key, PlaylistManagerStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
		                                               Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}



	/**
	 * Send an error message
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR_SUFFIX);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status, so setStatus must be called before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}



	/**
	 * A retriever for the loaded playlist variable
	 *
	 * @return Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}



	/**
	 * Check whether the background service is busy expanding the playlist.
	 *
	 * @param context
	 * @return true = it is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;
	}



	/**
	 * Check whether the background service is busy loading the user data
	 * or expanding the playlist.
	 *
	 * @param context
	 * @return true = it is loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);

		// EXPANDING counts as loading.
		return (status == PlaylistManagerStatus.LOADING
		        || status == PlaylistManagerStatus.EXPANDING);
	}



	/**
	 * Check whether the background service is busy saving the user data
	 * or expanding the playlist.
	 *
	 * @param context
	 * @return true = it is saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);

		// EXPANDING counts as saving too.
		return (status == PlaylistManagerStatus.SAVING
		        || status == PlaylistManagerStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is cancelled.
		if (status != PlaylistManagerStatus.SAVING
		    && playlistFile != null
		    && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
		        || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {

			// Cancel the ongoing load
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expander != null
		    && (expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING
		        || expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {

			// Cancel the ongoing expansion
			expander.cancel();
		}

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				                                        DEFAULT_EXPIRY_MILLISECS);

				Playlist loadedPlaylist = null;
				Intent result = null;

				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Any one of the three cancel sources turns the result into CANCELLED_LOADING.
					if (!cancelled
					    && (playlistFile == null || !playlistFile.isCancelled())
					    && (expander == null || !expander.isCancelled())) {

						if (loadedPlaylist != null) {
							result = new Intent();
							result.setAction(ACTION_PREFIX + BROADCAST_LOADED_SUFFIX);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is stored before the intent is handed to
							// broadcastManager.
							setLoadedPlaylist(loadedPlaylist);
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						} else {
							result = new Intent();
							result.setAction(ACTION_PREFIX + BROADCAST_NOT_LOADED_SUFFIX);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
						}

						broadcastManager.sendBroadcast(result);
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist fromPlaylist = getLoadedPlaylist();

				if (fromPlaylist != null) {
					String fromPlaylistId = fromPlaylist.id;
					Playlist toPlaylist = null;
					Resources resources = null;
					boolean save = false;
					String filename = null;
					String[] allFiles = null;
					String[] allTitles = null;
					String[] allDescriptions = null;
					String[] allTrackTypes = null;
					// A missing resource-id extra gives 0, and getStringArray fails for that id.
					int allFilesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int allTitlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int allDescriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int allTrackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so save may be true with no filename.
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;

					} else if (fromPlaylist != null
					           && (resources = getResources()) != null) {

						expander = (new Playlist.PlaylistBuilder(
								fromPlaylist.id,
								fromPlaylist.name));

						if (expander != null) {
							allFiles = resources.getStringArray(allFilesResId);
							allTitles = resources.getStringArray(allTitlesResId);
							allDescriptions = resources.getStringArray(
									allDescriptionsResId);
							allTrackTypes = resources.getStringArray(
									allTrackTypesResId);

							expander.items = fromPlaylist.items;
							expander.order = fromPlaylist.order;
							expander.groups = fromPlaylist.groups;
							expander.options = fromPlaylist.options;

							toPlaylist = expander
								.expand(allFiles, allTitles,
								        allDescriptions, allTrackTypes)
								.build();
						}
					}

					// Cancellation is checked after expanding and before anything is published, so
					// a cancelled expansion never replaces the loaded playlist.
					if (expander != null && expander.isCancelled()) {
						// It was cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
						return;
					}

					if (toPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);

						// AudioService is passed the expanded playlist, before it replaces the
						// loaded one below.
						AudioService.onPlaylistExpanded(toPlaylist);

						if (toPlaylist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + BROADCAST_EXPANDED_SUFFIX);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is replaced before the intent is handed to
							// broadcastManager.
							setLoadedPlaylist(toPlaylist);
							result.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);

							broadcastManager.sendBroadcast(result);
						}

						if (save) {
							savePlaylist(toPlaylist, filename);
						}

					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, fromPlaylistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING before savePlaylist runs, so onDestroy leaves the
				// file alone even before savePlaylist sets it again.
				setStatus(PlaylistManagerStatus.SAVING);

				savePlaylist(getLoadedPlaylist(),
				             intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore it here.  The onStartCommand() method takes care of this
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while onHandleIntent is still busy on the worker thread. This is why the shared
		// fields are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing here sets this flag back to false. Every later LOAD or EXPAND handled by
			// this instance is reported as cancelled.
			cancelled = true;

			// Cancel the ongoing load
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}

			// Cancel the ongoing expansion
			if (expander != null) {
				expander.cancel();
			}

			// Stop the intent service
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}



	// Action and key name prefixes
	static private final String ACTION_PREFIX = "com.music.tulsikumarsongs.Audio480854.PlaylistManager.";
	static private final String EXTRA_PREFIX = "com.music.tulsikumarsongs.PlaylistManager.";
	static private final String PREFS_NAME = "com.music.tulsikumarsongs.Audio480854.PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in an int. It applies only when
	 * the intent has no max-age extra.
	 */
	static private final long DEFAULT_EXPIRY_MILLISECS = (24 * 60 * 60 * 1000);

	// Keys used to access shared preferences
	static public final String PREF_STATUS = "STATUS";

	// Action for the service to participate in
	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions broadcaster
	static private final String BROADCAST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_NOT_LOADED_SUFFIX = "broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_EXPANDED_SUFFIX = "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_SAVED_SUFFIX = "broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR_SUFFIX = "broadcast.ERROR";

	// Extras sent to the service
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Extras added by the service to a broadcast
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
}
