/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is committed to shared
 * preferences, where other components poll it through readStatus and the is… helpers. A load reads
 * a file through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from that current one plus string-array
 * resources through Playlist.PlaylistBuilder, optionally saving it. The volatile loader, expander
 * and cancelled fields are shared between the worker thread and the main-thread callbacks
 * onStartCommand and onDestroy, which use them to stop work in progress.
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

public class Audio483617_PlaylistManager extends IntentService {
	/**
	 * Static, so a playlist loaded by one start of the service is still there after the service
	 * stops between intents; expand and save read it, and getCurrentPlaylist and
	 * setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader last read or wrote, so a save replaces the loader
	 * left by a load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored to shared preferences by setStatus; its name becomes the STATUS extra of not-loaded
	 * and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREF_NAME = "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483617.PlaylistManager.";
	}

	/**
	 * Builds a load request with a max age of zero, which loadPlaylist treats as no age limit;
	 * without this extra onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483617_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio483617_PlaylistManager() {
		super("Audio483617_PlaylistManager");
	}

	/**
	 * Every status change is also committed synchronously to shared preferences, so readStatus
	 * from another component sees it straight away.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Returns the parsed playlist only when the read succeeded and the file is young enough;
	 * otherwise returns null with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or with
	 * status left at LOADING if the loader was cancelled or reported the file too large.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before the file, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.fillFrom(this, filename);
				if(!loader.isCancelled() && !loader.isTooLarge()) {
					long age = now - loader.createdMillisecs;
					// A max age of zero or less accepts any file; otherwise the age must lie
					// between 0 and the max. With the 86,400,000 ms default, a file created
					// 90,000,000 ms ago is STALE, and one stamped in the future (negative age) is
					// also rejected.
					if(maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						result = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel any loading or expanding if the service is shutting down.
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is writing a file, so it is left to finish; a loader
		// or builder that is started or paused is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isPaused())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isStarted() || expander.isPaused())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Load playlist

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default to one day
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel during the read outranks even a successful load: the playlist is
					// discarded, status becomes CANCELLED_LOADING and an error broadcast goes out.
					if(!cancelled && !((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if(loaded != null) {
							if(loaded != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loaded; // store this in the static field
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn why nothing was loaded from the status name, for
							// example STALE or NOT_FOUND.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// Expand playlist

				setStatus(PlaylistStatus.EXPANDING);

				// Note that we could just store the current playlist here, but we rely on it being stored as
				// a static field of this class, which it normally will.
				final Playlist oldPlaylist = currentPlaylist;
				// With no current playlist there is nothing to expand, so the request ends with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				if(oldPlaylist != null) {
					// Record the old playlist id
					final String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;

					final Resources res;
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;

					// Read names of resources
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Read filename to save to and flag as to whether or not to save after expanding
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so only the flag decides;
					// savePlaylist then turns a null name into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel already recorded stops the request before any resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if(oldPlaylist != null && (res = getResources()) != null && (expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name)) != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						expander.imageResId = oldPlaylist.imageResId;
						expander.adEventName = oldPlaylist.adEventName;
						expander.identifier = oldPlaylist.identifier;
						expander.useDownloader = oldPlaylist.useDownloader;
						newPlaylist = expander.addTracksFromResources(files, titles, descriptions, trackTypes).build();
					}

					// A cancel during building outranks a built playlist: the new one is dropped
					// and currentPlaylist keeps the old one.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the new playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist; // store this in the static field

							// Even though the playlist will probably be the same, we should broadcast the new id
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						// Save the expanded playlist
						if(saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Read filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds, whether it came from a load, an expand or
				// setCurrentPlaylist; a null playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a fresh loader built from the playlist and kept in the loader field, where
	 * onDestroy leaves it alone because status is SAVING. Success sets SAVED and broadcasts the
	 * filename; a null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if(toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if(loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast saved message
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Handle start command, checking for cancellation requests
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, whereas onHandleIntent takes
		// intents from a queue one at a time; a cancel is therefore acted on here, flagging the
		// service and cancelling the active loader and builder directly.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, and onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status last committed by any instance, giving UNKNOWN when the key is absent; the
	 * stored string is an enum name written by persistStatus, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if(e != null) {
				// Stored as the enum's name so readStatus can restore it with valueOf.
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Each of these checks rereads shared preferences, so they work from any component with a
	 * context, not only from this service.
	 */
	static boolean isExpanding(ContextWrapper result) {
		return readStatus(result) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper result) {
		PlaylistStatus status = readStatus(result);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper result) {
		PlaylistStatus status = readStatus(result);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whatever a load, an expand or setCurrentPlaylist last stored; null until one of
	 * those has happened in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(
		Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}
}
