/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers build intents (createLoadIntent for loading).
 * onHandleIntent dispatches on the action: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and expansion feeds string-array resources into a
 * Playlist.PlaylistBuilder. Each step records a PlaylistStatus through setStatus, which keeps it
 * in a volatile field for broadcasts and in shared preferences so the static readStatus helpers
 * can answer without a service instance. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the loader and builder the worker may be using. The static currentPlaylist
 * is what expand and save act on and what successful loads and expansions replace.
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

public class Audio483697_PlaylistManager extends IntentService {
	private static final String LOAD_ACTION = "com.mivorio.dev805483.app912635."
			+ "Audio483697." + "PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION = "com.mivorio.dev805483.app912635."
			+ "Audio483697." + "PlaylistManager.action.SAVE";
	private static final String EXPAND_ACTION = "com.mivorio.dev805483.app912635."
			+ "Audio483697." + "PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION = "com.mivorio.dev805483.app912635."
			+ "Audio483697." + "PlaylistManager.action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635."
			+ "Audio483697." + "PlaylistManager.broadcast.";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	private static final String PLAYLIST_LOADED = ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "ERROR";

	private static final String PREFERENCES_FILE = "com.mivorio.dev805483.app912635."
			+ "Audio483697." + "PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Written only through setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent changes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and builder of the request in progress; volatile so onStartCommand and onDestroy, on
	 * the main thread, see what the worker thread last assigned.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel intent and never cleared in this instance, so later load and expand requests
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances; expand and save read it, and the loaded and
	 * expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audio483697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the last status persisted by setStatus, giving UNKNOWN when nothing is stored; a
	 * stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			String status = prefs.getString(STATUS_PREFERENCE,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The returned string is a prefix of the action names and of ACTION_PREFIX, but not of
	 * EXTRA_PREFIX, which lacks the Audio483697 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483697.PlaylistManager.";
	}

	public Audio483697_PlaylistManager() {
		super("Audio483697_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancelling reaches a load or
		// expand the worker is busy with; the cancel intent is still queued below and ignored in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save under way is left to finish; otherwise a loader that is reading or writing is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isBuilding() || playlistBuilder.isAddingTracks())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms; createLoadIntent always
				// sets 0.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel marks turns the result into CANCELLED_LOADING, even
					// if a playlist was read.
					if (!cancelled
							&& (playlistFile == null || !playlistFile
									.isCancelled())
							&& (playlistBuilder == null || !playlistBuilder
									.isCancelled())) {
						// The not-loaded broadcast carries the status loadPlaylist left:
						// NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when open left the
						// loader failed.
						if (playlist == null) {
							broadcastPlaylistNotLoaded(filename);
						} else {
							broadcastPlaylistLoaded(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds a new playlist from the current one plus four parallel string
				// arrays whose resource ids come from the extras.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename also passes this test; with the save flag set, savePlaylist
					// then ends in ERROR_SAVING.
					if (!"".equals(savePlaylistFilename)) {
						savePlaylist = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (playlistBuilder != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The builder is given only id and title, so these copies carry
								// the source playlist's other metadata onto the expanded one.
								playlistBuilder.creator = playlist.creator;
								playlistBuilder.image = playlist.image;
								playlistBuilder.annotation = playlist.annotation;
								playlistBuilder.location = playlist.location;
								expandedPlaylist = playlistBuilder.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked first because onStartCommand may cancel the builder while build
					// runs, so a cancelled build reports CANCELLED_EXPANDING rather than EXPANDED
					// or ERROR_EXPANDING.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The broadcast also sets currentPlaylist, so receivers and any later save
						// act on the expanded playlist.
						AudioService.notifyPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Assigning playlistFile lets a cancel intent mark this save's loader; a null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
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

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return null;
				}
				long age = currentTimeMillis - playlistFile.timestamp;
				// With the one-day default, a file stamped an hour ago (age 3,600,000) is read,
				// while one stamped 25 hours ago is STALE; a future timestamp gives a negative age
				// and is also STALE unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					Playlist playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Keeps the status in the field, read by broadcasts and onDestroy, and in shared preferences
	 * for the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}

	private void saveStatus(String preferenceName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, value.name());
				// commit writes synchronously, so the stored status matches each transition before
				// the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending so receivers calling getCurrentPlaylist see the
		// loaded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null, so
	 * receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
