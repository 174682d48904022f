/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: load a
 * playlist from a file, expand the held playlist with tracks from resource string arrays, or save
 * it to a file. A static loadedPlaylist carries results between intents, so expand and save act on
 * whatever the last successful load or expand stored. Each step writes a PlaylistStatus both to a
 * field and to a private SharedPreferences file, which the static query methods read from any
 * context. Outcomes reach listeners as local broadcasts. A cancel intent is handled on the main
 * thread in onStartCommand and flags the current loader or expander.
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

public class Audio610125_PlaylistManager extends IntentService {
	/**
	 * An {@link IntentService} subclass that loads, expands and saves playlists
	 * on a separate handler thread.
	 */

	private static final String ACTION_BASE = "com.mivorio.dev805483.app912635.PlaylistManager.";
	/**
	 * Action and broadcast names start with the string getActionPrefix returns, while the extra
	 * keys below are built from ACTION_BASE, a different prefix; senders and receivers should use
	 * these constants rather than rebuild the strings.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.action.SAVE";	
	public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.action.CANCEL";

	/**
	 * All of these are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = ACTION_BASE + "extra.FILENAME";	
	public static final String EXTRA_PLAYLIST_ID = ACTION_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = ACTION_BASE + "extra.STATUS";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = ACTION_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = ACTION_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_BASE + "extra.TRACK_TYPES_RES_ID";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors and
	 * AudioService callers in the same process.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
	 * broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so once set it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Audio610125_PlaylistManager() {
		super("Audio610125_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, because savePlaylist reuses the
		// playlistLoader field for writing.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
				this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy. The cancel intent itself is still queued by super, but
		// onHandleIntent matches no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Creates an intent that loads the playlist from the given file without
	 * checking its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio610125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so the file is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty name fails before any loader is created. A null name is also
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist from the file
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If cancelled, abort loading and notify listeners
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancellation is checked after loadPlaylist returns, so a load cancelled
					// midway reports CANCELLED_LOADING instead of a loaded or not-loaded
					// broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Broadcast playlist loaded (or not loaded if no loaded playlist)
					if (playlist == null) {			
						// A null playlist covers stale, missing, unreadable, cancelled-by-loader
						// and failed loads. Receivers tell them apart by EXTRA_STATUS, which stays
						// LOADING when the loader reports hasFailed, since that path sets no
						// status.
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls
							// getLoadedPlaylist sees this playlist.
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}

				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so a concurrent setLoadedPlaylist cannot change the source partway
				// through expansion.
				final Playlist sourcePlaylist = loadedPlaylist;
				boolean autoSave = false;
				Playlist playlist = null;
				String playlistId = null;

				if (sourcePlaylist != null) {
					
					playlistId = sourcePlaylist.id;
					// An absent extra gives resource id 0, which getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// reports ERROR_SAVING instead of writing.
					autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// Abort expansion as soon as possible if cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Id and title go through the constructor; description, image, author
							// and version are copied from the source before the tracks are added
							// and build is called.
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId); 
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.image = sourcePlaylist.image;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.version = sourcePlaylist.version;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled, abort expanding and notify listeners
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancellation takes precedence over a built playlist: it is dropped, and
						// neither AudioService nor listeners receive it.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// AudioService is told first, then loadedPlaylist is replaced, so a later
						// ACTION_SAVE or auto-save writes the expanded playlist rather than the
						// one that was loaded.
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);
						// Keep a reference to the expanded playlist and announce it
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// The save runs on this same worker thread before the next queued intent,
						// and sets status to SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With nothing loaded, the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if nothing has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Returns null whenever the file is cancelled, failed, stale, missing or unreadable. Only the
	 * fresh path returns a playlist, sets FRESH and passes it to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from when loading began, not from when
				// it ended.
				final long start = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() ||  this.playlistLoader.hasFailed()) {
					return playlist;
				} 
				// See if playlist is old
				final long age = start - this.playlistLoader.timestamp;
				// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before start,
				// age is 90000000, which exceeds the limit, so the result is STALE. A negative
				// age, from a timestamp later than start, is also treated as stale.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Load playlist
				playlist = this.playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the playlistLoader field with a loader wrapping the playlist. A null playlist, a
	 * null or empty filename, or an IOException from save all fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Status must be set before broadcastError is called, because that method reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610125.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * These queries read preferences rather than the instance field, so they work without a
	 * running service and reflect the last status written even after it stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving below also returns true during EXPANDING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in saveStatus, or every query returns UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610125.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches any
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Null until a load or expand succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void broadcastSaved(String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * @return the prefix for all PlaylistManager actions.
	 */
	public static String getActionPrefix() {
		// Matches the action and broadcast constants, but not the EXTRA keys built from
		// ACTION_BASE.
		return "com.mivorio.dev805483.app912635.Audio610125.PlaylistManager.";
	}
	/**
	 * Replace the currently loaded playlist with a new one.
	 * 
	 * This only changes the playlist kept by this class; it is not passed
	 * on to AudioService.
	 * 
	 * @param playlist
	 *      the new playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// The next ACTION_EXPAND or ACTION_SAVE works on this playlist.
		loadedPlaylist = playlist;
	}
}
