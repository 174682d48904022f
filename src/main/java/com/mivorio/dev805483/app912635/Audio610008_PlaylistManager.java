/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. It keeps a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query progress through readStatus and the
 * isLoading/isSaving/isExpanding helpers without the service instance. onHandleIntent dispatches
 * on the action: LOAD reads a file through a PlaylistLoader and applies an age limit, EXPAND
 * rebuilds the static current playlist with tracks from string-array resources and can then save
 * it, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the main
 * thread, so it reaches work that is already running.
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

public class Audio610008_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file; in this class it holds only the KEY_STATUS entry, written by
	 * saveStatusPref and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast read this field,
     * so each caller sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver currently in use; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the running expansion, cancelled from the main thread in the same way as
     * playlistFile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances and with callers; a successful LOAD or
     * EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
	 * intent that starts the service to load a playlist from the given file, without an age limit
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent aimed at this service; a max age of 0 disables the age check in
		// loadPlaylist, whereas an intent without the extra gets the 24-hour default in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio610008_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the loaded playlist only when the loader is neither cancelled nor failed and the
     * file passes the age limit; otherwise it returns null. A cancelled or failed load leaves the
     * status as the caller set it (LOADING). Example: with a limit of 86,400,000 ms and a
     * timestamp 90,000,000 ms old, age exceeds the limit, so the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age, which is rejected whenever a limit
     * is set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistFile != null) {
            try {
                // Captured before the load, so the age is measured from when loading started and a
                // slow read does not count against the file.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long age = now - playlistFile.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before it updates currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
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
        return result;
    }

    /**
     * Reads the persisted status, so it works from any context on any thread. It returns UNKNOWN
     * when no status has been stored; the stored text always comes from name(), so valueOf can map
     * it back.
     */
    static final PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * prefix of the actions used by this service
     */
    public static String getPackagePrefix() {
        return PREFIX;
    }

    /**
	 * sets the playlist that the service loads, expands and saves
	 */
	static final void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio610008_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast that carries the filename,
     * even when it is null. Otherwise the playlist is wrapped in a loader and written, and the
     * result is SAVED with a saved broadcast, or ERROR_SAVING on IOException. Because the status
     * stays SAVING during the write, onDestroy leaves this loader uncancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and commits to preferences synchronously, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String key, final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field. The filename and playlist id are added only
     * when they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value rather than the field, so the answer is available without a
        // reference to the service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio610008_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio610008_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // loadPlaylist and onHandleIntent check isCancelled() after load returns, so
                    // whatever was read is discarded.
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is marked cancelled only if it is still pending or running and no save is in
     * progress; a pending or running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        // a running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, which is
                // one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, even when it succeeded. In that case
                    // loadPlaylist may already have set FRESH and notified AudioService, but the
                    // status is overwritten with CANCELLED_LOADING and currentPlaylist is not
                    // replaced.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        // playlist loaded successfully
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the newly loaded playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expands the current playlist with the tracks from the given string array resources
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not the empty
                    // string.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Check if the service was cancelled
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Returns before any builder is created, so the cancellation check after
                        // the build is not reached.
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the id and title, copies the URLs and default
                            // track type from the current playlist, and takes the four resource
                            // arrays as parallel lists of tracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.homeUrl = playlist.homeUrl;
                                builder.defaultTrackType = playlist.defaultTrackType;
                                builder.playlistUrl = playlist.playlistUrl;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A null expander (no Resources) counts as not cancelled here, and because
                    // expandedPlaylist is then null the result is ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            // playlist expansion was successful
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // After this, the final status is SAVED or ERROR_SAVING rather
                                // than EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even for invalid input; savePlaylist then replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
			    // handled in onStartCommand
            }
		}
	}

}
