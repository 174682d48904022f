/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * driven by action intents such as the one createLoadIntent builds. Each request moves a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and also commits it to
 * shared preferences, so the static is-helpers can read it from any context without a service
 * instance. Results leave as local broadcasts, and a loaded or expanded playlist becomes the
 * static current playlist that later expand and save requests read. Cancel intents are caught in
 * onStartCommand on the main thread and flag the active loader or expander, which onHandleIntent
 * checks after each step.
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

public class Audio483751_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value given to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * copy its name into their intents, so callers must set it first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none of them can run
	 * before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy touch the loader on the main thread while
	 * onHandleIntent uses it on the worker thread. Each load and save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent and not cleared anywhere here, so for the rest of this service
	 * instance any load or expand request queued behind the cancel also ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance; the loaded and expanded broadcasts set it, and
	 * the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;

	private static final String PREF_PREFIX = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.";

	private static final String PREF_NAME = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager";

	/**
	 * Key under which the status enum's name is stored in the preferences file named by PREF_NAME.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public Audio483751_PlaylistManager() {
        super("Audio483751_PlaylistManager");
    }

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; an intent without this
	 * extra would get the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio483751_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0l);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or invalid. Stale,
	 * missing and unreadable each set their own status; a cancelled or invalid load sets none, so
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the
				// request.
				long current = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isInvalid()) {
					long age = current - loader.lastModified;
					// With maxAge 86400000 and a file last modified 25 hours ago, age is 90000000,
					// which exceeds maxAge, so the result is STALE and null. A negative age,
					// meaning a modification time after now, is stale too; maxAge 0 skips the
					// check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent sends the loaded
					// broadcast.
					AudioService.updatePlaylist(playlist);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN until putStatus has stored something. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPrefix() {
		return PREF_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so onDestroy leaves the loader alone while a save is under
		// way.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				ed.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so the caller's preceding setStatus decides which error kind
		// receivers see.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
		if (playlistId != null) {
			intent.putExtra(EXTRA_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component with
	 * no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never marked cancelled here; only a loader still loading or
		// expanding is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isExpanding())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Nothing to do without an intent.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 86400000 ms, that is 24 hours.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation wins over any result loadPlaylist produced, including a loaded
			// playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// The playlist is null here; the status field sent with the broadcast tells why:
				// STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING state after an invalid load.
				broadcastPlaylistNotLoaded(filename, playlist);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist; with none set, the request fails
			// with ERROR_EXPANDING and no id.
			final Playlist defaultPlaylist = getCurrentPlaylist();
			if (defaultPlaylist != null) {
				final String id = defaultPlaylist.id;
				// Each id must name a string-array resource; absent extras default to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test, so it reaches savePlaylist
				// and ends as ERROR_SAVING; an empty filename skips saving entirely.
				final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (defaultPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander carries over the current playlist's id, name and metadata,
						// so only the track list changes.
						expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = defaultPlaylist.description;
							expander.sourceType = defaultPlaylist.sourceType;
							expander.imageUrl = defaultPlaylist.imageUrl;
							expander.version = defaultPlaylist.version;
							playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that arrived from onStartCommand while build was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; broadcastPlaylistExpanded then replaces the
					// current playlist before receivers hear of it.
					AudioService.notifyPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					// Saving starts only after the expanded broadcast, so status then moves on
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current, which may be null and then ends as ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread ahead of the worker queue, so a cancel reaches a load or
			// expand already in progress instead of waiting behind it.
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
		// The cancel intent still goes to super and is queued; onHandleIntent then does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
