/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * outcome by local broadcast and storing a status enum in shared preferences. Callers send LOAD,
 * EXPAND, SAVE or CANCEL intents, and onHandleIntent dispatches them to loadPlaylist, the inline
 * expand steps or savePlaylist. Expand and save both start from the static current playlist, which
 * a successful load or expand sets just before its broadcast. CANCEL is acted on in onStartCommand
 * on the main thread: it sets a volatile flag and marks the active loader or expander cancelled,
 * and the worker thread checks these after its blocking steps. setStatus writes each status to the
 * instance field that broadcasts report and to preferences that the static getStatus queries read.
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

public class Audio609996_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate; every send method uses it, so broadcasts depend on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled; 
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so cancel and onDestroy act on
	 * whichever read or write began last.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	/**
	 * The broadcast methods put this field's name into STATUS_EXTRA, so it must be set before they
	 * are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist stays available after the IntentService instance stops once its
	 * queue is empty, and across later instances.
	 */
	private static Playlist currentPlaylist;
    
    public Audio609996_PlaylistManager() {
        super("Audio609996_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
     * timestamp. Without this extra, the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_ACTION, null, context, Audio609996_PlaylistManager.class);
    	intent.putExtra(FILENAME_EXTRA, filename);
    	intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	return intent;
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
        	String action = intent.getAction();
        	if (CANCEL_ACTION.equals(action)) {
        		cancelled = true;
        		if (playlistFile != null) {
        			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel(); 
        		}
        		stopSelf();
        	}
        }
    	// CANCEL intents are still passed on and queued; onHandleIntent ignores them.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.";
    }
    
    /**
     * Strips the trailing dot from the prefix, so "…PlaylistManager." becomes "…PlaylistManager".
     * getStatus and saveStatus share this preferences file.
     */
    private static final String PREFERENCES_FILE_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
    private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Added to every outgoing broadcast. A receiver's IntentFilter matches only if it lists every
     * category the intent carries, so it must include this one.
     */
    private static final String XLBROADCAST_CATEGORY = "android.intent.category.DEFAULT"; 
    // Extra keys do not carry the audio id in their prefix
    private static final String FILENAME_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(FILENAME_EXTRA);
            	// Defaults to one day when the extra is absent. createLoadIntent puts 0 here
            	// instead.
            	long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty name skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !EMPTY_STRING.equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
	                if (!cancelled) {
	                	// Cancellation is checked on the service flag and on the loader's and
	                	// expander's own state. Either one turns a read result into
	                	// CANCELLED_LOADING, even though loadPlaylist may already have set FRESH
	                	// and notified AudioService.
	                	if ((playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
	                		if (playlist != null) {
	                			sendPlaylistLoadedBroadcast(filename, playlist);
	                		} else {
	                			// Here the status already holds the outcome loadPlaylist recorded,
	                			// such as STALE, NOT_FOUND or ERROR_LOADING, and that status is
	                			// sent in STATUS_EXTRA.
	                			sendPlaylistNotLoadedBroadcast(filename);
	                		}
	                	} else {
	                		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                		sendErrorBroadcast(filename, null);
	                	}
	                } else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
		                sendErrorBroadcast(filename, null);
	            	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs a current playlist. Without one, the request ends with
            	// ERROR_EXPANDING and an error broadcast that carries no ids.
            	Playlist playlistToExpand = getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	if (playlistToExpand != null) {
            		String playlistId = playlistToExpand.id;
            		int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, NO_INTENT_RESOURCE_ID);
            		int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, NO_INTENT_RESOURCE_ID);
            		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, NO_INTENT_RESOURCE_ID);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, NO_INTENT_RESOURCE_ID);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
            		// A null filename passes this test. If saving is requested, savePlaylist then
            		// rejects it and reports ERROR_SAVING.
            		boolean saveAfterExpanding = (!EMPTY_STRING.equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
            		if (cancelled) {  //cancelled just a moment before it expands
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendErrorBroadcast(null, playlistToExpand.id);
                		return;
            		} else if (playlistToExpand != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				// The expander starts from the source's id and title, copies its url,
            				// type, path and source directory, then adds tracks from four parallel
            				// string arrays.
            				playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            				if (playlistExpander != null) {
            					String[] files = resources.getStringArray(filesResId);
            					String[] titles = resources.getStringArray(titlesResId);
            					String[] descriptions = resources.getStringArray(descriptionsResId); 
            					String[] trackTypes = resources.getStringArray(trackTypesResId);
            					playlistExpander.url = playlistToExpand.url;
            					playlistExpander.type = playlistToExpand.type;
            					playlistExpander.filePath = playlistToExpand.filePath;
            					playlistExpander.sourceDir = playlistToExpand.sourceDir;
            					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            				}
            			}
            		}
             		// A cancel seen on the expander takes precedence over a result that was
             		// already built.
             		if (playlistExpander != null && playlistExpander.isCancelled()) {
             			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendErrorBroadcast(null, playlistId);
            		} else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
                		// onPlaylistExpanded receives the expanded playlist, which the broadcast
                		// carries too.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
            			// The broadcast also replaces the current playlist with the expanded one.
            			sendPlaylistExpandedBroadcast(playlistId, expandedPlaylist);
            			// Saving runs after the expanded broadcast, so listeners see EXPANDED
            			// before SAVING and SAVED.
            			if (saveAfterExpanding) {
            				savePlaylist(expandedPlaylist, filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			sendErrorBroadcast(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
            	}
            } else if (SAVE_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the static playlist holds. A null playlist or filename ends in
            	// ERROR_SAVING.
            	Playlist playlistToSave = getCurrentPlaylist();
            	String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
            	savePlaylist(playlistToSave, saveFilename);
            } else if (CANCEL_ACTION.equals(action)) {
                ; // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * A local status records failure outcomes and is applied once at the end, while success sets
     * FRESH directly. Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
     * 1000 and the file is read. A future timestamp gives a negative age and results in STALE.
     */
    private Playlist loadPlaylist(String inputFile, long maxAge) {
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader(); 
		// Shadows the status field. The field changes only through setStatus.
		PlaylistStatus status = null;
		if (playlistFile != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, inputFile);
				// If open leaves the loader cancelled, no status is set here; a failed open is
				// recorded as ERROR_LOADING. Either way null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// && binds tighter than ||, so this reads as maxAge <= 0, or age within
					// 0..maxAge.
					if (maxAge <= 0 || age >= 0l && age <= maxAge) {
						loadedPlaylist = playlistFile.readPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						status = PlaylistStatus.STALE;
					}
				} else if (playlistFile.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ie) {
				ie.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Bad arguments and write exceptions both lead to ERROR_SAVING plus an error broadcast. A
	 * successful write sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean successful = false;
		if (playlist != null && filename != null && !EMPTY_STRING.equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means a cancel or onDestroy now targets this writer.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					successful = true;
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		if (!successful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
    
    private void setStatus(PlaylistStatus newStatus) {
    	// The field feeds this instance's broadcasts, while the preference lets other components
    	// read the status through getStatus.
    	status = newStatus;
    	saveStatus(STATUS_PREFERENCE, newStatus);
    }
    
    /**
     * Reads only preferences, so it works without a running service. It returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
    	if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
    		status = Enum.valueOf(PlaylistStatus.class, preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as loading.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as saving, because expansion may end with a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    		    // commit writes synchronously, so a getStatus call made right afterwards reads the
    		    // new value.
    		    editor.commit();
    		}
    	}
    }
    
    private void sendPlaylistSavedBroadcast(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_SAVED);
    	intent.addCategory(XLBROADCAST_CATEGORY);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);    
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_LOADED);
    	intent.addCategory(XLBROADCAST_CATEGORY);
    	if (playlist != null) {
    		// The playlist is stored before sending, so a receiver that calls getCurrentPlaylist
    		// sees the newly loaded one.
    		setCurrentPlaylist(playlist);
    	}
    	intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcaster.sendBroadcast(intent);    
    }
    
    private void sendPlaylistNotLoadedBroadcast(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_NOT_LOADED);
    	intent.addCategory(XLBROADCAST_CATEGORY);
    	// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    	intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);    
    }
    
    private void sendPlaylistExpandedBroadcast(String oldPlaylistId, Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_EXPANDED);
    	intent.addCategory(XLBROADCAST_CATEGORY);
    	if (playlist != null) {
    		setCurrentPlaylist(playlist);
    	}
        // The id sent comes from the expanded playlist, not from the oldPlaylistId argument.
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcaster.sendBroadcast(intent);    
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ERROR);
    	intent.addCategory(XLBROADCAST_CATEGORY);
    	// The status name is always sent. Filename and id are added only when they are non-null.
    	intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
        	intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);    
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any queued intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
   		// A loader is left alone while SAVING, so a write in progress can finish. Otherwise, a
   		// loader that is reading or writing is marked cancelled.
   		if (status != PlaylistStatus.SAVING) {
	   		if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
   		}
		if (playlistExpander != null) {
			// Only an expander that has started or is running is cancelled.
			if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
   		super.onDestroy();
    }
    
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String EMPTY_STRING = "";
    // one day
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * Default resource id used when an EXPAND intent lacks one of the resource extras.
     */
    private static final int NO_INTENT_RESOURCE_ID = 0;

	// The names Audio609996 uses for the methods above.
	static Intent newLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
}
