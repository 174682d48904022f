/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * request at a time. Each request records its progress as a PlaylistStatus in a private
 * SharedPreferences file, so the static is... helpers can query the state from any Context.
 * Results go out as local broadcasts. The static lastPlaylist links the steps: a successful load
 * or expand stores its playlist there, expand builds from it, and save writes it, so expand needs
 * a prior load or a setCurrentPlaylist call. A cancel request is caught in onStartCommand, which
 * flags the service, cancels the active loader or builder and stops the service.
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
* This {@link IntentService} is used to load, expand and save the playlist.
* Expanding builds the playlist's tracks from the resource arrays of files, titles,
* descriptions and track types.
* 
* When the Service is started, the {@link #onHandleIntent} method is called with an action
* that specifies whether to load, save or expand the current playlist. 
*/
public class Audio610136_PlaylistManager extends IntentService {
	/**
	 * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on only in onStartCommand
	 * and has no branch in onHandleIntent.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent extra keys for requests; EXTRA_FILENAME is also reused in the outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * With its trailing dot removed, this prefix is the name of the SharedPreferences file that
	 * holds the status under KEY_STATUS.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio610136.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static so it outlives each service instance; it is written on load, on expand and by
	 * setCurrentPlaylist, and it is read by expand and save.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Held in fields so that cancel and onDestroy can reach the builder and loader while they are
	 * in use.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel request and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	
    public Audio610136_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio610136_PlaylistManager");
    }
    
    /**
     * Convenience method for creating an Intent to load the playlist.
     * 
     * @param context The calling Context.
     * @param filename The name of the file containing the playlist data.
     * 
     * @return A valid Intent used to start this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio610136_PlaylistManager.class);
    	
    	result.putExtra(EXTRA_FILENAME, filename);
    	// Zero disables the age check in loadPlaylist; without this extra, onHandleIntent falls
    	// back to a one-day limit.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return result;
    }

    /**
     * Load the playlist from a file.
     * 
     * @param filename The name of the file containing the playlist data.
     * @param maxAgeMilliSecs The maximum accepted age of the file; zero or less accepts any age.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist result = null;
    	
    	// Stored in the field before loading so a cancel arriving on the main thread can mark it
    	// CANCELLED mid-load.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
	    	try {
		    	// The time is taken before the load, so time spent reading the file does not count
		    	// toward the file's age.
		    	long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves errorStatus UNKNOWN and the result null, so
				// the status stays LOADING and the caller decides what to report.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliSecs = now - loader.timestamp;
					// The check is skipped when maxAge is zero or less. Example: with maxAge
					// 86400000 and a timestamp 90000000 ms old, age > maxAge gives STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
						errorStatus = PlaylistStatus.STALE;
					}
					else
					{
						result = loader.getPlaylist(this);
						// FRESH is persisted before AudioService is notified, so status queries
						// made from that callback already see the loaded state.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
						// Resetting to UNKNOWN stops the final block from overwriting FRESH.
						errorStatus = PlaylistStatus.UNKNOWN;
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
	    	if (errorStatus != PlaylistStatus.UNKNOWN) {
	    		setStatus(errorStatus);
	    	}
    	}
    	return result;
    }
	
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
     	PlaylistStatus status = PlaylistStatus.UNKNOWN;
     	
    	// Reads the same file that putStatus writes. If no status was ever stored, the result is
    	// UNKNOWN.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(KEY_STATUS)) {
    			String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException if the stored text is not a
    			// PlaylistStatus constant name.
    			status = PlaylistStatus.valueOf(s);
    		}
    	}
    	return status;
    }
     
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

    /**
     * 
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to the named file. A null playlist, or a null or empty filename, leads
     * straight to ERROR_SAVING and an error broadcast. Success sets SAVED and sends
     * ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field. While status is SAVING, onDestroy leaves this loader
	    	// uncancelled.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
			    	errorStatus = PlaylistStatus.ERROR_SAVING;
				}
	    	}
    	}
    	else {
			errorStatus = PlaylistStatus.ERROR_SAVING;
   	}
    	
    	if (errorStatus != PlaylistStatus.UNKNOWN) {
    		setStatus(errorStatus);
    		sendErrorBroadcast(filename, null);
    	}
    	
    }
    
	/**
	 * Keeps the in-memory field and the persisted value in step. The static is... helpers read
	 * only the persisted copy, and sendErrorBroadcast reads the field, so set the status before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
    	SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
        		editor.putString(key, newStatus.name());
        		// commit writes synchronously, which is acceptable on the worker thread. The new
        		// status is on disk before the next step runs.
        		editor.commit();
    		}
    	}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carried here is whatever setStatus last stored, so callers set the error
		// status first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * @return the lastPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

    /**
     * These queries read the persisted status rather than a service instance, so they work from
     * any component even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any request is handled, since onCreate precedes onHandleIntent and every
    	// broadcast uses this manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Loader cancellation is skipped during SAVING, so onDestroy does not mark an in-progress
    	// save as cancelled; the builder is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     * 
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 86400000 ms (24 hours) when the extra is absent. createLoadIntent
            	// always supplies 0.
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ((filename != null) && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	            	// Cancellation is checked before the result. A cancelled load reports
	            	// CANCELLED_LOADING even if a playlist was produced.
	            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		sendErrorBroadcast(filename, null);
	            	}
	            	else if (playlist == null) {
	            		Intent notLoadedIntent = new Intent();
	            		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status here is STALE, NOT_FOUND or ERROR_LOADING as set in
	            		// loadPlaylist, or still LOADING when the loader failed without throwing.
	            		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(notLoadedIntent);
	            	}
	            	else {
	            		// Let the UI thread know that the playlist has loaded.
	            		if (playlist != null) {
		            		Intent loadedIntent = new Intent();
		            		loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
		            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// lastPlaylist is set before the broadcast, so receivers calling
		            		// getCurrentPlaylist get the new playlist.
		            		lastPlaylist = playlist;
		            		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		            		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(loadedIntent);
	            		}
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
            	}
            }

            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always starts from the last loaded or set playlist. With none, it
            	// reports ERROR_EXPANDING with no filename or id.
            	Playlist source = lastPlaylist;
            	if (source != null) {
            		String sourceId = source.id;
            		Playlist result= null;
		            // The ids default to 0. All four must name string-array resources, because
		            // getStringArray throws Resources.NotFoundException otherwise.
		            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty-string test; savePlaylist then rejects it
            		// and reports ERROR_SAVING.
            		boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		
            		// A cancel that arrived before this point skips building entirely.
            		if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                sendErrorBroadcast(null, source.id);
		                return;
            		}
		            else {
		            	if (source != null) {
		            		Resources res = this.getResources();
		            		if (res != null) {
		            			expander = new Playlist.PlaylistBuilder(source.id, source.name);
		            			if (expander != null) {
					                String[] files = res.getStringArray(filesId);
					                String[] titles = res.getStringArray(titlesId);
					                String[] descriptions = res.getStringArray(descriptionsId);
					                String[] trackTypes = res.getStringArray(trackTypesId);
			                		// The builder receives the source's settings, options,
			                		// attributes and extras objects by reference, not as copies.
			                		expander.settings = source.settings;
			                		expander.options = source.options;
			                		expander.attributes = source.attributes;
			                		expander.extras = source.extras;
			                		result = expander.expand(files, titles, descriptions, trackTypes).build();
		            			}
			            	}
		                }
		            }
		            
		            // Cancellation during expand takes priority over a null result, so a cancelled
		            // build reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		            if ((expander != null) && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                sendErrorBroadcast(null, sourceId);
		            }
	                else if (result == null) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                sendErrorBroadcast(null, sourceId);
	                }
                	else {
		                
		                if (result != null) {
		                	setStatus(PlaylistStatus.EXPANDED);
		                	// AudioService is notified before the broadcast and before any save.
		                	AudioService.onPlaylistExpanded(result);
		                }
		                
		                // Let the UI thread know that the expanded playlist is ready.
		                if (result != null) {
		            		Intent expandedIntent = new Intent();
		            		expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The expanded result replaces lastPlaylist, so a later ACTION_SAVE
		            		// writes the expanded playlist.
		            		lastPlaylist = result;
		            		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
		                }

		                if (saveAfterExpanding) {
		                	// On a save, the status moves on from EXPANDED to SAVING and then to
		                	// SAVED or ERROR_SAVING.
		                	savePlaylist(result, filename);
		                }
                	}
            	}
            	else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                sendErrorBroadcast(null, null);
            	}
            }
            
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever lastPlaylist holds. If nothing has been loaded or set, this ends
            	// in ERROR_SAVING.
            	savePlaylist(lastPlaylist, filename);
            }
        }
    }
	
    /**
     * Handles the cancel action as soon as it arrives, before any queued intents,
     * and stops the service.
     *
     * @param intent {@inheritDoc}.
     * @param flags {@inheritDoc}.
     * @param startId {@inheritDoc}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a worker request is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // The cancel intent still goes on to super.onStartCommand and is queued, but
                // onHandleIntent has no branch for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
