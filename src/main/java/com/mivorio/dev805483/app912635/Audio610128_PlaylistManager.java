/*
 * Loads, expands and saves one playlist on the single background thread of an IntentService, and
 * reports each outcome as a local broadcast. The static currentPlaylist holds the last playlist
 * loaded or expanded, and the expand and save actions work on it, so a load or a call to
 * setCurrentPlaylist must come first. Every step records its status in a volatile field and in a
 * private SharedPreferences file, so readStatus and the is... helpers can report progress from any
 * component. Cancel requests are handled in onStartCommand on the main thread, where they set a
 * flag and stop the active loader or expander that the worker thread is polling. AudioService is
 * told about each loaded or expanded playlist before the matching broadcast goes out.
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
 * IntentService queues intents and runs onHandleIntent for one at a time on its worker thread.
 * onStartCommand and onDestroy run on the main thread, which is why the shared fields below are
 * volatile.
 */
public class Audio610128_PlaylistManager extends IntentService {

	// prefix of the commands
	private static final String ACTIONPREFIX = "com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";

	// prefix of the command and notification parameters
	private static final String EXTRAPREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";

	// parameter for above
	private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";

	// playlist is valid for this number of ms
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60000L;

    /**
     * A value of zero or less turns off the age check. When the extra is absent, the default of
     * 24*60*60000 = 86,400,000 ms (one day) applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String NOTIFICATIONPREFIX = "com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.";
	public static final String NOTIFICATION_PLAYLIST_LOADED = NOTIFICATIONPREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = NOTIFICATIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String NOTIFICATION_PLAYLIST_SAVED = NOTIFICATIONPREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String NOTIFICATION_PLAYLIST_EXPANDED = NOTIFICATIONPREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String NOTIFICATION_ERROR = NOTIFICATIONPREFIX + "broadcast.ERROR";
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back into an enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";

	/**
	 * The status is stored here so that readStatus can still see the last value after this service
	 * instance has stopped.
	 */
	private static final String PREFSFILENAME = "com.mivorio.dev805483.app912635.Audio610128.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";

    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread. broadcastError copies
	 * its current value into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static because IntentService stops itself once its queue is empty, and the playlist must be
     * there for the next instance.
     */
    private static Playlist currentPlaylist;

	/**
	 * Used for both reading and writing, whichever ran last. onStartCommand and onDestroy reach
	 * the running loader through this field to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel intent, and nothing in this class clears it. A new service instance
	 * starts with false.
	 */
	private volatile boolean cancelled;

	public Audio610128_PlaylistManager() {
		super("Audio610128_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, so a load started from this intent skips the staleness check and
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio610128_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, but not while status is SAVING, so a
	 * write in progress runs to the end.
	 */
	@Override
	public void onDestroy() {
        // interrupt loader
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            // Stored before any work starts, so isLoadingOrExpanding returns true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A null or empty filename ends with ERROR_LOADING. Because broadcastError leaves out
			// a null filename, a null name produces an error broadcast with no filename extra.
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
			}

			// loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself. It returns null
			// on each of those failures.
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
			}
			else if (playlist != null) {
			    if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
				return;
			}
            // Reached when loadPlaylist returned null without a cancel. The status extra tells
            // receivers the reason, for example STALE when the file was older than the maximum
            // age.
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_STATUS, status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(loadedIntent);
		}
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local copy of the static field so that every later step uses the same source
            // even if setCurrentPlaylist replaces it.
            Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
				return;
			}
	        String sourcePlaylistID = sourcePlaylist.id;
			// All four array IDs must be supplied. Resources.getStringArray throws
			// Resources.NotFoundException for an ID that does not exist, such as the default 0.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the flag is set and the filename is not empty. A null filename passes
			// this check, then savePlaylist rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// expand the sourcePlaylist
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the source id and title here. The lines below copy the
                    // rest of the metadata, so the expanded playlist keeps the source's
                    // description, category, author and artwork.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;

                        // expand takes the four resource arrays and build produces the finished
                        // playlist. The field keeps the expander so that a cancel can reach it
                        // while this runs.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled expansion throws away any result, and currentPlaylist stays on the
            // source playlist.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistID);
                return;
            }
            else if (expandedPlaylist != null) {
                // AudioService gets the expanded playlist, before currentPlaylist switches to the
                // expanded one.
                setStatus(PlaylistStatus.EXPANDED);

                // update audioService's playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // signal expanded playlist loading
                if (expandedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Switched only after AudioService.onPlaylistExpanded has been called and
                    // before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }

                // The save runs right away on the same thread. Status then ends as SAVED or
                // ERROR_SAVING, and a second broadcast follows EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistID);
            }
		}else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds. If no playlist was ever loaded or set, the
            // result is ERROR_SAVING.
            savePlaylist(currentPlaylist, saveFilename);
        }
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Returns null when cancelled, failed, stale, not found or on an I/O error, with the matching
	 * status set, except for cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand can cancel it while readInfo or readPlaylist is
		// still working.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			// get the playlist reference data
			long now = System.currentTimeMillis();
			// Reads the stored metadata, including the timestamp that the age check uses. The age
			// is measured from the time taken just before this read.
			playlistFile.readInfo(this, filename);
			
			// give up if this playlist is cancelled
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// load from file
			long age = now - playlistFile.timestamp;
			// Example: with the default 86,400,000 ms and a file saved two hours ago, age is
			// 7,200,000 and the playlist is read. A timestamp in the future gives a negative age
			// and STALE. A maximum age of 0 always reads.
			if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
				playlist = playlistFile.readPlaylist(this);
			}
			else {
                setStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService gets the playlist here, before onHandleIntent stores it as
			// currentPlaylist.
			setStatus(PlaylistStatus.FRESH);
	        // update audioService's playlist
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // map to NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a stored name that is not an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// restore preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFSFILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				String name = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

    /**
     * Lets other code supply the playlist that the expand and save actions work on, without first
     * loading one from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist sourcePlaylist, String filename) {
        if (sourcePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader for writing and replaces playlistFile, so a later cancel
        // targets this writer. onDestroy leaves it alone while status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(sourcePlaylist);
        if (playlistFile == null) {
            return;
        }
        try {
            // The SAVED broadcast is sent only after the write returns without an IOException.
            playlistFile.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written to preferences right away, so readStatus always reflects the
     * latest step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(NOTIFICATION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFSFILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to disk synchronously on the calling thread. In the intent
                // handlers that is the worker thread, not the UI thread.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller calls setStatus first. Every call
     * in this class does so, which means receivers get the failure reason.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(NOTIFICATION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * These checks read the stored preference rather than the field, so they work without a
	 * running service. They return the last status written, which nothing here resets when the
	 * service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (playlistFile != null) {
	    		    // interrupt loader
	        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	    		if (playlistExpander != null) {
	    		    // interrupt expander
	    		    playlistExpander.cancel();
	    		}
                // Stopping the service makes onDestroy run, which repeats the loader and expander
                // cancellation.
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio610128 uses for the methods above.
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
