/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a larger playlist from string-array resources on top of the current one, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so static getters such as isLoading can read it from any component without a
 * service instance. A loaded or expanded playlist is kept in a static field shared with other
 * callers, handed to AudioService, and announced through LocalBroadcastManager. CANCEL intents are
 * acted on in onStartCommand on the main thread, which flags the active loader or builder before
 * the queued intent reaches onHandleIntent.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * This service is used to load the current playlist from the file system,
 * to expand it with additional items and to save it.  The service keeps
 * its current status in the SharedPreferences, and broadcasts events to any
 * eligible receivers, such as the following:
 * <dl>
 * <dt>com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_LOADED</dt>
 * <dd>Indicates the playlist was loaded successfully</dd>
 * <dt>com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</dt>
 * <dd>Indicates no playlist could be loaded from the file</dd>
 * <dt>com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_EXPANDED</dt>
 * <dd>Indicates an expand operation was completed successfully</dd>
 * <dt>com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.ERROR</dt>
 * <dd>Indicates an error occurred while loading, expanding or saving the playlist</dd>
 * <dt>com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_SAVED</dt>
 * <dd>Indicates the playlist has been saved to the file system</dd>
 * </dl>
 * 
 * @see    android.content.IntentService
 */
public class Audio483601_PlaylistManager extends IntentService {

	private static final String	ACTION_BASE					= "com.mivorio.dev805483.app912635.Audio483601.";

	private static final String	ACTION_LOAD					= ACTION_BASE
																	+ "PlaylistManager.action.LOAD";

	private static final String	ACTION_LOADED				= ACTION_BASE
																	+ "PlaylistManager.broadcast."
																	+ "PLAYLIST_LOADED";

	private static final String	ACTION_EXPAND				= ACTION_BASE
																	+ "PlaylistManager.action."
																	+ "EXPAND";

	private static final String	ACTION_SAVE					= ACTION_BASE
																	+ "PlaylistManager.action."
																	+ "SAVE";

	private static final String	ACTION_CANCEL				= ACTION_BASE
																	+ "PlaylistManager.action."
																	+ "CANCEL";

	/**
	 * Broadcast sent when a load ends without a playlist; it carries the status that gives the
	 * reason, such as STALE or NOT_FOUND.
	 */
	private static final String	ACTION_LOADED_OLD			= ACTION_BASE
																	+ "PlaylistManager.broadcast."
																	+ "PLAYLIST_NOT_LOADED";

	private static final String	ACTION_ERROR				= ACTION_BASE
																	+ "PlaylistManager.broadcast.ERROR";

	private static final String	ACTION_EXPANDED				= ACTION_BASE
																	+ "PlaylistManager.broadcast."
																	+ "PLAYLIST_EXPANDED";

	private static final String	ACTION_SAVED				= ACTION_BASE
																	+ "PlaylistManager.broadcast."
																	+ "PLAYLIST_SAVED";

	private static final String	EXTRA_BASE					= "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

	private static final String	EXTRA_FILENAME				= EXTRA_BASE
																	+ "FILENAME";

	private static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_BASE
																	+ "MAX_AGE_MILLISECS";

	private static final String	EXTRA_STATUS				= EXTRA_BASE
																	+ "STATUS";

	private static final String	EXTRA_PLAYLIST_ID			= EXTRA_BASE
																	+ "PLAYLIST_ID";

	private static final String	EXTRA_FILES_RES_ID			= EXTRA_BASE
																	+ "FILES_RES_ID";

	private static final String	EXTRA_TITLES_RES_ID			= EXTRA_BASE
																	+ "TITLES_RES_ID";

	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_BASE
																	+ "DESCRIPTIONS_RES_ID";

	private static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_BASE
																	+ "TRACK_TYPES_RES_ID";

	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_BASE
																	+ "SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age for LOAD when the intent has no age extra: 1000*60*60*24 = 86,400,000
	 * ms.
	 */
	private static final long	ONE_DAY_MILLISECS			= 1000 * 60 * 60 * 24;

	// Prefs & status
	private static final String	PREFS_KEY					= (ACTION_BASE + "PlaylistManager");

	private static final String	PREFS_KEY_STATUS			= "STATUS";

	private LocalBroadcastManager	broadcaster;

	/**
	 * Shared by every instance. A successful load or expand sets it, and so does
	 * setCurrentPlaylist; EXPAND reads it as its base and SAVE reads it as the playlist to write.
	 */
	private static Playlist		currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark these as cancelled
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader	storage;
	private volatile PlaylistBuilder	expander;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError reads it, so every
	 * caller sets the status before broadcasting.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;

	/**
	 * Static method to create an intent for loading the playlist. 
	 * 
	 * @param   context   The current context.
	 * @param   filename  The name of the playlist file to load.
	 */
	static Intent createLoadIntent(final Context context,
		final String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so an existing file is
		// read whatever its timestamp.
		Intent i = new Intent(ACTION_LOAD, null, context,
			Audio483601_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Audio483601_PlaylistManager() {
		super("Audio483601_PlaylistManager");
	}

	/**
	 * Opens the file and reads it only when the loader is neither cancelled nor invalid and the
	 * data is fresh enough. A cancelled or invalid loader gives null with the status left as the
	 * caller set it (LOADING).
	 */
	private Playlist loadPlaylist(final String filename,
		long maxSecsSinceLastUpdate) {
		Playlist result = null;
		storage = new PlaylistLoader();
		if (!(storage == null)) {
			long startTimeMillis = 0;
			try {
				startTimeMillis = System.currentTimeMillis();
				storage.open(this, filename);
				if (!(storage.isCancelled())) {
					if (!(storage.isInvalid())) {
						// Age in milliseconds of the stored data. With the one-day limit, data
						// 90,000,000 ms old exceeds 86,400,000 and is STALE, and a negative age
						// (timestamp ahead of the clock) is STALE too. A limit of 0 or less skips
						// the check.
						long secsSinceLastUpdate =
							(startTimeMillis - storage.timestamp);
						if ((maxSecsSinceLastUpdate > 0)
							&& ((secsSinceLastUpdate < 0) || (secsSinceLastUpdate > maxSecsSinceLastUpdate))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = storage.read(this);
							setStatus(PlaylistStatus.FRESH);
							// The audio service gets the playlist as soon as it is read, before
							// onHandleIntent stores it or broadcasts.
							AudioService.onPlaylistLoaded(result);
						}
					}
				}
			} catch (FileNotFoundException fnf) {
				// A missing file gets its own status, separate from other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. A stored
	 * string that names no constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_KEY,
			MODE_PRIVATE);
		if (!(prefs == null)) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String currentStatus =
					prefs.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(currentStatus);
			} else {
				return PlaylistStatus.UNKNOWN;
			}
		} else {
			return PlaylistStatus.UNKNOWN;
		}
	}

	public static String getPrefsName() {
		return PREFS_KEY + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast. Otherwise it writes through a new loader that wraps the playlist and broadcasts
	 * PLAYLIST_SAVED on success.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (!(storage == null)) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates both the field and the preferences. commit writes synchronously, so a later
	 * getStatus on the same preferences sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		Intent intent =
			new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
			MODE_PRIVATE);
		if (!(prefs == null)) {
			SharedPreferences.Editor editor = prefs.edit();
			if (!(editor == null)) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field; filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(final String filename,
		final String playlistId) {
		Intent intent =
			new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (!(filename == null)) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (!(playlistId == null)) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
	 * an expand.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a write in progress is not marked cancelled. A
		// pending or running load is marked CANCELLED, and a pending or running expand is
		// cancelled.
		if (!(status == PlaylistStatus.SAVING) && !(storage == null)) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = LoaderState.CANCELLED;
			}
		}
		if (!(expander == null)) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted first so that isLoading reports true while the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without the age extra uses one day as the limit.
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load broadcasts
					// ERROR with CANCELLED_LOADING even if a playlist was read.
					if (cancelled || !(storage == null) && storage.isCancelled()
						|| !(expander == null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (!(playlist == null)) {
						if (!(playlist == null)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so that
							// receivers can fetch it with getCurrentPlaylist.
							Audio483601_PlaylistManager.currentPlaylist =
								playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was invalid.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_LOADED_OLD);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on a snapshot of the shared playlist. With none loaded, it fails
				// with ERROR_EXPANDING and an ERROR broadcast that carries no filename or id.
				final Playlist filenamesPlaylist = currentPlaylist;
				if (!(filenamesPlaylist == null)) {
					final String playlistId = filenamesPlaylist.id;
					// Resource ids of four parallel string arrays; a missing extra gives 0.
					int filesresid =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesresid =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsresid =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeresid =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand needs the flag extra and a filename other than the
					// empty string. A null filename still reads the flag, and savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean save = false;
					if ("".equals(filename)) {
						// do nothing
					} else {
						save =
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// A cancel that arrived before this point ends the job here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filenamesPlaylist.id);
						playlist = null;
						return;
					} else if (filenamesPlaylist == null) {
						playlist = null;
					} else {
						Resources r = getResources();
						if (r == null) {
							playlist = null;
						} else {
							expander = new PlaylistBuilder(
								filenamesPlaylist.id,
								filenamesPlaylist.name
							);
							if (!(expander == null)) {
								String[] files =
									r.getStringArray(filesresid);
								String[] titles =
									r.getStringArray(titlesresid);
								String[] descriptions =
									r.getStringArray(descsresid);
								String[] types =
									r.getStringArray(typeresid);
								// Playback index, position, repeat and shuffle settings are copied
								// from the old playlist, so the expanded playlist keeps the old
								// one's place and modes.
								expander.currentIndex = filenamesPlaylist.currentIndex;
								expander.repeatMode = filenamesPlaylist.repeatMode;
								expander.currentPosition = filenamesPlaylist.currentPosition;
								expander.shuffleMode = filenamesPlaylist.shuffleMode;
								playlist = expander
									.addTracks(files, titles, descriptions, types)
									.build();
							} else {
								playlist = null;
							}
						}
					}
					// If the builder was cancelled during the build, that cancellation takes
					// precedence over any result it produced.
					if (!(expander == null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (!(playlist == null)) {
						// Order of steps: status EXPANDED, AudioService, shared playlist replaced
						// and broadcast, then the optional save, whose status overwrites EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service is passed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (!(playlist == null)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio483601_PlaylistManager.currentPlaylist =
								playlist;
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist checks the shared playlist and the filename itself.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued for onHandleIntent,
		// so CANCEL can flag a job that is running or queued ahead of it. The CANCEL intent is
		// still passed to super and is later ignored by onHandleIntent.
		if (!(intent == null)) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (!(storage == null)) {
					storage.state = LoaderState.CANCELLED;
				}
				if (!(expander == null)) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
