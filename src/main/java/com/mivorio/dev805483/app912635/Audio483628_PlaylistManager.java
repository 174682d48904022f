/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled in onStartCommand on the main thread so they can flag work
 * that is already running. Each request moves a status through setStatus, which keeps it in a
 * volatile field and commits it to private SharedPreferences so the static readStatus helpers can
 * report it to other components. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or rebuilt playlist is kept in a static field, and an
 * expand works on whatever that field holds when it starts.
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

public class Audio483628_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Extras use a prefix without the Audio483628 segment, so senders must use these constants
	 * rather than building keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";

	// Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast intent actions
	private static final String BCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Name of the private preferences file; STATUS is the only key this class writes to it.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev805483.app912635.Audio483628.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so a load handled later by the same service
	 * instance reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced on each load or save; onDestroy and a cancel request mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared with setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so any readable file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio483628_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, path);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the loader is cancelled, failed, stale, missing or unreadable. A cancelled
	 * loader returns without setting a status, leaving the caller's LOADING in place; a failed
	 * one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store == null)
			return result;

		PlaylistStatus resultStatus = PlaylistStatus.ERROR_LOADING;
		try {
			// Taken before load runs, so time spent reading the file does not count toward the
			// age.
			long now = System.currentTimeMillis();
			store.load(this, path);
			if (store.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (store.isCancelled() || store.hasFailed())
				return result;
			
			long elapsed = now - store.timestamp;
			
			// A negative elapsed means the stored timestamp is in the future and is treated as
			// stale too; for example, with a max age of 86400000 and a timestamp 90000000 ms
			// before now, elapsed exceeds the limit and STALE is set.
			if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			// AudioService is told before onHandleIntent broadcasts the load, so it has the
			// playlist first.
			result = store.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		}
		catch (FileNotFoundException e) {
			resultStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		setStatus(resultStatus);
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences store = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (store == null)
			return result;
		
		// A missing key reports UNKNOWN rather than the default passed to getString.
		if (!store.contains(STATUS))
			return result;

		String statusName = store.getString(STATUS, PlaylistStatus.UNKNOWN.name());
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		result = PlaylistStatus.valueOf(statusName);
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	private void savePlaylist(Playlist playlist, String path) {
		// A null or empty path stops here with ERROR_SAVING; the error broadcast carries the
		// filename extra only when path is non-null.
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A new loader wraps the playlist, so onDestroy and cancel act on this save rather than on
		// an earlier load.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null)
			return;
		
		try {
			store.save(this, path);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(path);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * Both copies must change together: the field feeds broadcastError and onDestroy, the
	 * preferences feed readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(STATUS, value);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences store = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (store == null)
			return;
		
		SharedPreferences.Editor editor = store.edit();
		if (editor == null)
			return;
		
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made right after sees the new value.
		editor.commit();
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context);
		return (tempStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context);
		// Reads the persisted value, so it reflects the last status written by any instance of the
		// service.
		return (tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context);
		return (tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING);
	}
	
	public Audio483628_PlaylistManager() {
		super("Audio483628_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; other pending work is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isLoading() || store.isSaving()))
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Builder cancellation happens whatever the status, including during a save that follows
		// an expand.
		if (builder != null && (builder.isPending() || builder.isRunning())) 
			builder.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String path = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default age limit of 86400000 ms applies;
			// createLoadIntent always supplies 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (path == null || "".equals(path)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
				return;
			}

			Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
			// Any cancellation overrides the status loadPlaylist left, including a builder
			// cancelled during an earlier expand.
			if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(path, null);
				return;
			} 
			
			// The status sent is the one left by loadPlaylist: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent loadedMsg = new Intent();
				loadedMsg.setAction(BCAST_PLAYLIST_NOT_LOADED);
				loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
				loadedMsg.putExtra(EXTRA_STATUS, status.name());
				loadedMsg.putExtra(EXTRA_FILENAME, path);
				broadcaster.sendBroadcast(loadedMsg);
			}
			else {
				if (playlist != null) {
					Intent loadedMsg = new Intent();
					loadedMsg.setAction(BCAST_PLAYLIST_LOADED);
					loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist changes only on a successful load.
					currentPlaylist = playlist;
					loadedMsg.putExtra(EXTRA_FILENAME, path);
					loadedMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedMsg);
				}
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Read once so a concurrent setCurrentPlaylist cannot change the source halfway
			// through the expand.
			Playlist current = currentPlaylist;
			if (current != null) {
				String playlistId = current.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
				// it.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					if (current != null) {
						// Rebuild the playlist from the resource arrays, keeping the current playlist's settings
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(
									current.id, 
									current.name);
							if (builder != null) {
								// Missing resource-id extras give 0, which getStringArray cannot
								// resolve and answers with Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId); 
								builder.description = current.description;
								builder.imageUrl = current.imageUrl;
								builder.creator = current.creator;
								builder.link = current.link;
								// The four arrays go to addTracks together, so they are expected
								// to line up entry by entry.
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Checked after building, so a cancel that arrives mid-build discards the result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 
					
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the rebuilt playlist; currentPlaylist switches
					// to it just below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent loadedMsg = new Intent();
						loadedMsg.setAction(BCAST_PLAYLIST_EXPANDED);
						loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
						// Switching the shared playlist before the broadcast lets receivers read
						// it through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedMsg);
					}
					
					// The save runs after the expand broadcast, so its SAVING and SAVED statuses
					// replace EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// With nothing loaded there is no playlist id to report, so both error extras are
				// omitted.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy, so it flags the live
			// loader and builder directly.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the intent; a cancel intent later reaches onHandleIntent and
		// matches no branch.
		return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio483628 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
