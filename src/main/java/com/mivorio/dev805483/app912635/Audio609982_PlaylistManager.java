/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. A playlist that is loaded, expanded or set from
 * outside is kept in a static field, and later expand and save requests work from it. Every status
 * change is kept in the volatile status field and also committed to SharedPreferences, so other
 * components can poll it through readStatus and the is-helpers. Cancel requests skip the queue:
 * onStartCommand handles them at once on the main thread, while loader and expander may still be
 * running on the worker thread.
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

public class Audio609982_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609982.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRKTYPES_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The value is read as milliseconds and compared against a file age in milliseconds inside
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_SECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86400000 ms divided by 1000 and by 3600 gives 24 hours; onHandleIntent uses it only when a
	 * load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Shared by all service instances; written by onLoaded, onExpanded and setLoadedPlaylist, and
	 * read as the source for expand and save requests.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read and change it on the main thread while
	 * onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives, every later load or
	 * expand handled by this instance reports a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio609982_PlaylistManager() {
		super("Audio609982_PlaylistManager");
	}

	//=====================================================================================================================
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609982_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_SECS, 0L);
		return intent;
	}

	//=====================================================================================================================
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field before load starts, so a cancel arriving through onStartCommand can
		// mark this loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading. With maxAge 86400000 and a file timestamp
				// 90000000 ms earlier, fileAge is 90000000, which is greater than maxAge, so the
				// status becomes STALE and null is returned. A timestamp in the future gives a
				// negative age, which is also stale.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, playlist stays null and the status is
				// left as it was before.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// if loaded okay, check it's not stale
						long fileAge = currentTime - loader.timestamp;
						if ((maxAge <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAge))) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// too old
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or it would never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//=====================================================================================================================
	/*
	 * Returns the result of the most recent operation (load, save or expand) or PlaylistStatus.UNKNOWN if no operation has
	 * been started.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", status.name());
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	//=====================================================================================================================
	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or filename is reported as ERROR_SAVING through onSaved, with no
		// playlist id.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			onSaved(false, filename, null);
			return;
		}

		// The SAVING status also stops onDestroy from cancelling the loader, so the write can
		// finish.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				if (loader != null) {
					loader.save(this, filename);
					// Success is reported only when save returned without throwing.
					onSaved(true, filename, playlist.id);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				onSaved(false, filename, null);
			}
		}
	}

	//=====================================================================================================================
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Reads the committed preference rather than the instance field, so it works from any
		// component with a Context.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {return (readStatus(context) == PlaylistStatus.EXPANDING);}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	//=====================================================================================================================
	@Override
	public void onCreate() {
		super.onCreate();
		// All result broadcasts go through this manager, so they are delivered only inside the
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//=====================================================================================================================
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
			cancelLoader();

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	//=====================================================================================================================
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_SECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					onError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Any of the three cancellation sources turns the result into CANCELLED_LOADING,
				// even when a playlist was read; in that case onLoaded is skipped and
				// loadedPlaylist keeps its old value.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					onError(filename, null);
					return;
				}

				// A null result covers stale, not-found, I/O-error, failed and cancelled-loader
				// cases, each with whatever status loadPlaylist left.
				if (playlist != null)
					onLoaded(filename, playlist);
				else
					onNotLoaded(filename);

				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local variable so that a concurrent setLoadedPlaylist cannot
				// change the base partway through expansion.
				final Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					Playlist playlist = null;
					final String playlistId = basePlaylist.id;
					
					// resolve array resource ids for playlist expansion
					final int files_resid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titles_resid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descs_resid = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
					final int trkTypes_resid = intent.getIntExtra(EXTRA_TRKTYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion has already been broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resource arrays are read, so a cancel that arrived before
					// this request started skips the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						onExpanded(null, basePlaylist.id);
						return;
					} else {
						// expand the playlist from the string-array resources
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder starts from the base playlist's id and title, then
								// copies its description, image, author and link before tracks are
								// added from the four string arrays.
								expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									String [] filenames = res.getStringArray(files_resid);
									String [] titles = res.getStringArray(titles_resid);
									String [] descs = res.getStringArray(descs_resid);
									String [] trackTypes = res.getStringArray(trkTypes_resid);
									expander.description = basePlaylist.description;
									expander.imageUrl = basePlaylist.imageUrl;
									expander.author = basePlaylist.author;
									expander.link = basePlaylist.link;
									playlist = expander.addTracks(filenames, titles, descs, trackTypes).build();
								}
							}
						}
					}

					// if the expander was cancelled, report CANCELLED_EXPANDING
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						onExpanded(null, playlistId);
						return;
					}

					// set status for broadcast
					if (playlist != null) {
						// The status is committed before the broadcast, so receivers that call
						// readStatus see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// onExpanded replaces loadedPlaylist with the expanded playlist, so the
						// optional save that follows writes the expanded version.
						onExpanded(playlist, playlist.id);
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						onExpanded(null, playlistId);
					}
				} else {
					// With nothing loaded there is no id to report, so the error broadcast carries
					// neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					onExpanded(null, null);
				}

				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was most recently loaded, expanded or set.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			// The cancel intent is still queued by super.onStartCommand and ends up here, but it
			// has no work left to do.
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}

	//=====================================================================================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for request to cancel - which needs to be processed "NOW" so before calling
		// super.onStartCommand that queues the intent for onHandleIntent
		if (intent != null) {
			final String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so it takes effect while the worker thread is still
				// busy with an earlier intent.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Requests the service to stop, which leads to onDestroy and its cancel checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	//=====================================================================================================================
	private void setStatus(PlaylistStatus aStatus) {
		// The field serves in-process reads such as onDestroy and broadcast extras; the preference
		// serves readStatus callers.
		status = aStatus;

		// stored in shared preferences so that callers can read it with readStatus
		storeStatus("STATUS", aStatus);
	}

	//=====================================================================================================================
	private void onLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending, so receivers calling getLoadedPlaylist get the new
			// playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	//=====================================================================================================================
	private void onNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	//=====================================================================================================================
	private void onExpanded(Playlist playlist, String playlistId) {
		// A null playlist becomes an error broadcast that carries the status the caller has
		// already set.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		} else
			onError(null, playlistId);
	}

	//=====================================================================================================================
	private void onSaved(boolean success, String filename, String playlistId) {
		// SAVED is committed before the broadcast goes out.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Every failure call shown passes a null playlist id, so the error broadcast carries
			// only the filename when one exists.
			onError(filename, playlistId);
		}
	}

	//=====================================================================================================================
	/*
	 * Stores the status under the given key in the service's shared preferences
	 */
	private void storeStatus(String key, PlaylistStatus statusVal) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusVal.name());
				// commit writes synchronously, so the status is stored before the caller sends any
				// broadcast; its boolean result is ignored.
				editor.commit();
			}
		}
	}

	//=====================================================================================================================
    private void onError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current field value, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers have to check whether each extra is present.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	//=====================================================================================================================
	private void cancelLoader() {
		if (loader != null) {
			// Only a loader that is still pending or running is marked; a finished one keeps its
			// final state.
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	//=====================================================================================================================
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}

	//=====================================================================================================================
	public static String getPrefsName() {
		// Returns the preferences file name with a trailing dot appended.
		return PREFS_NAME + ".";
	}
}
