/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and announces each outcome through local broadcasts. A load reads a saved
 * playlist file and rejects it if it is older than a maximum age. An expand builds a new playlist
 * from string-array resources, starting from the current one. A save writes the current playlist
 * to a file. The playlist in use lives in a static field so it outlives each service instance, and
 * each status change is written to SharedPreferences so static helpers can query progress without
 * binding to the service. A cancel intent is acted on in onStartCommand, before it is queued, and
 * it sets flags that the worker checks.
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

/**
 * Requests arrive as intents whose action picks the branch in onHandleIntent; only
 * createLoadIntent builds one here.
 */
public class Audio610129_PlaylistManager extends IntentService {
    /**
     * Returns the part shared by the action and broadcast strings declared below, up to and
     * including the final dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.";
    }

    /**
     * The name passed to IntentService names its worker thread; the system needs this no-argument
     * constructor to create the service.
     */
    public Audio610129_PlaylistManager() {
        super("Audio610129_PlaylistManager");
    }

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread. builder and loader hold the current expander
     * and loader so the main thread can cancel them.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist survives after the IntentService stops itself once its queue is
     * empty.
     */
    private static Playlist sharedPlaylist;

    // Preferences
    private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    /**
     * When the extra is absent, onHandleIntent uses 86400000 ms, which is one day; a value of 0 or
     * less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running while the status is SAVING, so an ongoing write
        // is not abandoned; other loader or expander work is marked cancelled.
        if (status!= PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isExpanding()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action= intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename= intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent puts 0 here, so loads started through it accept a file of any
                // age.
                final long max_age_ms= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Called with a null or empty filename; a null filename is left out of the
                    // error intent.
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist= loadPlaylist(filename, max_age_ms);
                    // The loader or builder may have been cancelled from the main thread while
                    // loadPlaylist ran, so this is checked before the result is used.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent error= new Intent();
                        error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_STATUS, status.name());
                        error.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(error);
                    } else { // playlist != null
                        if (playlist != null) {
                            final Intent fresh= new Intent();
                            fresh.setAction(BROADCAST_PLAYLIST_LOADED);
                            fresh.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            fresh.putExtra(EXTRA_FILENAME, filename);
                            fresh.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(fresh);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the playlist mid-expand.
                final Playlist old_playlist= sharedPlaylist;
                if (old_playlist != null) {
                    final String old_id= old_playlist.id;
                    // Each id must name a string-array resource: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int files_res_id= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename= intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded_playlist= null;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                        return;
                    }
                    else if (old_playlist != null) {
                        final Resources resources= getResources();
                        if (resources != null) {
                            // Stored in the field before any work, so onStartCommand or onDestroy
                            // can cancel it while tracks are added.
                            builder= new Playlist.PlaylistExpander(old_playlist.id, old_playlist.name);
                            if (builder != null) {
                                final String[] filenames= resources.getStringArray(files_res_id);
                                final String[] titles= resources.getStringArray(titles_res_id);
                                final String[] descriptions= resources.getStringArray(descriptions_res_id);
                                final String[] track_types= resources.getStringArray(track_types_res_id);
                                // The new builder takes the old playlist's current index, shuffle
                                // mode, repeat mode and position.
                                builder.currentIndex= old_playlist.currentIndex;
                                builder.shuffleMode= old_playlist.shuffleMode;
                                builder.repeatMode= old_playlist.repeatMode;
                                builder.position= old_playlist.position;
                                expanded_playlist=
                                        builder.addTracks(filenames, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING whatever build returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_id);
                    } else if (expanded_playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_id);
                    } else { // expanded_playlist != null
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the shared playlist
                        // is replaced below.
                        AudioService.playlistExpanded(expanded_playlist);
                        if (expanded_playlist != null) {
                            final Intent expanded= new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded_playlist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // The save runs after the EXPANDED broadcast; savePlaylist then moves the
                        // stored status on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so neither a filename nor an id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename produces
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // We received another intent to cancel any pending intents
                // onStartCommand has already set the cancelled flag
            }
        }
    }

    /**
     * Returns the last value given to setCurrentPlaylist, or null if none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        sharedPlaylist= pl;
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel reaches work
     * already running in onHandleIntent at once. stopSelf then leads to onDestroy. The queued
     * cancel intent is still delivered, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action= intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, stale, failed or cancelled, with the reason recorded
     * as the status.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist pl= null;
        // Kept in the field so onStartCommand and onDestroy can cancel the open or read.
        loader= new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so a slow open does not add to the file's age.
                final long now= System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING, and
                // onHandleIntent detects the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long file_time= loader.fileTime, age= now - file_time;
                    // A file time in the future (age < 0) also counts as stale. Example: max
                    // 86400000 and a file written two days ago give an age of 172800000, which is
                    // greater than max, so the result is STALE and the file is never read.
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent makes it the
                        // shared playlist.
                        AudioService.playlistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; onDestroy skips cancelling it because the status is
            // SAVING.
            loader= new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the stored status, so it works whether or not the service is running. It returns
     * UNKNOWN if no status was ever written.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus s= PlaylistStatus.UNKNOWN;
        final SharedPreferences pref= context.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            s= PlaylistStatus.valueOf(pref.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s= getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s= getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first because broadcastError reads status for EXPANDING or error intents
     * sent right after.
     */
    private void setStatus(final PlaylistStatus s) {
        status= s;
        putStatus(PLAYLIST_MANAGER_STATUS_KEY, s);
    }

    private void putStatus(final String key, final PlaylistStatus s) {
        final SharedPreferences pref= getSharedPreferences(PLAYLIST_MANAGER_PREF, MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor ed= pref.edit();
            if (ed != null) {
                ed.putString(key, s.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value; it runs on the worker thread or, from onDestroy paths, not at
                // all.
                ed.commit();
            }
        }
    }

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.broadcast.ERROR";

    private void broadcastPlaylistSaved(final String filename) {
        final Intent saved= new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Every error carries the current status name, so receivers can tell cancellation from
     * failure. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String optionalPlaylistId) {
        final Intent error= new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (optionalPlaylistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, optionalPlaylistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    // Action Intents
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610129.PlaylistManager.action.CANCEL";

    /**
     * Builds an explicit intent for this service, with max age 0 so the age check is skipped.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent load= new Intent(ACTION_LOAD, null, context, Audio610129_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }
}
