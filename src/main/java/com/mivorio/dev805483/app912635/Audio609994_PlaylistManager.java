/*
 * Loads, expands and saves a playlist, one request at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names all start with
 * getActionPrefix. Every state change goes through setStatus, which keeps the status in a volatile
 * field and in private shared preferences, so the static query helpers can read it without a
 * service instance. A successful load stores the playlist in the static currentPlaylist, which
 * later expand and save requests read; an expand replaces it with a playlist rebuilt from
 * string-array resources. A cancel intent is handled in onStartCommand, which flags the loader and
 * builder that the worker thread checks.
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

public class Audio609994_PlaylistManager extends IntentService {

	private static final String BROADCAST_GROUP = "broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + BROADCAST_GROUP + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + BROADCAST_GROUP + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + BROADCAST_GROUP + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + BROADCAST_GROUP + ".ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + BROADCAST_GROUP + ".PLAYLIST_SAVED";
	private static final String ACTION_GROUP = "action";
	private static final String ACTION_LOAD = getActionPrefix() + ACTION_GROUP + ".LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + ACTION_GROUP + ".EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + ACTION_GROUP + ".SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + ACTION_GROUP + ".CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_FILENAME = "com.mivorio.dev805483.app912635.Audio609994.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;	// 1 day
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these while onHandleIntent
	 * assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives each service instance; only a successful load or expand, or
	 * setCurrentPlaylist, assigns it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio609994_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
		// playlist of any age; an intent without this extra would get the one-day default instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * commit writes synchronously, so the status is stored before setStatus returns; a null prefs
	 * or editor skips the write and leaves the old stored status in place.
	 */
	private static void putStatusPref(SharedPreferences prefs, PlaylistStatus status) {
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(PREFS_KEY_STATUS, status.name());
		editor.commit();
	}
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		// The stored value is a constant name written by putStatusPref; with no key the result
		// stays UNKNOWN.
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	public Audio609994_PlaylistManager() {
		super("Audio609994_PlaylistManager");
	}
	/**
	 * Returns a playlist only when the load succeeds and is fresh enough, and only then hands it
	 * to AudioService; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged when the loader was cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						if (maxAgeMillisec > 0) {
							// Example: with maxAge 86400000 and a timestamp 90000000 ms before
							// now, age 90000000 exceeds the limit, so the result is STALE and
							// null; a timestamp later than now gives a negative age and is also
							// stale.
							if ((age < 0) || (age > maxAgeMillisec)) {
								setStatus(PlaylistStatus.STALE);
								return pl;
							}
						}
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and
	 * BROADCAST_ERROR with the file name; success sets SAVED and then sends
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		boolean ok = false;
		if ((pl != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means onDestroy sees the save loader, which it leaves running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE), status);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is at send time, so callers set the error status first, as
		// each one here does.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts need this assignment; IntentService calls onCreate before it handles any
		// intent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked CANCELLED, and
		// the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist pl = null;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty name fails before any loader is created.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			pl = loadPlaylist(fileName, maxAgeMillisec);
			// A cancel can arrive through onStartCommand while the load runs; the builder check
			// also catches a builder cancelled during an earlier expand in this instance.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
			// still LOADING when the loader reported failure without an exception.
			if (pl == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			// Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
			// playlist.
			currentPlaylist = pl;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcaster.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Needs a playlist from an earlier load or setCurrentPlaylist; without one the expand
			// ends in ERROR_EXPANDING with no playlist id.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			String fileName = "";
			boolean saveAfterExpanding = false;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each missing resource id defaults to 0, so the intent must carry valid
				// string-array ids for all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test because "".equals(null) is false; if the save
				// flag is set, savePlaylist then rejects the null name with ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (!cancelled) {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes only the id and name; the fields copied below
							// carry over the rest of the metadata, and the tracks come from the
							// four resource arrays.
							this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.builder != null) {
								final String[] files = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(descriptionsResId),
									trackTypes = res.getStringArray(trackTypesResId);
								this.builder.artist = playlist.artist;
								this.builder.artworkName = playlist.artworkName;
								this.builder.album = playlist.album;
								this.builder.genre = playlist.genre;
								expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				// A builder cancelled by onStartCommand or onDestroy during the build gives
				// CANCELLED_EXPANDING even when build returned a playlist.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, and does so before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					currentPlaylist = expandedPlaylist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// The save runs on the same worker thread, after the expanded broadcast has
					// gone out.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds when this intent is handled; a null playlist
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// Stopping the service leads to onDestroy; a later intent starts a fresh instance
				// whose cancelled flag is false.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Called from the static initializers above, so every action and broadcast name shares this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio609994_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// The names Audio609994 uses for the methods above.
	static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	/**
	 * True only while the stored status is LOADING or EXPANDING.
	 */
	static boolean hasPlaylist(ContextWrapper context) { return isLoadingOrExpanding(context); }
	/**
	 * True only while the stored status is EXPANDING.
	 */
	static boolean isBusy(ContextWrapper context) { return isExpanding(context); }
	/**
	 * True only while the stored status is SAVING or EXPANDING.
	 */
	static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
