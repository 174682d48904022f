/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand sees cancel requests on the main
 * thread before they are queued: it sets the cancelled flag and cancels the current loader or
 * builder, and the worker checks these after each step. Every status change goes through
 * setStatus, which keeps it in a field and in shared preferences, so the static query methods can
 * read it from any context. The loaded or expanded playlist is held in a static field; expand and
 * save work on whatever was last stored there.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audio483592_PlaylistManager extends IntentService {
	
	/**
	 * Common start of the action strings, returned by getActionPrefix; the extra keys below use a
	 * different prefix and do not start with it.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.";
	private static final String ACTION_LOAD =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file in which the status is kept under PREF_STATUS.
	 */
	private static final String PREFERENCES_KEY =
			"com.mivorio.dev805483.app912635.Audio483592.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance while the process lives; written by successful
	 * loads, expansions and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for the life of this instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded report send
	 * it as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel work that the worker thread is
	 * running.
	 */
	private volatile PlaylistLoader loadTask = null;
	private volatile PlaylistBuilder expandTask = null;
	
	private LocalBroadcastManager broadcastManager;

	public Audio483592_PlaylistManager() {
		super("Audio483592_PlaylistManager");
	}

	/**
	 * Creates an intent to request that a playlist be loaded from a file.
	 * 
	 * @param context The context from which the intent is being created.
	 * @param filename The filename where the playlist is stored.
	 * @return An intent that can be sent to start this service.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio483592_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, so the 86400000 default in
		// onHandleIntent does not apply to intents built here.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	/**
	 * Returns a playlist only when the loader finishes without cancellation or failure and the
	 * file's age is within the limit; otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or, when the loader was cancelled or failed without an exception, leaving the
	 * LOADING status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new PlaylistLoader();
		if (loadTask != null) {
			try {
				// The age is measured from the moment before the read. Example: now 10000, last
				// modified 4000 gives an age of 6000, which is STALE for a max age of 5000. A
				// negative age, meaning a modification time after now, is rejected unless the max
				// age is 0 or less.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long lastModUTCMillis =
							now - loadTask.lastModifiedMillis;
					// a max age of zero or less accepts any age
					if (maxAgeMillis <= 0 || (lastModUTCMillis >= 0 &&
							lastModUTCMillis <= maxAgeMillis)) {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Gets the last status value saved in the shared preferences.
	 * 
	 * @param contextWrapper The context whose shared preferences are being accessed.
	 * @return The last status value saved in the shared preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains(PREF_STATUS)) {
			// saveStatus stores the enum name, so valueOf turns it back into the constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}	
		return status;
	}
	
	
	/**
	 * Gets the prefix shared by this service's intent actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws, it
	 * ends with ERROR_SAVING and an error broadcast. The parameter hides the static field of the
	 * same name.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		
		if (currentPlaylist != null && filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader goes in loadTask, but onDestroy does not cancel it while the status
			// is SAVING.
			loadTask = new PlaylistLoader(currentPlaylist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Updates the field and the stored copy, so worker-thread code and the static query methods
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}	

	
	private void broadcastSaved(final String filename) {
		final Intent intent =
				new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,  filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent =
				new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast carries the reason for the
		// error.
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
	 * Gets the currently loaded playlist.
	 * 
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * These three read the stored status rather than the field, so a component can call them
	 * without a reference to the running service; the last stored value stays after the service
	 * stops.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A loader stops only if pending or running, and a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if (loadTask.isPending() || loadTask.isRunning()) {
				loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread for one queued intent at a time; a cancel reaches the running
		// job only through onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports an error even
					// if a playlist was built; a cancelled builder left from an earlier expand
					// also counts.
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent reportIntent = new Intent();
							reportIntent.setAction(ACTION_PLAYLIST_LOADED);
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							reportIntent.putExtra(EXTRA_FILENAME, filename);
							reportIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(reportIntent);
						}
					} else {
						final Intent reportIntent =
								new Intent();
						reportIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the loader stopped without an exception.
						reportIntent.putExtra(EXTRA_STATUS, status.name());
						reportIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(reportIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a setCurrentPlaylist call during the build
				// does not change the input.
				final Playlist inputPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				final String inputPlaylistId;
				if (inputPlaylist != null) {
					inputPlaylistId = inputPlaylist.id;
					// Each resource id is 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Saving needs a filename other than "" and the flag set to true. A null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveFlag = !"".equals(filename);
					saveFlag &= intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before the build ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandTask =
									new PlaylistBuilder(inputPlaylist.id,
											inputPlaylist.title);
							if (expandTask != null) {
								final String [] files = resources.
										getStringArray(filesResId);
								final String [] titles = resources.
										getStringArray(titlesResId);
								final String [] descriptions = resources.
										getStringArray(descriptionsResId);
								final String [] trackTypes = resources.
										getStringArray(trackTypesResId);
								// The expanded playlist keeps the input's id, title and metadata,
								// and only its tracks come from the resources.
								expandTask.description = inputPlaylist.description;
								expandTask.link = inputPlaylist.link;
								expandTask.author = inputPlaylist.author;
								expandTask.imageUrl = inputPlaylist.imageUrl;
								// Tracks come from four parallel string arrays.
								expandedPlaylist = expandTask.addTracks(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					
					// Covers a cancel that arrived while the builder was running.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent reportIntent =
									new Intent();
							reportIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							reportIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(reportIntent);
						}
						if (saveFlag) {
							// The save runs after the expanded broadcast, so listeners see
							// EXPANDED before SAVED or the save error.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					// Nothing was loaded to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel acts at once instead of
		// waiting behind the current job.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
