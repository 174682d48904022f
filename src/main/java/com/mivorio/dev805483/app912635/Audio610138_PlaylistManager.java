/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Callers send an intent whose
 * action is getPrefix() plus an action name, with extras keyed by EXTRA_PREFIX. onHandleIntent
 * dispatches on that action, and each branch moves the status through setStatus, which also
 * persists it so static helpers such as isLoading can read it from any context. The last loaded or
 * expanded playlist sits in a static field that the expand and save actions read, so a load or
 * setLoadedPlaylist call must come first. A cancel intent is seen in onStartCommand on the main
 * thread and flags the running loader or builder before the worker checks them.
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
public class Audio610138_PlaylistManager extends IntentService {

    /**
     * Kept in memory as well as in preferences; broadcastError and broadcastNotLoaded read it, so
     * each of their broadcasts carries the status set just before the call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; once set, later load and expand requests handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    //
    // AUDIO_610138_PlaylistManager actions
    //
    private static final String ACTION_LOAD   = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE   = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    //
    // Action broadcasts
    //
    private static final String PLAYLIST_LOADED     = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED   = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED      = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR               = "broadcast.ERROR";
    //
    // Extra names
    //
    private static final String EXTRA_PREFIX                = "com.mivorio.dev805483.app912635.PlaylistManager.";
    /**
     * Extras are stored under EXTRA_PREFIX plus these names, while actions use getPrefix() plus
     * the action name.
     */
    private static final String EXTRA_STATUS                = "extra.STATUS";
    private static final String EXTRA_FILENAME              = "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID           = "extra.PLAYLIST_ID";

    /**
     * This preference file holds only the status, stored under PREF_STATUS as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio610138.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio610138.PlaylistManager.";
    }

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, so the file is read whatever
     * its age; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context oContext, String sFileName) {
        Intent retIntent = new Intent(Audio610138_PlaylistManager.getPrefix() + ACTION_LOAD, null,
                        oContext, Audio610138_PlaylistManager.class);
        retIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, sFileName);
        retIntent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0l);
		return retIntent;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string is turned back into the
     * enum with valueOf, which throws if it names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper oContext) {

        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

        String sKey = PREF_STATUS;
        SharedPreferences oPrefs = oContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (oPrefs != null) {
            if (oPrefs.contains(sKey)) {
                String sStatus = oPrefs.getString(sKey, PlaylistStatus.UNKNOWN.name());
                retStatus = PlaylistStatus.valueOf(sStatus);
            }
        }
        return retStatus;
    }

    static boolean isExpanding(ContextWrapper oContext) {
        PlaylistStatus status = readStatus(oContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper oContext) {
        PlaylistStatus status = readStatus(oContext);
        // EXPANDING counts as loading too, so this is true for either phase.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper oContext) {
        PlaylistStatus status = readStatus(oContext);
        // Busy means a save or an expansion is under way; LOADING alone does not count.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    private static Playlist sLoadedPlaylist;

    public Audio610138_PlaylistManager() {
        super("Audio610138_PlaylistManager");
    }

    /**
     * Synchronously loads a playlist, handling exceptions
     */
    private Playlist loadPlaylist(String sFileName, long aMaxAge) {

		// Stays null for a stale, missing, unreadable or cancelled file; the status set below
		// records which case occurred.
		Playlist retPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured against when the request
				// started rather than when reading finished.
				long now = System.currentTimeMillis();
				loader.open(this, sFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// For example, with aMaxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative age and is also treated as stale.
					if (aMaxAge > 0 && (age < 0 || age > aMaxAge)) {
						setStatus(PlaylistStatus.STALE);
						retPlaylist = null;
					} else {
						retPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.playlistLoaded(retPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retPlaylist;
	}

	private void savePlaylist(Playlist oPlaylist, String sFileName) {

		// Stays true unless the save completes, so a null playlist, a null or empty filename, or
		// an IOException all end in ERROR_SAVING and an error broadcast.
		boolean errors = true;
		if (oPlaylist != null && sFileName != null && !"".equals(sFileName)) {
            setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a saving loader means a cancel intent arriving now targets the
			// save; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(oPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, sFileName);
				setStatus(PlaylistStatus.SAVED);
                errors = false;
                broadcastSaved(sFileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (errors) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sFileName, null);
		}
	}

    private void setStatus(PlaylistStatus s) {
        status = s;
        // SharedPreferences.commit writes synchronously, so readStatus called elsewhere sees the
        // new value once this returns.
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastError(String sFileName, String sPlaylistId) {
        Intent oIntent = new Intent();
        oIntent.setAction(getPrefix() + ERROR);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (sFileName != null) {
            oIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, sFileName);
        }
        if (sPlaylistId != null) {
            oIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, sPlaylistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in the same process.
        broadcastManager.sendBroadcast(oIntent);
    }

    private void broadcastSaved(String sFileName) {
        Intent oIntent = new Intent();
        oIntent.setAction(getPrefix() + PLAYLIST_SAVED);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, sFileName);
        broadcastManager.sendBroadcast(oIntent);
    }
	/**
	 * Writes a status string into the playlist manager preferences
	 */
	private void writeStatus(String key, PlaylistStatus value) {

		SharedPreferences oPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (oPrefs != null) {
			SharedPreferences.Editor oEditor = oPrefs.edit();
			if (oEditor != null) {
				oEditor.putString(key, value.name());
				oEditor.commit();
			}
		}
	}

	/**
	 * Gets the playlist created by the Playlist Manager.
	 * 
	 * This could be the most recently loaded playlist, or
	 * the most recently expanded playlist.<br />
	 */
    static Playlist getLoadedPlaylist() {

		return sLoadedPlaylist;
	}

    /**
     * Lets callers supply the playlist that the expand and save actions work on.
     */
    static void setLoadedPlaylist(Playlist p) {
        sLoadedPlaylist = p;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Needed before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is not cancelled, so a file write is not abandoned when the
		// service is destroyed; the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String sAction = intent.getAction();
			// onStartCommand runs on the main thread, so the cancel flags are set at once instead
			// of waiting in the queue behind the job they cancel.
			if ((getPrefix() + ACTION_CANCEL).equals(sAction)) {
				//
				// Cancel the current task
				//
				cancelled = true;
				if (loader != null) {
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues every intent, cancel included, for onHandleIntent, which
		// does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
			// When the extra is absent the default max age is one day.
			long age = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, age);
				// A load is reported as cancelled if the flag or either worker's cancelled state
				// is set, even when a playlist was read.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
                        broadcastLoaded(filename, playlist);
					} else {
					    //
					    // Playlist was stale, missing or could not be read
					    //
					    broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if ((getPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the last loaded playlist; if there is none, the result is
            // ERROR_EXPANDING with no playlist id.
            Playlist orig = sLoadedPlaylist;
            Playlist expanded = null;
			if (orig != null) {
                String sPlaylistId = orig.id;
                boolean saveIt = false;
                // String-array resource ids, passed to addTracks in the order files, titles,
                // descriptions, types.
                int files_res_id = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                int desc_res_id = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                int type_res_id = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveIt = true;
                }
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orig.id);
					return;
				} else {
					if (orig != null) {
						Resources res = this.getResources();
                        if (res != null) {
					        // The built playlist keeps the original's id and name, and the lines
					        // below copy its author, artwork, description and link.
					        expander = new Playlist.PlaylistBuilder(orig.id, orig.name);
					        if (expander != null) {
						        final String[] files = res.getStringArray(files_res_id);
						        final String[] titles = res.getStringArray(titles_res_id);
						        final String[] descriptions = res.getStringArray(desc_res_id);
						        final String[] types = res.getStringArray(type_res_id);

						        expander.author = orig.author;
					    	    expander.artwork = orig.artwork;
						        expander.description = orig.description;
					    	    expander.link = orig.link;
					     	    expanded = expander.addTracks(files, titles, descriptions, types).build();
					        }
				 	    }
					}
				}
				// Catches a cancel from onStartCommand or onDestroy that reached the builder while
				// tracks were being added or built.
				if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sPlaylistId);
				} else {
					if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastExpanded replaces the static
                        // playlist, and only then is the optional save run on the expanded copy.
                        AudioService.playlistExpanded(expanded);
                        broadcastExpanded(expanded);
                        if (saveIt) {
                            savePlaylist(expanded, filename);
                        }
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sPlaylistId);
					}
				}
			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getPrefix() + ACTION_SAVE).equals(action)) {
            // Status is set here so a null or empty filename still leaves SAVING briefly before
            // savePlaylist records ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            savePlaylist(sLoadedPlaylist, filename);
        } else if ((getPrefix() + ACTION_CANCEL).equals(action)) {
            // Cancellation is handled in onStartCommand
        }
	}

    private void broadcastNotLoaded(String sFileName) {
        Intent oIntent = new Intent();
        oIntent.setAction(getPrefix() + PLAYLIST_NOT_LOADED);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, sFileName);
        broadcastManager.sendBroadcast(oIntent);

    }

    private void broadcastExpanded(Playlist p) {
        Intent oIntent = new Intent();
        oIntent.setAction(getPrefix() + PLAYLIST_EXPANDED);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getLoadedPlaylist gets the expanded playlist.
        sLoadedPlaylist = p;
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(oIntent);
    }

    private void broadcastLoaded(String sFileName, Playlist p) {
        Intent oIntent = new Intent();
        oIntent.setAction(getPrefix() + PLAYLIST_LOADED);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getLoadedPlaylist gets this playlist.
        sLoadedPlaylist = p;
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, sFileName);
        oIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(oIntent);
    }
}
