/*
 * Runs playlist work on a background worker thread, one intent at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in the instance field and in private SharedPreferences under the
 * key "STATUS", so the static isExpanding-style checks can read progress from any ContextWrapper
 * without a reference to the service. Results go out as local broadcasts, and the loaded or
 * expanded playlist is kept in the static currentPlaylist, which SAVE and EXPAND read.
 * Cancellation arrives through onStartCommand on the main thread and sets the volatile flags and
 * loader or builder state that the worker checks.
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

public class Audio609986_PlaylistManager extends IntentService {
	
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.";
    
    private static final String PREFERENCES_PREFIX = "com.mivorio.dev805483.app912635.Audio609986.PlaylistManager";
    
    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    // Extra fields
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Shared by every instance and the static accessors; it is set by LOAD and EXPAND, and read by
     * EXPAND as its source and by SAVE.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent status for this instance, so sendErrorBroadcast and the not-loaded
     * broadcast can report it; writers go through setStatus to keep the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only in onStartCommand and never cleared, so every intent this instance handles after a
     * cancel takes the cancelled path.
     */
    private volatile boolean cancelled;

    public Audio609986_PlaylistManager() {
        super("Audio609986_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without the
     * extra gets the 24-hour default from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio609986_PlaylistManager.ACTION_LOAD, null, context, Audio609986_PlaylistManager.class);
    	intent.putExtra(Audio609986_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audio609986_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns null on every failure path; the cancelled and failed cases return without changing
     * status, so it stays LOADING. FileNotFoundException must be caught before IOException because
     * it is a subclass.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
    	this.playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return playlist;
        
        try {
        	// The time is taken before opening, so a slow open does not add to the computed age.
        	long now = System.currentTimeMillis();
        	playlistFile.open(this, playlistFilename);
        	
        	if(playlistFile.isCancelled() || playlistFile.isFailed())
        		return playlist;
        	
        	// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, the age
        	// exceeds the limit and the result is STALE; a timestamp in the future gives a
        	// negative age and is also STALE.
        	long ttlAge = now - playlistFile.timestamp;
        	if(maxAgeMilliseconds > 0 && (ttlAge < 0 || ttlAge > maxAgeMilliseconds)) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
        	
        	playlist = playlistFile.read(this);
        	
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    	
        return playlist;
    }
    
    /**
     * Reads the status another component last wrote with setStatus. If a stored string names no
     * PlaylistStatus constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	public static String getPrefix() {
		return PREFERENCES_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early so that error path is skipped. Replacing
     * playlistFile here is why onDestroy leaves the loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
    		
            try {
            	playlistFile.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	
                sendSavedBroadcast(filename);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    /**
     * commit writes synchronously, so a static reader sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();       
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
    
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();       
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so callers must call setStatus before this to
        // report the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio609986_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
	}

    @Override
	public void onCreate() {
		super.onCreate();
        // Must run before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is in progress; the
        // builder is cancelled whenever it is pending or running.
        if(this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
                (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null &&
        		(this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
        	this.playlistBuilder.cancel();
        }
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is missing: 24 × 3,600,000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		24 /* hours */ * 3600000 /* milliseconds */);

            	Playlist playlist = null;
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                } else {
                	playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked after loading because onStartCommand can set any of
                    // these three while the load runs.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    		|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFilename, null);
                    } else if (playlist == null) {
        				Intent notLoaded = new Intent();
        				notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	
	            		// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
	            		// LOADING when the loader failed or stopped without setting one.
	            		notLoaded.putExtra(EXTRA_STATUS, status.name());
	            		notLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
	                	broadcastManager.sendBroadcast(notLoaded);
        			} else if (playlist != null) {
                    	String fileName = playlistFilename; 
                    	String playlistId = null;
                        if (playlist != null) {
                        	playlistId = playlist.id;

                            Intent broadcast = new Intent();       
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Store the current playlist.
                            currentPlaylist = playlist;
                            
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        	broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist srcPlaylist = Audio609986_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if (srcPlaylist != null) {
                	playlistId = srcPlaylist.id;

                    // Get our params from the intent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, /* defaultValue */ 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, /* defaultValue */ 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, /* defaultValue */ 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, /* defaultValue */ 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // A null filename passes this test; if saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This flag is checked only before the build; a cancel that lands during the
                    // build is caught through the builder's own state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else if (srcPlaylist != null) { 
                    	Resources resources = getResources();
                        if (resources != null) {
                        	playlistBuilder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descId);
                                String[] types = resources.getStringArray(typesId);
                                
                                // Copy the properties that the builder does not
                                // take from the source playlist.
                                playlistBuilder.artwork = srcPlaylist.artwork;
                                playlistBuilder.author = srcPlaylist.author;
                                playlistBuilder.description = srcPlaylist.description;
                                playlistBuilder.link = srcPlaylist.link;

                                // The four arrays go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, types).build(); 
                            }
                        }
                    }
                    
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                            
                        // AudioService receives the expanded playlist. It also replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intent2 = new Intent();       
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(intent2);
                        }
                        
                        // The save runs only after the expanded broadcast, so receivers see
                        // EXPANDED before SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio609986_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expand already running on the worker; the cancel intent is then still queued by
			// super and reaches the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		        if (this.playlistFile != null) {
			        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (this.playlistBuilder != null) {
		        	this.playlistBuilder.cancel();
		        }
				stopSelf();
			}
		}
       
		return super.onStartCommand(intent, flags, startId);
	}
}
