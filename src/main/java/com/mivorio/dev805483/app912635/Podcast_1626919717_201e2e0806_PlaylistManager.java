/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static helpers (getStatus, isLoading and the
 * rest) can read progress from any ContextWrapper without binding to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist. EXPAND and SAVE work on that playlist,
 * so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the current loader and builder; the worker checks
 * those flags after each long step.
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

public class Podcast_1626919717_201e2e0806_PlaylistManager extends IntentService {
    // Settings
    private static final String PREFS_NAME =  "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // Actions
    public static final String
        ACTION_LOAD     = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.LOAD",
        ACTION_EXPAND   = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.EXPAND",
        ACTION_SAVE     = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.SAVE",
        ACTION_CANCEL   = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String
        BROADCAST_ERROR     = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.ERROR",
        BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED    = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Parameters
    public static final String
        EXTRA_FILENAME                  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
        EXTRA_FILES_RES_ID              = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID             = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID               = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS                    = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS",
        EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save, so a cancel reaches whichever loader was started most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Podcast_1626919717_201e2e0806_PlaylistManager() {
        super("Podcast_1626919717_201e2e0806_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
     * maxAgeMillisecs > 0. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919717_201e2e0806_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled or failed, when the playlist is stale, or when the
     * file is missing or unreadable. Only the stale, missing and unreadable cases change the
     * status; a cancelled or failed load leaves it at LOADING as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file is not
				// counted in the age.
				long currentTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}

				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, age >
				// maxAge, so the playlist is STALE. A timestamp in the future gives a negative
				// age, which is also treated as stale.
				long age = currentTimeMillisecs - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				newPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads only the persisted value, so it works while the service is not running. It returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1626919717_201e2e0806_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Fails with ERROR_SAVING and an error broadcast when there is no playlist or no filename.
     * Otherwise it wraps the playlist in a new loader to write it, moving the status SAVING →
     * SAVED, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			// Save the loaded playlist to a file
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Error writing the playlist
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * The field and the preference are updated together, so the static queries and the error
     * broadcasts see the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putPrefStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void putPrefStatus(String keyName, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                // commit() writes synchronously, so the stored status has changed before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which stage failed. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers rely on this being set, which holds for onHandleIntent because
        // IntentService calls it only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a playlist write is left to finish. A load still
        // in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null) {
            if (builder.isAddingTracks() || builder.isBuilding()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;
        
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so isLoading reports true from
            // the moment the intent is handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24*60*60*1000 = 86,400,000 ms, one day; the result fits in an int
            // before widening to long.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If not an invalid filename, then try to load from storage
            // if the current playlist isn't stale based on its age in milliseconds
            newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
            
            // This catches a cancel that arrived during the load. The builder left from an earlier
            // EXPAND is checked too, because the field keeps its value between intents.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                // Playlist loader/builder was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (newPlaylist == null) {
                // Playlist wasn't loaded (most likely absent or too old)
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader itself failed.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(i);
                return;
            }

            if (newPlaylist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful load.
                currentPlaylist = newPlaylist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the track information from the resource arrays into the playlist
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // Each id defaults to 0 when its extra is absent, and 0 is never a valid resource id,
            // so callers must supply all four array ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Requires the extra to be true and the filename not to be empty. A null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                newPlaylist = null;
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the id, title and metadata of the current one, and
                    // its tracks come from the four string arrays.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (builder == null) {
                        newPlaylist = null;
                    } else {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						builder.description = playlist.description;
						builder.imageUrl = playlist.imageUrl;
						builder.author = playlist.author;
						builder.link = playlist.link;

						newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				} else {
                    newPlaylist = null;
                }
            } else {
                newPlaylist = null;
            }

            // Checked after build() because a cancel from onStartCommand or onDestroy can land
            // while tracks are being added.
            if (builder != null && builder.isCancelled()) {
                // Playlist builder was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                // Order: status EXPANDED, then AudioService, then the broadcast with the replaced
                // currentPlaylist, then an optional save that moves the status on to SAVING and
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist is
                // replaced just below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(i);
                }

                if (saveAfterExpanding) {
                    // Save the newly expanded playlist
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A null currentPlaylist reaches savePlaylist, which reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, before the intent is queued, so it can flag a cancel while
        // onHandleIntent is still busy. The CANCEL intent is still passed to super and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel this IntentService if it's still running
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // running.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

	// The names Podcast_1626919717_201e2e0806 uses for the methods above.
	static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
}
