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
 * Handles load, expand and save requests one at a time on a worker thread. Status is persisted to
 * shared preferences so the static queries can read it from any context. Results go out as local
 * broadcasts.
 */
public class Podcast_1626919807_dca79dcc2d_PlaylistManager extends IntentService
{

	private static final String ACTION_PREFIX = 
		"com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.";

	// Prefix of the keys for extra data
	private static final String EXTRA_PREFIX = 
		"com.mivorio.dev805483.app912635.PlaylistManager.";

	private static final String NAME = 
		"com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager";
	
	// ACTION_* used to send an intent as an action to the service
	//------------------------------------------------------------
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// BROADCAST_* defines actions used to send a broadcast
	//------------------------------------------------------
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
		
	// EXTRA_* defines extra data passed to the service
	//--------------------------------------------------
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// EXTRA_* defines extra data returned from the service.
	//------------------------------------------------------
	
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";

	// Used when broadcasting PLAYLIST_NOT_LOADED and ERROR
	private static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	
	// Keys for preference items
	//---------------------------
	private static final String KEY_STATUS = "STATUS";
	
	// Note this is used in order to allow the current playlist to be 
	// held between calls to start a service. Note the manager only 
	// holds one playlist at a time. To load a different playlist,
	// it's necessary to call buildLoadIntent() to load the new
	// playlist and cause the current playlist to be overwritten in
	// memory (this is not done until we know that we successfully
	// loaded the new playlist, so if the load fails, we'll be left with
	// the current playlist intact.)
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcaster;

	// Prevents further action when service was cancelled.
	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast_1626919807_dca79dcc2d_PlaylistManager() {

		super("Podcast_1626919807_dca79dcc2d_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted. The one-day default applies only when this extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919807_dca79dcc2d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null if the loader was cancelled or failed, if the file is stale or missing, or on
	 * an I/O error. Only the last three set a status here; the first two leave the caller's
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		try {
			if (playlistStore != null) {

				final long now = System.currentTimeMillis();

				playlistStore.open(this, filename);

				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// cancelled or an error occurred.
					return null;
				}

				// Age is measured from a time taken before open(). With the one-day default, a
				// playlist stored 25 hours ago gives 90000000 > 86400000 and is stale. A timestamp
				// in the future gives a negative age and is stale too.
				final long age = now - playlistStore.timestamp;

				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// the stored playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// If we get here, the playlist is fresh
				playlist = playlistStore.read(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
				
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been written. A stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(NAME, (contextWrapper.MODE_PRIVATE));
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				String s = 
					preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(s);
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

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
	 * The field is set first so the next broadcast carries the new status. commit() writes
	 * synchronously, so getStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		// Save value to shared preferences
		SharedPreferences preferences =
			getSharedPreferences(NAME, MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which operation failed, e.g. ERROR_SAVING or
	 * CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// send status, filename (if any), and playlistid (optional)
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
		playlistStatus == PlaylistStatus.EXPANDING; 
	}	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING; 
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance to send broadcasts
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		
		// A loader that is saving is left running; only a load is cancelled here, while an
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
	
		super.onDestroy();
	}

	/**
	* This method is invoked on the worker thread with a request to process. Only one Intent is 
	* processed at a time, but the processing happens on a worker thread that runs independently 
	* from other application logic. So, if this code takes a long time, it will hold up other 
	* requests to the same IntentService, but it will not hold up anything else.
	 */
	@Override 	
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); 	

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, so a playlist read before a cancel arrived
					// is discarded and the previous loadedPlaylist stays in memory.
					if (cancelled ||
					    (playlistStore != null && playlistStore.isCancelled()) ||
					    (playlistExpander != null && playlistExpander.isCancelled())) {
					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
						
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}

					} else {
						// No fresh stored playlist was loaded; the receiver
						// gets the status and the file name.

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;

				Playlist loadedPlaylist = getLoadedPlaylist();

				// Don't bother expanding if there is no current
				// playlist, something must have gone wrong
				if (loadedPlaylist != null) {

					playlistId = loadedPlaylist.id;

					// Local resources
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only an empty name disables saving; a null name is passed on, and
					// savePlaylist rejects it with ERROR_SAVING.
					if ("".equals(filename)) {
						// can't save to an empty filename
						saveAfterExpanding = false;
					}

					if (cancelled) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							playlistExpander = 
								new Playlist.PlaylistBuilder(
									loadedPlaylist.id,
									loadedPlaylist.title);

							if (playlistExpander != null) {
								// Expand local resources
								final String[] files = 
									resources.getStringArray(filesResId);
								final String[] titles = 
									resources.getStringArray(titlesResId);
								final String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									resources.getStringArray(trackTypesResId);

								playlistExpander.description =
									loadedPlaylist.description;
								playlistExpander.imageUrl =
									loadedPlaylist.imageUrl;
								playlistExpander.link =
									loadedPlaylist.link;
								playlistExpander.author =
									loadedPlaylist.author;

								playlist = playlistExpander
									.addItems(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// This passes the expanded playlist; the static field is replaced just
						// below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The local loadedPlaylist shadows the static field, so the
							// class-qualified name is needed to store the expanded playlist.
							Podcast_1626919807_dca79dcc2d_PlaylistManager.loadedPlaylist = playlist;
						
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
				
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, before it is queued, so a cancel reaches
	 * the job already running on the worker thread. The cancelled flag is never reset, so it also
	 * affects later requests to this instance. The cancel intent is still queued and ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Cancel is handled here, because onHandleIntent only
			// processes the queued intents one at a time.
			
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
