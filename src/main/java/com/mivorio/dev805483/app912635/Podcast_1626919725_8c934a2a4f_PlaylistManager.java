/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written to both a field
 * and SharedPreferences, so other components can query progress through readStatus and its helpers
 * without binding. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save both read it, so a playlist must be loaded or set before either
 * is requested. Cancel requests are handled on the main thread in onStartCommand, which flags the
 * loader or builder that the worker thread is using.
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

public class Podcast_1626919725_8c934a2a4f_PlaylistManager extends IntentService {
	/**
	 * Same string as BROADCAST_BASE. EXTRA_BASE leaves out the class segment.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev805483.app912635."
			+ "Podcast_1626919725_8c934a2a4f" + "." + "PlaylistManager";

	public static final String EXTRA_BASE = "com.mivorio.dev805483.app912635."
			+ "PlaylistManager";

	private static final String BROADCAST_BASE = "com.mivorio.dev805483.app912635."
			+ "Podcast_1626919725_8c934a2a4f" + "." + "PlaylistManager";

	/**
	 * Static, so it outlives each service instance and is visible to callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark this loader cancelled
	 * while onHandleIntent is using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Once set by a cancel request, it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status, put into the EXTRA_STATUS of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

	public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

	public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ ".broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ ".broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+ ".broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_BASE
			+ ".broadcast.ERROR";

	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

	public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
			+ ".extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ ".extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ ".extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ ".extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ ".extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ ".extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ ".extra.SAVE_AFTER_EXPANDING";

	public static final String PREFS_NAME = BROADCAST_BASE;

	public static final String PREF_STATUS_KEY = "STATUS";

	public Podcast_1626919725_8c934a2a4f_PlaylistManager() {
		super("Podcast_1626919725_8c934a2a4f_PlaylistManager");
	}

	/**
	 * Creates an intent for asynchronously loading a playlist.
	 * 
	 * @param context
	 *            the current context.
	 * @param filename
	 *            filename of playlist file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast_1626919725_8c934a2a4f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the freshness check in loadPlaylist. Without this extra,
		// onHandleIntent would default to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempt to load a playlist from file.
	 * 
	 * @param filename
	 *            the playlist file to load.
	 * @param maxAgeMilliSecs
	 *            maximum age of the playlist to be considered 'fresh' in
	 *            milliseconds. 0 to ignore.
	 * @return the loaded playlist, or null if it could not be loaded or is
	 *         'too old'
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		// Kept in a field so a cancel request arriving on the main thread can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				long timeNowMs = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled or failed load that throws no exception leaves the status at LOADING
				// and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: saved at 1,000,000 ms and now 1,060,000 ms gives an age of 60,000
					// ms, which is fresh against 86,400,000. A negative age, meaning a save time
					// in the future, counts as stale.
					long playlistAgeMilliSecs = timeNowMs
							- playlistLoader.savedTimeMillis;
					if (maxAgeMilliSecs <= 0
							|| (playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeMilliSecs)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is given the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it also returns the last value written by an earlier service
	 * instance. valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		// The trailing dot makes this a prefix of all four ACTION_ strings.
		return ACTION_BASE + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read SharedPreferences rather than the status field, so they work from
	 * components outside this service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. A null filename is then left
	 * out of the error broadcast.
	 */
	private void savePlaylist(Playlist savePlaylist, String filename) {
		if (savePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel can mark it. onDestroy spares it while the status
		// is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
	 * interrupt work the worker thread is already doing. The cancel intent is still queued and
	 * reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not cancelled on destroy, so a playlist write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isLoading() || playlistLoader
							.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on a single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation takes precedence over a loaded playlist, so a playlist loaded
					// just before a cancel is dropped.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why loading failed. It is NOT_FOUND, STALE
						// or ERROR_LOADING, or LOADING for a failure that threw no exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}

				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Only the metadata of the current playlist is reused. The tracks come entirely
				// from the resource arrays.
				Playlist rawPlaylist = currentPlaylist;

				if (rawPlaylist != null) {
					String playlistId = rawPlaylist.id;
					// A missing resource-id extra defaults to 0, which makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. With the flag set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived while this
					// intent was queued skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									rawPlaylist.id,
									rawPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.author = rawPlaylist.author;
								builder.imageUrl = rawPlaylist.imageUrl;
								builder.description = rawPlaylist.description;
								builder.link = rawPlaylist.link;
								playlist = builder
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Catches a cancel made on the builder while addTracks or build was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);

						}

						// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a prior load or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the null and empty checks inside savePlaylist, so invalid input still
				// passes through SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist savePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(savePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows is
	 * sent.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Must run before any broadcastError call, because that method reads this field for
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Null arguments are omitted from the intent, so receivers must check whether each extra is
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
