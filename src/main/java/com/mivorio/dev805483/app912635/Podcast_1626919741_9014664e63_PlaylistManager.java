/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, reporting
 * progress both as a status saved in private SharedPreferences and as local broadcasts. Callers
 * send action intents, which onHandleIntent handles one at a time. onStartCommand catches cancel
 * intents on the main thread and flags the running loader or expander. Loaded or expanded
 * playlists become the static current playlist and are passed to AudioService, and saving writes
 * that current playlist. The static status readers let other components query the stored status
 * without binding to the service.
 */
package com.mivorio.dev805483.app912635;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1626919741_9014664e63_PlaylistManager extends IntentService {
	/**
	 * Names both the SharedPreferences file and the action prefix, so readStatus and putStatus
	 * always use the same file.
	 */
	static final String KEY_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps the stored copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return KEY_PREFIX + '.';
	}
	private static final String ACTION_PREFIX = getActionPrefix();
	public static final String ACTION_LOAD = ACTION_PREFIX +
			"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX +
			"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX +
			"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX +
			"action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX +
			"broadcast.ERROR";
	/**
	 * This prefix lacks the Podcast segment that KEY_PREFIX has, so extra keys must come from
	 * these constants rather than from KEY_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager." +
			"extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
			"PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX +
			"STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by a cancel intent; nothing here clears it, so later load and expand requests handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Podcast_1626919741_9014664e63_PlaylistManager() {
		super("Podcast_1626919741_9014664e63_PlaylistManager");
	}


	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919741_9014664e63_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is young enough.
	 * For example, with a one-day limit (86,400,000 ms) and a file written two days ago, age is
	 * 172,800,000, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age, which is also stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before opening, so the time spent in open does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() ||
						loader.hasFailed()) {
					// Cancelled or failed: no playlist is returned
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 ||
							(age >= 0 &&
							age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist here, before onHandleIntent makes it
						// current or checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(
			final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(
					KEY_PREFIX, MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS,
					status.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	/**
	 * Static, so it outlives any one service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the stored status, so the answer reflects the last setStatus even after the service
	 * has been destroyed.
	 */
	static boolean isLoadingOrExpanding(
			final ContextWrapper context) {
		final PlaylistStatus status =
				readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(
			final ContextWrapper context) {
		final PlaylistStatus status =
				readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper context) {
		final PlaylistStatus status =
				readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader is the saving loader from savePlaylist, so it is left alone to let
		// the write finish.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() ||
						loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() ||
						expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than one day are treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				// A missing or empty name is reported as ERROR_LOADING; a null name adds no
				// filename extra to the error broadcast.
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancellation flag wins, even if a playlist was read. In that case
					// AudioService has already received it, but it is not made current.
					if ((cancelled) ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())) {
						setStatus(
								PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else {
						// Receivers tell the reason apart by EXTRA_STATUS: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed.
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notifyIntent.putExtra(EXTRA_STATUS, status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or expand; its id, title and
				// metadata are copied into the builder.
				Playlist currentPlaylist2 = getCurrentPlaylist();
				if (currentPlaylist2 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = currentPlaylist2.id;

				// These default to 0, which is not a valid resource id, so getStringArray throws
				// Resources.NotFoundException unless the caller supplies all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean save = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist2.id);
					return;
				}
				else if (currentPlaylist2 != null) {
					final Resources res = getResources();
					if (res != null) {
						expander =
							new Playlist.PlaylistBuilder(
									currentPlaylist2.id,
									currentPlaylist2.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.author = currentPlaylist2.author;
							expander.imageUrl = currentPlaylist2.imageUrl;
							expander.description = currentPlaylist2.description;
							expander.link = currentPlaylist2.link;
							playlist = expander.
								addTracks(files, titles,
										descriptions,
										trackTypes).
								build();
						}
					}
				}

				// A cancel that arrives during building is seen only through expander.cancel, so
				// it is checked again here.
				if (expander != null && expander.isCancelled()) {
					setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (playlist == null) {
					setStatus(
							PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist.
					// currentPlaylist is replaced just below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notifyIntent);
					}

					// Saving runs after the expanded broadcast, so receivers see EXPANDED before
					// SAVED or the save error.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Writes whatever playlist is current; if none exists, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces loader with one that wraps the playlist, which onDestroy spares while the status is
	 * SAVING. A null playlist, an empty or null name, or an IOException all end in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String filename) {
		boolean saved = false;

		if (newPlaylist != null &&
				(filename != null &&
						!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each change is written with commit, which blocks the worker thread until it is stored, so
	 * readStatus in other components sees it at once.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences playlistLoaderPrefs = getSharedPreferences(
				KEY_PREFIX, MODE_PRIVATE);
		if (playlistLoaderPrefs != null) {
			SharedPreferences.Editor playlistLoaderPrefsEditor = playlistLoaderPrefs.edit();
			if (playlistLoaderPrefsEditor != null) {
				playlistLoaderPrefsEditor.putString(key, status.name());
				playlistLoaderPrefsEditor.commit();
			}
		}
	}

	/**
	 * Uses the status field, so callers call setStatus first; every call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only after the file was saved and the status set to SAVED.
	 */
	private void broadcastSaved(final String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(ACTION_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

		notifyIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notifyIntent);
	}

}
