/*
 * An IntentService that handles queued requests one at a time on a worker thread. It loads a
 * playlist file through Playlist.PlaylistLoader, expands the current playlist with tracks from
 * string-array resources through Playlist.PlaylistBuilder, or writes a playlist to a file. The
 * static currentPlaylist holds the result of a load or expand, and expand and save read it, so a
 * load or setCurrentPlaylist call must come first. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, and outcomes go out as local broadcasts. Cancel
 * requests are acted on at once in onStartCommand on the main thread, which flags the running
 * loader or builder.
 */
package com.mivorio.dev805483.app912635;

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
 * This Service handles loading, expanding and saving playlists.
 */
public class Audio483665_PlaylistManager extends IntentService {

	/**
	 * Preferences file that keeps the last status, so getStatus can read it when no instance of
	 * the service exists.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483665.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and checked by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_BASE = "com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev805483.app912635.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_BROADCAST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the loader or builder
	 * currently in use; savePlaylist also replaces the loader with a writing one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);

		// A zero age makes loadPlaylist accept a file of any age; an intent without this extra
		// falls back to 86400000 ms in onHandleIntent.
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE, maxAge);
		return intent;
	}

    public Audio483665_PlaylistManager() {
        super("Audio483665_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast sent by this service goes
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a write in progress is not marked cancelled;
		// pending or running loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	// Loads, expands or saves a playlist. Results are broadcast locally; failures and
	// cancellations are broadcast as ACTION_BROADCAST_ERROR intents.
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation takes priority over any result: a flag from onStartCommand or a
					// cancelled loader or builder reports CANCELLED_LOADING with the filename.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
                            // Inform the requestor that the loading process finished.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells the receiver why nothing loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure
						// without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without attempting
					// a read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					// Each ID defaults to 0 when absent, so the caller must supply all four array
					// resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist runs and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Built from the source's id and location and stored in the field
							// first, so a cancel can reach it while addTracks and build run.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.location);
							if (expander != null) {
									final String[] filenames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Carry the source playlist's properties over to the expanded playlist.
								expander.title = sourcePlaylist.title;
								expander.annotation = sourcePlaylist.annotation;
								expander.creator = sourcePlaylist.creator;
								expander.image = sourcePlaylist.image;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during building overrides any playlist produced, and the source id
					// is reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast. currentPlaylist is then
						// replaced, so a later save or expand works on the expanded list.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Inform the requestor that the expanding process finished.
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						// Saving runs in the same request after the EXPANDED broadcast, and sends
						// its own SAVED or error broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveAsFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded or set as current, so no playlist id is
					// available.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; with no current playlist savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand().
			}
		}
	}

	// Returns null if the playlist is stale, was not found or could not be loaded.
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillis) {
		// Stored before reading so a cancel arriving during read can mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return null;

				// Example: now 100000000 and timestamp 99000000 give age 1000000, within an
				// 86400000 limit, so the playlist is FRESH. A timestamp later than now gives a
				// negative age and is treated as stale unless the limit is 0 or less.
				final long age = now - loader.timestamp;
				if (maxPlaylistAgeMillis <= 0 || (age >= 0 && age <= maxPlaylistAgeMillis)) {
					final Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

				// A stale file falls through and returns null like the error cases.
				setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// A loader wrapping the playlist does the write; onDestroy sees it but skips it
			// because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_SAVED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The status name is always included so receivers can tell which operation failed or was
	 * cancelled.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/** Gets the status of the last operation - retrieve, expand or save. This is maintained by Preferences
	 * so that it can be accessed after the service has terminated. */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
			final SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
			if (pref != null && pref.contains(STATUS_PREF))
				status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	private void saveStatusPref(final String pref, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so the status is stored before the worker continues
				// to its next step.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_PREF, newStatus);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stopping leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets other components build or match this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so these checks work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
