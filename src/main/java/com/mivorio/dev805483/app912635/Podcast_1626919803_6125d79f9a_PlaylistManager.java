/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader when its age is within a limit and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist and four string-array
 * resources through Playlist.PlaylistBuilder, then optionally saves it. A save writes
 * currentPlaylist. Every stage is persisted to SharedPreferences, so the static status queries
 * work from other components without binding to the service.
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

public class Podcast_1626919803_6125d79f9a_PlaylistManager extends IntentService {
	
	/**
	 * Used both to build the action names and to name the preferences file that holds the status.
	 */
	private static final String PACKAGE = "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a";
	
    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Extra keys use a prefix without the class suffix that the action names carry, so senders and
     * receivers must use these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";    
    
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Each load or save replaces this loader, and each expand replaces the builder below, so the
     * main thread can cancel whichever one is running.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance for as long as the process lives; expand
     * reads it as its source and save writes it.
     */
    private static Playlist currentPlaylist;
    
    
    /**
     * The file name must be non-empty, or the load ends in ERROR_LOADING. The intent is meant for
     * startService.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD,  null, context, Podcast_1626919803_6125d79f9a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // This requests that the playlist be reloaded regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Podcast_1626919803_6125d79f9a_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Podcast_1626919803_6125d79f9a_PlaylistManager");
    }    
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // When the service stops, an active load is marked cancelled, but not while the status is
        // SAVING, so a running write is not flagged.
        if((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;               
                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null){
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name gives ERROR_LOADING, and the error broadcast then
                // carries no file name extra.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns, through the flag, the loader
                    // or a builder left over from an earlier expand, and it wins over any playlist
                    // that was read.
                    if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(PLAYLIST_LOADED_ACTION);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, fileName);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was returned, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot change the
                // source partway through the build.
                final Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.playlistId;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, such as the default 0,
                    // and that exception is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	            
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name still passes this test, so savePlaylist later receives
                    // null and reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        playlist = null;
                        return;
                    } else if(sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The builder starts from the source playlist's id, name and arrays,
                            // then receives the resource arrays through setArrays; how the two
                            // sets are combined is up to the builder.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.sourceName);
                            if(expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.fileNames = sourcePlaylist.fileNames;
                                expander.titles = sourcePlaylist.titles;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.trackTypes = sourcePlaylist.trackTypes;
                                playlist = expander.setArrays(fileNames, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A builder cancelled from the main thread during build gives
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if(expander == null || !expander.isCancelled()) {
                        if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.notifyPlaylistExpanded(playlist);
                            if(playlist != null) {
                                final Intent messageIntent = new Intent();
                                messageIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(messageIntent);    
                            }
                            // Status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, after the expanded broadcast has already gone out.
                            if(shouldSave) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null or the name is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or finished right after open. Example: modified two hours ago with the default limit gives
     * age 7,200,000 ms, which is at most 86,400,000, so the file is read and marked FRESH. A
     * modification time in the future gives a negative age, which is STALE unless maxAge is 0 or
     * less.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(fileLoader != null) {
	        try {
	            // Taken before open, so the time spent opening does not count toward the file's
	            // age.
	            final long current = System.currentTimeMillis();
	            fileLoader.open(this, fileName);
	            // Skips the read if a cancel arrived while the file was being opened.
	            if(!fileLoader.isCancelled() && !fileLoader.isFinished()) {
		            final long age = current - fileLoader.lastModified;
		            if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
			            playlist = fileLoader.read(this);
			            setStatus(PlaylistStatus.FRESH);
			            AudioService.notifyPlaylistLoaded(playlist);
		            } else {
		                setStatus(PlaylistStatus.STALE);
		            }
	            }
	        } catch(FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch(IOException ioException) {
	            ioException.printStackTrace();          
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    /**
     * Writes through a new loader that wraps the playlist. Success gives SAVED and a saved
     * broadcast. A null playlist, a missing name or an IOException gives ERROR_SAVING and an error
     * broadcast with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            boolean writeSucceeded = false;
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if(fileLoader != null) {
	            try {
	                fileLoader.write(this, fileName);
	                writeSucceeded = true;
	            } catch(IOException ioException) {
	                ioException.printStackTrace();          
	            }
            } else {
            	return;
            }
            if(writeSucceeded) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    
    private void setStatus(final PlaylistStatus newStatus) {
        // The field and the stored copy are updated together, so broadcasts and the static queries
        // report the same stage.
        status = newStatus;
        putStatus(STATUS_KEY, status);
    }
    
    
    /**
     * Reads the persisted value, so it reports the last recorded stage even after the service is
     * destroyed, and UNKNOWN if none was ever stored. putStatus stores name(), so valueOf maps it
     * back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null && settings.contains(STATUS_KEY)) {
            returnValue = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }
    
    
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }       
    }
    
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);    
    }

    
    /**
     * Callers set the status first, so the status extra tells receivers which kind of failure or
     * cancel happened.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent); 
    }
    
    
    /**
     * Every action and broadcast name starts with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Replacing this changes the source of the next expand and the playlist written by the next
     * save.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }
    
    
    /**
     * These queries reflect the last persisted stage, which stays as it is if the process ends in
     * the middle of that stage.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
}
