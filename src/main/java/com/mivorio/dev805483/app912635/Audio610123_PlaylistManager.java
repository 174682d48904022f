/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each status change
 * goes through setStatus, which keeps it in a volatile field and commits it to private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. The
 * static currentPlaylist carries state between requests: a successful load or expand replaces it,
 * and expand and save read it. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the loader or builder the worker may be running.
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

public class Audio610123_PlaylistManager extends IntentService {
    /**
     * Leading part of every action and broadcast string below, and what getActionPrefix returns;
     * the extra keys use a different prefix.
     */
    private static final String PACKAGE = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the status under PlaylistStatusKey.
     */
    private static final String PrefsBase = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager";
    private static final String PlaylistStatusKey = "STATUS";

    private static final String LoadAction = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.action.LOAD";
    private static final String ExpandAction = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.action.EXPAND";
    private static final String SaveAction = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.action.SAVE";
    private static final String CancelAction = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.action.CANCEL";

    private static final String BroadcastActionSaved = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BroadcastActionError = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.broadcast.ERROR";
    private static final String BroadcastActionLoaded = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BroadcastActionNotLoaded = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BroadcastActionExpanded = "com.mivorio.dev805483.app912635.Audio610123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ExtraFilename = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String ExtraMaxAge = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ExtraPlaylistStatus = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String ExtraPlaylistId = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ExtraFilesResId = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String ExtraTitlesResId = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ExtraDescriptionsResId = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ExtraTrackTypesResId = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ExtraSaveAfter = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000; the max age a load uses when its intent has no max-age extra.
     */
    private static final long MillisecsPerDay = 86400000L;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread; loader also holds the saver during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio610123_PlaylistManager() {
        super("Audio610123_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age test in loadPlaylist, so a saved playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio610123_PlaylistManager.LoadAction, null, context, Audio610123_PlaylistManager.class);
        result.putExtra(ExtraFilename, filename);
        result.putExtra(ExtraMaxAge, 0L);
        return result;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed; a cancelled
     * or failed loader sets no status here, leaving the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: max one day, timestamp 30 hours ago gives age 108000000 > 86400000, so
                // STALE and null; a timestamp after now gives a negative age, also STALE when a
                // positive max is given.
                long age = now - loader.timestamp;
                // a positive max age rejects playlists saved too long ago
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it gets the playlist even when the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Static so code outside the service can read the last committed status; gives UNKNOWN when
     * nothing is stored, and a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PrefsBase, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PlaylistStatusKey)) {
            result = PlaylistStatus.valueOf(prefs.getString(PlaylistStatusKey, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return PACKAGE;
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio610123_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast without a playlist id. The saver is also stored in loader, so a cancel in
     * onStartCommand reaches it, while onDestroy skips it as long as status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                saver.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PlaylistStatusKey, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BroadcastActionSaved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ExtraFilename, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PrefsBase, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // broadcast that follows already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BroadcastActionError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which failure state caused the error.
        broadcastIntent.putExtra(ExtraPlaylistStatus, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(ExtraFilename, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(ExtraPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the committed preference, not the field, so callers need no running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast helpers can
        // rely on broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips the loader while status is SAVING, so a save in progress, whose saver sits in
        // loader, is not cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LoadAction.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(ExtraFilename);
            // An absent extra means one day; createLoadIntent always passes 0, meaning no limit.
            long maxAgeMillis = intent.getLongExtra(ExtraMaxAge, MillisecsPerDay);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three cancel signals outranks a loaded playlist and is reported as
                // CANCELLED_LOADING; an expander left from an earlier expand in this instance also
                // counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BroadcastActionLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist, so a failed load leaves
                        // the previous one for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(ExtraFilename, filename);
                        broadcastIntent.putExtra(ExtraPlaylistId, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BroadcastActionNotLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader reported failure without an exception.
                    broadcastIntent.putExtra(ExtraPlaylistStatus, status.name());
                    broadcastIntent.putExtra(ExtraFilename, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ExpandAction.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once, so the whole expansion uses one base even if setCurrentPlaylist replaces
            // it meanwhile.
            Playlist basePlaylist = currentPlaylist;
            String basePlaylistId = null;
            if (basePlaylist != null) {
                basePlaylistId = basePlaylist.id;
                // Each resource id is 0 when its extra is absent.
                int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
                int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
                int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
                int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
                String filename = intent.getStringExtra(ExtraFilename);
                // An empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(ExtraSaveAfter, false);
                // A cancel that arrived before building ends the request without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in expander as well, so a cancel from onStartCommand or onDestroy
                        // reaches it while addTracks and build run.
                        Playlist.PlaylistBuilder builder = expander =
								new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the base id, title and metadata; only the
                            // tracks come from the four string arrays.
                            builder.description = basePlaylist.description;
                            builder.category = basePlaylist.category;
                            builder.author = basePlaylist.author;
                            builder.image = basePlaylist.image;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrived during building discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
					return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BroadcastActionExpanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(ExtraPlaylistId, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                return;
            }

            // Reached only when no base playlist was set, so the error carries neither filename
            // nor id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (SaveAction.equals(action)) {
            // savePlaylist sets SAVING again on success or overwrites it with ERROR_SAVING on bad
            // input.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(ExtraFilename);

            savePlaylist(playlist, filename);
        } else if (CancelAction.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel takes effect here at once; the intent still goes to super and later reaches
        // the empty branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (CancelAction.equals(action)) {
                // The flag stays set for the rest of this instance, so LOAD and EXPAND intents
                // still queued in it are reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
