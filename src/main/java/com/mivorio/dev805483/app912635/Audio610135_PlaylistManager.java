/*
 * Runs playlist load, expand and save jobs as a background IntentService and reports each outcome
 * through local broadcasts. The intent's action picks the job. onHandleIntent handles one intent
 * at a time on the worker thread, while onStartCommand catches CANCEL on the main thread and flags
 * the running loader or expander. Every step records a PlaylistStatus both in a volatile field and
 * in shared preferences, so other components can poll it through readStatus and its helpers. The
 * last loaded or expanded playlist is kept in a static field that EXPAND builds on and SAVE writes
 * out, so one must be loaded or registered first.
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

public class Audio610135_PlaylistManager extends IntentService {
		
	public static final String ACTION_LOAD 		= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 	= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.EXPAND";	
	public static final String ACTION_SAVE 		= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL 	= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST 		= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST 	= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST 		= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST 		= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST 					= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME 			= "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID 		= "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum age in milliseconds of the stored playlist. Zero or less disables the freshness
	 * check, and LOAD intents without this extra use a 24-hour default.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 		= "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 		= "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 				= "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared-preferences file that holds the persisted status under STATUS_KEY.
	 */
	public static final String PREFS_NAME 	= "com.mivorio.dev805483.app912635.Audio610135.PlaylistManager";
	public static final String STATUS_KEY	= "STATUS";
	
	/**
	 * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
	 * onDestroy run on the main thread and also read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile boolean cancelRequested = false;
	
	/**
	 * Static so it outlives this service instance. It is set only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The loader or expander in use, kept so that CANCEL or onDestroy can stop it. savePlaylist
	 * also replaces loader with one that saves.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio610135_PlaylistManager() {
		super("Audio610135_PlaylistManager");		
	}
	
	/**
	 * Passes a max age of 0, which skips the freshness check in loadPlaylist, so any stored
	 * playlist that loads is treated as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio610135_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);		
	}
	
	/**
	 * Sends the current status name and adds filename and playlist id only when they are non-null,
	 * so receivers must treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) i.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null ) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);		
	}	
	
	/**
	 * commit writes synchronously, so the new status is persisted before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	/**
	 * Returns the stored playlist only when it is fresh; otherwise it returns null and leaves the
	 * reason in status. The age is now minus loader.loadedAt, with now taken before begin. With a
	 * max age of 86,400,000 ms and a playlist saved 90,000,000 ms earlier, the age exceeds the
	 * limit and the status becomes STALE. A negative age is also stale. If the loader is already
	 * finished or cancelled after begin, nothing is built and status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				long now = System.currentTimeMillis();
				loader.begin(this, filename);
				if ( !loader.isFinished() && !loader.isCancelled() ) {
					boolean fresh = true;
					if ( maxAgeMillisecs > 0L ) {
						long playlistAge = now - loader.loadedAt;
						if ( playlistAge < 0L || playlistAge > maxAgeMillisecs ) fresh = false;
					}
					if ( fresh ) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation or stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch ( FileNotFoundException notFound ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	} 
	
	/**
	 * Writes the playlist through a loader wrapped around it and broadcasts PLAYLIST_SAVED on
	 * success. A null playlist or a null or empty filename skips the write and reports
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later CANCEL marks this saving loader as
			// cancelled, whereas onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.saveTo(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);  
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}			
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// if we had to kill the service abruptly, cancel the loader
		if ( status != PlaylistStatus.SAVING ) {
			// The loader is marked cancelled only when no save is in progress, so a running save
			// can still complete.
			if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled regardless of status.
		if ( expander != null ) {
			if ( expander.isActive() || expander.isPending() ) {
				expander.cancel();
			}
		}				
		super.onDestroy();		
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
	 * intents sent together run in the order received.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to 86,400,000 ms, which is 24 hours. createLoadIntent passes 0
            	// instead.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	Playlist playlist = null;
            	if ( filename != null && !"".equals(filename) ) {
            		playlist = loadPlaylist(filename, maxAge);
            	}
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);                	
                	return;
                }
                // Cancellation overrides any result: a playlist that did load is dropped and not
                // stored, though AudioService already received it in loadPlaylist.
                if ( cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	// A null result here leaves STALE, NOT_FOUND or ERROR_LOADING in status, or
            	// LOADING when the loader was already finished. The status name tells receivers
            	// which.
            	if ( playlist == null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
                if ( playlist != null ) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_LOADED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(i);
                }	
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
            	// playlist partway through expanding.
            	Playlist current = currentPlaylist;
            	String playlistId = null;
            	if ( current != null ) {
            		playlistId = current.playlistId;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns saving off even when the flag is set. A null
	            	// filename does not, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);          	
	            	if ( cancelRequested ) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.playlistId);
	                	return;
	            	}
	            	else if ( current != null ) {
	            		Resources resources = getResources();
	            		if ( resources != null ) {
	            			// The expander starts from the current playlist's id and folder and
	            			// copies its base URL, media root, extension and sort order, so the
	            			// expanded playlist keeps those settings. The four resource arrays
	            			// supply the entries.
	            			expander = new Playlist.PlaylistExpander(current.playlistId, current.folder);
	            			if ( expander != null ) {
		    	            	String[] resolvedFiles = resources.getStringArray(filesResId);
		    	            	String[] resolvedTitles = resources.getStringArray(titlesResId);
		    	            	String[] resolvedDescriptions = resources.getStringArray(descriptionsResId);
		    	            	String[] resolvedTrackTypes = resources.getStringArray(trackTypesResId);
	    	            		expander.baseUrl = current.baseUrl;
	    	            		expander.mediaRoot = current.mediaRoot;
	    	            		expander.fileExtension = current.fileExtension;
	    		            	expander.sortOrder = current.sortOrder;
	    		            	playlist = expander.withEntries(resolvedFiles, resolvedTitles, resolvedDescriptions, resolvedTrackTypes).build();
	            			}
	            		}
	            	}
	            	// Checked after build, so a CANCEL that arrived during expansion discards the
	            	// result.
	            	if ( expander != null && expander.isCancelled() ) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
	            	}
	            	if ( playlist != null ) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService receives the expanded playlist;
	            		// currentPlaylist is replaced only below.
	            		AudioService.onPlaylistExpanded(playlist);
	            		if ( playlist != null ) {
	                        Intent i = new Intent();
	                        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	                        broadcastManager.sendBroadcast(i);
	            		}
	            		// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
	            		// and then to SAVED or ERROR_SAVING.
	            		if ( saveAfterExpanding ) {
	            			savePlaylist(playlist, filename);
	            		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	                	return;	            		
	            	}
            	}
            	else {
            		// With no current playlist there is nothing to expand, so the error broadcast
            		// carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                	return;            		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current. If there is none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
		}				
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
	 * job is still running in onHandleIntent rather than waiting behind it. The intent still goes
	 * to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested = true;
            	if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if ( expander != null ) expander.cancel();
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. putStatus stores only enum names, so valueOf
	 * maps the string back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( prefs != null ) {
			if ( prefs.contains(STATUS_KEY) ) {
				String key = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(key);
			}
		}
		return status;
	}
	
	/**
	 * These checks read the persisted status, so any component with a context can use them without
	 * a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio610135_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio610135_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio610135_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String sValue = value.name();
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if ( prefsEdit != null ) {
				prefsEdit.putString(key, sValue);
				prefsEdit.commit();
			}
		}
	}
	
	public static String getPrefsName() {
		// The prefs name with a trailing dot appended.
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio610135_PlaylistManager.currentPlaylist = currentPlaylist;
	}
			

	// The names Audio610135 uses for the methods above.
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	/**
	 * Delegates to isLoadingOrExpanding, so it is true only while the stored status is LOADING or
	 * EXPANDING.
	 */
	static boolean hasPlaylistFile(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
	/**
	 * Delegates to isExpanding, so it is true only while the stored status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) { return isExpanding(context); }
	static Intent loadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
	public static String prefix() { return getPrefsName(); }
	static void register(Playlist playlist) { setCurrentPlaylist(playlist); }
	static Playlist takePlaylist() { return getCurrentPlaylist(); }
}
