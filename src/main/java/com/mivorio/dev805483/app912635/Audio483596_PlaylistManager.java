/*
 * Loads, expands and saves playlists in the background, one queued request at a time. Each phase
 * is recorded as a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isSaving and isExpanding helpers.
 * onHandleIntent dispatches on the action: LOAD reads a file and checks its age, EXPAND builds a
 * full playlist from the static current playlist plus string-array resources, and SAVE writes the
 * current playlist. Outcomes go out as local broadcasts, and loaded or expanded playlists become
 * the current playlist that later EXPAND and SAVE requests read.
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

public class Audio483596_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds whichever loader was last created by a load or a save, so CANCEL and onDestroy can
	 * mark it CANCELLED from the main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and not cleared anywhere here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Key under which the status name is stored, shared by saveStatusToPrefs and readStatus.
	 */
	static final String PREF_PLAYLIST_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours, the age limit used when a LOAD intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	 // Most recently loaded or expanded playlist
	static private Playlist currentPlaylist = null;

	public Audio483596_PlaylistManager() {
		super("Audio483596_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    public static String getKeyPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483596.PlaylistManager.";
    }

	/**
	 * EXPANDING counts as both loading and saving, so while expanding, isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	// Creates an Intent to load a particular playlist
	static Intent createLoadIntentFresh(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check and accept the file whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough. On a cancelled or failed load no status is set here, so the status stays
	 * LOADING. Example: with maxAgeMillis 86400000 and a file stamped two hours before now, age is
	 * 7200000, which is within the limit, so the file is read and the status becomes FRESH. A
	 * timestamp in the future gives a negative age, so the status becomes STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Stored in the field before loading starts so a cancel can reach the loader mid-load.
		playlistFile = loader;

        Playlist p = null;
        if (playlistFile != null) {
            try {
                // Captured before the load, so the time spent loading does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (age <= maxAgeMillis && age >= 0)) {
                        p = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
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
		
		return p;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPref = context.getSharedPreferences(
	    		"com.mivorio.dev805483.app912635.Audio483596.PlaylistManager", MODE_PRIVATE);
	    if (sharedPref != null && sharedPref.contains(PREF_PLAYLIST_STATUS)) {
	    	// A stored string that is not a PlaylistStatus constant name makes valueOf throw
	    	// IllegalArgumentException.
	    	return PlaylistStatus.valueOf(sharedPref.getString(PREF_PLAYLIST_STATUS, defaultStatus.name()));
	    }
	    return defaultStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Ends in SAVED with a saved broadcast, or, on a null playlist, a null or empty filename, or
	 * an IOException, in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets this save; onDestroy leaves it
			// alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(p);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatusToPrefs(PREF_PLAYLIST_STATUS, s);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Also makes p the static current playlist that EXPAND and SAVE read.
			Audio483596_PlaylistManager.setCurrentPlaylist(p);			
			broadcast.putExtra(Audio483596_PlaylistManager.EXTRA_FILENAME, filename);
			broadcast.putExtra(Audio483596_PlaylistManager.EXTRA_PLAYLIST_ID, p.playlistId);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
		
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a
		// cancelled or failed load arrives here still marked LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Audio483596_PlaylistManager.setCurrentPlaylist(p);			
			broadcast.putExtra(Audio483596_PlaylistManager.EXTRA_PLAYLIST_ID, p.playlistId);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
		
	private void broadcastError(String filename, String playlistId) {		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusToPrefs(String statusKey, PlaylistStatus status) {		
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev805483.app912635.Audio483596.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {		
				editor.putString(statusKey, status.name());		
				// commit writes synchronously; every setStatus call runs on the worker thread, so
				// the wait does not block the main thread.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted, but any other pending or running load is flagged; the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				// Mark the pending load as cancelled
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				p = loadPlaylist(filename, maxAge);

				// Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
				// the file was loaded and AudioService was already notified.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(expander !=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (p != null) {
					broadcastPlaylistLoaded(filename, p);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a current playlist from an earlier load or setCurrentPlaylist;
				// without one it fails with a null playlist id.
				Playlist playlistTemplate = getCurrentPlaylist();
				String playlistId = null;
				if (playlistTemplate != null) {
					playlistId = playlistTemplate.playlistId;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				Playlist p = null;
				Resources r = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so with the save flag set, savePlaylist
				// later rejects it and reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTemplate.playlistId);
					r = null;
					return;
				} else {
					r = getResources();
				}
				
				if (playlistTemplate != null) {
					if (r != null) {
						// The builder starts from the template's id and name and copies its
						// metadata, then adds tracks from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(playlistTemplate.playlistId, playlistTemplate.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							expander.folder = playlistTemplate.folder;
							expander.description = playlistTemplate.description;
							expander.title = playlistTemplate.title;
							expander.trackTypes = playlistTemplate.trackTypes;
							
							p = expander.withTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Covers a cancel that arrived while the builder was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Order: status EXPANDED, AudioService notified, broadcast (which also sets the
				// current playlist), then the optional save, which moves the status to SAVED or
				// ERROR_SAVING.
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					broadcastPlaylistExpanded(p);
					if (shouldSave) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports an error when there is
				// none.
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
