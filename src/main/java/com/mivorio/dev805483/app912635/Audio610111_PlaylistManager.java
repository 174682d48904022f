/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, keeps the latest
 * result in a static field shared with the rest of the app, and reports each outcome through local
 * broadcasts. Each step writes a PlaylistStatus to a volatile field and also to private
 * SharedPreferences under "STATUS", so other components can poll progress through the static
 * getStatus helpers without binding. A load reads a file through Playlist.PlaylistLoader, may
 * reject it as stale, and notifies AudioService. An expand rebuilds the current playlist from
 * string-array resources through Playlist.PlaylistBuilder and may then save it. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can flag the running loader and builder
 * instead of waiting in the queue behind them.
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

public class Audio610111_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.CANCEL";
    private static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This is set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND
     * branches of onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so the playlist outlives each short-lived service instance; EXPAND and SAVE
     * act on whatever it holds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio610111_PlaylistManager() {
        super("Audio610111_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAge is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610111_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader reports itself
     * cancelled or failed. In those last two cases the status is left unchanged, so it stays
     * LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is read before begin(), so any time spent opening the file does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.begin(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.isFailed()) {
                        long age = now - playlistFile.lastModified;
                        // For example, with maxAge 86400000 and a file modified 90000000 ms ago,
                        // age > maxAge gives STALE. A negative age, meaning a modification time
                        // later than now, is also treated as stale.
                        if (maxAge > 0L && (age < 0L || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        Playlist playlist = playlistFile.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, but currentPlaylist is only replaced by the
                        // caller, and only after it rechecks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front. On success it sets SAVED and
     * sends PLAYLIST_SAVED; an IOException falls through past the catch to the shared error path
     * below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save() threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes into preferences as well as the field, so the static getters see it from any
     * context. commit() writes synchronously on the worker thread, so the new value is readable as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String what, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(what, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        // Receivers must match the full action getKeyPrefix() + "broadcast.PLAYLIST_SAVED".
        intent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    public static String getKeyPrefix() {
        return "com.mivorio.dev805483.app912635.Audio610111.PlaylistManager" + ".";
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, which is how receivers tell the cause of
        // the error apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * These read the persisted status, so they report the last step written even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, which is why it is created here, before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the write can finish. Otherwise an active or busy
        // loader is marked cancelled, and a running or pending builder is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isActive() || playlistFile.isBusy()) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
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
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A load counts as cancelled if any of three things is set: the service flag, the
                // loader's own state, or a builder left in the field by an earlier EXPAND.
                if (!this.cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(getKeyPrefix() + "broadcast" + ".PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(getKeyPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why loading failed: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the loader stopped without throwing.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a playlist already held in currentPlaylist, from an earlier load or
                // from setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist old;
                final int filesResId, titlesResId, descriptionsResId, trackTypeResId;
                final String filename;
                final boolean saveAfter;
                old = Audio610111_PlaylistManager.currentPlaylist;
                if (old == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Playlist playlist;
                // A missing extra yields resource id 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here. A null filename is not excluded at this
                // point, but savePlaylist later rejects it with ERROR_SAVING.
                saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old.playlistId);
                    playlist = null;
                    return;
                } else {
                    Resources res;
                    if ((old != null) && ((res = getResources()) != null)) {
                        // The builder keeps the old playlist's id, name and source fields, while
                        // its items come from the four resource arrays passed to withItems.
                        expander = new Playlist.PlaylistBuilder(old.playlistId, old.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            expander.sourceType = old.sourceType;
                            expander.sourceUrl = old.sourceUrl;
                            expander.defaultSound = old.defaultSound;
                            expander.tag = old.tag;
                            playlist = expander.withItems(files, titles, descriptions, trackTypes).create();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A CANCEL can reach the builder from the main thread while create() runs, so the
                // result is checked here before it is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old.playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.markExpanded(playlist);
                    Intent i = new Intent();
                    i.setAction(getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(i);
                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before any SAVING or SAVED status.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, old.playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // The names Audio610111 uses for the methods above.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
}
