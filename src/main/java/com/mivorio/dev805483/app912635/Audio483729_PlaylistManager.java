/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and may reject
 * it as too old, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Requests queue and run one at a time in onHandleIntent,
 * while CANCEL is caught earlier in onStartCommand on the main thread and sets volatile flags and
 * loader or expander state that the worker checks once its work returns. Every phase change goes
 * through setStatus, which keeps it in a field and in private SharedPreferences so the static
 * status helpers can query it from other components. Results go out as local broadcasts carrying
 * the filename, playlist id or status name, and the loaded or expanded playlist is kept in a
 * static field read through getCurrentPlaylist.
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

public class Audio483729_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for both the request actions and the broadcast actions; getActionPrefix
	 * exposes it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483729.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483729.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    /**
     * Largest allowed age of the file's last-modified time; 0 or less turns the age check off (see
     * loadPlaylist).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Makes EXPAND also write the expanded playlist to EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. Every factor is an int, and the product fits in an int
     * before it widens to long. It is the max age used when a LOAD intent lacks the extra.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	
    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is reachable through
	 * getCurrentPlaylist. EXPAND uses it as its base and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio483729_PlaylistManager() {
		super("Audio483729_PlaylistManager");
    }

	/**
     * Creates an intent that starts this service to load the playlist from the given file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio483729_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the staleness check off, so a load from this intent never ends STALE. Leaving
		// the extra out would apply the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this, and onHandleIntent runs only after onCreate, so it is
        // set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load as cancelled when the service is torn down, but leaves the loader
        // alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled when it is running and also when it has already finished.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isFinished()))
            playlistExpander.cancel();
        super.onDestroy();
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
    	// a load or expansion that is already running on the worker.
    	if (intent != null) {
            String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so it stays true for the rest of this instance. Any
				// LOAD or EXPAND handled later by the same instance ends in a cancelled status.
				cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
	            stopSelf();
            }
        }
    	// CANCEL is still passed on and queued; onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
   }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent the service call intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        // LOAD outcomes are checked in a fixed order. Cancellation wins first. A null playlist
	        // comes next and gives NOT_LOADED with whatever status loadPlaylist left: STALE,
	        // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported finished.
	        // Otherwise the result is LOADED.
	        if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename skips loading and reports ERROR_LOADING at once.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Three cancel signals are checked: the CANCEL flag, the loader state that
					// onStartCommand or onDestroy may set, and the expander from an earlier EXPAND
					// in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
					else if (playlist == null) {
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
	                }
	                else {
                        if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored statically so later EXPAND and SAVE requests work on this
	                        // playlist; receivers get only its id.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
						}
	                }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
	        }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND starts from the playlist kept by the last LOAD or EXPAND, or set through
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING and no id.
                Playlist expanded = currentPlaylist;
                String playlistId;
                if (expanded != null) {
                    playlistId = expanded.id;
                    // All four resource ids must be supplied. The default 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for such an id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this empty check. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanded.id);
                        return;
                    }
                    else if (expanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the base playlist's id and name and copies its
                            // category, artist, type and description; the track lists come only
                            // from the resource arrays.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(expanded.id, expanded.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.category = expanded.categoryName;
                                playlistExpander.artistName = expanded.artistName;
                                playlistExpander.type = expanded.type;
                                playlistExpander.description = expanded.description;
                                playlist = playlistExpander
                                    .build(files, titles, descriptions, trackTypes).create();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while build() ran,
                    // and that takes precedence over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and currentPlaylist is replaced
                        // before the broadcast is sent, so a receiver calling getCurrentPlaylist
                        // sees it.
                        AudioService.setExpandedPlaylist(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist; if none is held, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none has been stored yet.
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = Enum.valueOf(PlaylistStatus.class,
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Loads through a new PlaylistLoader kept in the field so CANCEL and onDestroy can reach it. A
     * playlist is returned only when the loader is neither cancelled nor finished after load() and
     * the age check passes; otherwise the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	  		try {
                // The time is taken before load(), so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.isFinished()) {
                    // Example: with maxAgeMillisecs at 86,400,000 and a file modified two days
                    // earlier, age is 172,800,000, which is over the limit, so the status is STALE
                    // and null is returned. A last-modified time later than now gives a negative
                    // age, which is also STALE.
                    long age = now - playlistLoader.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a playlist that passes the age check is read and pushed to
                        // AudioService.
                        AudioService.updatePlaylist(playlist);
                    }
                }
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
		return playlist;
	}
	
	/**
	 * Writes through a PlaylistLoader built around the playlist and kept in the field, so a CANCEL
	 * during the save can mark it. Success sends PLAYLIST_SAVED and returns early. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, since broadcastError and the NOT_LOADED broadcast read it, and
     * the same name is then persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putPreference("STATUS", status);
    }

    private void putPreference(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(name, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows is sent.
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every failure or cancellation goes through here with the current status name, so receivers
     * tell the phase from EXTRA_STATUS. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Uses the same lookup as readStatus and is true only for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = Enum.valueOf(PlaylistStatus.class,
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the same lookup and is true only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = Enum.valueOf(PlaylistStatus.class,
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
