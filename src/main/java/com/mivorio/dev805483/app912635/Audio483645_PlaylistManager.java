/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast whose actions and extras are built from the
 * constants below. Every step goes through setStatus, which also writes the status name to private
 * shared preferences, so the static readStatus helpers can report progress from any component
 * without binding to the service. A loaded or expanded playlist is kept in a static field, and an
 * expand works on that field, so it needs a playlist set by an earlier load or by
 * setCurrentPlaylist. A cancel request is handled in onStartCommand on the main thread, which
 * flags the loader or builder while the worker may still be using it.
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

public class Audio483645_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
	 * constructor's UNKNOWN is not persisted until the first setStatus call.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Only created by an expand request; onStartCommand and onDestroy cancel it if it is still
	 * started or running.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	// the current loaded playlist
	private static Playlist currentPlaylist;
	// if the process is cancelled, set this to true
	private volatile boolean cancelled;
	
	/**
	 * readStatus opens the same preferences name, so the static status checks only work while both
	 * sides use this constant.
	 */
	private final static String PLAYLIST_MANAGER_PREFS_GROUP = "com.mivorio.dev805483.app912635.Audio483645.PlaylistManager";
    private final static String PLAYLIST_PREFS_STATUS_KEY = "STATUS";

	public Audio483645_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio483645_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Sets max age to 0, which loadPlaylist treats as no age limit, so a file of any age is
     * accepted; the one-day default applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483645_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns the parsed playlist only when the loader finished without cancel or error and the
	 * file is young enough; otherwise returns null and leaves the reason in status, such as STALE,
	 * NOT_FOUND or ERROR_LOADING, which the caller copies into its not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				// load the playlist file
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasError()) {
					// age of the loaded playlist file
					long fileAge = now - this.playlistFile.timestamp;
					// A limit of 0 or less skips the age check; otherwise the age must lie in [0,
					// limit]. With the default of 86,400,000 ms, a file stamped two hours ago
					// (7,200,000 ms) passes, while one stamped 25 hours ago, or later than now, is
					// STALE.
					if (maxAgeMilliseconds <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliseconds) { 
						Playlist playlist = this.playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist or broadcasts it.
                        AudioService.playlistLoaded(playlist);

						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before creating a loader, reporting
	 * ERROR_SAVING in an error broadcast; a successful save broadcasts the filename so listeners
	 * know which file was written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null)
			return;
		try {
			this.playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before it is persisted, and broadcastError reads the field afterwards, so
	 * each error broadcast carries the status set just before it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PLAYLIST_PREFS_STATUS_KEY, this.status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
    	this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so once setStatus returns, a readStatus call in another
	 * component already sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_GROUP, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved; otherwise the stored name is mapped back
	 * through valueOf, so a stored name must match an existing PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_GROUP, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_PREFS_STATUS_KEY)) {
				String statusString = prefs.getString(PLAYLIST_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

    /**
     * Public so receivers can build intent filters; the action strings below are all built from
     * it, and onHandleIntent tells requests apart only by these strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the instance field, so they work from any
     * component, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Sent through the local broadcast manager, so only receivers in this app's process get them.
     */
    private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // extras use a prefix without the "Audio483645." part
    private final static String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays an expand request reads; an absent extra becomes 0.
     */
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    @Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left untouched while the status is SAVING; the builder is cancelled whenever
	 * it is still started or running.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
	        if (this.playlistFile != null) {
	        	if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
	        		this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
	        	}
	        }
		}
        if (this.playlistBuilder != null) {
        	if (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning()) {
        		this.playlistBuilder.cancel(); 
        	}
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			// Persisted first so isLoadingOrExpanding reports true for the whole load.
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Falls back to the one-day MAX_FILE_AGE_MILLISECS when the extra is missing.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISECS);
    			
    			Playlist playlist = null;
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else {
    				// After loading, any cancel flag wins over the result: the service flag, the
    				// loader state or the builder, each of which onStartCommand can set while the
    				// load runs.
    				playlist = loadPlaylist(filename, maxAgeMillis);
    	            
    	            // if cancelled, leave now
    	            if (cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
    	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    			broadcastError(filename, null);
    	            }
    	            else {
    	            	// send broadcast
    					if (playlist != null) {
    	                    if (playlist != null) {
    	                        // send broadcast
    	                        Intent broadcastIntent = new Intent();
    	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                        
    	                        // Stored before the broadcast so a receiver that calls
    	                        // getCurrentPlaylist gets this playlist.
    	                        currentPlaylist = playlist;
    	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                		this.broadcastManager.sendBroadcast(broadcastIntent);
    	                	}
    					}
    					else {
    	                    Intent broadcastIntent = new Intent();
    	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                    
    	                    // The status is the reason left by loadPlaylist, for example STALE or
    	                    // NOT_FOUND.
    	                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	            		this.broadcastManager.sendBroadcast(broadcastIntent);
    					}
    	            }
    			}
            }
            else if (ACTION_EXPAND.equals(action)) {
        		// Rebuilds the stored playlist with the items from four string-array resources,
        		// keeping its id, title and image names.
        		setStatus(PlaylistStatus.EXPANDING);
    			// get current playlist
    			Playlist playlist = null;
    			String playlistId = null;
    			String filename = null;
    			boolean saveAfterExpanding = false;
    			// if there is a playlist
    			if (Audio483645_PlaylistManager.this.currentPlaylist != null) {
                    // Kept separately so later error broadcasts can still name the playlist when
                    // no expanded playlist is built.
                    playlistId = Audio483645_PlaylistManager.this.currentPlaylist.id;
    				// get resource ids of playlist files
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes this check, so the save flag is still read and
        			// savePlaylist then reports ERROR_SAVING.
        			if (!"".equals(filename)) {
            			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			}
        			// if cancelled, leave now
    	            if (cancelled) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			broadcastError(null, Audio483645_PlaylistManager.this.currentPlaylist.id);
    	    			return;
    	            }
    	            else if (Audio483645_PlaylistManager.this.currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// set up builder
                            this.playlistBuilder = new Playlist.PlaylistBuilder(Audio483645_PlaylistManager.this.currentPlaylist.id, Audio483645_PlaylistManager.this.currentPlaylist.title);
							if (this.playlistBuilder != null) {
								// read the item arrays from the resources
								String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry over the properties of the current playlist
                                this.playlistBuilder.iconName = Audio483645_PlaylistManager.this.currentPlaylist.iconName;
                                this.playlistBuilder.backgroundName = Audio483645_PlaylistManager.this.currentPlaylist.backgroundName;
                                this.playlistBuilder.headerImageName = Audio483645_PlaylistManager.this.currentPlaylist.headerImageName;
                                this.playlistBuilder.thumbnailName = Audio483645_PlaylistManager.this.currentPlaylist.thumbnailName;

				    			// expand the playlist to include all items defined in the arrays
								playlist = this.playlistBuilder.addItems(files, titles, descriptions, trackTypes).build();
							}
						}
    	            }
        			// if cancelled, leave now
    	            if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			broadcastError(null, playlistId);
    	            }
    	            else {
    	            	// send broadcast
    					if (playlist != null) {
    						// EXPANDED is persisted first; when saveAfterExpanding is set,
    						// savePlaylist then moves the status on to SAVING and then SAVED or
    						// ERROR_SAVING.
    						setStatus(PlaylistStatus.EXPANDED);

                            // Called before currentPlaylist is replaced below, and it receives
                            // the expanded playlist.
                            AudioService.playlistExpanded(playlist);

    						if (playlist != null) {
    	                        // send broadcast
    	                        Intent broadcastIntent = new Intent();
    	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                        
    	                        currentPlaylist = playlist;
    	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                		this.broadcastManager.sendBroadcast(broadcastIntent);
    	                	}
                            // save the expanded playlist
                            if (saveAfterExpanding) {
                            	// Saves the playlist just broadcast, under the filename from the
                            	// request.
                            	savePlaylist(playlist, filename);
                            }
    					}
    					else {
    	        			// Reached when no resources or no builder were available, so no
    	        			// expanded playlist exists.
    	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        			broadcastError(null, playlistId);
    					}
                	}
	            }
    			else {
    				// With no current playlist there is no id to report, so both error extras are
    				// left out.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current; if none was loaded, expanded or set,
            	// savePlaylist reports ERROR_SAVING.
            	Playlist playlist = Audio483645_PlaylistManager.this.currentPlaylist;
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker sees the flag at its next check after loading or before
                // building.
                this.cancelled = true;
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

	// number of milliseconds in a day
	private static long MAX_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
