/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each result through local broadcasts. onHandleIntent dispatches on the
 * action: load reads a file through Playlist.PlaylistLoader and checks its age, expand rebuilds
 * the current playlist from string-array resources through Playlist.PlaylistBuilder, and save
 * writes the current playlist to a file. The static currentPlaylist links these actions: load and
 * expand replace it, while expand and save read it. Every status change goes through setStatus,
 * which also persists the status so the static isLoading, isExpanding and isBusySaving helpers
 * work without a service instance. CANCEL is acted on in onStartCommand on the main thread.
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

public class Audio483653_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy,
	 * on the main thread, read and cancel them; savePlaylist also stores its saving loader in
	 * loadTask.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio483653_PlaylistManager() {
		super("Audio483653_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, whereas an intent
	 * without this extra gets 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.LOAD", null, context, Audio483653_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before the load, so the age is measured from when the request started
				// rather than from after the file was read.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancelled load sets no status here, so the caller's LOADING stays and null is
				// returned. A failed load sets ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					// Loaded without cancellation or failure;
					// is it fresh enough?
					long playlistAgeInMilliseconds = now - loadTask.timestamp;
					// Example: maxAge 86400000 with a timestamp 1000 ms before now gives age 1000,
					// so FRESH; a timestamp later than now gives a negative age and STALE; maxAge
					// 0 or less skips the check.
					if ((maxAgeMillisecs <= 0) || ((playlistAgeInMilliseconds >= 0) && (playlistAgeInMilliseconds <= maxAgeMillisecs))) {
						// Yes, fresh enough.
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loadTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its handler must stay
				// ahead of the general one for NOT_FOUND to be reported separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException when
	 * the stored name matches no PlaylistStatus constant, so renaming constants affects values
	 * already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
				"STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every action and broadcast string used in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.";
	}	
	
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist or null or empty filename gives ERROR_SAVING and an ERROR broadcast; otherwise
     * the playlist is wrapped in a loader and written, followed by SAVED and PLAYLIST_SAVED, or
     * ERROR_SAVING on IOException. onDestroy leaves this loader alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // Can't save anything without playlist or filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);            
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit in saveStatus is synchronous, so a
     * static reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
    	saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is sent as the reason, and the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.ERROR");
		intent.addCategory(intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so it works from any component holding a context.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = (readStatus(contextWrapper));
		// EXPANDING counts as loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = (readStatus(contextWrapper));
		// EXPANDING also counts as busy saving; an expand can go on to call savePlaylist.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class is sent through this manager, so it must exist before any
		// intent is handled; receivers are limited to this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a file being written is not cut off; a pending
		// or running load is marked CANCELLED and an active expand is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(loadTask != null) && 
				(loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if ((expandTask != null) && (expandTask.isPending() || (expandTask.isRunning()))) {
            expandTask.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoading reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// Without a filename no load is attempted.
				if ((filename == null) || ("".equals(filename))) {
					// Must have a filename to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back.
					if (cancelled || ((loadTask != null) && (loadTask.isCancelled())) ||
                            ((expandTask != null) && (expandTask.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						if (playlist == null) {
							// broadcast PLAYLIST_NOT_LOADED
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current, so a later EXPAND or SAVE
								// works on it.
								setCurrentPlaylist(playlist);
								
								broadcastIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, EXPAND ends in ERROR_EXPANDING with no playlist id in
                // the broadcast.
                Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
                    String errorPlaylistId = originalPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing; the four arrays
					// are passed together to addTracks.
					int filePathsId = intent.getIntExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
					int filenamesId =  intent.getIntExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save, but a null filename passes this test
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL already received skips the build and ends the request at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) { 
							String[] filePaths = null;
							String[] filenames = null;
							String[] descriptions = null;
							String[] trackTypes = null;

                            // The builder keeps the original id and name and copies description,
                            // image URL, author and link, so only the tracks come from the
                            // resources.
                            expandTask = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expandTask != null) {
                                filePaths = resources.getStringArray(filePathsId);
                                filenames = resources.getStringArray(filenamesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                trackTypes = resources.getStringArray(trackTypesId);
                                expandTask.description = originalPlaylist.description;

                                expandTask.imageUrl = originalPlaylist.imageUrl;
                                expandTask.author = originalPlaylist.author;
                                expandTask.link = originalPlaylist.link;

                                playlist = expandTask.addTracks(filePaths, filenames, descriptions, trackTypes).build();
                            }
						}
					}
                    // A cancel during the build wins over a built playlist.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    } else {
                        if (playlist != null) {
                            // Order: EXPANDED, AudioService notified, current playlist replaced
                            // and PLAYLIST_EXPANDED sent, then the optional save, which moves
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when no playlist was built, for example when getResources
                            // returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        }
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whichever playlist is current; savePlaylist sets SAVING again, or
				// ERROR_SAVING when there is no playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a CANCEL reaches the task
			// the worker is running instead of waiting behind it; super still queues the CANCEL
			// intent, and onHandleIntent does nothing with it.
			if ("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loadTask != null)
					loadTask.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
