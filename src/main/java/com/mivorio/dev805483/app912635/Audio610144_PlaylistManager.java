/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome to receivers in the same process through LocalBroadcastManager. Every status change is
 * committed to a private SharedPreferences file, so other components can poll progress through
 * readStatus and the isXxx helpers without binding to the service. The working playlist lives in a
 * static field: LOAD fills it, EXPAND replaces it with a list built from four string-array
 * resources and can then save it, and SAVE writes it out. EXPAND and SAVE therefore need a prior
 * successful LOAD or a setCurrentPlaylist call. CANCEL is intercepted on the main thread in
 * onStartCommand, so it can reach a loader or builder that is already working.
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

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610144_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24 * DateUtils.HOUR_IN_MILLIS
	 * gives 86,400,000 ms.
	 */
	private static final int DEFAULT_MAX_AGE_HOURS = 24; // 24 hours
	/**
	 * Static, so it is shared with the static accessors and outlives any one service instance for
	 * as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	public static String getPrefsPrefix() {
		return "com.mivorio.dev805483.app912635.Audio610144.PlaylistManager.";
	}

	/**
	 * Reads the same preferences file and "STATUS" key that writeStatusPref writes, and returns
	 * UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored text
	 * is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =  contextWrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610144.PlaylistManager",
                Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0, so a playlist built from this intent loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio610144_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        // When init reports cancelled or failed, the status stays LOADING and null is returned;
        // onHandleIntent then reports that status.
        if (loader != null) {
            try {
                final long systemTime = System.currentTimeMillis();

                loader.init(this, filename);
                if (loader.isCancelled()) {
                    // don't change the status here, just get out.
                } else if (loader.isFailed()) {
                    // don't change the status here either, just get out
                } else {

                    // if MaxAge given then check how long ago the playlist was saved.
                    long downloadAge = systemTime - loader.timestamp;
                    // Example: with the 86,400,000 ms default and a file saved 25 hours ago,
                    // downloadAge is 90,000,000, so the result is STALE and null. A negative age,
                    // meaning a timestamp later than now, also counts as stale.
                    if (maxAgeMillis > 0 && (downloadAge < 0 || downloadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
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
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING; an
	 * IOException from save reaches the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and while the status is SAVING onDestroy does not mark it
			// cancelled.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return keeps a successful save out of the ERROR_SAVING path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


    private void broadcastPlaylistSaved(String filename) {
		Intent playlistLoadedIntent = new Intent();
		playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
	}


    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so every caller calls setStatus first to make the
		// broadcast state the reason.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(errorIntent);
	}

	
	public Audio610144_PlaylistManager() {
		super("Audio610144_PlaylistManager");
	}


	/**
	 * The in-memory copy serves this instance's broadcasts, and the preference copy serves
	 * readStatus callers; commit writes synchronously, so the new value is readable once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		writeStatusPref("STATUS", status);
	}


	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs =  getSharedPreferences("com.mivorio.dev805483.app912635.Audio610144.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean saving = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a load still running or pending is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Cancellation is signalled by setting the loader state field directly; the loader
				// has to observe it.
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// The default applies only when the extra is missing; an explicit 0 turns off the age
			// check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_HOURS * DateUtils.HOUR_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			// Checked after loadPlaylist returns, so a cancel that arrived during the load wins
			// even when a playlist was produced.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
                if (playlist != null) {
					// broadcast PLAYLIST_LOADED
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist sees the new list.
					setCurrentPlaylist(playlist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					// broadcast PLAYLIST_NOT_LOADED
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when init ended cancelled or failed.
					intentResult.putExtra(EXTRA_STATUS, status.name());
					intentResult.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentResult);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist newList = null;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist unexpanded = getCurrentPlaylist();
			if (unexpanded != null) {
				String playlistId = unexpanded.playlistId;
				// Each missing resource id defaults to 0, and Resources.getStringArray(0) throws
				// Resources.NotFoundException, so all four extras must be supplied.
				int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename also passes this check, and savePlaylist then reports
				// ERROR_SAVING for it.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				// A cancel that arrived before expansion started ends the request here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.playlistId);
					return;
				} else if (unexpanded != null) {
					// load file names from the resources and add them to the playlist
					Resources res = getResources();
					if (res != null) {
                        builder = new PlaylistBuilder(playlistId, unexpanded.playlistName);
						if (builder != null) {
							String[] files = res.getStringArray(resId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
                            // The builder constructor takes only the id and name, so the remaining
                            // metadata is copied from the unexpanded list.
                            builder.folder = unexpanded.folder;
                            builder.source = unexpanded.source;
                            builder.owner = unexpanded.owner;
                            builder.options = unexpanded.options;
                            newList = builder.addEntries(files, titles, descriptions, types)
									.build();
						}
					}
				}
				// A cancelled builder takes precedence over any list it returned, and a null list
				// with no cancellation becomes ERROR_EXPANDING.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist.
					AudioService.onPlaylistExpanded(newList);
					// Replaced only after AudioService has received the expanded list, and before
					// the broadcast so that receivers read the new one.
					currentPlaylist = newList;	// set to newList before broadcasting PLAYLIST_EXPANDED

					// broadcast that the playlist is expanded
					if (newList != null) {
						// broadcast PLAYLIST_EXPANDED
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						intentResult.putExtra(EXTRA_PLAYLIST_ID, newList.playlistId);
						broadcastManager.sendBroadcast(intentResult);
					}
					
					// and save the playlist if requested.
					if (save) {
						// Saving runs after the EXPANDED broadcast, so receivers get the expanded
						// list first and a later SAVED or ERROR broadcast for the file.
						savePlaylist(newList, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// current playlist is null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Both extras are null because there is neither a current playlist id nor a
				// filename to report.
				broadcastError(null, null);
			}			
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before the current playlist is read, so pollers see the save even if
			// savePlaylist rejects its input and sets ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist list = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(list, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can act while an earlier
	 * intent is still being handled; super still queues the CANCEL intent, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Asks the service to stop once the flag and cancel requests are set; onDestroy
				// then repeats the loader and builder cancellation.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
