/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome with LocalBroadcastManager broadcasts. Every status
 * change is also written to SharedPreferences, so the static query helpers can read progress from
 * any context. A load reads a file through Playlist.PlaylistLoader and keeps the result in the
 * static loadedPlaylist. An expand rebuilds that stored playlist from four string-array resources
 * through Playlist.PlaylistBuilder, and a save writes it back out, so expand and save depend on an
 * earlier successful load. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the in-flight loader or expander that the worker checks after each step.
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

public class Audio483590_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD_PLAYLIST =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

	// Broadcast actions
	public static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.ERROR";

	// Prefs
	public static final String PREFS_NAME =
			"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Kept in step with the preference by setStatus, and read by the error and not-loaded
	 * broadcasts. It is volatile because onDestroy reads it on the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a loaded playlist outlives each service instance and stays reachable through
	 * getLoadedPlaylist between intents.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The in-flight operations. They are volatile because onStartCommand and onDestroy cancel them
	 * from the main thread while onHandleIntent uses them.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request in onStartCommand, and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio483590_PlaylistManager() {
        super("Audio483590_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its age. Without this extra, onHandleIntent uses a one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio483590_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or when the loader reports
	 * cancelled or failed; in that last case the status stays LOADING. The current time is taken
	 * before open, so time spent opening does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!(loader.isCancelled() || loader.isFailed())) {
					long ageMillis = now - loader.savedTimeMillis;
					// Example: maxAge 86400000 and saved 90000000 ms ago gives an age above the
					// limit, so the result is STALE. A negative age, meaning a saved time in the
					// future, is also treated as stale.
					if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status rather than the instance field, so callers see the last state
	 * even when the service is not running. PlaylistStatus.valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns PREFS_NAME with a period appended; the preference file opened in this class uses
	 * PREFS_NAME without it.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio483590_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast, as does a failed write. onDestroy leaves the loader
	 * alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the following broadcast goes
	 * out.
	 */
	private void saveStatusPref(String prefName, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so setStatus must run first for receivers to tell a cancel
	 * from an error. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this; onCreate runs before onStartCommand and onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a write in progress is allowed to finish.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns. A playlist read just before the cancel is
					// reported as CANCELLED_LOADING and is not stored.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader reported failure.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy keeps one playlist in use for the whole expansion even if
				// setLoadedPlaylist replaces the field.
				Playlist loadedPlaylist = Audio483590_PlaylistManager.loadedPlaylist;
				if(loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					// Each id defaults to 0, which is not a resource id, so callers must supply
					// all four or getStringArray throws.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A missing (null) filename passes this
					// check, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if(loadedPlaylist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							// Only the id, name, description, image URL, author and link come from
							// the loaded playlist. Track data comes from the four arrays, which
							// are passed together to addTracks.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while build was running.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the static field is replaced with it
						// further down.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that read the loaded
							// playlist get the expanded one.
							Audio483590_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so receivers get EXPANDED first and
						// then SAVED or an error.
						if(saveAfterExpanding) {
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
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if nothing has been loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the current work. stopSelf then leads to onDestroy, and the queued
	 * cancel intent does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
