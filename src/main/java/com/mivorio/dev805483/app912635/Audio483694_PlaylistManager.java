/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports results to other components through local broadcasts. Each step records its progress
 * with setStatus, which keeps the status in memory and in shared preferences so the static helpers
 * can read it from elsewhere. Loaded and expanded playlists are handed to AudioService and stored
 * in the static currentPlaylist, which expand and save then use as their input. A cancel request
 * is handled on the main thread in onStartCommand; it sets volatile flags that the worker checks
 * before or after each long step.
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

public class Audio483694_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once true, every later load or expand
     * this service instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader or writer of the request in progress so that onStartCommand and onDestroy
     * can flag it as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance; ACTION_EXPAND and ACTION_SAVE read it
     * instead of taking a playlist in the intent.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    
	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.CANCEL";
	
    // Intent broadcasts
	private static final String BROADCAST_LOADED = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.ERROR";
	
	// Keys for intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";	
	
	/**
	 * Matches the action and broadcast names above; the extra keys use a different prefix without
	 * the Audio483694 part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.";
	}
	
	public Audio483694_PlaylistManager() {
		super("Audio483694_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. The one-day default applies only to intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483694_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * A null playlist sends nothing. currentPlaylist is set before sending, so a receiver that
	 * calls getCurrentPlaylist gets the playlist named in the broadcast.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra tells receivers why no playlist came back, typically STALE, NOT_FOUND or
	 * ERROR_LOADING as set by loadPlaylist.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Filename and id are added only when known, so receivers must treat both extras as optional
	 * and use the status to tell the failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The persisted copy is what getStatus and the is... helpers read, so every status change
		// goes through this method rather than assigning the field alone.
		saveStatusPref(STATUS_PREF, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows it is sent.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the read neither fails nor is cancelled and the file's age is
	 * acceptable; otherwise it returns null and the status says why. Example: maxAgeMillisecs
	 * 86400000 and a file modified two days earlier gives an age of 172800000, which is over the
	 * limit, so the status becomes STALE. A modification time in the future gives a negative age,
	 * which is also STALE unless maxAgeMillisecs is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Try to load the specified playlist
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
	
		if (loader != null) {
			try {
				// Taken before the read so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				
				// A cancelled read returns null and leaves the status as the caller set it,
				// usually LOADING. A failed read returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
				
					long lastModified = loader.lastModified;
					long ageInMillisecs = now - lastModified;
	
					// If a maximum age for the file has been specified and this is exceeded,
					// the status is set to STALE and no playlist is returned.
					if ((maxAgeMillisecs <= 0) || ((ageInMillisecs <= maxAgeMillisecs) && (ageInMillisecs >= 0))) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the status returns to onHandleIntent and
						// before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException while writing each ends with
	 * ERROR_SAVING and an error broadcast. Success broadcasts the filename instead.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		if (pl != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing loader with a writer while the status is SAVING is what stops
				// onDestroy from cancelling a write in progress.
				loader = new Playlist.PlaylistLoader(pl);
				
				if (loader == null) {
					return;
				}
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the stored status, not a live instance, so they report whatever was last
	 * committed, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ((getStatus(context) == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast helpers use this field, so they rely on onCreate having run before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any incomplete requests in progress.
		if ((this.status != PlaylistStatus.SAVING) && this.loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}	
		super.onDestroy();
	}
	
	/**
	 * IntentService delivers intents here one at a time on a single worker thread, so load, expand
	 * and save never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If loading was cancelled, report an error instead of broadcasting the playlist.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {						
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Each of the four array ids must be supplied, since 0 is not a valid resource id
				// and getStringArray would fail on it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));
				Playlist expandedPlaylist = null;
				// Checked before building, so a cancel that arrived earlier skips reading the
				// resource arrays altogether.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.id : null);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the id, type and descriptive fields of
						// currentPlaylist, and its tracks come from the four parallel resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.albumArtUrl = playlist.albumArtUrl; 
							expander.authorId = playlist.authorId;
							expander.title = playlist.title;
							expander.description = playlist.description;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel seen after building takes priority over a successful result, so the
				// expanded playlist is then neither broadcast nor saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlist != null) ? playlist.id : null);
				}
				else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					
					// broadcastPlaylistExpanded has already made the expanded playlist current, so
					// the save writes the same object that later ACTION_SAVE requests would write.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (playlist != null) ? playlist.id : null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist, for example when nothing has been loaded or expanded
				// yet, ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel can
	 * reach a request that is still running on the worker. The intent is still passed to super, so
	 * it also reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
