/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, handling
 * queued intents one at a time and reporting each outcome as a local broadcast. Every status
 * change is stored both in a field and in SharedPreferences, so other components can query
 * progress through the static readStatus helpers. Load reads a file through PlaylistLoader,
 * subject to a maximum age. Expand builds a new playlist from the static currentPlaylist plus four
 * string-array resources through PlaylistBuilder. Save writes currentPlaylist; load and expand
 * replace it on success. A cancel is caught in onStartCommand on the main thread, which sets a
 * flag, cancels the active loader or builder and stops the service.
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

public class Audio483712_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483712.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483712.PlaylistManager" + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	//Extras
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	//Preference keys
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read by the broadcast helpers; setStatus keeps it in step
	 * with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance; other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public Audio483712_PlaylistManager() {
		super("Audio483712_PlaylistManager");
	}
	
	/**
	 * A max age of 0 tells loadPlaylist to skip the age test, so the file is read whatever its
	 * modification time; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483712_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader reports done or aborted after open, when the file is stale,
	 * missing or unreadable. Example with maxAgeMillis 86,400,000: a file changed 2 hours ago has
	 * age 7,200,000, so it is read and marked FRESH; one changed 30 hours ago is marked STALE. A
	 * modification time in the future gives a negative age, which is STALE unless maxAgeMillis is
	 * 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// load.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if(loader.isDone() == false && loader.isAborted() == false) {
					long files_age_millis = currentTimeMillis - loader.lastModified;
					if(maxAgeMillis <= 0 || (files_age_millis >= 0 && files_age_millis <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh read is cached in AudioService.
						AudioService.cachePlaylist(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come first because FileNotFoundException is a subclass of
				// IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a string that is not a constant name, but putStatusPref stores only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast, as does an IOException. Only a completed write reaches
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;
		if(playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				failed = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The preference is what the static status queries read, so every change must go through here
	 * to be visible outside this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which operation failed, for example ERROR_SAVING or
	 * CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These queries read the stored preference rather than the field, so they work from any
	 * context, even while no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before delivering any intent, so the broadcast manager is
		// set before onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running so a write in progress is not
		// marked cancelled; the builder is cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy. The intent is still passed to super and
			// later reaches onHandleIntent, which ignores it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60L * 1000L);
				if(filename != null && "".equals(filename) == false) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read before a
					// cancel is discarded.
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if (playlist != null) {
							final Intent retIntent = new Intent();
							retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							retIntent.putExtra(EXTRA_FILENAME, filename);
							retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(retIntent);
						}
					} else {
						// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader reported done or aborted
						// without a read.
						final Intent retIntent = new Intent();
						retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						retIntent.addCategory(Intent.CATEGORY_DEFAULT);
						retIntent.putExtra(EXTRA_STATUS, status.name());
						retIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(retIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an existing playlist; without one the result is ERROR_EXPANDING
				// with a null playlist id.
				Playlist oldPlaylist = currentPlaylist;
				String playlist_id = null;
				if(oldPlaylist != null) {
					playlist_id = oldPlaylist.id;
					// All four array ids are needed. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesRandId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(savePlaylistFilename) == false &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if(oldPlaylist != null) {
						final Resources res;
						if((res = this.getResources()) != null) {
							// The builder keeps the old id and title and carries over the
							// description, tracks, author and flags; withEntries adds the four
							// resource arrays before build.
							expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesRandId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.tracks = oldPlaylist.tracks;
								expander.author = oldPlaylist.author;
								expander.flags = oldPlaylist.flags;
								playlist = expander.withEntries(files, titles, descs, trackTypes).build();
							}
						}
					}
					// As with loading, cancellation is checked before the result, so a playlist
					// built before a cancel is discarded.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if(playlist != null) {
						// With saving requested, the status runs EXPANDED, then SAVING, then SAVED
						// or ERROR_SAVING, and the expanded broadcast goes out before the save
						// starts.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.updatePlaylist(playlist);
						if (playlist != null) {
							final Intent retIntent = new Intent();
							retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(retIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				//Ignore action already handled in onStartCommand
			}
		}
	}

}
