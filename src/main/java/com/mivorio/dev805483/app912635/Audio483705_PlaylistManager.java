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
 * A service that asynchronously loads, expands, and/or saves a Playlist.
 *
 */
public class Audio483705_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions use this prefix, but the extras below use EXTRA_PREFIX; receivers must
	 * match each string exactly.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.";
	/**
	 * The status is persisted under this name so other components can read it through getStatus()
	 * without binding to the service.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev805483.app912635.Audio483705.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread, while onStartCommand and
	 * onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives every later intent in
	 * this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private static final String STATUS_PREF = "STATUS";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it is shared by every instance and outlives the service; the load and expand
	 * broadcasts replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD intent for the given file with a maximum age of 0, so the
	 * saved file is never treated as stale.
	 */
	static Intent newLoadIntent( Context context, String filename) {
		final Intent intent = new Intent( ACTION_LOAD, null, context,
				Audio483705_PlaylistManager.class);
		intent.putExtra( FILENAME_EXTRA, filename);
		intent.putExtra( MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored names must stay valid
	 * PlaylistStatus constants, or valueOf() throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains( STATUS_PREF)) {
				final String statusName = prefs.getString(
						STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf( statusName);
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context) {
		final PlaylistStatus status = getStatus( context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context) {
		final PlaylistStatus status = getStatus( context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context) {
		return getStatus( context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist( Playlist currentPlaylist) {
		Audio483705_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void putStatusPref( String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString( key, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows, and receivers calling getStatus() see it.
				editPrefs.commit();
			}
		}
	}

	/**
	 * Load a Playlist from a file, broadcasting the PLAYLIST_LOADED broadcast with
	 * the id of the loaded playlist as extra data on success, or
	 * NOT_LOADED with a status string extra indicating the nature of the problem
	 * on failure.
	 *
	 * Intent extras:
	 *   FILENAME_EXTRA - the playlist file to load.
	 *
	 *   MAX_AGE_MILLISECS_EXTRA -- an optional maximum age for the playlist file
	 *   before that file should be considered stale (24 hours if absent). If the
	 *   value is positive and the playlist is older, this method completes without
	 *   loading the playlist, setting the status to STALE. After a fresh load the
	 *   playlist is passed to AudioService.onPlaylistLoaded().
	 *
	 */
	private void onActionLoad( Intent intent) {
		setStatus( PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra( FILENAME_EXTRA);
		// The default is 24 h = 86,400,000 ms. newLoadIntent passes 0, which turns the age check
		// off.
		final long maxAgeMillisecs = intent.getLongExtra(
				MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60L * 1000L);

		final Playlist playlist;
		// A null or empty file name ends with ERROR_LOADING; an empty name is still put in the
		// error broadcast, and a null one is left out.
		if (filename != null && !"".equals(filename)) {
			playlist = loadPlaylist( filename, maxAgeMillisecs);
		} else {
			// No file name was given.
			setStatus( PlaylistStatus.ERROR_LOADING);
			broadcastError( filename, null);
			return;
		}
		// Checked after loading, so a cancel overrides a successful load: FRESH set by
		// loadPlaylist is replaced by CANCELLED_LOADING.
		if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
			setStatus( PlaylistStatus.CANCELLED_LOADING);
			broadcastError( filename, null);
			return;
		}

		// Finally, broadcast the play list loaded intent if required.
		final boolean broadcastPlaylistLoaded = (playlist != null);
		// The NOT_LOADED status extra tells STALE, NOT_FOUND and ERROR_LOADING apart; after a
		// failed loader it still reads LOADING.
		if (broadcastPlaylistLoaded) {
			broadcastPlaylistLoaded( playlist, filename);
		} else {
			broadcastPlaylistNotLoaded( filename);
		}
	}

	/**
	 * Expand the current Playlist with the track data from array resources,
	 * optionally saving the expanded Playlist to a file.
	 *
	 * Intent extras:
	 *   FILES_RES_ID_EXTRA, TITLES_RES_ID_EXTRA,
	 *   DESCRIPTIONS_RES_ID_EXTRA, TRACK_TYPES_RES_ID_EXTRA -- the array
	 *   resource IDs holding the list data. These are used together to
	 *   expand the current Playlist.
	 *
	 *   SAVE_AFTER_EXPANDING_EXTRA -- if true, save the just expanded Playlist
	 *   to FILENAME_EXTRA.
	 *
	 *   FILENAME_EXTRA -- if SAVE_AFTER_EXPANDING_EXTRA is true, the name of
	 *   the file to save to after the expand completes.
	 */
	private void onActionExpand( Intent intent) {
		setStatus( PlaylistStatus.EXPANDING);
		// Take a snapshot of the static field so a concurrent setCurrentPlaylist() cannot swap the
		// list during expansion.
		final Playlist currentPlaylist = Audio483705_PlaylistManager.currentPlaylist;
		if (currentPlaylist == null) {
			setStatus( PlaylistStatus.ERROR_EXPANDING);
			broadcastError( null, null);
			return;
		}
		final String listId = currentPlaylist.id;
		// 0 is not a valid resource ID, so all four IDs must be supplied or getStringArray()
		// throws Resources.NotFoundException.
		final int filesResId = intent.getIntExtra( FILES_RES_ID_EXTRA, 0);
		final int titlesResId = intent.getIntExtra( TITLES_RES_ID_EXTRA, 0);
		final int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0);
		final int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA, 0);
		final String saveFilename = intent.getStringExtra( FILENAME_EXTRA);
		// An empty file name turns saving off; a null name with the flag set still gets here, and
		// savePlaylist reports ERROR_SAVING.
		final boolean saveAfterExpanding = !"".equals(saveFilename) &&
				intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false);

		final Playlist playlist;
		if (cancelled) {
			setStatus( PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError( null, currentPlaylist.id);
			playlist = null;
			return;
		} else {
			playlist = expandPlaylist( currentPlaylist, filesResId,
					titlesResId, descriptionsResId, trackTypesResId);
		}
		// A cancel that arrives while expandPlaylist runs is caught here and overrides the result.
		if (expander != null && expander.isCancelled()) {
			setStatus( PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError( null, listId);
			return;
		}
		if (playlist == null) {
			setStatus( PlaylistStatus.ERROR_EXPANDING);
			broadcastError( null, listId);
			return;
		}

		// The status is persisted before the broadcast so that receivers read EXPANDED.
		setStatus( PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(playlist);

		broadcastPlaylistExpanded( playlist);

		// Saving runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
		// and then to SAVED or ERROR_SAVING.
		if (saveAfterExpanding) {
			savePlaylist( playlist, saveFilename);
		}
	}

	/**
	 * Save the current Playlist to a file, broadcasting a PLAYLIST_SAVED
	 * broadcast on success or an ERROR broadcast on failure.
	 *
	 * Intent extras:
	 *   FILENAME_EXTRA -- the file to save to.
	 */
	private void onActionSave( Intent intent) {
		// A null current playlist or a missing file name makes savePlaylist report ERROR_SAVING.
		setStatus( PlaylistStatus.SAVING);
		final Playlist playlist = currentPlaylist;
		final String filename = intent.getStringExtra( FILENAME_EXTRA);
		savePlaylist( playlist, filename);
	}

	private Playlist loadPlaylist( String filename, long maxAgeMillisecs) {
		final Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it in the middle of a
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load() so the time spent reading the file does not count toward
				// its age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}

				if (maxAgeMillisecs > 0) {
					final long ageMillis = now - loader.timestamp;
					// A negative age (a timestamp in the future) also counts as stale. Example:
					// max 86,400,000 and saved 25 h ago gives an age of 90,000,000, which exceeds
					// the max, so the status is STALE.
					if (ageMillis < 0 || ageMillis > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				final Playlist loadedPlaylist = loader.getPlaylist(this);
				setStatus( PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded( loadedPlaylist);
				return loadedPlaylist;
			} catch ( final FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so it must be caught first; the reverse
				// order does not compile.
				setStatus( PlaylistStatus.NOT_FOUND);
			} catch ( final IOException ex) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist expandPlaylist( Playlist currentPlaylist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		final Playlist expandedPlaylist;
		final Resources resources = getResources();
		if (resources == null) {
			expandedPlaylist = null;
		} else {
			// Stored in the field so a cancel from the main thread can reach the builder.
			expander = new Playlist.PlaylistBuilder(
					currentPlaylist.id, currentPlaylist.title);
			if (expander == null) {
				expandedPlaylist = null;
			} else {
				final String[] files = resources.getStringArray( filesResId);
				final String[] titles = resources.getStringArray( titlesResId);
				final String[] descriptions = resources.getStringArray( descriptionsResId);
				final String[] trackTypes = resources.getStringArray( trackTypesResId);
				final Playlist.PlaylistBuilder builder = expander;
				builder.description = currentPlaylist.description;
				builder.author = currentPlaylist.author;
				builder.imageUrl = currentPlaylist.imageUrl;
				builder.link = currentPlaylist.link;
				expandedPlaylist = builder.addTracks( files, titles,
						descriptions, trackTypes).build();
			}
		}
		return expandedPlaylist;
	}

	private void savePlaylist( Playlist playlistToSave, String saveFilename) {
		if (playlistToSave == null || saveFilename == null || "".equals( saveFilename)) {
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( saveFilename, null);
			return;
		}

		setStatus( PlaylistStatus.SAVING);
		// This replaces any load-time loader; onDestroy leaves it running while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader( playlistToSave);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, saveFilename);
			setStatus( PlaylistStatus.SAVED);
			broadcastPlaylistSaved( saveFilename);
		} catch ( final IOException ex) {
			ex.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( saveFilename, null);
		}
	}

	private void setStatus( PlaylistStatus status) {
		// The field is set before the preference so broadcasts sent on this thread read the new
		// status.
		this.status = status;
		putStatusPref( STATUS_PREF, status);
	}

	private void broadcastPlaylistLoaded( Playlist playlist, String filename) {
		// Make the loaded playlist current and announce it.
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_LOADED);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast so receivers calling
		// getCurrentPlaylist() get it.
		currentPlaylist = playlist;
		intent.putExtra( FILENAME_EXTRA, filename);
		intent.putExtra( PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast( intent);
	}

	private void broadcastPlaylistExpanded( Playlist playlist) {
		// Make the expanded playlist current and announce it.
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra( PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast( intent);
	}

	/**
	 * Report via a broadcast that no playlist could be loaded, along with the
	 * current status and the file name.
	 */
	private void broadcastPlaylistNotLoaded( String filename) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( STATUS_EXTRA, status.name());
		intent.putExtra( FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast( intent);
	}

	private void broadcastPlaylistSaved( String filename) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast( intent);
	}

	private void broadcastError( String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra( FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra( PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast( intent);
	}

	public Audio483705_PlaylistManager() {
		super( "Audio483705_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this);
	}

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a pending or running load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent( Intent intent) {
		// Null intents are ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals( action)) {
			onActionLoad( intent);
		} else if (ACTION_SAVE.equals( action)) {
			onActionSave( intent);
		} else if (ACTION_EXPAND.equals( action)) {
			onActionExpand( intent);
		} else if (ACTION_CANCEL.equals( action)) {
			// Ignore this; cancelling is handled in onStartCommand().
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service regardless of intents still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	// The names Audio483705 uses for the methods above.
	static Intent createLoadIntent(Context context, String filename) { return newLoadIntent(context, filename); }
}
