/*
 * Runs load, expand and save requests for a playlist one intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every status change is kept in the
 * volatile field and also written to shared preferences before any broadcast goes out, so the
 * static helpers can read it from any context. The playlist that was loaded or expanded is kept in
 * the static currentPlaylist, and later EXPAND and SAVE intents act on it, so a LOAD or
 * setCurrentPlaylist has to come first. Cancellation arrives through onStartCommand on the main
 * thread, sets the cancelled flag and cancels the loader and builder that the worker thread is
 * using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1626918963_fdada2ce67_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors;
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist set it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them; each load or save creates a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status, put into the error and not-loaded broadcasts; the
	 * persisted copy is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets it, so after one CANCEL every later load or expand on this instance reports
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	public Podcast_1626918963_fdada2ce67_PlaylistManager() {
		super("Podcast_1626918963_fdada2ce67_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the queued work had finished; the intent still goes on to super and reaches the empty
		// CANCEL branch.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // Cancel any async tasks and exit
        // Don't cancel the loader operation if it is currently saving.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 1-day max age
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename never creates a loader and reports ERROR_LOADING with
				// an A_ERROR broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so a cancelled request reports
					// CANCELLED_LOADING and A_ERROR even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p != null) {
						broadcastLoaded(filename, p);
					} else {
						// A null playlist means the file was stale, missing or unreadable, or the
						// loader reported failure, in which case status is still LOADING;
						// broadcastNotLoaded sends whichever status was left.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Read once into a local so a change to the static field during the build cannot
				// mix two playlists.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = current.id;
				// A missing extra defaults to 0, which is not a valid resource id, so all four ids
				// must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than ""; a null filename passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked before the builder is created, so an earlier cancel skips the resource
				// reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.title);
						if (playlistBuilder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist inherits these defaults from the current one,
							// because the builder starts from only its id and title.
							playlistBuilder.defaultDuration = current.defaultDuration;
							playlistBuilder.defaultImageID = current.defaultImageID;
							playlistBuilder.defaultIndex = current.defaultIndex;
							playlistBuilder.idlePlaylistID = current.idlePlaylistID;
							expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// The builder's cancel flag takes priority over a result, so a cancelled build is
				// reported as CANCELLED_EXPANDING even if build() returned a playlist.
				if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; broadcastExpanded makes it
					// currentPlaylist on the next line.
					AudioService.onPlaylistExpanded(expanded);
					broadcastExpanded(expanded);
					// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
					// the SAVED or ERROR broadcast from savePlaylist.
					if (save) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at the moment; if nothing has been loaded
				// or set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

	}

	/**
	 * Used by SAVE and by save-after-expand; because status is SAVING while the loader writes,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so onStartCommand and onDestroy act on the one that is
			// saving.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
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

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(A_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(A_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting it here makes the expanded playlist the target of later SAVE and EXPAND
			// intents.
			currentPlaylist = p;
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}

	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(A_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Either argument may be null, and only the non-null ones are added, so receivers must test
	 * for both extras; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(A_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(A_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in broadcastExpanded, the current playlist changes only when a broadcast is
			// actually sent.
			currentPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and passed the age check; every other
	 * outcome returns null, with the status recording the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Reading the clock before the load means the measured age does not include the
				// time the load takes.
				long modified = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// 90000000 exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age, which also counts as stale,
					// and maxAge 0 accepts any age.
					long age = modified - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Too old...
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.getPlaylist(this);
						// Sets the field and persists it directly, which has the same effect as
						// setStatus.
						status = PlaylistStatus.FRESH;
						saveStatus(STATUS, status);
						
						// Notify the AudioService that we have a new playlist.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before its IOException superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				saveStatus(STATUS, status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				saveStatus(STATUS, status);
			}
		}
		return p;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously, so the new status is stored before the broadcast that
		// follows it.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}
	
	/**
	 * Adds a trailing dot to the prefs name; getSharedPreferences here uses the name without the
	 * dot.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Lets other code choose the playlist that EXPAND and SAVE use without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last stored value even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Keeps the field and the stored copy in step; broadcasts read the field, and other components
	 * read the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	// Shared prefs file name and the key of the stored status
	private final static String PREFS_NAME = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager",
			STATUS = "STATUS";

	// Intent sent to save the currently loaded playlist
	private static final String SAVE = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.SAVE",
			// Intent sent to expand the currently loaded playlist
			EXPAND = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.EXPAND",
			// Intent sent to load a new playlist
			ACTION_LOAD = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.LOAD",
            // Intent sent to cancel the LOAD, EXPAND, or SAVE operations
            CANCEL = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.CANCEL",
			// Broadcast when playlist could not be loaded
			A_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			// Broadcast when playlist has been loaded
			A_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_LOADED",
			// Broadcast when playlist has been saved
			A_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_SAVED",
			// Broadcast when playlist has been expanded
			A_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			// Broadcast when an operation failed or was cancelled
			A_ERROR = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.ERROR",
			EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	
	// Builds an Intent that asks the service to load the playlist from the
	// given file.
	static Intent buildLoadIntent(Context context, String filename) {
		// The explicit component plus ACTION_LOAD routes the intent to the LOAD branch of
		// onHandleIntent.
		Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast_1626918963_fdada2ce67_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
