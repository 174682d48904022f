/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist file,
 * expanding the current playlist with entries from string-array resources, and saving it.
 * onHandleIntent dispatches on the intent action, setStatus mirrors every state change into
 * private SharedPreferences so the static readStatus helpers can query progress from other
 * components, and results go out as local broadcasts carrying the filename, playlist id or status
 * name. The loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then read. A cancel request is acted on from onStartCommand on the main thread, through
 * volatile fields the worker checks between steps.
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

public class Audio610149_PlaylistManager extends IntentService {
	/**
	 * Every request action and broadcast action starts with this prefix, while the extras use the
	 * separate EXTRA_BASE prefix.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev805483.app912635.Audio610149.";
	private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "PlaylistManager.broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
	private static final String EXTRA_BASE = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = ACTION_BASE + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "PlaylistManager.action.CANCEL";
	/**
	 * Key of the single status entry in the preferences file named ACTION_BASE +
	 * "PlaylistManager", which readStatus and saveStatus both open by that same name.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed instance
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio610149_PlaylistManager() {
		super("Audio610149_PlaylistManager");
	}

	/**
	 * The zero max age switches off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistAssetOrPath) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio610149_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistAssetOrPath);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on staleness, cancellation, failure or a missing file, leaving the reason in
	 * status. Example: with maxAgeMillis 86400000 and a file last modified two days earlier,
	 * dataAge is 172800000, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the load starts, so the time spent reading is not counted toward the
			// data's age.
			long currentMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long dataAge = currentMillis - loader.lastModified;
				// A negative age means lastModified is later than the start time, and this is also
				// treated as stale.
				if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Reads the status persisted by saveStatus and gives UNKNOWN when nothing is stored;
     * Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_BASE + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
        return status;
    }

    /**
     * Shared prefix of the request actions and the broadcast actions, which are all built on
     * ACTION_BASE + "PlaylistManager.".
     */
    public static String getActionPrefix() {
		return ACTION_BASE + "PlaylistManager.";
	}

	/**
	 * Lets other code seed the playlist that expand and save work on without going through a load.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio610149_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * The status must be set before sendError or the NOT_LOADED broadcast, because both send
	 * status.name() as it is at that moment.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent response = new Intent();
		response.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);

		response.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(response);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_BASE + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(ACTION_BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);

		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(response);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish; other loader work is cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled only while it is preparing or building.
		if (expander != null && (expander.isPreparing() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three signals counts as cancellation: the flag set in onStartCommand,
					// a loader marked CANCELLED, or a cancelled expander.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent response = new Intent();
								response.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								response.putExtra(EXTRA_FILENAME, filename);
								response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(response);
							}
						} else {
							// Sent for STALE, NOT_FOUND and ERROR_LOADING results; receivers tell
							// these apart by the status extra.
							Intent response = new Intent();
							response.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(EXTRA_STATUS, status.name());
							response.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(response);
						}
						return;
					}
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Each of the four ids must name a string-array resource, because
					// getStringArray on the default 0 throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist still
					// runs and then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked once before building; a cancel that arrives during the build is
					// caught by the expander check further down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);

						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder starts from the old playlist's lists, and the
								// resource arrays are then passed to withEntries.
								expander.files = oldPlaylist.files;
								expander.titles = oldPlaylist.titles;
								expander.descriptions = oldPlaylist.descriptions;
								expander.trackTypes = oldPlaylist.trackTypes;
								newPlaylist = expander.withEntries(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist, before currentPlaylist switches
						// to it.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent response = new Intent();
							response.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcaster.sendBroadcast(response);
						}
						// The save runs after the EXPANDED broadcast, so receivers may see
						// EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist also checks that currentPlaylist is not null; if it is null, the
				// save ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents and handles them one at a time, so a cancel handled in
	 * onHandleIntent would run only after the current work; here it takes effect at once on the
	 * main thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// In order to tell PlaylistManager to stop you need to send it an Intent saying so...
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and when it reaches onHandleIntent that method does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
