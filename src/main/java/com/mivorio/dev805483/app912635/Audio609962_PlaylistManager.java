/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readStatus helpers without binding to the service. A successful load or expand stores
 * its result in the static currentPlaylist, which later expand and save requests take as their
 * input, so one of them (or setCurrentPlaylist) must run first. A cancel intent is caught in
 * onStartCommand before it is queued, flags the running loader or expander, and stops the service.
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

// ****************************************************************************************************************
// ****************************************************************************************************************
// PlaylistManager
// ****************************************************************************************************************
// ****************************************************************************************************************


public class Audio609962_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file and key holding the last status name; readStatus reads them from any
	 * ContextWrapper, even after this service has stopped.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000). Used only when a load intent lacks the max
	 * age extra; createLoadIntent always passes 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write these while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio609962_PlaylistManager() {
		super("Audio609962_PlaylistManager");
	}

	public static String getKeyPrefix() { return "com.mivorio.dev805483.app912635.Audio609962.PlaylistManager."; } 
	
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609962_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last step written to preferences,
	 * including one from a stopped service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status== PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING || status== PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Returns null, without changing status, when the loader ends cancelled or failed without
	 * throwing, so the status stays LOADING in that case. A missing file gives NOT_FOUND and other
	 * IO errors give ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) { 
			PlaylistStatus status;
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAgeMillis 86400000 and a timestamp two hours old give age
					// 7200000, which is FRESH; twenty-five hours gives STALE and null. A timestamp
					// in the future gives a negative age and is rejected unless the check is off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return result;
	}
	/**
	 * The field feeds this instance's broadcasts; the preference feeds the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) { 
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name()); 
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				prefEditor.commit(); 
			}
		}
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a loader so its save routine can be used.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, so a cancel arriving now marks this saving loader instead.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				boolean success = false;
				try {
					loader.save(this, fileName);
					success = true;
					this.setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!success) {
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(fileName, null);
				}
			}
		}
	}

	private void sendPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);

	}
	/**
	 * Retrieve the PlaylistManager status 
	 * @param context The ContextWrapper to use for locating preferences
	 * @return The PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Defaults to UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if
		// the stored name matches no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREF_STATUS)) { 
			String s = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()); 
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any work runs, since every send path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()) ) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (fileName != null && ! "".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Any cancel flag wins, even over a playlist that loaded successfully. The
					// result is then CANCELLED_LOADING.
					if (! cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()) ) {
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						} else if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned only on success, so a failed load keeps the previous
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so the whole expansion works from one master.
				Playlist masterPlaylist = currentPlaylist; 
				if (masterPlaylist != null) {
					Playlist playlist = null;
					final String playlistId = masterPlaylist.id;
					// Each array id defaults to 0, and getStringArray throws for an id that does
					// not exist, so callers must supply all four.
					final int fileNameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check; with the save flag set,
					// savePlaylist then reports ERROR_SAVING.
					boolean doSavePlaylist = ! "".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, masterPlaylist.id);
						return;
					} else if (masterPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(fileNameResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);
								
								// Copies the master's metadata so the expanded playlist keeps it
								// alongside the new tracks.
								this.expander.description = masterPlaylist.description;
								this.expander.imageUrl = masterPlaylist.imageUrl;
								this.expander.author = masterPlaylist.author;
								this.expander.copyright = masterPlaylist.copyright;
								
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						    } 
						} 
					} 
				
			
					// Checked first, so a cancelled expansion is reported as cancelled even when
					// build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it is broadcast and
						// stored as current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (doSavePlaylist) {
							savePlaylist(playlist, playlistFileName);
						}
					}
				} else {
					// No master playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action) ) {
				// savePlaylist then overwrites this with SAVED or ERROR_SAVING, or sets SAVING
				// again.
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action) ) {
				// Do nothing
			}
		}
	}
	/**
	 * The status extra comes from the field at send time, so callers set the status first. File
	 * name and playlist id extras are added only when non-null.
	 */
	private void sendError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction(); 
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
