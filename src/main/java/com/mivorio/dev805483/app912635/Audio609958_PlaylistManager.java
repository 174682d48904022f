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
 * Requests run one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread. The fields those threads share are volatile. Status is also
 * persisted to SharedPreferences so the static queries can read it without a service instance.
 */
public class Audio609958_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. Only successful, uncancelled load and expand
	 * requests replace it, plus setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String TAG = "Audio609958_PlaylistManager"; //$NON-NLS-1$

	private static final String PACKAGE_PREFIX = "com.mivorio.dev805483.app912635."; //$NON-NLS-1$

	private static final String PRODUCT_PREFIX = "Audio609958";

	private static final String ACTION_PREFIX = PACKAGE_PREFIX + PRODUCT_PREFIX + ".PlaylistManager.";

	// Actions
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// Response Broadcasts
	public static final String RESPONSE_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String RESPONSE_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String RESPONSE_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String RESPONSE_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String RESPONSE_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

	static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_IN_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RESID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	// Status preferences
	static final String PLAYLIST_MANAGER = PACKAGE_PREFIX + PRODUCT_PREFIX + ".PlaylistManager";
	static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * The worker thread writes this and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset here. Later load or expand
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates the service, naming its worker thread after this class.
	 *
	 */
	public Audio609958_PlaylistManager() {
		super(TAG);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Create an intent for a request to load the playlist in the file specified by <code>filename</code>.
	 *
	 * @param context
	 *            the context to use.
	 * @param filename
	 *            the filename of the Playlist to load.
	 * @return the Intent that requests loading the Playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609958_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
		// one day.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the snapshot is stale, missing, unreadable, cancelled or failed. A
	 * cancelled or failed loader leaves the status the caller set (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// snapshot's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// A negative age means the timestamp is in the future, and it counts as stale.
					// With the default 86,400,000 ms, a snapshot 25 hours old has age 90,000,000
					// and is STALE.
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {

						// Snapshot loaded is too old
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

					}
				}

			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // Default max age of loaded playlists = 1
	// day.

	/**
	 * Return the last status saved by the playlist manager.
	 *
	 * @param context
	 *            the context to use.
	 * @return the saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusstr = null;

		// Reads the persisted value, so a status written by an earlier process is still returned.
		// valueOf throws if the stored string is not a PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				statusstr = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusstr);
			}
		}

		return status;
	}

	/**
	 * Return the prefix used to construct the actions and broadcasts of the playlist manager.
	 *
	 * @return the prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 *
	 * Sets the playlist to be used.
	 *
	 * @param playlist
	 *            the playlist to use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 *
	 * @param playlist
	 *            the playlist to save.
	 * @param filename
	 *            the file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays true unless the save completes. A null playlist or a null or empty filename
		// therefore ends in ERROR_SAVING plus an error broadcast.
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader uncancelled.
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader left from a load, so onDestroy and CANCEL act on this save
			// instead.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;

				} catch (IOException e) {
					e.printStackTrace();

				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}

	/**
	 * @param newStatus
	 *            the status to remember and persist.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated before persisting, so broadcastError, which reads the field,
		// reports this status.
		status = newStatus;
		saveStatus(PLAYLIST_STATUS, newStatus);
	}

	/**
	 * @param filename
	 *            the file the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(RESPONSE_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param key
	 *            the preference key.
	 * @param value
	 *            the status to store under the key.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename
	 *            the file involved, or null.
	 * @param playlistId
	 *            the playlist involved, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(RESPONSE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Every caller sets the status first, so this names the stage that failed.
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
	 * Returns the current Playlist, or null if no Playlist was loaded.
	 *
	 * @return the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if the Playlist is currently being expanded.
	 *
	 * @param context
	 *            the context to use.
	 * @return true if the Playlist is currently being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the Playlist is currently loading or expanding.
	 *
	 * @param context
	 *            the context to use.
	 * @return true if the Playlist is currently loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the Playlist is currently saving or expanding.
	 *
	 * @param context
	 *            the context to use.
	 * @return true if the Playlist is currently saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		
		// Tell loader to cancel if possible.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		}

		// Tell expander to cancel now.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		
		
		super.onDestroy();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = null;

					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation from any source wins over the result. Even a loaded playlist is
					// reported as CANCELLED_LOADING and not stored.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {

							if (playlist != null) {
								// Yes, tell everyone!
								Intent respIntent = new Intent();
								respIntent.setAction(RESPONSE_PLAYLIST_LOADED);
								respIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								respIntent.putExtra(EXTRA_FILENAME, filename);
								respIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(respIntent);
							}

						} else {
							Intent respIntent = new Intent();
							respIntent.setAction(RESPONSE_PLAYLIST_NOT_LOADED);
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader failed.
							respIntent.putExtra(EXTRA_STATUS, status.name());
							respIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(respIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so setCurrentPlaylist calls made during expansion do not change
				// the source.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				String playlistId = null;

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					// Each resource ID defaults to 0. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four IDs.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables autosave. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean autosaveOnComplete = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);

						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.options = sourcePlaylist.options;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								// Yes, tell everyone!
								Intent respIntent = new Intent();
								respIntent.setAction(RESPONSE_PLAYLIST_EXPANDED);
								respIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expandedPlaylist;

								respIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(respIntent);
							}

							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING.
							if (autosaveOnComplete) {
								savePlaylist(expandedPlaylist, filename);

							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread so cancellation reaches work already running. Queued
			// intents would otherwise wait behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// onDestroy then repeats the cancellation of the loader and expander.
				stopSelf();
			}

		}

		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
