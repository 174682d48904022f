/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an Android
 * IntentService, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * it through the static readStatus helpers. The playlist that was last loaded or expanded is kept
 * in a static field; an expand request builds on it and a save request writes it out. A cancel
 * request is acted on in onStartCommand on the main thread, which flags the running loader or
 * builder and stops the service.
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

public class Podcast_1626919738_0a3845912a_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so action names can be appended; the preferences file name is this prefix
	 * with that trailing dot removed.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	 /**
	  * Broadcasts go only through LocalBroadcastManager, so only receivers registered in this
	  * app's process get them.
	  */
	 public static final String BCAST_PREFIX =
	 ACTION_PREFIX.concat("broadcast.");
	 public static final String BCAST_PLAYLIST_LOADED =
	 BCAST_PREFIX+"PLAYLIST_LOADED";
	 public static final String BCAST_PLAYLIST_NOT_LOADED =
	 BCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	 public static final String BCAST_PLAYLIST_EXPANDED =
	 BCAST_PREFIX+"PLAYLIST_EXPANDED";
	 public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX+
	 "PLAYLIST_SAVED";
	 public static final String BCAST_ERROR = BCAST_PREFIX+"ERROR";
	
	/**
	 * Static, so it outlives a single service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set once a cancel request arrives; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Podcast_1626919738_0a3845912a_PlaylistManager() {
		super("Podcast_1626919738_0a3845912a_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra, the
	 * ACTION_LOAD handler uses a default of 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast_1626919738_0a3845912a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		PlaylistStatus statusAfterLoading = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before loading, so the playlist's age is measured from when
				// the request started.
				final long now = System.currentTimeMillis ();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check the playlist's age
					final long playlist_age_millisecs = now - loader.savedTimeMillis;
					// A negative age, meaning a save time later than now, also counts as stale.
					// For example, with a max age of 86400000 and a save time 90000000 ms before
					// now, the age is greater than the maximum, so the result is STALE and null.
					if (max_age_millisecs > 0 && (playlist_age_millisecs < 0 || 
							playlist_age_millisecs > max_age_millisecs)) {
						playlist = null;
						statusAfterLoading = PlaylistStatus.STALE;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				statusAfterLoading = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				statusAfterLoading = PlaylistStatus.ERROR_LOADING;
			}

		// A cancelled or failed load leaves the status as it is
		if (statusAfterLoading != null)
			setStatus(statusAfterLoading);
		return playlist;
	}
	
	/**
	 * Static, so any Context can read the status that the service last saved. It returns UNKNOWN
	 * when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper container) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			container.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast_1626919738_0a3845912a_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					if (loader != null)
						loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here means the error path below is reached only for invalid
					// arguments or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the status with a synchronous commit, so readStatus from
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	private void putStatus(String extraStatus, PlaylistStatus status) {
		final SharedPreferences prefs =
			getSharedPreferences(
					ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), 
					Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(extraStatus, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filenameOrNull, String playlistIdOrNull) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrNull != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrNull);
		if (playlistIdOrNull != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper container) {
		return readStatus(container)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper container) {
		final PlaylistStatus status = readStatus(container);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper container) {
		final PlaylistStatus status = readStatus(container);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled while the status is SAVING, so a save already
		// under way can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// intent can be null if the service is restarted by the system
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				Intent broadcastIntent;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age_millisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
										86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Returns null for a stale, missing or unreadable file, or for a cancelled or
				// failed load, with the status set as loadPlaylist describes.
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				
				if (cancelled || (loader!=null && loader.isCancelled()) || 
						(expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
				
				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast_1626919738_0a3845912a_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why no playlist arrived, using the status loadPlaylist left
					// behind, such as STALE or NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				int files_res_id, desc_res_id, title_res_id, track_types_res_id;
				String filename = null;
				boolean save = false;

				Playlist playlist = null;

				// Expansion works only on the playlist already loaded; if there is none, the
				// request ends in ERROR_EXPANDING with no playlist id.
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					title_res_id =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					desc_res_id =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this test; the save flag is then read, and
					// savePlaylist later rejects the null name.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}

					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id, title, base path, base URL,
							// duration and track info API, and takes its tracks from the four
							// string-array resources named by the extras.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] descriptions = resources
										.getStringArray(desc_res_id);
								String[] titles = resources
										.getStringArray(title_res_id);
								String[] track_types = resources
										.getStringArray(track_types_res_id);
								expander.basePath = playlist.basePath;
								expander.baseUrl = playlist.baseUrl;
								expander.durationSecs = playlist.durationSecs;
								expander.trackInfoApi = playlist.trackInfoApi;
								playlist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						} else
							playlist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist; currentPlaylist is replaced only
					// below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast_1626919738_0a3845912a_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast, so after an expand-and-save the
					// persisted status ends as SAVED or ERROR_SAVING rather than EXPANDED.
					if (save)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid; setting it
				// here marks the request as started in either case.
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
	    			intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled  = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
