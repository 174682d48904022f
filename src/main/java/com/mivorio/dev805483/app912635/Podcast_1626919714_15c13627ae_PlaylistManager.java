/*
 * Loads, expands and saves podcast playlists on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or
 * CANCEL actions built from getActionPrefix(); onHandleIntent hands LOAD to loadPlaylist and SAVE
 * to savePlaylist, and builds EXPAND results from string-array resources. The latest playlist sits
 * in a static field that LOAD and EXPAND replace and EXPAND and SAVE read, so those two need a
 * prior load or setCurrentPlaylist. Every state change goes through setStatus, which mirrors it
 * into SharedPreferences so the static status queries work without a service instance.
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

public class Podcast_1626919714_15c13627ae_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives service instances; getCurrentPlaylist and setCurrentPlaylist share it
     * with other classes.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flip the loader's
     * state while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast read this field,
     * so callers must call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1626919714_15c13627ae_PlaylistManager() {
        super("Podcast_1626919714_15c13627ae_PlaylistManager");
    }

    /**
     * Convenience method for creating the Intent to start the PlaylistManager load action
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(context, Podcast_1626919714_15c13627ae_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filePath);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra instead gets the 86400000 ms default in onHandleIntent.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null if loading fails or is cancelled, or if the playlist is older than maxAgeMillis
     *
     * @param maxAgeMillis If <= 0 then no max age is applied.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        // Stored in the field rather than a local so a CANCEL arriving on the main thread can mark
        // this loader as cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        Playlist result = null;
        PlaylistStatus newStatus;
        try {
            // Taken before load() so the age is measured from the start of the request, not after
            // the read.
            long now = System.currentTimeMillis();

            loader.load(this, filePath);

            // A cancelled or errored loader skips the read and returns null without touching the
            // status, leaving whatever the caller set.
            if (!loader.isCancelled() && !loader.isErrored()) {
                long age = now - loader.lastModified;
                // A negative age (modification time after now) counts as stale too; with
                // maxAgeMillis 1000 and lastModified 1500 ms before now, age is 1500, so the
                // status becomes STALE and null is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist here, before onHandleIntent publishes it
                // via setCurrentPlaylist and the broadcast.
                AudioService.onPlaylistLoaded(result);
            }
            return result;
        } catch (FileNotFoundException fnf) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException io) {
            io.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from a catch block, so result is still null here.
        setStatus(newStatus);
        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file that putStatusPreference writes, which lets any component read the
        // status this service last stored.
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // The stored string is a constant name written by setStatus, so valueOf maps it back
            // to the same PlaylistStatus.
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Both action and broadcast names are this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR"; receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // An empty or null path, or no current playlist, fails before any I/O and reports
        // ERROR_SAVING with the raw path.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader wrapping the playlist replaces the field, so onDestroy and CANCEL act on
        // the saver, though onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filePath);

            // SAVED is stored before the broadcast so a receiver that calls getStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filePath);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is persisted immediately, not only on success or failure.
        putStatusPreference("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filePath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatusPreference(String prefName, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefName, newStatus.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filePath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, letting receivers tell NOT_FOUND,
        // CANCELLED_LOADING, ERROR_SAVING and the other failures apart.
        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());

        if (filePath != null) {
            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed by every broadcast method; onHandleIntent runs only after onCreate, so it is set
        // by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a save in progress is not marked cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isCancelable())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filePath = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
            // When the extra is absent the default applies; a file last modified 90000000 ms ago
            // exceeds 86400000 and is reported as STALE.
            long maxAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

            if (filePath == null || "".equals(filePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
                return;
            }

            Playlist playlist = loadPlaylist(filePath, maxAge);

            // Checked after loading finishes, so a CANCEL during the load overrides whatever
            // status loadPlaylist set and the result is discarded.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
                return;
            }

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so receivers calling getCurrentPlaylist get this
                // playlist.
                setCurrentPlaylist(playlist);
                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filePath);
                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Passes whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filePath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left
            // in the static field.
            Playlist compressed = currentPlaylist;
            if (compressed == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = compressed.id;

            // Each resource id defaults to 0 when the extra is missing; all four arrays are read
            // from these ids and passed together to the builder.
            int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filePath = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");

            // A null path passes this test, so with the flag set savePlaylist then rejects it and
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filePath)) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist uncompressed;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, compressed.id);
                uncompressed = null;
                return;
            } else if (compressed != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(compressed.id, compressed.url);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.title = compressed.title;
                        expander.artwork = compressed.artwork;
                        expander.description = compressed.description;
                        expander.categories = compressed.categories;
                        // The builder takes the compressed playlist's id and url plus its title,
                        // artwork, description and categories, then the four parallel arrays; the
                        // outer build() turns it into the expanded Playlist.
                        uncompressed = expander.build(files, titles, descriptions, trackTypes).build();
                    } else {
                        uncompressed = null;
                    }
                } else {
                    uncompressed = null;
                }
            } else {
                uncompressed = null;
            }

            // A CANCEL during the build wins over the result, which is thrown away and reported as
            // CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (uncompressed != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Order matters: EXPANDED is stored, AudioService is told, then the current
                // playlist is swapped and the broadcast sent.
                AudioService.onPlaylistExpanded(uncompressed);

                if (uncompressed != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(uncompressed);
                    broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", uncompressed.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The optional save runs on the same worker thread, so its SAVING/SAVED or error
                // statuses follow EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(uncompressed, filePath);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // no-op
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is handled here on the main thread because queued intents run one at a time;
            // waiting in the queue would only reach the no-op branch after the running task.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then also cancels any loader or expander still
                // running.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
