/*
 * Runs playlist work off the main thread as an IntentService. Load requests read a playlist file
 * and accept it only if it is recent enough, expand requests rebuild the current playlist with
 * tracks taken from string-array resources, and save requests write the current playlist to a
 * file. Every outcome is reported through LocalBroadcastManager, and each status change is also
 * committed to private shared preferences so that the static query methods can read it from any
 * context. The loaded or expanded playlist is kept in a static field shared by all instances. A
 * cancel request is handled in onStartCommand, outside the worker queue, so it can flag the loader
 * or builder that is running.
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

public class Audio610148_PlaylistManager extends IntentService {

// Actions supported by the IntentService
	public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.CANCEL";

// Broadcasts that can be sent by the IntentService
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.ERROR";

// Extended data keys
	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// Used for saving status to shared preferences
	public static final String PREFERENCES_NAME = "com.mivorio.dev805483.app912635.Audio610148.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Shared by every instance and by the static accessors. It is set after a successful load or
	 * expand, or through setCurrentPlaylist, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Once set, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can mark the job in
	 * progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus. Broadcasts report this field, while the static
	 * checks read the copy in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio610148_PlaylistManager() {
        super(Audio610148_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passes 0 as the maximum age, so loadPlaylist accepts the file whatever its timestamp,
     * instead of the default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio610148_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Audio610148_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and the file is
	 * young enough; every other path returns null. Example: with maxAgeMillisecs 1000 and a file
	 * timestamp 1500 ms before the read began, ageMillis is 1500, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is sampled before readFile, so a slow read does not add to the measured
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.readFile(this, filename);
				// A cancelled or failed read sets no status here, so the status the caller set,
				// LOADING for onHandleIntent, stays in place.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long ageMillis = currentTimeMillis - loader.timestamp;
						// A negative age means the stored timestamp lies after the read began;
						// that counts as stale unless no limit was given.
						if ((maxAgeMillisecs <= 0) ||
								((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs))) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// The audio service hears of the playlist before the caller stores it
							// in currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND without a stack trace; the caller then
				// sends PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component holding a context can query it. If the key was
	 * never written, UNKNOWN is returned; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				String statusStr = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusStr);
			}
		}

		return playlistStatus;
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio610148_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING, as does an IOException after its stack trace is printed. Success returns
	 * early, so only failures reach the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel that arrives during the write targets this
			// writer, while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the same value, so the instance and the static queries agree
	 * after each transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
		// check sees an expand in progress as busy.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a static status query made
				// after setStatus returns sees the new value.
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left to finish so the file is not cut short, while a
		// pending or running load is flagged as cancelled. A running builder is cancelled in
		// either case.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if ((builder.isPending()) || (builder.isRunning())) {
				builder.cancel();
			}
		}
		super.onDestroy();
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
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default age limit applies only when the extra is absent; createLoadIntent
				// always sends 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265C00L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, whatever loadPlaylist returned, and
					// overrides the result. The builder is tested too, since an earlier expand may
					// have left one in the field.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a load that returned a playlist
							// and was not cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent is the one loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING, or still LOADING after a read the loader
							// marked as failed.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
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
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra reads as 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException, and this method does not
					// catch it.
					final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty. A null filename
					// passes this test, and savePlaylist later rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFilename) &&
															intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the request before any builder
					// is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, name, title, author, description and image
							// from the current playlist, and addTracks takes the four arrays in
							// the order they were read.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								String[] trackFiles = resources.getStringArray(trackFilesResId);
								String[] trackTitles = resources.getStringArray(trackTitlesResId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.title = playlist.title;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.image= playlist.image;
								expandedPlaylist = builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled during build is reported as CANCELLED_EXPANDING even if
					// build returned a playlist.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and any
						// PLAYLIST_SAVED broadcast follows the expanded one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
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
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist fails with ERROR_SAVING and sends an
				// error broadcast.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a request to cancel came in, the IntentService will eventually
		// stop itself.  Mark that we've been cancelled in case a background task is
		// currently in progress (which would be abruptly stopped), so we have a chance to
		// cleanup before that happens.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// The cancel intent still goes to the superclass below, but onHandleIntent has no
			// branch for ACTION_CANCEL, so it does nothing there.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio610148 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getPreferencesName(); }
	/**
	 * Each alias forwards to the method it calls and adds no logic, so hasPlaylist, isSaved and
	 * isWorking return exactly what isLoading, isSaving and isExpanding derive from the stored
	 * status.
	 */
	static boolean hasPlaylist(ContextWrapper context) { return isLoading(context); }
	static boolean isSaved(ContextWrapper context) { return isSaving(context); }
	static boolean isWorking(ContextWrapper context) { return isExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
