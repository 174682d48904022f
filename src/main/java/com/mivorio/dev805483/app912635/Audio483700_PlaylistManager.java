/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome as a LocalBroadcastManager intent. Progress is kept as a
 * PlaylistStatus in a field and also in private SharedPreferences under "STATUS", so the static
 * helpers can read it from any ContextWrapper without binding to the service. A playlist that
 * loads or expands successfully goes into a static field shared through getLoadedPlaylist.
 * Expansion and saving read that field, so a load or setLoadedPlaylist must fill it first. Cancel
 * requests arrive through onStartCommand on the main thread, which sets flags and cancels the
 * current loader or builder while the worker thread is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio483700_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with the string returned by getPlaylistManagerPrefix.
	 * The extra keys below do not, because they lack the Audio483700 segment.
	 */
	static final String	ACTION_LOAD_PLAYLIST	= "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.LOAD";
	static final String	ACTION_LOADED_PLAYLIST	= "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	static final String	ACTION_NOT_LOADED_PLAYLIST	= "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String	ACTION_ERROR	= "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.ERROR";

	static final String	EXTRA_PARAM_FILENAME	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	static final String	EXTRA_PARAM_PLAYLIST_ID	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	static final String	EXTRA_PARAM_MAX_AGE_MILLISECS	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile Playlist.PlaylistLoader	loader;
	
	static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.EXPAND";
	static final String	EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	static final String	EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	static final String	EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String	EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String	EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String	ACTION_EXPANDED_PLAYLIST = "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_PARAM_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

	static final String	ACTION_SAVE_PLAYLIST = "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.SAVE";
	static final String	ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.CANCEL";

	static final String	ACTION_SAVED_PLAYLIST	= "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String	PREFS_NAME	= "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance. broadcastLoadedPlaylist,
	 * broadcastExpandedPlaylist and setLoadedPlaylist write it, and the expand and save branches
	 * read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Mirrors the persisted status. broadcastError and broadcastNotLoadedPlaylist copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager		broadcastManager;
	/**
	 * Set by an ACTION_CANCEL and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
    /**
     * Returns UNKNOWN when the key is absent. The stored text goes through valueOf, and setStatus
     * only ever writes enum names.
     */
    static PlaylistStatus getPlaylistStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null && settings.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
		return result;
    }
    
	/**
	 * Matches the start of each ACTION_* constant, for example the prefix plus "action.LOAD" gives
	 * ACTION_LOAD_PLAYLIST.
	 */
	public static String getPlaylistManagerPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.";
	}
	
	/**
	 * These helpers read the persisted value, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getPlaylistStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes handleActionLoadPlaylist accept a saved file of any age. An intent
	 * without this extra falls back to one day instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio483700_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Audio483700_PlaylistManager() {
        super("Audio483700_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before onHandleIntent runs,
        // as IntentService guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader is cancelled only when the status is not SAVING, so a save in progress is left
    	// to finish. An expander is cancelled if it is running or still pending.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            	// defaults to one day
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
            	
            	// A missing or empty filename skips loading. The result is ERROR_LOADING and an
            	// error broadcast with no filename extra.
            	if (filename != null && !"".equals(filename)) {
	            	final Playlist playlist = handleActionLoadPlaylist(filename, maxAgeMillis);
	            	
	            	// The load counts as cancelled if the service flag, the loader or an expander
	            	// left from an earlier intent reports cancellation. Then CANCELLED_LOADING
	            	// replaces FRESH even when a playlist was read.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	            		if (playlist != null) {
	            			broadcastLoadedPlaylist(filename, playlist);
	            		} else {
	            			// Here the status is whatever handleActionLoadPlaylist left:
	            			// NOT_FOUND, STALE or ERROR_LOADING. The broadcast
	            			// carries it.
	            			broadcastNotLoadedPlaylist(filename);
	            		}
	            	} else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist loadedPlaylist = getLoadedPlaylist();
            	
            	// Expansion works only on the static playlist. Without one, the error broadcast
            	// carries neither a filename nor an id.
            	if (loadedPlaylist != null) {
	            	final String loadedPlaylistId = loadedPlaylist.id;
	            	
	            	// A missing id stays 0, which Resources.getStringArray rejects with
	            	// Resources.NotFoundException. Nothing in this method catches that exception.
	            	final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	            	// The filename test catches only "". A null filename still yields true when
	            	// the boolean extra is set, and handleActionSavePlaylist then reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
	            	
	            	final Playlist fullPlaylist;
	            	
	            	// The cancel flag is checked before any resources are read, and the return
	            	// ends handling of this intent.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, loadedPlaylistId);
	            		fullPlaylist = null;
	            		return;
	            	} else {
	                	fullPlaylist = handleActionExpandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, loadedPlaylist);
	            	}
	            	
	            	// The builder's cancel state is checked before the result. A build cancelled
	            	// midway is therefore reported as CANCELLED_EXPANDING, even if it returned a
	            	// playlist.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, loadedPlaylistId);
	            	} else if (fullPlaylist != null) {
	            		// With saveAfterExpanding, the status moves on from EXPANDED to SAVING and
	            		// then to SAVED or ERROR_SAVING. ACTION_SAVED_PLAYLIST follows the
	            		// expanded broadcast.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		// AudioService gets the expanded playlist; broadcastExpandedPlaylist then
	            		// replaces the static playlist with the expanded one.
	            		AudioService.onPlaylistExpanded(fullPlaylist);
	            		
	            		if (fullPlaylist != null) {
	                		broadcastExpandedPlaylist(fullPlaylist);
	            		}
	            		
	                	if (saveAfterExpanding) {
	                		handleActionSavePlaylist(fullPlaylist, filename);
	                	}
	            	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, loadedPlaylistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// Saves the static playlist. A null playlist or an empty or null filename ends in
            	// ERROR_SAVING inside handleActionSavePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            	
            	final Playlist loadedPlaylist = getLoadedPlaylist();
            	
            	handleActionSavePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	/**
	 * Each caller sets the status first, so the STATUS extra tells receivers which stage failed or
	 * was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so getPlaylistStatus in another component sees the value
	 * before the broadcast that follows.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null) {
        	SharedPreferences.Editor edit = settings.edit();
	        if (edit != null) {
		        edit.putString(key, value.name());
	
		        edit.commit();
	        }
        }
	}
	
	/**
	 * The field feeds the broadcast extras and the preference feeds the static helpers, so both
	 * are updated together here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore reaches the loader
	 * or builder already working on the worker thread, instead of waiting behind it. The cancel
	 * intent still goes to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is stored in the field so that onStartCommand and onDestroy can reach it during
	 * the save.
	 */
	private void handleActionSavePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio483700_PlaylistManager.ACTION_SAVED_PLAYLIST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The static playlist is replaced before sending, so a receiver that calls getLoadedPlaylist
	 * gets the expanded one. Only its id travels in the intent.
	 */
	private void broadcastExpandedPlaylist(final Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_EXPANDED_PLAYLIST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio483700_PlaylistManager.setLoadedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Builds a new playlist with the loaded playlist's id and title, copies its description, image
	 * URL, author and category, and passes the four resource string arrays to addTracks in one
	 * call. The builder sits in the expander field while it runs, so a cancel can reach it.
	 */
	private Playlist handleActionExpandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, Playlist loadedPlaylist) {
		Playlist fullPlaylist = null;

		if (loadedPlaylist == null) {
			return null;
		}
		
		Resources resources = getResources();
		
		if (resources != null) {
			expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
			
			if (expander != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);
		        
				expander.description = loadedPlaylist.description;
				expander.imageUrl = loadedPlaylist.imageUrl;
				expander.author = loadedPlaylist.author;
				expander.category = loadedPlaylist.category;
				
				fullPlaylist = expander.addTracks(files, titles, descriptions, trackTypesAsStrings).build();
			}
		}
		return fullPlaylist;
	}

	/**
	 * The static playlist is set before the broadcast goes out, so receivers can fetch it by the
	 * id in the extras.
	 */
	private void broadcastLoadedPlaylist(final String filename, final Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_LOADED_PLAYLIST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio483700_PlaylistManager.setLoadedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The STATUS extra tells receivers why no playlist came back: NOT_FOUND, STALE or
	 * ERROR_LOADING.
	 */
	private void broadcastNotLoadedPlaylist(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_NOT_LOADED_PLAYLIST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Age is measured from a time taken before loading starts. Example: with a maximum of 86400000
	 * and a loader timestamp 3600000 ms before that time, ageMs is 3600000 and the result is
	 * FRESH. A timestamp after the start time gives a negative age and STALE, unless maxAgeMillis
	 * is 0 or less.
	 */
	private Playlist handleActionLoadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long requestStartMs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMs = requestStartMs - loader.timestamp;
					
					if (maxAgeMillis <= 0L || ((ageMs >= 0L) && (ageMs <= maxAgeMillis))) {
						playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Returns null on every path except FRESH.
		return playlist;
	}

	// The names Audio483700 uses for the methods above.
	public static String getPrefix() { return getPlaylistManagerPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return getPlaylistStatus(context); }
}
