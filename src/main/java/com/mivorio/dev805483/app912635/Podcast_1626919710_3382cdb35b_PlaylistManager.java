/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: loading a
 * playlist file, building an expanded playlist from string-array resources, and saving a playlist
 * to a file. Each request is an Intent action handled in onHandleIntent, while a cancel request is
 * caught earlier in onStartCommand so it can flag the loader or builder already in use. Progress
 * is kept as a PlaylistStatus in a volatile field and in a private SharedPreferences file, which
 * the static isLoading, isExpanding and isSaving helpers read. Results go out as local broadcasts,
 * and the last loaded or expanded playlist sits in a static field that the expand and save
 * requests read.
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

public class Podcast_1626919710_3382cdb35b_PlaylistManager extends IntentService {
    /**
     * Besides building action names, this prefix is the base for the broadcast names and the
     * preferences file name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Carries the status enum name in error and not-loaded broadcasts so receivers can tell which
     * outcome occurred.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; it is set only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Replaced by each load and save; the main thread may set its state to CANCELLED while the
     * worker is reading or writing.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Once set it stays true for the life of this service instance, so later queued requests on
     * the same instance also see it.
     */
    private volatile boolean cancelled;

    public Podcast_1626919710_3382cdb35b_PlaylistManager() {
        super("Podcast_1626919710_3382cdb35b_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * A max age of 0 skips the freshness check in loadPlaylist, so any readable file is accepted;
     * an intent built without this extra would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919710_3382cdb35b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Drops the trailing dot from ACTION_PREFIX, so the file name ends in "PlaylistManager" rather
     * than "PlaylistManager.".
     */
    private static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Stores the enum name; commit writes synchronously, so a readStatus call made right
     * afterwards sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        
        SharedPreferences.Editor ed = sp.edit();
        if (ed == null) {
            return;
        }
        
        ed.putString(key, value.name());
        ed.commit();
    }
    
    /**
     * Keeps the in-memory field and the persisted copy in step; status changes go through here
     * rather than assigning the field directly.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from putStatus as
     * enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving also counts it, since an expand request can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sends the current status name; filename and playlist id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
        // reaches a load or expand already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                  playlistExpander.cancel();
                }
                // After flagging the loader and builder, the service stops itself, which leads to
                // onDestroy; the cancel intent is still passed to super and ignored by
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when not saving, so a file write already under way is left to
        // finish.
        if (status != PlaylistStatus.SAVING // avoid interrupting saving
            && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled only while it is still pending or running.
        if (playlistExpander != null) {
          if (playlistExpander.isPending() || playlistExpander.isRunning()) {
            playlistExpander.cancel();
          }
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
                // Without the extra, the maximum age defaults to 86400000 ms, one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                
                    // playlist may be null either because it couldn't be loaded or because it wasn't fresh enough
                    if (cancelled || 
                       (playlistFile != null && playlistFile.isCancelled()) || 
                       (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Any cancellation flag takes precedence over the result, so a cancelled
                        // load reports CANCELLED_LOADING even if a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on success, so a failed load keeps the
                        // previous one available for expand and save.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Status here can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader finished early and loadPlaylist returned without
                        // changing it.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (Podcast_1626919710_3382cdb35b_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion builds on the current shared playlist; without one it goes straight to
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel flagged before the build starts ends the request here with no
                    // builder created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the base playlist's id and title, then
                            // copies its author, image URL, description and link before the tracks
                            // are added.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.link = basePlaylist.link;
                                // Tracks come from four parallel string arrays read from
                                // resources, one array each for files, titles, descriptions and
                                // track types.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before the expanded
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                            
                            // Saving reuses savePlaylist, so status moves EXPANDED, then SAVING,
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveAsFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // No base playlist exists, so the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Podcast_1626919710_3382cdb35b_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set before the playlist and filename are checked; savePlaylist sets it
                // again or reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Podcast_1626919710_3382cdb35b_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Reads the file through a new loader and returns the playlist only when it is fresh enough;
     * otherwise it returns null with the reason recorded in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            
            try {
                // Taken before reading, so the age is measured from when the load began.
                final long loadStart = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled or finished loader returns null without touching status, which stays
                // LOADING unless the caller's cancellation check changes it.
                if (playlistFile.isCancelled() || playlistFile.isFinished()) {
                    return playlist; // status is left unchanged here
                }
                boolean fresh = true;
                final long lastModified = playlistFile.timestamp;
                // Example: max age 86400000, loadStart 100000000 and timestamp 10000000 give age
                // 90000000, which exceeds the limit and marks the file STALE; a timestamp later
                // than loadStart gives a negative age, also STALE.
                if (maxAgeMilliseconds > 0) {
                    long age = loadStart - lastModified;
                    if (age < 0 || age > maxAgeMilliseconds) {
                        fresh = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                if (fresh) {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for fresh playlists; stale ones are never
                    // handed over.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the playlist only when it is non-null and the filename is non-empty; any other
     * outcome ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces playlistFile, so cancel and onDestroy act on this write rather
            // than an earlier read.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
