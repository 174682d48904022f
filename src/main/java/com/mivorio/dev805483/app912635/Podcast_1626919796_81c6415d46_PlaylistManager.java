/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Each step's PlaylistStatus is also written to
 * shared preferences, so other components can ask through the static getStatus, isLoading,
 * isSaving and isExpanding helpers. A load reads a file with Playlist.PlaylistLoader, rejects it
 * when stale, and stores the result as the static current playlist. An expand rebuilds that
 * current playlist from four string-array resources with Playlist.PlaylistExpander and can save it
 * afterwards, and a save writes the current playlist to a named file. A cancel request is handled
 * in onStartCommand, which sets a flag and marks the active loader or expander cancelled, and
 * onHandleIntent checks these after its work returns; the volatile fields carry that state between
 * the two threads.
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

public class Podcast_1626919796_81c6415d46_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD and ACTION_SAVE
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; like the request actions, they begin
     * with the string returned by getActionPrefix, while the extra keys below use a shorter
     * prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * Package-visible keys for the string-array resource ids that the expand action reads; an id
     * that is absent comes back as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // custom preferences
    private static final String SP_KEY_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Current step of this instance, kept in step with shared preferences by setStatus;
     * broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load or save, and by each expand, so onDestroy and onStartCommand can reach
     * whichever one is active.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives this service instance and is shared with any caller
     * of the getter and setter.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Podcast_1626919796_81c6415d46_PlaylistManager.ACTION_LOAD, null, 
                context, Podcast_1626919796_81c6415d46_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates the service; the class name is used to name the worker thread.
     */
    public Podcast_1626919796_81c6415d46_PlaylistManager() {
        super(Podcast_1626919796_81c6415d46_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast needs this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is cancelled by setting its state directly, but only when the status is not
     * SAVING, so a loader writing a file is left alone; the expander is cancelled whenever it is
     * pending or running.
     */
    @Override
    public void onDestroy() {
    	// Cancel a pending or running load unless a save is in progress
    	if (
    			(status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the blocking load returns, so a cancel raised meanwhile wins
                    // over any result; a set flag or a cancelled loader or expander ends the load
                    // with CANCELLED_LOADING.
                    if (cancelled 
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result still has its reason in status: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed. The NOT_LOADED
                    // broadcast carries that status name so receivers can tell these apart.
                    if (playlist != null) {
                        loadPlaylist(playlist, filename);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
                // Expanding always starts from the static current playlist; when there is none the
                // request fails with ERROR_EXPANDING and no playlist id.
                final Playlist originalPlaylist = getCurrentPlaylist();
                String originalId = null;
                if (originalPlaylist != null) {
                    originalId = originalPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    boolean saveAfterExpanding = false;
                    // Only a non-empty filename lets the save flag be read; a null filename also
                    // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // The cancel flag is checked before any resources are read, so a cancelled
                    // expand does no work.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        // Expand playlist
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander gets the original id and title, and author, image URL,
                            // description and category are copied over; the tracks come from the
                            // four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                playlist = playlistExpander.setTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that came while the tracks were being built, and reports
                    // the original id, not the new one.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                    // On success AudioService is updated first, then the new playlist becomes
                    // current and its id is broadcast with PLAYLIST_EXPANDED.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update playlist in service
                        AudioService.updatePlaylist(playlist);
                        
                        // Broadcast the expanded playlist
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast_1626919796_81c6415d46_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the broadcast, and it moves status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the static current playlist; a null playlist or missing filename is
            	// reported by savePlaylist as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	// Save the playlist
            	savePlaylist(Podcast_1626919796_81c6415d46_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * error starts true, so every path that does not finish a save, whether a null playlist, an
     * empty filename or an IOException, ends in ERROR_SAVING with the filename. The loader field
     * is replaced with one wrapping the playlist, which lets onDestroy see a save in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = true;
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader == null) {
	        	return;
	        }
	        try {
		    	playlistLoader.save(this, filename);
		    	error = false;
		    	setStatus(PlaylistStatus.SAVED);
		    	broadcastPlaylistSaved(filename);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
    	if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    /**
     * Loads nothing itself: it makes the already loaded playlist current and broadcasts
     * PLAYLIST_LOADED with filename and id, leaving status at FRESH as set during loading.
     */
    private void loadPlaylist(final Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast_1626919796_81c6415d46_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status field as it is at call time, so callers set the status before calling this;
     * filename and id are added only when not null.
     */
    private void broadcastError(final String filename, final String originalId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast_1626919796_81c6415d46_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)       // Set if from save or load operation
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (originalId != null)     // Set if from expand operation
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The current time is taken before the file is read, so the time spent loading does not add to
     * the age.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	        try {
	            final long nowMillisecs = System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	        	// A cancelled or failed load returns null without changing status, which then
	        	// stays LOADING.
	        	if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
	            	return playlist;
	            }
	        	final long timestampMillisecs = playlistLoader.timestamp;
	        	long ageMillisecs = nowMillisecs - timestampMillisecs;
	        	
	        	// Check for staleness of file
	        	if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
	        		setStatus(PlaylistStatus.STALE);
                    return playlist;
	        	}
	            // Only a fresh playlist is converted and handed to AudioService.onPlaylistLoaded.
	            playlist = playlistLoader.toPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }   
        return playlist;
    }

    /**
     * Save playlist status in shared preferences.
     *
     * @param key of status to save
     * @param status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences file name must match the one in getStatus or the stored status is never
        // read back; commit writes at once, so a read right after sees the new value.
        final SharedPreferences sp = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Get playlist status from shared preferences.
     *
     * @param context to get status from
     * @return status from preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager", MODE_PRIVATE);
        if ((sp != null) && sp.contains(SP_KEY_STATUS)) {
            // valueOf works only because saveStatus stores enum names; renaming a constant makes
            // an older stored value throw IllegalArgumentException.
            return PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } 
        return status;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The cancel intent itself is still
     * queued by super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
            	// stopSelf leads to onDestroy, which also cancels a pending expander.
            	stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = Podcast_1626919796_81c6415d46_PlaylistManager.getStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving. All three helpers read the
    	// stored status, so they show the last written step even after the service has stopped.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = Podcast_1626919796_81c6415d46_PlaylistManager.getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = Podcast_1626919796_81c6415d46_PlaylistManager.getStatus(context);
    	return          (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Callers can match any of this class's action strings by this prefix.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.";
    }
    
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast_1626919796_81c6415d46_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Set playlist manager status and store it in shared preferences.
     *
     * @param status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Every status change writes the field and then, synchronously, the preferences.
        this.status = status;
        saveStatus(Podcast_1626919796_81c6415d46_PlaylistManager.SP_KEY_STATUS, status);
    }
}
