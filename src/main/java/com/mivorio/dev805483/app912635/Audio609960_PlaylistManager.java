/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time.
 * Each step's PlaylistStatus goes into private SharedPreferences under "STATUS", so the static
 * query helpers can report progress from any context, and each outcome goes out as a local
 * broadcast. LOAD reads a file through PlaylistLoader and can reject it by age. EXPAND builds a
 * new playlist from four string-array resources using sharedPlaylist as its source, and SAVE
 * writes sharedPlaylist to a file, so EXPAND or SAVE with no shared playlist ends in an error
 * status. CANCEL acts in onStartCommand on the main thread, so it can stop a request the worker is
 * still running.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio609960_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so none can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix for action and broadcast names only; the extra keys are separate literals with a
     * different prefix and are not built from this value.
     */
    public static String getExtraPrefix()
    {
        return "com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.";
    }

    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile; once set
     * it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written with saveStatus; broadcastError reads it for the
     * STATUS extra, so it must be set before each error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread inspect and cancel the
     * loader and expander that the worker thread creates.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio609960_PlaylistManager() {
        super("Audio609960_PlaylistManager");

        // Only the in-memory status starts as UNKNOWN; the stored value is left alone until a
        // request arrives.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException. Example: a stored "SAVING" yields SAVING.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in saveStatus, or the helpers would read a
        // different file and always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = "STATUS";
            if (prefs.contains(name)) {
                String statName = prefs.getString(name, PlaylistStatus.UNKNOWN.name());
                stat = PlaylistStatus.valueOf(statName);
            }
        }
        return stat;
    }

    /**
     * True for EXPANDING as well as LOADING, so a caller waiting on this also waits through an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return ((stat == PlaylistStatus.LOADING) ||
                (stat == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING, because an expansion can end by saving the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return ((stat == PlaylistStatus.SAVING) ||
                (stat == PlaylistStatus.EXPANDING));
    }

    /**
     * Static so LOAD and EXPAND results outlive the service instance; it is written on the worker
     * thread and by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Puts a maximum age of 0, which turns off the age check in loadPlaylist because that check
     * runs only for values above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The filename is used to retrieve the playlist in the PLAYLIST_LOADED intent

        final String _extraPrefix = getExtraPrefix();

        Intent intent = new Intent(_extraPrefix + "action.LOAD", null, context, Audio609960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        // The cast stores a Long; an int would be stored as an Integer, and getLongExtra would
        // then return the one-day default.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist value) {
        sharedPlaylist = value;
    }

    /**
     * Returns null on cancellation, staleness, a missing file or an I/O error, and sets status for
     * all of these except cancellation, which the caller reports. On success it marks FRESH and
     * passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename,  long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // We record the current time before loading the playlist to avoid the case where we could be held up
                // by a long time loading a large playlist and end up labelling it as older than it is.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.isCancelling())
                {
                    // Loading was cancelled or is cancelling
                    return playlist;
                }
                else if (maxAgeMillis > 0)
                {
                    // Example: now 10,000, timestamp 4,000, maximum 5,000 gives age 6,000, which
                    // is over the limit, so the playlist is STALE. A negative age, from a
                    // timestamp ahead of the clock, is stale too.
                    long age = now - loader.timestamp;
                    if (age < 0 || age > maxAgeMillis)
                    {
                        // The playlist is out of date
                        status = PlaylistStatus.STALE;
                        saveStatus("STATUS", status);
                        return playlist;
                    }
                }

                playlist = loader.getPlaylist(this);
                status = PlaylistStatus.FRESH;
                saveStatus("STATUS", status);

                // AudioService receives the playlist before onHandleIntent stores it in
                // sharedPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                saveStatus("STATUS", status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                saveStatus("STATUS", status);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running so an in-progress save is not cut off;
        // in any other status a loading or saving loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isExpanding()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String _extraPrefix = getExtraPrefix();

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so CANCEL reaches a load or
            // expansion that is still running; the intent still goes to super and reaches
            // onHandleIntent, where it does nothing.
            if ((_extraPrefix + "action.CANCEL").equals(action)) {

                cancelled = true;

                // We cancel the playlist when the playlist manager stops itself
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String _extraPrefix = getExtraPrefix();

        if (intent != null) {
            final String action = intent.getAction();
            if ((_extraPrefix +"action.LOAD").equals(action)) {

                // Saved before the filename is checked so that isLoading reports true for the
                // whole request.
                status = PlaylistStatus.LOADING;
                saveStatus("STATUS", status);

                final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day; createLoadIntent always puts 0,
                // which disables the check.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    saveStatus("STATUS", status);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked before the null test because a cancelled load also returns null; a
                    // cancellation is reported as an ERROR broadcast with CANCELLED_LOADING rather
                    // than as PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        saveStatus("STATUS", status);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Reached for a STALE, NOT_FOUND or ERROR_LOADING result, and the STATUS
                        // extra tells receivers which one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(_extraPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(_extraPrefix + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver can read it
                            // straight away with getSharedPlaylist and match PLAYLIST_ID.
                            sharedPlaylist = playlist;

                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((_extraPrefix + "action.EXPAND").equals(action)) {
                status = PlaylistStatus.EXPANDING;
                saveStatus("STATUS", status);

                // The source is read once, so a later change to sharedPlaylist does not affect
                // this expansion.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    saveStatus("STATUS", status);
                    broadcastError(null,null);
                } else {
                    String playlistId = sourcePlaylist.playlistId;

                    Playlist playlist = null;

                    // The four extras name the string arrays that are read and passed together to
                    // addTracks; a missing extra gives 0.
                    int filesRid = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRid = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRid = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRid = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filenameToSaveExpandedPlaylistAs = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one does not: with
                    // SAVE_AFTER_EXPANDING true and no filename, savePlaylist sets ERROR_SAVING
                    // after PLAYLIST_EXPANDED has already been broadcast.
                    final boolean saveAfterExpanding =
                            (("".equals(filenameToSaveExpandedPlaylistAs)) ?
                                 false :
                                 intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled)
                    {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus("STATUS", status);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    }
                    else
                    {
                        // Expand the playlist from the resource arrays
                        if ( (sourcePlaylist != null) && ( playlist == null ) ) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playlistName);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesRid);
                                    String[] titles = res.getStringArray(titlesRid);
                                    String[] descriptions = res.getStringArray(descriptionsRid);
                                    String[] trackTypes = res.getStringArray(trackTypesRid);

                                    // Copies the source fields so the expanded playlist keeps the
                                    // source details of the playlist it came from.
                                    expander.sourceId = sourcePlaylist.sourceId;
                                    expander.sourceTitle = sourcePlaylist.sourceTitle;
                                    expander.sourceName = sourcePlaylist.sourceName;
                                    expander.sourceExtra = sourcePlaylist.sourceExtra;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Tested before the null check, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus("STATUS", status);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        status = PlaylistStatus.EXPANDED;
                        saveStatus("STATUS", status);

                        // AudioService receives the new playlist before sharedPlaylist is replaced
                        // and PLAYLIST_EXPANDED is sent.
                        AudioService.replacePlaylist(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(_extraPrefix + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            sharedPlaylist = playlist;

                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the broadcast; the final status becomes SAVED or ERROR_SAVING
                        // and replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSaveExpandedPlaylistAs);
                        }
                    }
                    else
                    {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        saveStatus("STATUS", status);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((_extraPrefix + "action.SAVE").equals(action)) {
                // SAVING is stored here and again in savePlaylist; onDestroy depends on it to
                // leave the saving loader alone.
                status = PlaylistStatus.SAVING;
                saveStatus("STATUS", status);
                Playlist playlistToSave = sharedPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ((_extraPrefix + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * the loader field with one that wraps the playlist, so CANCEL and onDestroy act on the save,
     * and it marks SAVED and broadcasts when save returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            saveStatus("STATUS", status);
            broadcastError(filename, null);
        } else {
            status = PlaylistStatus.SAVING;
            saveStatus("STATUS", status);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    status = PlaylistStatus.SAVED;
                    saveStatus("STATUS", status);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                    saveStatus("STATUS", status);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final String _extraPrefix = getExtraPrefix();
        Intent broadcast = new Intent();
        broadcast.setAction(_extraPrefix + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * STATUS is always set, but FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must cope with either one missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final String _extraPrefix = getExtraPrefix();
        Intent broadcast = new Intent();
        broadcast.setAction(_extraPrefix + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The parameter hides the field. commit writes synchronously, so readStatus on another thread
     * sees the new value as soon as this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // The names Audio609960 uses for the methods above.
    static Playlist getPlaylist() { return getSharedPlaylist(); }
    /**
     * hasPendingWork is also true while expanding, and isSaving is also true while expanding,
     * because they forward to isLoading and isSavingOrExpanding.
     */
    public static String getPrefix() { return getExtraPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static boolean hasPendingWork(ContextWrapper context) { return isLoading(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
    static void setPlaylist(Playlist playlist) { setSharedPlaylist(playlist); }
}
