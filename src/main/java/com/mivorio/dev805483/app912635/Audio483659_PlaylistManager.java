/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * by local broadcast and recording a PlaylistStatus in private SharedPreferences that other
 * components query through the static helpers. LOAD reads a named file and checks its age. EXPAND
 * rebuilds the cached playlist from four string-array resources. SAVE writes the cached playlist
 * to a file. The static loadedPlaylist carries data between these steps, so EXPAND and SAVE act on
 * whatever the last LOAD, EXPAND or setLoadedPlaylist left there. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or builder, so the worker reports
 * cancellation instead of a result.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483659_PlaylistManager extends IntentService {
	/**
	 * Preferences file shared by the static readStatus and the instance saveStatus, so any
	 * component can read the status this service writes.
	 */
	private static final String PREFS_TAG = "com.mivorio.dev805483.app912635.Audio483659.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * EXPAND and SAVE depend on it.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio483659_PlaylistManager() {
		super("Audio483659_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running while status is SAVING is the one savePlaylist created, and it is left
		// alone so a write is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.";
	}

	// LOAD
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio483659_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent never yields
		// STALE; an intent sent without the extra gets one day instead.
		long time = 0;
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", time);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Report cancellation instead of the result
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				// A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
				// left LOADING when the loader failed; that status name travels in the NOT_LOADED
				// broadcast.
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Cached before the broadcast so receivers calling getLoadedPlaylist see
						// the new playlist; the status is already FRESH from loadPlaylist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				//Expand playlist
				Playlist playlist;
				playlist = loadedPlaylist;
				// EXPAND needs a playlist from an earlier LOAD, EXPAND or setLoadedPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String playlistId = playlist.id;

				Resources res;
				int files_res_id, titles_res_id, descr_res_id, types_res_id;
				// All four ids must be supplied, because 0 is not a valid resource id and
				// getStringArray would throw.
				files_res_id = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				titles_res_id = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				descr_res_id = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				types_res_id = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				boolean save_after = false;
				// A missing filename is null and still passes this test, so a requested save goes
				// on to savePlaylist, which reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save_after = intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // Stored in the field before building so onStartCommand or onDestroy can
                        // cancel it during the build.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descs = res.getStringArray(descr_res_id);
							String[] types = res.getStringArray(types_res_id);
							expander.title = playlist.title;
							expander.artist = playlist.artist;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// Metadata comes from the loaded playlist, and tracks come from the
							// four parallel resource arrays.
							expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// Report cancellation instead of the result
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before any broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the cache means a later SAVE writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs in this same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (save_after) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
				return;
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Writes whatever is cached; a null cache gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a LOAD or EXPAND still running on the worker. The flag stays set for this
			// instance, so a later LOAD or EXPAND handled before destruction reports cancellation.
			if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge one day (86,400,000 ms) and a timestamp two days old,
					// age is 172,800,000, which exceeds maxAge, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	/**
	 * Lets other code fill the cache for EXPAND or SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	//SAVE
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds the save loader, which onDestroy skips while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Updates both the field read by the broadcasts and the persisted copy, so it must run before
	 * sendError or a NOT_LOADED broadcast to report the right status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * Filename and playlist id are added only when they are non-null; the current status is always
	 * included.
	 */
	private void sendError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so other components see the new status as soon as
				// setStatus returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
}
