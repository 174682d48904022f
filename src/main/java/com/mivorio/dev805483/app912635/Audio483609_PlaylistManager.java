/*
 * Loads a playlist from a file, expands the loaded playlist with tracks taken from string-array
 * resources, and saves it back, reporting each outcome through local broadcasts whose actions
 * start with ACTION_PREFIX. onHandleIntent runs LOAD, EXPAND and SAVE requests one at a time on
 * the worker thread, while onStartCommand handles CANCEL at once on the main thread by flagging
 * the current loader and builder. Every status change goes through setStatus, which writes both a
 * volatile field and SharedPreferences, so the static helpers can read it from any context. EXPAND
 * and SAVE read the static loadedPlaylist, so LOAD or setLoadedPlaylist must come first.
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

public class Audio483609_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483609.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private static final String MANAGER_PREFS = "com.mivorio.dev805483.app912635.Audio483609.PlaylistManager";

	private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent has no max-age extra; createLoadIntent
	 * always passes 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED			= "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_EXPANDED_PLAYLIST_SAVED	= "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED		= "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_MANAGER_ERROR				= "broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status					= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL; LOAD checks it after loading returns and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so CANCEL and onDestroy can reach whichever load, save or expansion is in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which can be destroyed between queued
	 * requests.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio483609_PlaylistManager() {
		super("Audio483609_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Milliseconds, passed straight to loadPlaylist.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeSecs);

					// Loading is not interrupted, so cancellation is checked only after it
					// returns; a CANCEL during loadPlaylist turns even a successfully read
					// playlist into a CANCELLED_LOADING error.
					if (!cancelled &&
								((playlistLoader == null) || !playlistLoader.isCancelled()) &&
								((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The broadcast carries whatever status loadPlaylist left: NOT_FOUND,
							// STALE or ERROR_LOADING, or still LOADING if it returned early
							// because the loader was cancelled or failed.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist thePlaylist = loadedPlaylist;
				String playlistId = null;
				
				Playlist playlist = null;
				
				if (thePlaylist != null) {
					playlistId = thePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one passes here but savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false :
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					}
					else if (thePlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(thePlaylist.id, thePlaylist.title);
							
							String[] files, titles, descriptions, trackTypes;
							files = titles = descriptions = trackTypes = null;
							
							if (playlistExpander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// The builder takes only id and title, so the remaining metadata
								// is copied from the loaded playlist.
								playlistExpander.author = thePlaylist.author;
								playlistExpander.imageUrl = thePlaylist.imageUrl;
								playlistExpander.description = thePlaylist.description;
								playlistExpander.copyright = thePlaylist.copyright;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
														   .build();
							}
						}
					}
					
					// Cancellation wins over a finished build, so a playlist built while CANCEL
					// flagged the builder is discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.playlistExpanded(playlist);
						
						broadcastPlaylistExpanded(playlist);

						// savePlaylist runs on this same worker thread, so the SAVED or
						// ERROR_SAVING status and its broadcast follow the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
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
				
				// Saves whatever loadedPlaylist holds; a null playlist or missing filename ends in
				// an ERROR_SAVING broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellations are handled in onStartCommand() so don't need to do anything here
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so onDestroy does not flag a loader
		// that savePlaylist is using.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because onHandleIntent would see CANCEL only after all earlier queued
			// requests had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping leads to onDestroy, which again cancels any pending or running loader
				// or builder.
				stopSelf();
			}
		}

		// Still passes every intent on, so CANCEL is also queued and ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483609_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Opens the file, checks its age and only then reads the body; for example, with max age
	 * 86400000 and a timestamp 90000000 ms before curTime, age is 90000000 > 86400000, so status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before open so the time spent opening does not count toward the age.
				final long curTime = System.currentTimeMillis();

				playlistLoader.open(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return null;
				}
				
				final long age = curTime - playlistLoader.timestamp;

				if (maxAgeMillisecs > 0) {
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if ((age < 0) || (age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers without this instance can query it; returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status;
		
		status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(MANAGER_PREFS,
				                             Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					                                        PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist used by EXPAND and SAVE without a LOAD request.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Success returns early; a null playlist, empty filename or IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field so onDestroy sees the saving loader, which it leaves running
			// because status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			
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
	 * Broadcasts are sent after this call and read the field, so their EXTRA_STATUS carries the
	 * latest state; commit writes synchronously before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// This is where a successful LOAD makes the playlist available to later EXPAND and
			// SAVE requests.
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when known, so receivers can tell which request
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PREFIX + BROADCAST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
			// version.
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sent after every successful save, whether from SAVE or from EXPAND with saving after
	 * expanding.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PREFIX + BROADCAST_EXPANDED_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns without writing if either the preferences or the editor is null.
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString(key, status.name());
		editor.commit();
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus psStatus = getStatus(context);

		return ((psStatus == PlaylistStatus.LOADING) ||
					(psStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING also counts as saving, since an EXPAND request can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus psStatus = getStatus(context);

		return ((psStatus == PlaylistStatus.SAVING) ||
					(psStatus == PlaylistStatus.EXPANDING));
	}
}
