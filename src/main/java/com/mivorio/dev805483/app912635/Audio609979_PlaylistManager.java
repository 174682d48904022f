/*
 * Runs playlist work queued as intents on a background worker: loading a saved playlist file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it back to a
 * file. onHandleIntent dispatches on the intent action and drives Playlist.PlaylistLoader and
 * Playlist.PlaylistBuilder. Each step's outcome is recorded through setStatus, in a field and in
 * SharedPreferences, and reported with local broadcasts. The current playlist sits in a static
 * field that other classes reach through getLoadedPlaylist and setLoadedPlaylist. Cancel intents
 * are acted on in onStartCommand on the main thread, so work already running on the worker can see
 * the cancel flags; onHandleIntent checks those flags after each long step.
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

public class Audio609979_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and builder on the main
     * thread while onHandleIntent uses them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so the playlist survives after this service instance is destroyed, which
     * IntentService does once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the persisted "STATUS" preference; broadcasts read this field, while the static is*
     * checks read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only when an ACTION_CANCEL arrives; onHandleIntent reads it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    
    public Audio609979_PlaylistManager() {
        super("Audio609979_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra, onHandleIntent falls back to one day.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
    	Intent prepIntent = new Intent(ACTION_LOAD, null, context, Audio609979_PlaylistManager.class);
        prepIntent.putExtra(EXTRA_FILENAME, filename);
        prepIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return prepIntent;
    }

    /**
     * Returns null when loading is cancelled or paused, when the file is stale, missing or
     * unreadable; only the success path returns a playlist. For example, with maxAgeMillis
     * 86,400,000 and a file saved 90,000,000 ms before now, age exceeds the limit, status becomes
     * STALE and null is returned. A negative age, a save time after now, also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist masterPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
	        try {
	        	// Taken before the read so the time spent loading does not count toward the file's
	        	// age.
	        	long now = System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	        	// No status is set here, so it stays LOADING; onHandleIntent then reports
	        	// CANCELLED_LOADING for a cancel, or broadcasts NOT_LOADED with status LOADING for
	        	// a pause.
	        	if (playlistLoader.isCancelled() || playlistLoader.isPaused())
	        	{
	        		// Cancelled or paused: leave the playlist unloaded
	        	}
	        	else
	        	{
	        		long age = now - playlistLoader.savedAtMillis;
	        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
		        		masterPlaylist = playlistLoader.createPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		                // AudioService is told before onHandleIntent stores the playlist in
		                // loadedPlaylist and broadcasts it.
		                AudioService.onPlaylistLoaded(masterPlaylist);
	        		}
	        	}
	        } catch (FileNotFoundException e1) {
	        	// Caught ahead of IOException because FileNotFoundException is its subclass; the
	        	// reverse order would not compile.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return masterPlaylist;
    }
    
    /**
     * Falls back to UNKNOWN when no status was ever written. valueOf throws if the stored name
     * matches no constant; writeStatus always stores name(), so names agree unless constants are
     * renamed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
    	PlaylistStatus rv = PlaylistStatus.UNKNOWN;
    	if (settings != null && settings.contains("STATUS")) {
    		rv = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return rv;
    }
    
    private static final String PLAYLISTMANAGER_PREFS = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager";
    public static String getPrefix() {
    	return PLAYLISTMANAGER_PREFS + ".";
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING and an error
     * broadcast. While status is SAVING, onDestroy leaves the loader running so the write is not
     * cut short.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        {
	        try {
	        	playlistLoader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	        }
        }
    }
    
    /**
     * Callers set status before broadcastError because that method reads this field for the
     * EXTRA_STATUS value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        writeStatus("STATUS", status);
    }

    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.EXPAND";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.ERROR";
    
    /**
     * Sent through the LocalBroadcastManager obtained in onCreate, so only receivers inside this
     * app get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

	/**
	 * Uses commit rather than apply so the value is on disk before the next step; this blocks,
	 * which is acceptable on the worker thread. The key passed in must match the "STATUS" key
	 * readStatus looks for.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so callers need no reference to a running service instance.
	 */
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
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override 
    public int onStartCommand(Intent intent,  int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    	        if (playlistExpander != null) {
    	        	playlistExpander.cancel();
    	        }
        		stopSelf();
	        }
	    }

        return super.onStartCommand(intent,flags,startId);
    }

	@Override
	public void onDestroy() {
    	// A save in progress is left alone; a running or pending load and expansion are cancelled
    	// so they stop when the service goes away.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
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
	            // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

	            if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	            }

	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

    	        // Checked after loading because onStartCommand may have flagged the service, the
    	        // loader or the builder while the load ran.
    	        if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
	            
	            if (playlist != null) {
	        		if (playlist != null) {
		            	Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Stored before sending so receivers calling getLoadedPlaylist see the new
			            // playlist.
			            loadedPlaylist = playlist;
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            localBroadcaster.sendBroadcast(broadcastIntent);
	        		}
                } else {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
		            // after a pause.
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            localBroadcaster.sendBroadcast(broadcastIntent);
                }
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);

	            // Expanding starts from the playlist held in the static field; with none loaded it
	            // fails at once with ERROR_EXPANDING.
	            Playlist masterPlaylist = loadedPlaylist;
	            String masterPlaylistId = null;
	            int filesResId = 0;
	            int titlesResId = 0;
	            int descriptionsResId = 0;
	            int trackTypesResId = 0;
	            String filename = null;
	            boolean saveAfterExpanding = false;
	            if (masterPlaylist != null) {
	            	masterPlaylistId = masterPlaylist.id;
		            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename disables saving, but a null one does not, since
		            // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
		            saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
	            }
	            
	            Playlist expandedPlaylist = null;
	        	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
					return;
	        	} else if (masterPlaylist != null) {
		            Resources res = getResources();
		            if (res != null)
		            {
		            	// The builder takes the master's id and title; the author, image,
		            	// description and link are copied across next so the expanded playlist
		            	// keeps them.
		            	playlistExpander = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.title);
			            if (playlistExpander != null)
			            {
				            // The four arrays are looked up by the resource ids from the intent
				            // extras and passed to addTracks in this order.
				            String[] files = res.getStringArray(filesResId);
				            String[] titles = res.getStringArray(titlesResId);
				            String[] descriptions = res.getStringArray(descriptionsResId);
				            String[] trackTypes = res.getStringArray(trackTypesResId);
				            playlistExpander.author = masterPlaylist.author;
				            playlistExpander.imageUrl = masterPlaylist.imageUrl;
				            playlistExpander.description = masterPlaylist.description;
				            playlistExpander.link = masterPlaylist.link;
					    	expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			            }
		            }
	        	}
	        	
			    // The builder may have been cancelled from onStartCommand or onDestroy during
			    // addTracks or build.
			    if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylistId);
					return;
				}

	        	if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before loadedPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
	        		if (expandedPlaylist != null) {
		            	Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The expanded playlist replaces the master only after AudioService has
			            // been told about it, and before the broadcast goes out.
			            loadedPlaylist = expandedPlaylist;
			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            localBroadcaster.sendBroadcast(broadcastIntent);
	        		}

	        		// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
	        		// SAVED or ERROR_SAVING.
	        		if (saveAfterExpanding) {
	        			savePlaylist(expandedPlaylist, filename); 
	        		}
	        	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, masterPlaylistId);
                }
	        } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Saves whatever is in the static field; if nothing is loaded, savePlaylist
	            // reports ERROR_SAVING.
	            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
		}
	}

}
