/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued Intent at a time, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the action to loadPlaylist, the inline expansion code, or
 * savePlaylist. Each step records a PlaylistStatus both in the volatile field and in a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving helpers can query it
 * without a service instance. The static currentPlaylist carries a loaded playlist into a later
 * expand or save. A CANCEL Intent is acted on in onStartCommand, on the main thread, by flagging
 * and cancelling the active loader or expander.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistExpander;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483611_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file that holds the last status under the key
     * "STATUS"; readStatus and saveStatus must use the same name.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE =
        "com.mivorio.dev805483.app912635.Audio483611.PlaylistManager";
	private static final String ACTION_PREFIX =
			"com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.";

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * The full extra keys below are private, so receivers outside this class can read extras only
	 * by rebuilding keys from this public prefix.
	 */
	public static final String EXTRA_PREFIX =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	/**
	 * Set in onCreate, which IntentService runs before any Intent reaches onHandleIntent, so the
	 * broadcast helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy read it from the
     * main thread to cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static so it outlives one service instance: a LOAD stores its playlist here for a later
     * EXPAND or SAVE, which may run in a new instance after the service has stopped.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Builds an explicit Intent for this service. The max-age extra must be present: without it
     * onHandleIntent falls back to a 24-hour limit, while 0 makes loadPlaylist skip the age test.
     */
    static Intent createLoadIntent(Context context, String path) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Audio483611_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Don't test for max age
        return intent;
    }
	
    /**
     * Returns the loaded playlist, or null when loading was cancelled, the saved copy is too old,
     * the file is missing, or reading fails; each null case except cancellation leaves a matching
     * status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, and the age is measured against the loader's
                // timestamp after loading.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, path);
                if (playlistLoader.isCancelled() || playlistLoader.isCancelling()) {
                    return playlist; // Test for cancel
                } else {
                    long millisSinceLoaded = now - playlistLoader.timestamp;
                    // Age test, only when maxAgeMillis is positive: with a limit of 86400000, a
                    // timestamp 25 hours old gives 90000000 and is stale; a timestamp later than
                    // now gives a negative age and is also stale.
                    if (maxAgeMillis > 0L &&
                            (millisSinceLoaded < 0 ||
                            millisSinceLoaded > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // Status becomes FRESH and AudioService receives the playlist before
                // onHandleIntent broadcasts it.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Pass playlist to AudioService.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so its catch must come first to map a
                // missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio483611_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Falls back to UNKNOWN when the key is absent. saveStatus stores enum names, which valueOf
	 * maps back; any other stored string would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion reads as busy
	 * under both checks.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING);
    }

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio483611_PlaylistManager() {
		super("Audio483611_PlaylistManager");
	}

	/**
	 * Every status change goes through here so the field and the persisted copy agree.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    saveStatus("STATUS", status);
	}

    /**
     * Carries the current status name, which tells receivers which step failed, e.g.
     * CANCELLED_LOADING or ERROR_SAVING; path and playlist id are attached only when non-null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) intent.putExtra(EXTRA_FILENAME, path);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running or pending loader is marked
        // CANCELLED directly, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default 24 hrs
				Playlist playlist = null;
				// A null or empty filename fails before any loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
				}
				// The load counts as cancelled if onStartCommand set the flag or if the loader, or
				// the expander left by an earlier EXPAND, was cancelled; then nothing is broadcast
				// as loaded even if a playlist came back.
				if (!cancelled &&
			        (playlistLoader == null || !playlistLoader.isCancelled()) &&
			        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        if (playlistLoadedIntent != null) {
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load,
                            // so a failed load keeps the previous playlist for later EXPAND or
                            // SAVE.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why.
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
			    } else {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
			    }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist  = null;
				// Expansion starts from the playlist a previous LOAD stored; without one the
				// action ends in ERROR_EXPANDING with no id.
				Playlist intermediatePlaylist = currentPlaylist;
				if (intermediatePlaylist != null) {
				    final String playlistId = intermediatePlaylist.id;
    				// A missing resource-id extra reads as 0.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving after expansion needs a non-empty filename; a null filename still
    				// reaches savePlaylist, which rejects it with ERROR_SAVING.
    				final boolean saveAfterExpanding = "".equals(filename) ? false :
    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				if (cancelled) {
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, intermediatePlaylist.id);
    	                return;
    				} else
    				if (intermediatePlaylist != null) {
    					// Expand the playlist using the res Ids passed in the Intent
    					Resources resources = getResources();
    					if (resources != null) {
    						// Stored in the field before work begins so a CANCEL in onStartCommand
    						// can reach it.
    						playlistExpander = new PlaylistExpander(intermediatePlaylist.id,
                                intermediatePlaylist.name);
    						if (playlistExpander != null) {
    							String[] files = resources.getStringArray(filesResId);
    							String[] titles = resources.getStringArray(titlesResId);
    							String[] descriptions = resources.getStringArray(descsResId);
    							String[] trackTypes = resources.getStringArray(trackTypesResId);
    				            // Metadata is copied from the loaded playlist so the playlist
    				            // built by expand keeps it.
    				            playlistExpander.description = intermediatePlaylist.description;
    				            playlistExpander.artworkUrl = intermediatePlaylist.artworkUrl;
    				            playlistExpander.author = intermediatePlaylist.author;
    				            playlistExpander.version = intermediatePlaylist.version;
    				            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).expand();
    						}
    					}
    				}
    				// A cancel during expansion wins over any result, so the expanded playlist is
    				// neither broadcast nor stored.
    				if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
    				} else {
	    				if (playlist != null) {
	    				    setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService gets the expanded playlist before the broadcast, and
	                        // currentPlaylist is replaced so a following SAVE writes the expanded
	                        // version.
	                        AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        currentPlaylist = playlist;
		                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}
	                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
	                        // ERROR_SAVING.
	                        if (saveAfterExpanding) savePlaylist(playlist, filename);
	    				} else {
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, playlistId);
	    				}
    				}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports ERROR_SAVING if no playlist is current.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * The new PlaylistLoader replaces the field, and because status is SAVING, onDestroy leaves it
	 * running. Success broadcasts PLAYLIST_SAVED; an IOException ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so readStatus on another thread right after sees
                // the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
