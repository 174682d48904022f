/*
 * Runs playlist jobs on a worker thread: it loads a playlist from a file, expands the last
 * playlist from string-array resources, and saves it to a file. Each step sets a status. The
 * status goes into a volatile field and into shared preferences, so other components can poll it
 * through the static readStatus helpers. Results are sent as local broadcasts carrying a filename,
 * playlist id or status. The latest loaded or expanded playlist is kept in a static field, which
 * EXPAND and SAVE then read. A CANCEL intent is handled at once in onStartCommand, which stops the
 * current loader or builder.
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

public class Podcast_1626919781_743f34770d_PlaylistManager extends IntentService {
    /**
     * The EXPAND, SAVE and CANCEL action strings are this prefix spelled out in full, while the
     * extras use a shorter prefix.
     */
    private static final String MODULE_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.";
    private static final String ACTION_LOAD = MODULE_PREFIX + "action.LOAD";

    private LocalBroadcastManager broadcastManager;
    /**
     * This is volatile because onHandleIntent writes it on the worker thread while onStartCommand
     * and onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current builder and loader are kept so that a cancel from the main thread can reach the
     * running job. Each job replaces them, and nothing clears them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by CANCEL and never reset, so every later job in this service instance is treated as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances for as long as the process lives.
     */
    private static Playlist lastPlaylist;

    public Podcast_1626919781_743f34770d_PlaylistManager() {
        super("Podcast_1626919781_743f34770d_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0.
     * An intent without this extra gets 86,400,000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919781_743f34770d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when it is stale, missing, unreadable or not built. The
     * reason is recorded through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A playlist is built only when the loader is neither cancelled nor finished.
                // Otherwise the method returns null and the status stays at LOADING.
                if (!loader.isCancelled() && !loader.isFinished()) {
                    // See how old the playlist is
                    long loadedAge = currentTime - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds the limit and the status is STALE. A timestamp later than
                    // now gives a negative age, which also counts as STALE.
                    if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // On success the playlist is also handed to AudioService as the current
                        // playlist.
                        AudioService.setCurrentPlaylist(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * This file name must match the one in saveStatus. valueOf throws if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctw.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // An absent key leaves the result at UNKNOWN.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return MODULE_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast, as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy are kept in step, so the static readers see the same status as
     * this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        // Local broadcasts reach receivers in this process only.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the job goes on.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) 
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) 
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

    static boolean isExpanding(ContextWrapper ctw) {
        PlaylistStatus currentStatus = readStatus(ctw);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctw) {
        PlaylistStatus currentStatus = readStatus(ctw);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }    

    static boolean isSaving(ContextWrapper ctw) {
        PlaylistStatus currentStatus = readStatus(ctw);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }    

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A running load is marked cancelled when the service is destroyed. While the status is
	    // SAVING the loader is left alone, and any running builder is cancelled.
	    if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving()))
	        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    if (expander != null && (expander.isRunning() || expander.isStarted())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // onHandleIntent works through intents one at a time on the worker thread, so a queued
	    // CANCEL would be seen only after the current job. Handling it here, on the main thread,
	    // reaches the running job at once.
	    if (intent != null) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;
	            if (loader != null)
	                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	            if (expander != null)
	                expander.cancel();
	            stopSelf();
	        }
	    }
	    
	    // CANCEL is still passed on and queued, but the CANCEL branch in onHandleIntent does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    // LOADING is stored before the filename is checked, so pollers see the job start
			    // even if it fails at once.
			    setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
			    long maxAgeMillis = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
				    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Loading counts as a success only when there is no cancel request and neither
                    // the loader nor the builder has been cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && 
                            (expander  == null || !expander.isCancelled())) {
                        // The playlist has been loaded
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver
                                // calling getLastPlaylist gets this one.
                                Podcast_1626919781_743f34770d_PlaylistManager.setLastPlaylist(playlist);
                                loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                                loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                                broadcastManager.sendBroadcast(loadIntent);                
                            }
                        } else {
                            // Could not load the playlist
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra gives the reason set by loadPlaylist, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // The loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
				} else { 
				    // A missing or empty filename is reported as ERROR_LOADING, with a null
				    // filename in the error broadcast.
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename,null);
				}                
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.EXPAND".equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // EXPAND works on a snapshot of the last loaded playlist, so it needs a LOAD first
			    // in the same process.
			    final Playlist unexpanded = lastPlaylist;
			    if (unexpanded != null) {
			        String playlistId = unexpanded.playlistId;
    			    // A missing extra gives resource id 0, and getStringArray then fails for that
    			    // id.
    			    int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
    			    int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
    			    int descriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			    int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			    String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
    			    // A null filename passes the empty-string test, so with the flag set
    			    // savePlaylist runs and reports ERROR_SAVING.
    			    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			    Playlist expanded = null;
                    // A cancel received earlier in this instance stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.playlistId);
                        return;
                    } else { 
        			    if (unexpanded != null) {
    			            Resources res = getResources();
    			            if (res != null) {
    	                        expander = new Playlist.PlaylistBuilder(unexpanded.playlistId, unexpanded.title);
    	                        if (expander != null) {
    	                            String[] files = res.getStringArray(filesResId);
    	                            String[] titles = res.getStringArray(titlesResId);
    	                            String[] descriptions = res.getStringArray(descriptionsResId);
    	                            String[] trackTypes = res.getStringArray(trackTypesResId);
    	                            Playlist.PlaylistBuilder builder = expander;
    	                            // Folder, tag, prefix and extension are copied so that the
    	                            // expanded playlist keeps the original's file layout settings.
    	                            builder.folder = unexpanded.folder;
    	                            builder.tag = unexpanded.tag;
    	                            builder.prefix = unexpanded.prefix;
    	                            builder.extension = unexpanded.extension;
    	                            expanded = builder.withEntries(files, titles, 
                                            descriptions, trackTypes).build();
    	                        }
    	                    }
    			        }
                    }
		            // A builder cancelled during the build is reported as CANCELLED_EXPANDING,
		            // even if build returned a playlist.
		            if (expander != null && expander.isCancelled()) {
		                // The expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
		            } else if (expanded != null) {
    			        setStatus(PlaylistStatus.EXPANDED);
    			        // The expanded playlist goes to AudioService before the broadcast.
    			        AudioService.setExpandedPlaylist(expanded);
    		            if (expanded != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced by the expanded playlist, so a later SAVE
                            // writes the expanded version.
                            Podcast_1626919781_743f34770d_PlaylistManager.setLastPlaylist(expanded);
                            expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                            broadcastManager.sendBroadcast(expandIntent);                
                        }
                        // Saving happens after the EXPANDED broadcast and sets its own SAVING,
                        // then SAVED or ERROR_SAVING, status.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
		            } else { 
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null,playlistId);
		            }
			    } else { 
			        // With no earlier playlist, the error broadcast carries neither a filename nor
			        // a playlist id.
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null,null);
			    }                
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist was last loaded or expanded. savePlaylist sets
                // SAVING again and reports a null playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.CANCEL".equals(action)) {
			    // handled in onStartCommand
			}
		}
	}
}
