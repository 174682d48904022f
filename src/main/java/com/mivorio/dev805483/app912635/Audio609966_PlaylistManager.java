/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is kept in a volatile
 * field and also written to private shared preferences, so other components can poll progress
 * through readStatus and the isLoading, isExpanding and isSaving helpers. Loading reads a playlist
 * file, turns it down as stale when a positive maximum age is exceeded, and hands the result to
 * AudioService. Expanding rebuilds the static currentPlaylist from four resource string arrays and
 * can save the result afterwards. A cancel request is caught in onStartCommand, which marks the
 * loader or builder that is in use.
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

public class Audio609966_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

	/**
	 * Loader or saver for the request in progress; volatile because onStartCommand and onDestroy
	 * run on the main thread and set its state while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Builder for the expansion in progress, kept in a field so that a cancel request can reach it
	 * while setTracks or build is running.
	 */
	private volatile Playlist.Builder playlistExpander;
    /**
     * Set by a cancel request and never cleared in this class; it is checked after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.ERROR";
    
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance; EXPAND and
	 * SAVE read it, and a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;

    public static String getPreferencesName() {
    	return "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.";
    }
    
	/**
	 * Copied to preferences by setStatus; broadcastError and the not-loaded broadcast read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String STATUS_KEY = "STATUS";

    public Audio609966_PlaylistManager() {
        super("Audio609966_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio609966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	//0=never refresh
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable; only a usable
     * file sets FRESH and notifies AudioService. A loader that is cancelled or fails without
     * throwing leaves the status at LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	PlaylistStatus status = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
			    // Captured before the load starts, so the age is measured from when loading began.
			    long timeLoaded = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					//a positive maximum age marks older playlist files as stale
					long playlistAge = timeLoaded - playlistFile.lastModified;	//milliseconds old
					// Example: with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms
					// before the load, the age exceeds the limit and the result is STALE. A
					// negative age means a modification time in the future, and that also counts
					// as stale.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
	                playlist = playlistFile.toPlaylist(this);
		             setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
				}
			 }
			 catch (FileNotFoundException e) {
				 status = PlaylistStatus.NOT_FOUND;
			 } catch (IOException e) {
	             e.printStackTrace();
	             status = PlaylistStatus.ERROR_LOADING;
			}
			// The local status stays null unless one of the catch blocks set it, so a successful
			// or stale load is not overwritten here.
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                current = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return current;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a loader that is running is cancelled by
        // setting its state directly; an active builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isStarted() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
        	if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so pollers see activity at
            	// once.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A one-day default applies only when the extra is absent; createLoadIntent always
            	// passes 0.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	//1 day
            	if (filename == null || "".equals(filename)) {
	               	setStatus(PlaylistStatus.ERROR_LOADING);
	               	broadcastError(filename, null);
            	}
            	else {
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation takes precedence over the result, so a playlist loaded just
    				// before a cancel is dropped and currentPlaylist keeps its old value.
    				if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
		               	setStatus(PlaylistStatus.CANCELLED_LOADING);
		               	broadcastError(filename, null);
    				}
    				else if (playlist == null) {
    	                Intent broadcastedIntent = new Intent();
    	                broadcastedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    	                broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
    	                broadcastedIntent.putExtra(EXTRA_FILENAME, filename);		
    	                broadcaster.sendBroadcast(broadcastedIntent);
    				}
    				else {
    				    if (playlist != null) {
    		                Intent broadcastedIntent = new Intent();
    		                broadcastedIntent.setAction(ACTION_PLAYLIST_LOADED);
    		                broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		                // Assigned before the broadcast is sent, so receivers that call
    		                // getCurrentPlaylist get the new playlist.
    		                currentPlaylist = playlist;
    		                broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
    		                broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                broadcaster.sendBroadcast(broadcastedIntent);
    				    }
    				}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
               	setStatus(PlaylistStatus.EXPANDING);
        		Playlist current = currentPlaylist;
            	if (current == null) {
                   	setStatus(PlaylistStatus.ERROR_EXPANDING);
                   	broadcastError(null, null);
            	}
            	else {
            		Playlist playlist = null;

					// The id is captured here so that error broadcasts after building can still
					// name the playlist.
					String playlistId = current.id;
					
            		// All four ids must be supplied; with a missing extra the id is 0, and
            		// getStringArray throws Resources.NotFoundException for an id it cannot find.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns off saving; a null filename passes this check, and
                	// savePlaylist then rejects it with ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	// A cancel that arrived before building starts ends the request without
                	// touching currentPlaylist.
                	if (cancelled) {
    		           setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		           broadcastError(null, current.id);
    		           return;
                	}
                	else if (current != null) {
                    	Resources resources = getResources();
                    	if (resources != null) {
            				playlistExpander = new Playlist.Builder(current.id, current.name);
            				if (playlistExpander != null) {
                    			String[] expandedFiles = resources.getStringArray(filesResId);
                    			String[] expandedTitles = resources.getStringArray(titlesResId);
                    			String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                    			String[] expandedTypes = resources.getStringArray(trackTypesResId);
	                			// Carries the current playlist's resource ids over, so the rebuilt
	                			// playlist keeps them.
	                			playlistExpander.fileResId = current.fileResId;
	                			playlistExpander.titleResId = current.titleResId;
	                			playlistExpander.descriptionResId = current.descriptionResId;
	                			playlistExpander.typeResId = current.typeResId;
                    			Playlist.Builder expanded = playlistExpander.setTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes);
                    			playlist = expanded.build();
            				}
                    	}
                	}
                    // A cancelled builder is checked before a null result, so a cancel is reported
                    // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                       	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       	broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                       	setStatus(PlaylistStatus.ERROR_EXPANDING);
                       	broadcastError(null, playlistId);
                    }
            	    else {
                    	setStatus(PlaylistStatus.EXPANDED);
               		    // AudioService receives the expanded playlist before the broadcast and
               		    // before any save.
               		    AudioService.replacePlaylist(playlist);
                        if (playlist != null) {
                            Intent broadcastedIntent = new Intent();
                            broadcastedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastedIntent);
                        }
                       	// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                       	// ERROR_SAVING, and sends a second broadcast.
                       	if (saveAfterExpanding) {
                       		savePlaylist(playlist, filename);
                       	}
            	   }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the static playlist; if it is null or the filename is missing, the result
            	// is ERROR_SAVING and an error broadcast.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * On success it stores SAVED, broadcasts PLAYLIST_SAVED and returns; invalid arguments or an
     * IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saver, so a later cancel request sets this saver's
			// state.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
	         	setStatus(PlaylistStatus.SAVED);
	         	broadcastPlaylistSaved(filename);
	         	return;
	     	 } catch (IOException e) {
	     		e.printStackTrace();
	         }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
       	broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; broadcasts read the field, and other components
     * read the stored copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
		    SharedPreferences.Editor editor = sp.edit();
		    if (editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously, so the status is stored before setStatus returns
		        // and before the broadcast that usually follows.
		        editor.commit();
		    }
		}
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastedIntent);
    }
    
    /**
     * Sends the status field as it stands, so callers set the status first; a null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(ACTION_ERROR);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(broadcastedIntent);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
              cancelled = true;
              if (playlistFile != null) {
                 playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
              }
              if (playlistExpander != null) {
                  playlistExpander.cancel();
              }
              // Stopping leads to onDestroy, which cancels the loader and builder again unless a
              // save is in progress.
              stopSelf();
	    	}
        }
        return super.onStartCommand(intent, flags, startId);
	}


}
