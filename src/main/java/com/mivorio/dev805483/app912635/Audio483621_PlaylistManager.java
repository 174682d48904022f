/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step's PlaylistStatus is recorded both in a volatile field and in private
 * SharedPreferences, so static helpers can read it from any component. A load reads a file through
 * Playlist.PlaylistLoader, can reject it as stale, and hands the result to AudioService. An expand
 * rebuilds the current playlist with item arrays from resources through Playlist.PlaylistBuilder
 * and can then save it. Results go out as local broadcasts, and the success broadcasts also
 * replace the static currentPlaylist that expand and save read.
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

public class Audio483621_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483621.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * getPrefix returns a literal, so calling it during static initialization works even though it
	 * is declared below these fields. Action and broadcast names share that prefix, while extra
	 * keys use INTENT_EXTRA_PREFIX, which lacks the Audio483621 segment.
	 */
	private static final String INTENT_BROADCAST_PREFIX = getPrefix() + "broadcast.";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
	private static final String INTENT_ACTION_PREFIX = getPrefix() + "action.";
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds the last value passed to setStatus, which broadcastError and the not-loaded broadcast
	 * report and onDestroy checks. It is volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent writes from the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The loader and expander in use are kept in fields so a cancel request or onDestroy, running
	 * on the main thread, can stop the work in progress; savePlaylist also replaces loader with
	 * its own instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static and shared by all instances: it is set by the loaded and expanded broadcasts or by
	 * setCurrentPlaylist, and it is the input of expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	public Audio483621_PlaylistManager() {
		super(Audio483621_PlaylistManager.class.getSimpleName());
	}

	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483621.PlaylistManager.";
	}

	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist; without this
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio483621_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance, and returns
	 * UNKNOWN when nothing has been stored yet. The stored string must name a PlaylistStatus
	 * constant, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			String statusStr = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}

	/**
	 * Like the two checks below, this reads SharedPreferences on each call instead of the instance
	 * field, so callers outside the service can use it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when it is accepted as FRESH, and null for stale, missing,
	 * unreadable, cancelled or failed loads; the caller tells these apart by the cancel flags and
	 * the status. A cancelled or failed loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// a positive maxAge rejects playlists older than that (or dated in the future)
					long age = startTime - loader.timestamp;
					// For example, with maxAge 86,400,000 and a file timestamp 90,000,000 ms
					// before startTime, age exceeds maxAge and the playlist is dropped as STALE.
					// startTime is taken before load, so the load's own duration does not count
					// toward age.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService.onPlaylistLoaded runs here, before the loaded broadcast is
						// sent and before currentPlaylist is updated.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without printing a stack trace; any
				// other IOException becomes ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader, which replaces the field so onDestroy
	 * sees SAVING and leaves it alone. An IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stops a queued or running load when the service is destroyed, but not while the status
		// is SAVING, so a save is not cut short. An expander that is pending or running is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent takes queued intents
		// one at a time and would reach this one only after the current work ended. The cancelled
		// flag is never reset in this class, so load and expand intents already queued in this
		// instance also end as cancelled.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction(); 
			if (INTENT_ACTION_LOAD.equals(intentAction)) {
				// LOADING is stored before any check, so isLoadingOrExpanding is true for the
				// whole request, including the empty-filename error path.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A missing extra gives a one-day limit: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is tested before the result, so a load that finished before the
					// cancel arrived is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Reports the status that loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded(status, filename);
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already supplied by a load or by setCurrentPlaylist;
				// without one the request ends as ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Saving afterwards needs the extra set to true and a non-empty filename; a
					// null filename passes this test and is then rejected in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)  && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is stored in expander before the arrays are read, so a
							// cancel or onDestroy during the build can reach it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// These values are copied from the current playlist, and its id
								// and name go to the builder's constructor, so the expanded
								// playlist keeps them while gaining the resource items.
								builder.defaultStreamType = playlist.defaultStreamType;
								builder.audioItemCount = playlist.audioItemCount;
								builder.defaultDirectory = playlist.defaultDirectory;
								builder.settings = playlist.settings;
								expanded = builder.addItems(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// Builder cancellation is checked before the result, so an expansion cancelled
					// mid-build is reported as CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// The order is: status becomes EXPANDED, AudioService gets the playlist,
						// then the broadcast replaces currentPlaylist. Only after that does a save
						// run, moving the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// an expansion finished by an earlier intent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(intentAction)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * currentPlaylist is set before sending, so a receiver can fetch the playlist through
	 * getCurrentPlaylist and match it against the id extra.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus first; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updates this instance's field and persists the same value, so readStatus in other components
	 * agrees with it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// The names Audio483621 uses for the methods above.
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
}
