/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through the static
 * helpers without binding to the service. The static currentPlaylist links the requests: a
 * successful load or expand stores the playlist, and later expand and save requests read it.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the loader and
 * expander the worker is using.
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

public class Podcast_1626919706_b30ce800f8_PlaylistManager extends IntentService {

    private final static String PACKAGE = "com.mivorio.dev805483.app912635";
	private final static String ACTION_PREFIX = PACKAGE + "." + "Podcast_1626919706_b30ce800f8"
			+ ".PlaylistManager.";

	private final static String PREFERENCES_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = PACKAGE + "." + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = PACKAGE + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = PACKAGE + "." + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + "." + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue
     * drains, yet the next request still finds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them from the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Podcast_1626919706_b30ce800f8_PlaylistManager() {
        super("Podcast_1626919706_b30ce800f8_PlaylistManager");
    }
    
    /**
     * The zero max age turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919706_b30ce800f8_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
    }
    
    /**
     * Returns null whenever no playlist is read, leaving the reason in status. Age example: with a
     * limit of 86,400,000 ms and a loader timestamp 90,000,000 ms before now, the age exceeds the
     * limit and the result is STALE; a timestamp later than now gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(final String playlistId, final long maxAgeInMilliSecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {

			// now is taken before startLoad, so the time spent loading does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
    		loader.startLoad(this, playlistId);

			if (loader.isFinished())
				return playlist;
			
			if (loader.isFailed())
				return playlist;

			final long age = now - loader.timestamp;
			if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
				
			// AudioService gets the new playlist before onHandleIntent sends the PLAYLIST_LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
    
    /**
     * Reads the status last stored by any service instance; with no stored value the result is
     * UNKNOWN. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        final SharedPreferences mPrefs = 
        		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (mPrefs!=null && mPrefs.contains("STATUS")) {
			final String value = mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	Podcast_1626919706_b30ce800f8_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null or empty id gives ERROR_SAVING and an error broadcast before any loader is made;
     * otherwise the status goes from SAVING to SAVED or ERROR_SAVING, with a saved or error
     * broadcast to match.
     */
    private void savePlaylist(final Playlist playlist, final String playlistId) {
    	
		if (playlist == null || playlistId == null || "".equals(playlistId)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistId, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.startSave(this, playlistId);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistId);

		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistId, null);
			return;
		}
    }
    
    /**
     * Keeps the field and the stored copy in step: the field is what broadcastError and the
     * NOT_LOADED result report, the stored copy is what getStatus and the is... helpers see.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistId);
        
    	broadcaster.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
        	return;
        }
        
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
        	return;
        }
        
        editor.putString(key, status.name());
        // commit blocks the worker thread until the value is written, rather than writing in the
        // background.
        editor.commit();
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus playlistStatus = getStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus playlistStatus = getStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Either id may be null and is then left out; EXTRA_STATUS always carries the current status
     * name, which each caller sets to the specific error first.
     */
    private void broadcastError(final String playlistId, final String newPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_FILENAME, playlistId);
        }
        
        if (newPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        }
        
    	broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    	// A loader that is loading or saving is marked cancelled when the service is torn down,
    	// except while status is SAVING, so a save in progress keeps its state.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}

    	if (expander != null  && (expander.isRunning() || expander.isDone())) {
    		expander.cancel();;
    	}
    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		// -- Process LOAD request --
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String fileName;
			long maxAgeInMilliSecs;

        	fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// Without an EXTRA_MAX_AGE extra the limit is 1000*60*60*24 = 86,400,000 ms, one day;
        	// createLoadIntent always passes 0 instead.
        	maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

			// Any of these reports CANCELLED_LOADING even if a playlist was read.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// -- Send back results --
			if (playlist != null) {
				if (playlist != null) {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so a receiver that calls
					// getCurrentPlaylist on PLAYLIST_LOADED gets it.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, fileName);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			    	broadcaster.sendBroadcast(result);
				}
			} else {
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// status here holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				result.putExtra(EXTRA_STATUS, status.name());
	            result.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(result);
			}
			return;
		}
		
		// -- Process EXPAND request --
		if (ACTION_EXPAND.equals(action)) {
			// Expansion rebuilds currentPlaylist from four string-array resources named by id
			// extras; each id defaults to 0, and Resources.getStringArray throws NotFoundException
			// for an id that does not exist, so callers must pass all four.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String newPlaylistId = playlist.playlistId;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name still counts as a name here; if EXTRA_SAVE_AFTER_EXPANDING is true,
			// savePlaylist then records ERROR_SAVING and broadcasts an error after the expansion
			// itself succeeded.
			final boolean shouldSave = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// -- Create expanded playlist --
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			} else {
				if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(playlist.playlistId,
								playlist.name);
						if (expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// The builder gets only id and name through its constructor, so
							// source, folder, description and extras are copied across from the
							// current playlist one by one.
							expander.source = playlist.source;
							expander.folder = playlist.folder;
							expander.description = playlist.description;
							expander.extras = playlist.extras;
							expanded = expander.setArrays(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
			}

			// -- Send back results --
			if (expander == null || !expander.isCancelled()) {
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the broadcast, and
					// currentPlaylist is replaced so a later SAVE writes the expanded version.
					AudioService.replacePlaylist(expanded);
					
					if (expanded != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						result.putExtra(EXTRA_PLAYLIST_ID,
								expanded.playlistId);
				    	broadcaster.sendBroadcast(result);
					}
					
					if (shouldSave) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newPlaylistId);
				return;
			}

			return;
		}
		
		// -- Process SAVE request --
		if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist when the inputs are valid; the save
			// uses currentPlaylist, so a SAVE before any load or expand ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
			return;
		}
		
		// -- Process CANCEL request --
		if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
    /**
     * Runs on the main thread when an intent arrives, before IntentService queues it, so a CANCEL
     * takes effect at once instead of waiting behind the request being handled.
     * super.onStartCommand still receives the cancel intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent!= null) {
    		String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
    	
        return super.onStartCommand(intent, flags, startId);
    }
	
}
