/*
 * A background intent service that loads, expands and saves a playlist on its worker thread,
 * reports each outcome through local broadcasts, and writes a status value to shared preferences.
 * LOAD reads a file through a PlaylistLoader and stores the result in a static current-playlist
 * field. EXPAND rebuilds that current playlist with tracks from string-array resources named in
 * the intent, and can save it afterwards. SAVE writes the current playlist to a file. CANCEL is
 * acted on in onStartCommand, on the calling thread, so it can flag the loader or builder while
 * another intent is still being handled; the static helpers read the stored status back.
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

public class Audio483684_PlaylistManager extends IntentService {
	/**
	 * Public so callers can build the action names. Broadcast actions also start with this prefix,
	 * followed by "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.";
	}
	
	/**
	 * Extra keys use a different prefix from the actions, and receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Short suffixes added to BROADCAST_PREFIX when sending, so the error action is the action
	 * prefix followed by "broadcast.ERROR".
	 */
	private static final String BROADCAST_ERROR = "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED= "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";

  private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483684.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	
	/**
	 * Static, so it is shared by every instance of the service. LOAD and EXPAND replace it only on
	 * success, while EXPAND and SAVE read it, so they need an earlier load or a call to
	 * setCurrentPlaylist.
	 */
	private static Playlist s_currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Once CANCEL sets the flag, it stays true for
	 * this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio483684_PlaylistManager() {
		super("Audio483684_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intents are handled one at a time on the worker thread, and each branch sets a status before
	 * it broadcasts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      // The default maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms).
	      // createLoadIntent passes 0 instead, which turns off the age check in loadPlaylist.
	      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
	  			Playlist playlist = loadPlaylist(filename, maxAge);
	  			// Cancellation is checked after loading returns, so a cancelled load reports
	  			// CANCELLED_LOADING even when a playlist was read.
	  			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	  				setStatus(PlaylistStatus.CANCELLED_LOADING);
	  				broadcastError(filename, null);
	  			} else {
					if (playlist != null) {
	  				if (playlist != null) {
	  					Intent i = new Intent();
	  					i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
	  					i.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current only on this success path.
							s_currentPlaylist = playlist;
	  					i.putExtra(EXTRA_FILENAME, filename);
	  					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	  					broadcastManager.sendBroadcast(i);
	  				}
	  			} else {
							// When no playlist comes back and nothing was cancelled, status holds
							// the reason set in loadPlaylist, such as STALE or NOT_FOUND, and that
							// reason is sent in the STATUS extra.
							Intent i = new Intent();
							i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
	  			}
	  		}
	  	} else {
  			// This branch covers a null or empty filename.
  			setStatus(PlaylistStatus.ERROR_LOADING);
  			broadcastError(filename, null);
			}
	  } else if (ACTION_EXPAND.equals(action)) {
	  	setStatus(PlaylistStatus.EXPANDING);
			// Expanding starts from the current playlist. If there is none, the outer else sends
			// ERROR_EXPANDING with no filename or id.
			Playlist playlist = s_currentPlaylist;
			if (playlist != null) {
	  	String playlistId = playlist.id;
	  	Playlist newPlaylist = null;
	  	
	  	int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	  	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	  	int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	  	int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	  	String filename = intent.getStringExtra(EXTRA_FILENAME);
	  	// A null filename passes this test when the extra is true. savePlaylist then rejects it
	  	// and reports ERROR_SAVING.
	  	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	  	
	  	if (cancelled) {
	  		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
	  	} else if (playlist != null) {
	  		Resources res = getResources();
	  		if (res != null) {
	  			// The builder is kept in the field so that a CANCEL handled on the main thread can
	  			// cancel it mid-build. Id and title come from the current playlist, and the lines
	  			// below copy description, image URL, author and link; the tracks come only from
	  			// the four resource arrays.
	  			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	  			if (expander != null) {
		  	  	String[] files = res.getStringArray(files_res_id);
		  	  	String[] titles = res.getStringArray(titles_res_id);
		  	  	String[] descriptions = res.getStringArray(descriptions_res_id);
		  	  	String[] track_types = res.getStringArray(track_types_res_id);

		  	  	expander.description = playlist.description;
		  	  	expander.imageUrl = playlist.imageUrl;
		  	  	expander.author = playlist.author;
		  	  	expander.link = playlist.link;
		  	  	// If build returns null, the code below reports ERROR_EXPANDING.
		  	  	newPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
	  			}
	  		}
	  	}
			if (expander != null && expander.isCancelled()) {
				// Expanding process was cancelled.
	  		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the new playlist before the broadcast and before the
				// current playlist is replaced.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					s_currentPlaylist = newPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
	  		// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED first and then
	  		// SAVED or ERROR.
	  		if (saveAfterExpanding) {
	  			savePlaylist(newPlaylist, filename);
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
			// Saves whichever playlist is current. A null playlist or a missing filename ends in
			// ERROR_SAVING.
			Playlist playlist = s_currentPlaylist;
	  	String filename = intent.getStringExtra(EXTRA_FILENAME);
	  	savePlaylist(playlist, filename);
	  } else if (ACTION_CANCEL.equals(action)) {
	  	// Cancelling is handled in onStartCommand().
	  }
    }
	}

	/**
	 * A loader that is still loading or saving is cancelled, unless the service status is SAVING,
	 * in which case a save under way is left alone. A pending or running builder is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
	  if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	  }
	  if (expander != null && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	  }
	  super.onDestroy();
	}

	/**
	 * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
	 * the file passes the age check. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING; after a cancelled or failed open, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
      	// The time is read before open, so age is measured from the start of the load.
      	long now = System.currentTimeMillis();
    		loader.open(this, filename);
    		if (loader.isCancelled() || loader.isFailed()) {
					// Loading was cancelled or failed; no playlist is returned.
    		} else {
      		// Example: with maxAge 86400000, a file modified 25 hours ago gives fileAge 90000000,
      		// which is more than maxAge, so it is marked STALE and not read. A file modified one
      		// hour ago is read.
      		long fileAge = now - loader.lastModified;
					// A positive maximum age marks older (or future-dated) files as stale.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
	    			setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService hears about the load before the caller's broadcast is sent.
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	  	setStatus(PlaylistStatus.SAVING);
			// The field is replaced with a loader built from the playlist, so onDestroy's isSaving
			// check can see the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
		  		setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// This return skips the error report below. Every other path, including
					// rejected arguments and an IOException, falls through to ERROR_SAVING.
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
	 * commit writes synchronously on the worker thread, so a getStatus call made right afterwards
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The field and the stored value change together. broadcastError and the not-loaded broadcast
	 * read the field, so setStatus must run before them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * The broadcast carries the current status, and adds the filename or playlist id only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
		return status;
	}

	/**
	 * Both LOADING and EXPANDING count as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both SAVING and EXPANDING count as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent with a maximum age of 0, so loadPlaylist skips the age check
	 * and reads any file that opens.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
		    Audio483684_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
}
