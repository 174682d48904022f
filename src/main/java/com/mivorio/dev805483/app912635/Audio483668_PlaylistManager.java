/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records its progress through
 * setStatus, which keeps the status in a field and also in private shared preferences, so the
 * static isExpanding-style queries can read it from any context. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests use as their source.
 * Cancel requests skip the queue: onStartCommand flags them and cancels any running loader or
 * expander before queued work checks the flag.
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

public class Audio483668_PlaylistManager extends IntentService
                                        {

/** Keys for the actions, extras, broadcasts and preferences used by this service.
 */
	private static final String PREFIX = "com.mivorio.dev805483.app912635.Audio483668.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483668.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
	private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String FILENAME_KEY = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String STATUS_KEY = EXTRA_PREFIX + "extra.STATUS";
	private static final String STATUS_KEY_PREF_KEY = "STATUS";
	/**
	 * Used only when a load intent carries no max-age extra; 1000*60*60*24 = 86,400,000 fits in an
	 * int, so it does not overflow before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;	// 24 hours

	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	
	/**
	 * Static so the playlist outlives each service instance between requests; it is replaced after
	 * a successful load or expand and read by expand and save requests.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile	PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private volatile	boolean			cancelled = false;
	private volatile	Playlist.PlaylistLoader	loader = null;
	private volatile	Playlist.PlaylistExpander	expander = null;

	private	LocalBroadcastManager	broadcastManager;

	public Audio483668_PlaylistManager() {
		super("Audio483668_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio483668_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, fileName);
		// A zero max age makes loadPlaylist accept the stored playlist whatever its timestamp.
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the age check
	 * passes; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * it unchanged when the loader was cancelled or failed. Example: t = 10,000 and timestamp
	 * 4,000 give age 6,000, which is STALE with max 5,000 but accepted with max 0.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it while it loads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from the start of the request.
				final long t = System.currentTimeMillis();
				loader.load(this,  fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = t - loader.timestamp;
					// A max age of zero or less accepts a playlist of any age
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before onHandleIntent sends
						// the loaded broadcast.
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
	 * Returns UNKNOWN when nothing is stored; the stored string goes through valueOf, so it must
	 * be a PlaylistStatus name as written by saveStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
	 * broadcast, as does an IOException; only a completed save returns early with the saved
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}

	/**
	 * The field feeds broadcasts from this instance, while the preference serves the static status
	 * queries.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY_PREF_KEY, newStatus);
	}	

	private void sendPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_KEY, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String propertyName, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(propertyName, status.name());
				// commit writes synchronously, so the status is stored before the next readStatus
				// call.
				editor.commit();
			}
		}
	}

	private void sendError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is at call time, so every caller sets the status first.
		intent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING the loader is left alone, so a running save is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// Falls back to 24 hours when the extra is missing; intents from createLoadIntent
				// always carry 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of three signals counts as cancellation: the flag set by onStartCommand,
					// the loader's own state or the expander's state.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent msgIntent = new Intent();
								msgIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								msgIntent.putExtra(FILENAME_KEY, filename);
								msgIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
								broadcastManager.sendBroadcast(msgIntent);
							}											
						} else {
							// The not-loaded broadcast carries the status that explains why, such
							// as STALE or NOT_FOUND.
							Intent msgIntent = new Intent();
							msgIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra(STATUS_KEY, status.name());
							msgIntent.putExtra(FILENAME_KEY, filename);
							broadcastManager.sendBroadcast(msgIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static playlist, so a later setCurrentPlaylist does not change
				// the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String oldPlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when the extra is absent.
					final int filesRes = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					final int titlesRes = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					final int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					final String destFileName = intent.getStringExtra(FILENAME_KEY);
					// Saving also needs the flag and a non-empty name; a null name passes this
					// test and is rejected later by savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(destFileName)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
		            // A cancel that arrived before expansion began ends the request here, before
		            // any expander is created.
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								// The four arrays are read from resources and handed to the
								// expander along with the source playlist's title, author,
								// description and image URL.
								final String files[] = res.getStringArray(filesRes);
								final String titles[] = res.getStringArray(titlesRes);
								final String descriptions[] = res.getStringArray(descriptionsRes);
								final String trackTypes[] = res.getStringArray(trackTypesRes);
								expander.title = sourcePlaylist.title;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}	
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylistId);
					} else {
						if (playlist != null) {
							// Order matters: status first, then the audio service, then the static
							// playlist and broadcast, then the optional save, which sends its own
							// saved or error broadcast.
							setStatus(PlaylistStatus.EXPANDED);
						    // Passes the expanded playlist.
						    AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent msgIntent = new Intent();
								msgIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								msgIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
								broadcastManager.sendBroadcast(msgIntent);
							}					
							if (saveAfterExpanding) {
								savePlaylist(playlist, destFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, oldPlaylistId);
						}
					}
				} else {
					// Reached when no playlist has been loaded or expanded yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);		
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Marked SAVING before reading the current playlist; savePlaylist sets it again if
				// its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = Audio483668_PlaylistManager.getCurrentPlaylist();  
				final String destFileName = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(pl, destFileName);
			} else if (CANCEL_ACTION.equals(action)) {
				;	// onStartCommand() has already set cancelled to true					

			}
		}
	}    

	// Cancel requests are handled here, before the intent is queued for onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag cancellation while the worker thread is busy;
		// the cancel intent still reaches super and is queued, where onHandleIntent does nothing
		// with it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
    		}
        	// stopSelf requests that the service stop, which leads to onDestroy cancelling any
        	// loader or expander still running.
        	stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
