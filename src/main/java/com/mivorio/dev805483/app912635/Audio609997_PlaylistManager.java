/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, dispatched by action in onHandleIntent. Each step records a PlaylistStatus in
 * memory and in shared preferences, and reports its outcome through local broadcasts. The static
 * currentPlaylist is shared state: expand and save read it, and a successful load or expand
 * replaces it. Cancel intents are acted on in onStartCommand, which runs before queuing, so it can
 * flag work that onHandleIntent is already doing through the volatile fields.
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

public class Audio609997_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; set through setCurrentPlaylist and replaced
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Preferences file holding the status under STATUS_KEY, so the static status helpers can read
	 * it without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent, while CANCEL is
	 * acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Package-visible, unlike the other extras, so code outside this class can read the playlist
	 * id from broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.broadcast.ERROR";

	/**
	 * Set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible, and nothing resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel work in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;

	// Last status set by this service; it is also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio609997_PlaylistManager() {
		super("Audio609997_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String loadFrom) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio609997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFrom);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * data is not stale; otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String loadFrom, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		boolean cancelNow = true;
		if (fileHandler != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, loadFrom);
				cancelNow = fileHandler.isCancelled() || fileHandler.hasFailed();
				if (!cancelNow) {
					// A positive maximum age marks older playlists as stale
					long ageOfPlaylistInMillisecs = now - fileHandler.timestamp;
					// Example: max age 1000 and a timestamp 1500 ms before now give an age of
					// 1500, which marks the playlist STALE and returns null; a future timestamp
					// gives a negative age and is also stale.
					if (maxAgeMillisecs > 0L && 
							(ageOfPlaylistInMillisecs < 0L 
							|| ageOfPlaylistInMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Reads the last status stored in the shared preferences, so it is
	// available when the service is stopped
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN until some status has been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		String lastStatus = null;
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			lastStatus = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// The stored string comes from status.name() in writeStatus, so valueOf maps it back
			// to the same constant.
			status = PlaylistStatus.valueOf(lastStatus);
		}
		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio609997.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success returns early with SAVED and one saved broadcast; a null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveTo) {
		if (playlist != null && saveTo != null && !"".equals(saveTo)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, saveTo);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveTo);

					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveTo, null);
	}

	private void broadcastPlaylistSaved(String saveTo) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, saveTo);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Keeps the field, which error broadcasts read, and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a later readStatus sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the status field, so callers set the status first; null arguments leave their extras
	 * out.
	 */
	private void broadcastError(String fromTo, String extraPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fromTo != null)
			intent.putExtra(EXTRA_FILENAME, fromTo);
		if (extraPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any ContextWrapper and reflect
	 * the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio609997_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio609997_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio609997_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			// Stop a file handler that is still busy
			if (fileHandler.isRunning() || fileHandler.isPending()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the extras are read, so isLoadingOrExpanding reports true while
				// the load runs.
				setStatus(PlaylistStatus.LOADING);

				final String loadFrom = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is missing; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (loadFrom != null && !"".equals(loadFrom)) {
					final Playlist playlist = loadPlaylist(loadFrom, maxAgeMillisecs);

					// Checked after the load returns: the cancel flag or a cancelled loader or
					// expander turns any result into CANCELLED_LOADING.
					boolean loaderCancelled = fileHandler != null && fileHandler.isCancelled();
					boolean expanderCancelled = expander != null && expander.isCancelled();
					if (!cancelled && !loaderCancelled && !expanderCancelled) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the results of the load method
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep the playlist so that getCurrentPlaylist() can return it
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, loadFrom);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast the results of the load method
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status from loadPlaylist, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, loadFrom);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFrom, null);
					}
				} else {
					// Reached for a missing or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFrom, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The expand action works on the current playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot switch
				// playlists partway through.
				final Playlist playlistCopy = Audio609997_PlaylistManager.currentPlaylist;
				String playlistCopyId = null;
				if (playlistCopy != null) {
					playlistCopyId = playlistCopy.id;

					// Missing extras give resource id 0.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveTo passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveTo) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion ends the intent here, before any
					// expander is created.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCopy.id);
						return;
					} else if (playlistCopy != null) {
						// Expand the current playlist

						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlistCopy.id, 
									playlistCopy.title);
							if (this.expander != null) {
								// Read the track lists from the resources and
								// expand the playlist with them
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);							
								String[] track_types = resources.getStringArray(track_types_res_id);
								// Copies the playback settings so the expanded playlist keeps
								// them.
								this.expander.sortOrder = playlistCopy.sortOrder;
								this.expander.shuffle = playlistCopy.shuffle;
								this.expander.repeatMode = playlistCopy.repeatMode;
								this.expander.trackPosition = playlistCopy.trackPosition;
								expandedPlaylist = this.expander.addTracks(
										files, 
										titles, 
										descriptions, 
										track_types).toPlaylist();
							}
						}
					}
					// Check to see if the process above succeeded or not
					boolean expanderCancelled = this.expander != null && this.expander.isCancelled();
					if (expanderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCopyId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast the results of the expand method
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the playlist so that getCurrentPlaylist() can return it
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast; its SAVING and SAVED statuses
						// overwrite EXPANDED.
						if (saveAfterExpanding) {				
							savePlaylist(expandedPlaylist, saveTo);
						}
					}  else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistCopyId);
					}
				} else {
					// No current playlist, so playlistCopyId is null and the error broadcast has
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistCopyId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistCopy = Audio609997_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistCopy, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here as onStartCommand does this
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The super call below still queues the cancel intent, which onHandleIntent
				// ignores.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
