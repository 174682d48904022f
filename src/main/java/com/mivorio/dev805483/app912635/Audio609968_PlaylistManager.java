/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which keeps the status in memory and also writes it to SharedPreferences, so the
 * static helpers such as getStatus and isLoading can read progress from any component, even after
 * the service has stopped. A successfully loaded or expanded playlist is kept in a static field
 * shared by all instances, and EXPAND and SAVE read it, so a LOAD or a setCurrentPlaylist call
 * must come first. Cancellation is handled in onStartCommand on the main thread, not in the queue:
 * it sets the volatile flag and marks the active loader or expander cancelled, so the running work
 * can notice it.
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

public class Audio609968_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.ERROR";

	private static final String PREFERENCES = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String KEY_PREFIX = "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.";

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Shared by every service instance and the static accessors, and null until a load succeeds or
	 * setCurrentPlaylist is called; a successful LOAD or EXPAND replaces it, and both EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later LOAD or
	 * EXPAND handled by this instance also reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio609968_PlaylistManager() {
		super("Audio609968_PlaylistManager");
	}

	/**
	 * Includes the current status name, so receivers can tell which failure occurred; the filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted value rather than the field, so it reflects the last status any instance
	 * wrote and UNKNOWN if none was ever written; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if ((null != settings) && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age; an intent
	 * without this extra gets 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609968_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when it is fresh and null on every other path, with the reason
	 * left in status; now is taken before the read, so the time spent reading does not count
	 * towards the age. Example: with a max age of 86,400,000 ms and a stored timestamp 90,000,000
	 * ms before now, age exceeds the limit, so the status becomes STALE and null is returned. A
	 * timestamp later than now gives a negative age and is also stale unless the max age is zero
	 * or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a max age of zero or less means the playlist never goes stale
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notifies AudioService before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * A null playlist, a null filename or an empty filename skips writing and ends in ERROR_SAVING
	 * with an error broadcast. The new loader replaces any loader left from a load, so
	 * onStartCommand and onDestroy act on this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				savedOK = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (savedOK) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write is left running while the status is SAVING; a read, or a write under any other
		// status, is marked cancelled before the service goes away.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

			Playlist playlist;
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even when loadPlaylist returned null. An expander left
				// cancelled by an earlier EXPAND in the same instance also counts.
				if (cancelled
						|| ((null != loader) && loader.isCancelled())
						|| ((null != expander) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null == playlist) {
					// The status extra gives the reason, for example STALE, NOT_FOUND or
					// ERROR_LOADING, and it stays FRESH if the loader produced no playlist.
					Intent broadcasterIntent = new Intent();
					broadcasterIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcasterIntent.putExtra(EXTRA_STATUS, status.name());
					broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcasterIntent);
				} else {
					if (null != playlist) {
						Intent broadcasterIntent = new Intent();
						broadcasterIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before broadcasting, so a receiver calling
						// getCurrentPlaylist sees the new one.
						currentPlaylist = playlist;
						broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
						broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcasterIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// The id is captured up front so the error broadcasts after expansion can name the
			// playlist.
			String id = (null != playlist) ? playlist.id : null;
			Playlist expanded = null;
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// A missing resource extra yields 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException; callers must pass all
				// four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set a save is
				// attempted, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (null != playlist) {
					Resources resources = getResources();
					if (null != resources) {
						// The expander takes the source playlist's id, name and descriptive
						// fields, expands the four parallel resource arrays into tracks, and build
						// returns a new playlist, leaving the source object unchanged.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (null != expander) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Checked after expansion because onStartCommand can cancel the expander while
				// expand runs on this thread.
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (null != expanded) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					if (null != expanded) {
						Intent broadcasterIntent = new Intent();
						broadcasterIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcasterIntent);
					}

					// The save happens after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With nothing loaded this is null, and savePlaylist then reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a task that is
	 * still running; the same intent is still passed to super, queued and later ignored by
	 * onHandleIntent. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after setStatus returns already
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
