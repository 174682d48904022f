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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each status step is written to shared preferences so other components can read it through
 * readStatus. Results go out as local broadcasts.
 */
public class Audio610124_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. It is set by successful LOAD and
	 * EXPAND runs and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	
	public Audio610124_PlaylistManager() {
		super("Audio610124_PlaylistManager");
	}

	/**
	 * Gets prefix used for custom Actions
	 */
	public static String getActionPrefix() {
		// With its trailing dot removed, this string is also the shared preferences file name, so
		// changing it moves where status is stored.
		return "com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.";
	}
	
	/**
	* Creates an intent for loading a playlist.
	*/
	static Intent newLoadIntent(Context context, String filename) {
		final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		final String EXTRA_MAX_AGE_MILLISECS =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
		final String EXTRA_FILENAME =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio610124_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file is read whatever its age. Without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		try {
			// Taken before the load so age is now minus lastModified. A file modified 2 hours ago
			// gives 7200000 ms, accepted under the one-day default of 86400000.
			long newestFileDate = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// A cancelled load returns without setting a status; the caller checks the loader for
			// cancellation afterwards.
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				if (!fileLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long fileAge = newestFileDate - fileLoader.lastModified;
			// A max age of 0 or less disables the check. Otherwise a negative age, meaning
			// lastModified is later than now, counts as stale.
			if (maxAgeMilliSecs <= 0 || (fileAge >= 0 &&
					fileAge <= maxAgeMilliSecs)) {
				playlist = fileLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// A stale file is not read, so null is returned and the caller broadcasts
				// PLAYLIST_NOT_LOADED with STALE.
				newStatus = PlaylistStatus.STALE;
			}
		} catch (FileNotFoundException fnf) {
			// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (newStatus != null) {
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	* Reads last status of PlaylistManager which has been saved.
	* @param context context for SharedPreferences data
	* @return PlaylistManager status; UNKNOWN if status has not yet been saved
	*/
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the name built in saveStatus, or status is read from a different file.
		final String prefsName = getActionPrefix().substring(0,
				getActionPrefix().length() - 1);
		SharedPreferences app_preferences = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (app_preferences != null && app_preferences.
				contains("STATUS")) {
			String statusName = app_preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer an enum
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	* Sets loaded playlist.
	* @param playlist loaded playlist
	*/
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for rejected arguments and when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Set in memory and persisted together, so the status extra in broadcasts matches what
		// readStatus returns.
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Sends out a broadcast notification indicating that a playlist has been
	 * saved to the specified file.
	 * @param filename file name for playlist that was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		final String ACTION_PLAYLIST_SAVED =
				getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		final String EXTRA_FILENAME =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
		Intent saved = new Intent();
		saved.setAction(ACTION_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saved);
	}
	
	/**
	* Saves status of PlaylistManager.
	* @param key key to use in saving status
	* @param status PlaylistManager status to save
	*/
	private void saveStatus(String key, PlaylistStatus status) {
		final String prefsName = getActionPrefix().substring(0,
				getActionPrefix().length() - 1);
		SharedPreferences app_preferences = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (app_preferences != null) {
			SharedPreferences.Editor editor = app_preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the new status is stored
				// before any following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Sends out a broadcast notification indicating that there was an error.
	 * @param filename the file name, if any, related to the error
	 * @param playlistId playlist ID, if any, related to the error
	 */
	private void broadcastError(String filename, String playlistId) {
		final String ACTION_ERROR =
				getActionPrefix() + "broadcast.ERROR";
		final String EXTRA_STATUS =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
		final String EXTRA_FILENAME =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
		final String EXTRA_PLAYLIST_ID =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before broadcastError.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}
	
	/**
	 * Returns the previously loaded playlist, if there is one; otherwise
	 * returns null.
	 * @return a previously loaded playlist, if there is one; null otherwise
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	  * Checks status of PlaylistManager. If status indicates that the
	  * PlaylistManager is expanding a playlist, true is returned.
	  * @param context Context
	  * @return true if the PlaylistManager is expanding a playlist; false if
	  * otherwise
	  */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	  * Checks status of PlaylistManager. If status indicates that the
	  * PlaylistManager is either loading or expanding a playlist, true is
	  * returned.
	  * @param context Context
	  * @return true if the PlaylistManager is either loading or expanding a
	  * playlist; false if otherwise
	  */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	  * Checks status of PlaylistManager. If status indicates that the
	  * PlaylistManager is either saving or expanding a playlist, true is
	  * returned.
	  * @param context Context
	  * @return true if the PlaylistManager is either saving or expanding a
	  * playlist; false if otherwise
	  */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while a save is in progress, so the file write is not cut off
		// part way.
		if (status != PlaylistStatus.SAVING && fileLoader != null &&
				(fileLoader.isLoading() || fileLoader.isSaving())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() ||
				playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
		final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		final String ACTION_PLAYLIST_LOADED =
				getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		final String EXTRA_STATUS =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
		final String EXTRA_FILENAME =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
		final String EXTRA_PLAYLIST_ID =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
		final String EXTRA_MAX_AGE_MILLISECS =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
		final String ACTION_PLAYLIST_NOT_LOADED =
				getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		final String EXTRA_FILES_RES_ID =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
		final String EXTRA_TITLES_RES_ID =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
		final String EXTRA_DESCRIPTIONS_RES_ID =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final String EXTRA_TRACK_TYPES_RES_ID =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final String ACTION_PLAYLIST_EXPANDED =
				getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		final String EXTRA_SAVE_AFTER_EXPANDING =
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day (86400000 ms) when the extra is absent; newLoadIntent always
			// sends 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// The cancel flag is set from onStartCommand on the main thread, so it is only checked
			// once the load has returned.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(ACTION_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers calling getLoadedPlaylist get this
					// playlist.
					loadedPlaylist = playlist;
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loaded);
				}
			} else {
				// Covers stale, not found and failed loads; the status extra tells receivers which
				// one.
				Intent ready = new Intent();
				ready.setAction(ACTION_PLAYLIST_NOT_LOADED);
				ready.addCategory(Intent.CATEGORY_DEFAULT);
				ready.putExtra(EXTRA_STATUS, status.name());
				ready.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(ready);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			boolean saveAfterExpanding = false;
			// Expansion works on the last loaded playlist and fails with ERROR_EXPANDING if none
			// is loaded.
			Playlist unexpanded = loadedPlaylist;
			// Ids default to 0, and getStringArray throws Resources.NotFoundException for an id
			// that does not exist.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (unexpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					playlistBuilder = new Playlist.PlaylistBuilder(unexpanded.id,
							unexpanded.title);
					if (playlistBuilder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistBuilder.description = unexpanded.description;
						playlistBuilder.album = unexpanded.album;
						playlistBuilder.artist = unexpanded.artist;
						playlistBuilder.artwork = unexpanded.artwork;
						expandedPlaylist = playlistBuilder.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// A builder cancelled during build is reported as cancelled, not as an expansion
			// error.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expanded = new Intent();
					expanded.setAction(ACTION_PLAYLIST_EXPANDED);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the static playlist before broadcasting so receivers read the
					// expanded one.
					loadedPlaylist = expandedPlaylist;
					expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expanded);
				}
				// Saving moves the status on from EXPANDED to SAVING and then SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent only reaches a queued intent after
			// the current one finishes. stopSelf then leads to onDestroy.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
        // CANCEL intents are still queued, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio610124 uses for the methods above.
	static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
}
