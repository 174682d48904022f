/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current step is written to private
 * SharedPreferences through setStatus, so the static status helpers can read it from other
 * components. The last loaded or expanded playlist is kept in a static field. Expand and save both
 * read that field, so a load or setCurrentPlaylist must come first. A cancel intent is handled in
 * onStartCommand on the main thread, so it can stop a job that is already running on the worker
 * thread.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio483708_PlaylistManager extends android.app.IntentService {
	/**
	 * Replaced on every load and save. It is read by onDestroy and onStartCommand on the main
	 * thread while the worker thread uses it, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the status. Every change also goes to SharedPreferences through setStatus,
	 * and broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by the cancel action. The load and expand branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.action.CANCEL";
	
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.broadcast.ERROR";
    
	/**
	 * Extra keys for request intents and broadcasts. Receivers must use these same strings to read
	 * filename, playlist id and status.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	/**
	 * Public so other components can open the same preferences file that putStatus and getStatus
	 * use.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager";

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is. Without this
	 * extra, onHandleIntent would fall back to a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483708_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;

	public Audio483708_PlaylistManager() {
		super("Audio483708_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// While a save is running, the loader holds the playlist being written, so it is left
		// alone. Otherwise an unfinished load or expansion is marked cancelled so its worker can
		// stop early.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because the worker thread may be busy
            // with the job this request is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. When onHandleIntent gets it, it matches
        // no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. This default applies only when the extra is missing;
				// createLoadIntent always puts 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported with status ERROR_LOADING and no
				// playlist id.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist pl = loadPlaylist(filename, maxAge);

				// Cancellation takes priority over any playlist that was read. In that case the
				// result is dropped and an error broadcast carries CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (pl != null) {
						handlePlaylistAvailable(intent, pl);
					} else {
						// Sent when loading finished without a playlist. The status extra tells
						// receivers why, for example NOT_FOUND, STALE or ERROR_LOADING.
						Intent not_loaded = new Intent();
						not_loaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						not_loaded.putExtra(EXTRA_STATUS, status.name());
						not_loaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(not_loaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
			    this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept from an earlier load. With none, it ends at
				// once with ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				if (pl == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = pl.id;
				// Expand using playlist, resources and flags provided by the intent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still lets save be true, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    expanded = null;
                    return;
                } else if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the source playlist's id and web service URL. The
                        // format, options and file name pattern fields are then copied onto it, so
                        // the expanded playlist has the same web service settings.
                        this.expander = new Playlist.PlaylistBuilder(pl.id, pl.webServiceUrl);
                        if (expander != null) {
                            // Each track's file, title, description and type come from the
                            // string-array resources whose ids the intent passed.
                            String[] files = res.getStringArray(filesResId);
                            String[] names = res.getStringArray(namesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] types = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.webServiceVideoFormat = pl.webServiceVideoFormat;
                            builder.webServiceOptions = pl.webServiceOptions;
                            builder.webServiceAudioFormat = pl.webServiceAudioFormat;
                            builder.webServiceFileNamePattern = pl.webServiceFileNamePattern;
                            expanded = builder.addTracks(files, names, descs, types).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // A cancel that arrived while build ran is checked here. The built playlist is
                // then discarded and CANCELLED_EXPANDING is reported with the playlist id.
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. updatePlaylist then makes the expanded
                        // playlist current and sends ACTION_PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(expanded);
                        updatePlaylist(expanded, "PLAYLIST_EXPANDED");
                        if (save) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
			} else if (ACTION_SAVE.equals(action)) {
			    this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	private void updatePlaylist(Playlist playlist, String oneOfOutcomes) {
        if (playlist != null) {
            Intent pl_loaded = new Intent();
            // The action is the broadcast prefix plus the outcome name, so "PLAYLIST_EXPANDED"
            // gives exactly ACTION_PLAYLIST_EXPANDED.
            pl_loaded.setAction("com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.broadcast." + oneOfOutcomes);
            pl_loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            pl_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(pl_loaded);
        }
    }

	/**
	 * Returns the playlist only when the stored file opens and is fresh enough. In every other
	 * case it returns null and the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86400000, a file written 3600000 ms ago gives age 3600000, which
					// passes. One written 90000000 ms ago fails and sets STALE. A maxAge of 0 or
					// less accepts any age, even a negative one.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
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
		return pl;
	}

	/**
	 * Succeeds only for a non-null playlist and a non-empty filename. A successful write returns
	 * early after setting SAVED and broadcasting. Every other path falls through to the error at
	 * the end.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Writing goes through a loader built around the playlist. Storing it in the field is
			// what lets onDestroy see that a save is in progress.
			loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		// Reached when the arguments are rejected or the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void handlePlaylistAvailable(Intent intent, Playlist pl) {
        // Now broadcast to any listening activity:
        if (pl != null) {
            Intent pl_loaded = new Intent();
            pl_loaded.setAction(ACTION_PLAYLIST_LOADED);
            pl_loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored as current before broadcasting, so later expand and save requests use this
            // playlist.
            currentPlaylist = pl;
            pl_loaded.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
            pl_loaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(pl_loaded);
        }
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously. A status read through getStatus right after this
				// call already sees the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status, not the field, so it works from any context without an instance of
	 * the service. It returns UNKNOWN when nothing has been stored yet. valueOf expects a name
	 * written by putStatus.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(key)) {
			status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));				
		}
		return status;
	}
	
	/**
	 * Gets the prefix used in the names of this service's actions and
	 * broadcasts.
	 * 
	 * @return the prefix string.
	 */
	public static String getPrefix() {
	    return "com.mivorio.dev805483.app912635.Audio483708.PlaylistManager.";
	}
	
	/**
	 * The current status name is always attached, so receivers can tell a failure from a
	 * cancellation. Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
	}
	
	/**
	 * Based on the status in SharedPreferences, so it shows the last step written by any instance
	 * of the service.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
