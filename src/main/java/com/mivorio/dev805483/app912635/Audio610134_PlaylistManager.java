/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A LOAD intent reads a file through a loader
 * and, if it is fresh enough, makes it the shared current playlist. EXPAND rebuilds that current
 * playlist from four string-array resources and may then save it, while SAVE writes the current
 * playlist to a file. Each step records a status in a field and in private shared preferences, so
 * the static isLoading, isExpanding and isSaving helpers can read progress through any
 * ContextWrapper. CANCEL is acted on in onStartCommand on the main thread, so it can flag the
 * loader and builder while earlier work is still running.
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

public class Audio610134_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; ERROR
     * and NOT_LOADED broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can cancel the builder of an
     * EXPAND that is in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Replaced by each load or save so the main thread can reach the loader currently in use and
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND intents on this
     * instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE act on it, and it is
     * replaced only by a successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Name of the private preference file whose "STATUS" key holds the persisted PlaylistStatus
     * name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio610134.PlaylistManager";
    /**
     * Keys for extras used both in request intents and in the result broadcasts.
     */
    public static class Extra {
        public static final String MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
        public static final String PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
        public static final String STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
        public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
    /**
     * Actions of the results sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    public static class Broadcast {
        public static final String PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ERROR = "com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.broadcast.ERROR";
        public static final String PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    public Audio610134_PlaylistManager() {
        // The name passed here labels the IntentService worker thread.
        super("Audio610134_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from a local file in the
     * background, regardless of the file's age.
     *
     * If the playlist is successfully loaded, a PLAYLIST_LOADED message is
     * broadcast, otherwise a PLAYLIST_NOT_LOADED or ERROR message.
     *
     * @param context The context from which to load.
     * @param filename The local filename to load from.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string must match the one tested in onHandleIntent for the intent to be
        // handled as a load.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.action.LOAD", null,
                                   context, Audio610134_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist; without this extra onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist, builds the appropriate data structures and returns the Playlist.
     * @param filename The local filename to load from.
     * @param maxAge The maximum age of the file before it is considered
     *               to be stale (in milliseconds). If zero, this check is ignored.
     * @return The loaded Playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field before loading so a CANCEL arriving meanwhile can mark this loader
        // cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent in load() does not add to the
                // file's computed age.
                final long nowMilliSecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null without changing status, leaving it at
                // LOADING; onHandleIntent then checks the loader's cancelled flag itself.
                if(playlistFile.isCancelled() || playlistFile.isFailed())
                    return result;

                long ageMilliSecs = nowMilliSecs - playlistFile.lastModified;
                // Example: with maxAge 86400000 and lastModified 90000000 ms before now, age
                // exceeds maxAge, so the status becomes STALE and null is returned; a negative age
                // from a future timestamp is treated as stale too.
                if ((maxAge > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; the stored string is parsed with
     * valueOf, so it must be a PlaylistStatus name as written by saveStatusPreference.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    @SuppressWarnings("unused")
	public static String getPreferencesName() {
    	// Returns the preference file name with a trailing dot appended.
    	return PREFS_NAME + ".";
    }

    /**
     * Specifies the current playlist.
     * @param currentPlaylist The current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Sets the playlist that later EXPAND and SAVE intents operate on.
        Audio610134_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a local file.
     *
     * If the playlist is successfully saved, broadcasts a
     * PLAYLIST_SAVED message. If the playlist cannot be saved, instead
     * broadcasts an ERROR message.
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false on every early exit (null playlist, null or empty filename, IOException),
        // which all end in ERROR_SAVING and an ERROR broadcast carrying the filename.
        boolean success = false;
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader wrapping the playlist goes into the shared field while status is
                // SAVING, which makes onDestroy leave it uncancelled.
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile != null) {
                    try {
                        if(false) throw (IOException)null;
                        playlistFile.save(this, filename);
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current status and stores it in the preferences.
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference is written, so broadcasts later on this thread
        // report the new status name.
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    /**
     * Broadcasts a message indicating that a playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses commit(), which writes synchronously, so a readStatus call after it returns sees the
     * new value; this runs on the worker thread.
     */
    private void saveStatusPreference(String name, PlaylistStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status so receivers can tell which stage failed; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null)
            intent.putExtra(Extra.FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an EXPAND may end by saving the result.
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set here before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel if we're busy saving
        if((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the builder is cancelled whatever the current status is.
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted at once so isLoading reports true to other components while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
                                                  86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAge);
                    // Report a cancellation of loading or building instead
                    // of the result
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        // Cancellation is checked before the result, so a cancelled load reports
                        // an ERROR broadcast with CANCELLED_LOADING instead of NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only when the load succeeds.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(Extra.FILENAME, filename);
                            loadedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, plus a failed load, which
                        // leaves the status at LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(Extra.STATUS, status.name());
                        notLoadedIntent.putExtra(Extra.FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so replacing the static playlist later does not change the
                // playlist this build starts from.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Taken before building so the error broadcasts below can name the playlist even
                // when no new playlist is produced.
                String playlistId = original.id;
                int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // A null filename passes this check when the flag is set; savePlaylist then
                // rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if(original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the original id and title and copies artist,
                        // genre, album and imageUrl below; only the tracks come from the resource
                        // arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.title);
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.artist = original.artist;
                            builder.genre = original.genre;
                            builder.album = original.album;
                            builder.imageUrl = original.imageUrl;
                            // The four arrays are passed together to addTracks, and build()
                            // produces the expanded playlist.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If the playlist builder was cancelled...
                if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the new playlist before PLAYLIST_EXPANDED is
                    // broadcast and before any save.
                    AudioService.replacePlaylist(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                    // followed by PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; on a null playlist it goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
          final String action = intent.getAction();
          if ("com.mivorio.dev805483.app912635.Audio610134.PlaylistManager.action.CANCEL".equals(action)) {
              cancelled = true;
              // Signal to shut down the playlist file loading and playlist
              // building as quickly as possible
              if(playlistFile != null)
                  playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              if(playlistBuilder != null)
                  playlistBuilder.cancel();
              // Asks the service to stop; onDestroy then also cancels any loader or builder that
              // is still pending or running.
              stopSelf();
          }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
