/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers. The last loaded or expanded playlist is kept in a
 * static field: load fills it, expand reads and replaces it, and save writes it to a file. A
 * cancel intent is caught in onStartCommand on the main thread, ahead of the queue, and flags the
 * loader and builder that the worker thread is using.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE are queued and handled in arrival order,
 * while ACTION_CANCEL takes effect at once in onStartCommand.
 */
public class Audio483608_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483608.PlaylistManager";
    /**
     * Key under which the status enum name is stored in the PREFS_NAME preferences.
     */
    private static final String PREF_STATUS = "STATUS";
		
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Outgoing local broadcasts are each sent with CATEGORY_DEFAULT and carry FILENAME,
     * PLAYLIST_ID or STATUS extras depending on the outcome.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
    								ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
    								ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
    								ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
    								ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
    public static final String BROADCAST_ACTION_ERROR =
    								ACTION_PREFIX + "broadcast.ERROR";
        
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String STATUS = EXTRA_PREFIX + "STATUS";
        
    /**
     * Resource ids of the string arrays holding the tracks to append during an expand; each
     * defaults to 0 when the extra is absent.
     */
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Age limit for a load: zero or less accepts a file of any age, and when the extra is absent
     * onHandleIntent uses 24 hours.
     */
    public static final String MAX_AGE_MILLISECS =
				EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    public static final String SAVE_AFTER_EXPANDING =
				EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager mBroadcastMgr;    
    /**
     * Volatile because these are set on the worker thread and read from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistLoader mLoader;
    private volatile PlaylistBuilder mExpander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean mCancelled;
    /**
     * Static so the playlist outlives the service instance; getLoadedPlaylist and
     * setLoadedPlaylist share it with callers in the package.
     */
    private static Playlist sLoadedPlaylist;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Initializes an IntentService with a default name.
	 */
	public Audio483608_PlaylistManager() {
		super(Audio483608_PlaylistManager.class.getSimpleName());				
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio483608_PlaylistManager.class);

        ret.putExtra(FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a load built here reads the file however
        // old it is.
        ret.putExtra(MAX_AGE_MILLISECS, 0L);
        
        return ret;
	}
	
	/**
	 * Returns the playlist only when the file opens without error or cancel and is young enough.
	 * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged when the loader reports cancel or error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist ret = null;
		
		mLoader = new PlaylistLoader();	
		if (mLoader != null) {								
			try {
				// The time is taken before open, so the age is measured from the start of the
				// request.
				long currentTimeMillis = System.currentTimeMillis();
				mLoader.open(this, filename);
				if (! mLoader.isCancelled() && ! mLoader.hasError()) {
					// Age is now minus the loader's timestamp. With maxAgeMS 86,400,000, a file
					// stamped one hour ago gives 3,600,000 and is read, while a timestamp in the
					// future gives a negative age and counts as stale.
					long modMS = currentTimeMillis - mLoader.timestamp;
					if (maxAgeMS <= 0 || (modMS >= 0 && modMS <= maxAgeMS)) {
					    ret = mLoader.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    // AudioService is notified here, before onHandleIntent stores the result
					    // in sLoadedPlaylist and broadcasts it.
					    AudioService.onPlaylistLoaded(ret);
					 }
					else { // Stale
						setStatus(PlaylistStatus.STALE);					
					}
				}				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);						
			}			
		}
		
		return ret;
	}	
	
	/**
	 * Reads the status last written by setStatus, from any component with a context. An absent key
	 * yields UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not an
	 * enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}			
		
		return ret;
	}	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		sLoadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename when it is not null. Success ends in SAVED plus a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;
		
		if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        		
			// Assigning mLoader makes the save visible to onDestroy, which leaves the loader alone
			// while the status is SAVING.
			mLoader = new PlaylistLoader(playlist);	
			if (mLoader != null) {								
				try {
					mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    failed = false;
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		}

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);            
        }
	}	
	
	/**
	 * Keeps the field for broadcasts sent by this instance and persists the value for readStatus.
	 * Because commit writes synchronously, the value is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {  
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        mBroadcastMgr.sendBroadcast(intent);
	}	
	
	private void saveStatus(String id, PlaylistStatus playlistStatus) {		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();				
			if (editor != null) {				
				editor.putString(id, playlistStatus.name());
				editor.commit();
			}
		}	
	}

    /**
     * The STATUS extra is the current mStatus, so callers set the failure status first; a null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);        	
        }
        if (playlistId != null) {
        	intent.putExtra(PLAYLIST_ID, playlistId);
        }       
        mBroadcastMgr.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return sLoadedPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last state written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastMgr = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, whereas a pending or
		// running expander is cancelled whatever the status.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
				mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();    
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	final String filename = intent.getStringExtra(FILENAME);
		        // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the intent
		        // has no MAX_AGE_MILLISECS extra.
		        long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
		        
		        if (filename != null && ! "".equals(filename)) {
		            Playlist playlist = loadPlaylist(filename, maxAge);
	
		            // Cancellation is checked before the result, so a cancel that arrives after
		            // the file was read still reports CANCELLED_LOADING and the playlist is
		            // dropped.
		            if (mCancelled || (mLoader != null && mLoader.isCancelled()) ||
            					      (mExpander != null && mExpander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }		            	
		            else if (playlist != null) {
	                	if (playlist != null) {
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static field is set before sending, so a receiver can fetch the
	                        // playlist through getLoadedPlaylist.
	                        sLoadedPlaylist = playlist;
	                        broadcast.putExtra(FILENAME, filename);
	                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
	                        mBroadcastMgr.sendBroadcast(broadcast);	                		
	                	}
	                	return;
		            } else {
		            	Intent broadcast = new Intent();
		            	broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
		            	// ERROR_LOADING, or LOADING when the loader reported an error without
		            	// throwing.
		            	broadcast.putExtra(STATUS, mStatus.name());
		            	broadcast.putExtra(FILENAME, filename);
		            	mBroadcastMgr.sendBroadcast(broadcast);
		                return;		            	
		            }
		        } else { // Filename is null or empty                
		             setStatus(PlaylistStatus.ERROR_LOADING);	            
		             broadcastError(filename, null);		             
		        }	
		    } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
		        String playlistId = null;
		        Playlist playlist = null;
	        					
				// Expanding builds on the playlist that a previous load or expand left in the
				// static field; without one, the request fails with ERROR_EXPANDING and no id.
				Playlist base = sLoadedPlaylist; 
				if (base != null) {
					playlistId = base.id;
			        int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			        int descrsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			        int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);				
					final String filename = intent.getStringExtra(FILENAME);
			        // A null filename passes this test, so with SAVE_AFTER_EXPANDING set it
			        // reaches savePlaylist, which then reports ERROR_SAVING.
			        boolean save = ! "".equals(filename) &&
			        			   intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);  
					
		            if (mCancelled) {
		            	playlist = null;
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, base.id);
		            	return;
		            }		            	
					else if (base != null) {
						Resources res = getResources();
				        if (res != null) {	     
				        	mExpander = new PlaylistBuilder(base.id, base.title);
							if (mExpander != null) {									
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrsResId);
								String[] types = res.getStringArray(typesResId);
								// Copying index, repeat, shuffle and position from the base
								// carries the playback state over into the expanded playlist.
								PlaylistBuilder builder = mExpander;
								builder.currentIndex = base.currentIndex;
								builder.repeatMode = base.repeatMode;
								builder.shuffleMode = base.shuffleMode;
								builder.position = base.position;
						        playlist = builder.
						        				addTracks(files, titles, descriptions, types).
						        					build();
							}
				        }
					}
		            // A cancel that lands while the builder runs discards the built playlist and
		            // reports CANCELLED_EXPANDING.
		            if (mExpander != null && mExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);		            	
		            	return;
		            }		            	
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		            	// Receives the expanded playlist; sLoadedPlaylist is switched to it just
		            	// below.
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	if (playlist != null) {
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		sLoadedPlaylist = playlist;
		            		broadcast.putExtra(PLAYLIST_ID, playlist.id);
		            		mBroadcastMgr.sendBroadcast(broadcast);
		            	}	            	
			        	// Saving happens after the expanded broadcast, so receivers get that first
			        	// and a separate saved or error broadcast afterwards.
			        	if (save) {
			        		savePlaylist(playlist, filename);
				        } 			        					
					} else {						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}		    	
		    } else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist sets SAVING again and saves the shared static playlist, whichever
		    	// one the last load or expand stored there.
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	final String filename = intent.getStringExtra(FILENAME);
		    	savePlaylist(sLoadedPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand.
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction(); 
		    // Runs on the main thread before the intent joins the queue, so a cancel can reach
		    // work that onHandleIntent is running now.
		    if (ACTION_CANCEL.equals(action)) {
		    	mCancelled = true;
				if (mLoader != null) {
					mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any pending or running loader
				// and expander.
				stopSelf();
		    }
		}
		
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
