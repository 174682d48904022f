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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The status is also
 * stored in shared preferences, so other components can read it through readStatus without
 * binding. CANCEL takes effect in onStartCommand, which runs on the main thread while a queued
 * action may still be in progress.
 */
public class Audio483690_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483690.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.";; 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a different prefix from actions, without the Audio483690 segment. Senders must
	 * use these constants rather than building names from ACTION_PREFIX.
	 */
	public static final String EXTRA_ACTION_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";; 
	public static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";; 
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio483690_PlaylistManager() {
		super("Audio483690_PlaylistManager");
	}
	
	/**
	 * Creates an intent that, when started, loads the specified playlist file.
	 * The max age is set to 0, so the age of the file is not checked.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio483690_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist. When the extra is missing,
		// onHandleIntent uses 86400000 ms, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Load the playlist file contents into a Playlist and return it. If the
	 * load is cancelled or if it fails then null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the time before loading started. With a max age of 86400000
				// and a file stamped 25 hours earlier, age is 90000000, so the result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status.
				// onHandleIntent then tells cancellation apart by checking the flags.
				if (loader.isCancelled() || loader.hasFailed())
					// The load could not be completed
					return playlist;
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, also counts as stale
				// whenever a max age is set.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// The loaded file is too old
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Gets the status of the most recent operation
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS))
			return PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return defaultValue;
	}
	
	/**
	 * Returns the prefix given to the custom actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves the specified playlist to the specified file
	 */
	private void savePlaylist(Playlist p, String file) {
		// A null playlist, null file or empty file reports ERROR_SAVING without touching the
		// loader. A null file is simply left out of the error extras.
		if (p == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			// SAVING must be set before the loader is replaced, because onDestroy checks it to let
			// a running save finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(file, null);			
			}
		}
	}

	/**
	 * Returns true if the most recent operation covered by the status is expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the most recent operation covered by the status is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return  status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the most recent operation covered by the status is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return 
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcasts an event to say the playlist has been saved. The name of the
	 * file that it was saved to is included in the data.
	 */
	private void broadcastPlaylistSaved(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Broadcasts an event to say the current operation has experienced an error.
	 * The filename involved (load or save) or current playlistId (expand) are
	 * specified.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status name, so each caller must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Updates the current status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		saveStatus(STATUS, status);
	}
	
	/**
	 * Saves the specified status under the specified key
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp !=  null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the current playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled, but a running save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isBuilding() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// This runs on a worker thread, so a cancel request can still
				// arrive through onStartCommand while the load is in progress.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, so only intents built elsewhere get the one-day
				// default.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel sources wins over a loaded playlist, and the result
					// is reported as an error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcast the playlist
						if (playlist != null) {
							Intent play = new Intent();
							play.setAction(BROADCAST_PLAYLIST_LOADED);
							play.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance.
							// EXPAND and SAVE read it, and it is set only after a successful load.
							currentPlaylist = playlist;
							play.putExtra(EXTRA_FILENAME, filename);
							play.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(play);
						}
					} else {
						Intent play = new Intent();
						play.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						play.addCategory(Intent.CATEGORY_DEFAULT);
						play.putExtra(EXTRA_STATUS, status.name());
						play.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(play);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					Playlist playlist = null;
					String plId = pl.id;
					// All four resource ids are required. The default of 0 is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING
					// after the expansion has already been broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The cancelled flag is checked only here, before building. Cancellation
					// during building is detected through the builder below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources r = getResources();
							if (r != null) {
								builder = new Playlist.PlaylistBuilder(pl.id, pl.title);
								if (builder != null) {
									String[] filenames = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									builder.description  =  pl.description;
									builder.artwork  =  pl.artwork;
									builder.author  =  pl.author;
									builder.category  =  pl.category;
									playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Builder cancellation takes priority even if build() returned a playlist.
					if ((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast the expanded playlist
						if (playlist != null) {
							Intent play = new Intent();
							play.setAction(BROADCAST_PLAYLIST_EXPANDED);
							play.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							play.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(play);
						}
						// Save the expanded playlist if we have been asked to do so
						if (saveAfterExpanding) 
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			// These fields are volatile so that the worker thread sees the cancel request that
    			// is set here on the main thread.
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (builder != null)
    				builder.cancel();
    			stopSelf();
            } 
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio483690 uses for the methods above.
	public static String getIntentPrefix() { return getActionPrefix(); }
}
