/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each step records a status both in a volatile field and in private
 * SharedPreferences, so static helpers can query it without a service instance. LOAD and a
 * successful EXPAND replace the static currentPlaylist, which EXPAND and SAVE then read, so a
 * playlist must be loaded or set before either of those can succeed. CANCEL is handled on the main
 * thread in onStartCommand: it raises a flag and cancels whatever loader or expander the worker is
 * using, then stops the service. broadcastError copies the current status into every error
 * broadcast, so the status is always set before the broadcast is sent.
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

public class Audio610143_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The worker thread replaces this in loadPlaylist and savePlaylist, while onStartCommand and
     * onDestroy mark it cancelled from the main thread; volatile lets both threads see the latest
     * instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last setStatus value; broadcastError and the NOT_LOADED broadcast read it rather
     * than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and can be read by getCurrentPlaylist while the
     * service is stopped.
     */
    private static Playlist currentPlaylist = null;

    static Intent createLoadIntent(Context context, String initialPlaylistFilename) {
        // Start PlaylistManager Service to load playlist.
        // The PlaylistManager will broadcast the playlist after it's been loaded.
        Intent intent = new Intent( metamorphicr.LOAD, null,
                context, Audio610143_PlaylistManager.class );
        intent.putExtra(metamorphicr.EXTRA_FILENAME, initialPlaylistFilename);
        // Zero skips the staleness test in loadPlaylist, which only applies when maxAge > 0, so a
        // file of any age is accepted.
        intent.putExtra(metamorphicr.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component. A missing
     * key gives UNKNOWN, and the stored text always comes from name() in saveStatus, so valueOf
     * maps it back to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(prefsFilename, MODE_PRIVATE);
        if ( sharedPrefs != null && sharedPrefs.contains( "STATUS" ) ) {
            String statusString = sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statusString );
        }
        return status;
    }

    public static String getActionPrefix(){ return actionPrefix; }

    /**
     * Lets callers supply the input for EXPAND or SAVE without sending a LOAD first.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action and broadcast names below are built from this prefix, which getActionPrefix exposes.
     */
    private static final String actionPrefix = "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.";
    public static abstract class metamorphicr {
        // Extras use a prefix without the audio id
        private static final String prefix = "com.mivorio.dev805483.app912635.PlaylistManager.";
        public static final String action = actionPrefix + "action";
        public static final String broadcast = actionPrefix + "broadcast";
        /**
         * For example, LOAD is actionPrefix followed by "action.LOAD".
         */
        public static final String LOAD = action + ".LOAD";
        public static final String EXPAND = action + ".EXPAND";
        public static final String SAVE = action + ".SAVE";
        public static final String CANCEL = action + ".CANCEL";

        public static final String EXTRA_FILENAME = prefix + "extra.FILENAME";
        public static final String EXTRA_FILES_RES_ID = prefix + "extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = prefix + "extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = prefix + "extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = prefix + "extra.TRACK_TYPES_RES_ID";
        public static final String EXTRA_SAVE_AFTER_EXPANDING = prefix + "extra.SAVE_AFTER_EXPANDING";
        public static final String EXTRA_MAX_AGE_MILLISECS = prefix + "extra.MAX_AGE_MILLISECS";
        public static final String EXTRA_STATUS = prefix + "extra.STATUS";
        public static final String EXTRA_PLAYLIST_ID = prefix + "extra.PLAYLIST_ID";
        public static final String BROADCAST_PLAYLIST_LOADED = broadcast + ".PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast + ".PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = broadcast + ".PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED = broadcast + ".PLAYLIST_SAVED";
        public static final String BROADCAST_ERROR = broadcast + ".ERROR";
    }

    public Audio610143_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio610143_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every branch of onHandleIntent
        // broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save already in progress is
        // not cancelled when the service is destroyed.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null ) {
                if ( loader.isLoading() || loader.isSaving() )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null ) {
            if ( expander.isRunning() || expander.isPending() )
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // earlier work is still running. The CANCEL intent is still queued by super, but
        // onHandleIntent matches no branch for it and does nothing.
        if ( intent != null ) {
            String action = intent.getAction();

            if ( metamorphicr.CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent Intent with request
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent( Intent intent ) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ( metamorphicr.LOAD.equals(action) ) {
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra(metamorphicr.EXTRA_FILENAME);
            //noinspection PointlessArithmeticExpression
            final long defaultMaxAge = 1l * 24l * 60l * 60l * 1000l; // 1 day
            final long maxAge = intent.getLongExtra(metamorphicr.EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
            if (filename == null || "".equals(filename)) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                // filename is null or empty here, and broadcastError omits it only when it is
                // null.
                broadcastError( filename, null  );
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge );
                // Checked after the blocking load so that a CANCEL that arrived during loading
                // discards the result, even if one was returned.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null  );
                } else {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(metamorphicr.BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            result.putExtra(metamorphicr.EXTRA_FILENAME, filename);
                            result.putExtra(metamorphicr.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();
                        result.setAction(metamorphicr.BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, including when the loader reported an error without
                        // throwing.
                        result.putExtra(metamorphicr.EXTRA_STATUS, status.name());
                        result.putExtra(metamorphicr.EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(result);
                    }

                }
            }
        } else if (metamorphicr.EXPAND.equals(action)) {
            setStatus( PlaylistStatus.EXPANDING );
            Playlist inputPlaylist = currentPlaylist;
            if ( inputPlaylist != null ) {
                Playlist outputPlaylist = null;
                String inputPlaylistId = inputPlaylist.id;
                int filesResourceId = intent.getIntExtra(metamorphicr.EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(metamorphicr.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(metamorphicr.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(metamorphicr.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(metamorphicr.EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(metamorphicr.EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL received before this point stops the expansion before any resources are
                // read.
                if ( cancelled )
                {
                    // Received CANCEL intent
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inputPlaylist.id );
                    return;
                } else if ( inputPlaylist != null ) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field rather than a local so that onStartCommand can
                        // cancel it while addTracks and build run.
                        expander = new Playlist.PlaylistBuilder(
                                inputPlaylist.id, inputPlaylist.title );
                        if (expander != null) {
                            // The four arrays are passed to addTracks together, each looked up
                            // from the resource ids carried in the intent.
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // Album metadata is carried over from the input playlist; only the
                            // tracks come from resources.
                            expander.artist = inputPlaylist.artist;
                            expander.album = inputPlaylist.album;
                            expander.imageUrl = inputPlaylist.imageUrl;
                            expander.genre = inputPlaylist.genre;
                            outputPlaylist = expander.addTracks( filenames, titles, descriptions, trackTypes )
                                    .build();
                        }
                    }
                }
                // Cancellation is tested first, so a playlist built by a cancelled expander is
                // neither published nor saved.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inputPlaylistId );
                } else if ( outputPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded( outputPlaylist );
                    if ( outputPlaylist != null ) {
                        Intent result = new Intent();
                        result.setAction( metamorphicr.BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;
                        result.putExtra(metamorphicr.EXTRA_PLAYLIST_ID, outputPlaylist.id );
                        localBroadcastManager.sendBroadcast(result);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, and
                    // its SAVED or ERROR_SAVING status replaces EXPANDED.
                    if ( saveAfterExpanding ) {
                        savePlaylist( outputPlaylist, filename );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, inputPlaylistId  );
                }

            } else {
                // Reached when no playlist has been loaded or set, so there is no playlist id to
                // report.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null  );
            }

        } else if (metamorphicr.SAVE.equals(action)) {
            setStatus( PlaylistStatus.SAVING );
            // SAVE writes whatever playlist LOAD, EXPAND or setCurrentPlaylist last stored; if
            // that is null, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(metamorphicr.EXTRA_FILENAME);
            savePlaylist( playlist, filename );
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename, otherwise it reports ERROR_SAVING
     * without touching storage. The new loader goes into the field, so a CANCEL can mark it while
     * the save runs. A successful save broadcasts SAVED; an IOException broadcasts an error.
     */
    private void savePlaylist(Playlist playlist,
                              String filename ) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null ) {
                try {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED  );
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING  );
                    broadcastError( filename, null  );
                }
            }
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING  );
            broadcastError( filename, null  );
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh; otherwise it returns
     * null and the status says why. Example: with maxAge 86,400,000 and a file timestamp two days
     * old, fileAge is 172,800,000, which exceeds maxAge, so the status is STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(final String filename, long maxAge ) {
        Playlist.PlaylistLoader loader = null;
        Playlist playlist = null;

        // The field and the local both point to the same new loader: CANCEL reaches it through the
        // field while this method uses the local.
        this.loader = new Playlist.PlaylistLoader();
        loader = this.loader;
        if ( loader != null ) {
            try {
                // Captured before the load, so the time spent loading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                // A cancelled load without an error leaves the status as LOADING; the caller's
                // cancellation check then reports CANCELLED_LOADING.
                if ( !loader.isCancelled() && !loader.hasError() ) {
                    long fileAge = now - loader.timestamp;
                    // A negative age means the timestamp is later than now, and it is treated as
                    // stale just like an expired file.
                    if ( maxAge > 0l && ( fileAge < 0l || fileAge > maxAge ) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded( playlist  );
                    }
                } else if ( loader.hasError() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    private void saveStatus( String key, PlaylistStatus status ) {
        SharedPreferences sharedPrefs = getSharedPreferences(prefsFilename, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus from another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The only place status changes, keeping the field and the stored preference in step.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        saveStatus( "STATUS", status );
    }

    private void broadcastPlaylistSaved( String filename ) {
        Intent result = new Intent();
        result.setAction(metamorphicr.BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(metamorphicr.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError( @SuppressWarnings("SameParameterValue") String filename,
                                 String playlistId ) {
        Intent result = new Intent();
        result.setAction( metamorphicr.BROADCAST_ERROR );
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(metamorphicr.EXTRA_STATUS, status.name());
        if ( filename != null ) {
            result.putExtra(metamorphicr.EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            result.putExtra(metamorphicr.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * getStatus and saveStatus both open this preferences file, so status readers and writers
     * share one store.
     */
    private static final String prefsFilename = "" +
            "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager";

}
