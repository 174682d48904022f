/*
 * Runs playlist work on a background queue: loading a cached playlist file, expanding the loaded
 * playlist from string-array resources, and saving a playlist to a file. Each step records a
 * status in a volatile field and in shared preferences, then reports its outcome through a local
 * broadcast. The loaded or expanded playlist is kept in a static field, so a later expand or save
 * intent, or another component, can reach it after the service instance is gone. Cancel intents
 * are caught in onStartCommand, before queueing; they set flags that the worker checks between
 * steps.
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

public class Audio483687_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the last status, and the base of the action and
	 * broadcast names.
	 */
	private static final String PREF_NAME = "com.mivorio.dev805483.app912635.Audio483687.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_PREFIX = PREF_NAME + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String ACTION_PREFIX = PREF_NAME + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	/**
	 * Holds whichever loader ran last, whether for reading or saving, so that cancel and onDestroy
	 * can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so the playlist outlives this instance; an IntentService stops itself once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio483687_PlaylistManager() {
		super("Audio483687_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483687_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day: 24 × 3600 × 1000 = 86,400,000
				// ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
				if ((fileName != null) && (!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Cancellation is checked only after loadPlaylist returns, so a playlist that was
				// read is dropped if any of the three cancel signals is set.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if ((loader != null) && (loader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if ((playlistExpander != null) && (playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						// notify anyone who is listening that the playList has been loaded
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// carries the status it left, such as STALE or NOT_FOUND.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Missing extras default to 0. The four arrays go to expand in the order
					// files, titles, descriptions, types.
					int fileArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty name. A null name passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Each expand builds a new expander and stores it in the field, so a
							// cancel arriving during expand can reach it. It copies the loaded
							// playlist's metadata.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filesList = res.getStringArray(fileArrayID);
								String[] titlesList = res.getStringArray(titleArrayId);
								String[] descList = res.getStringArray(descArrayId);
								String[] typesIntArray = res.getStringArray(typesArrayId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;

								expandedPlaylist = playlistExpander
										.expand(filesList, titlesList,
												descList, typesIntArray).toPlaylist();
							}
						}
					} 
					
					// The expander's cancel state is checked before the result is used, so a
					// cancel during expand drops the expanded playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// the AudioService needs to know that we have an expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// notify anyone who is listening that the playList has been expanded
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded form.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// if we need to save the expanded playlist, do it now
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expanded broadcast. Status
							// moves to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// this intent is never handled here.... see onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still running on the worker thread. The cancel intent is still passed to
	 * super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is doing a save and is not cancelled, so the save can finish. A
		// pending or running expander is cancelled in every case.
		if (!PlaylistStatus.SAVING.equals(status)) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the file opens, is fresh enough and is read. For example, with maxAge
	 * 86,400,000 and a file stamped 90,000,000 ms ago, fileAge exceeds maxAge and the status
	 * becomes STALE. A timestamp in the future gives a negative age, which is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long fileAge = currentTime - loader.timestamp;
					if ((maxAgeMillisecs > 0 ) && 
							((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
						// the cached file is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent checks for cancel
						// and broadcasts.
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
	
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if ((playlist == null) || (saveFileName == null) || ("".equals(saveFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		} 
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so cancel and onDestroy now act on this saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}

	/**
	 * Every change is also persisted, so the static query methods can read it without a reference
	 * to the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStoredStatus(KEY_STATUS, status);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which error happened, for example CANCELLED_LOADING
		// versus ERROR_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		// notify anyone who is listening that the playList has been saved
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(savedIntent);
	}
	
	public static String getPrefix(){
		return PREF_NAME + ".";
	}
    /**
     * Returns UNKNOWN when no status was ever stored. The stored string comes from an enum name
     * written by putStoredStatus, which lets valueOf parse it back.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
    	PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    	if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS))) {
	    	storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return storedStatus;
    }
    
    private void putStoredStatus(String key, PlaylistStatus value) {
    	SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    	if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously, so a status read on another thread right after
	    		// setStatus sees the new value.
	    		editor.commit();
	    	}
    	}
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status rather than the field, because callers hold no reference to
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStoredStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return ((PlaylistStatus.LOADING == storedStatus) || (PlaylistStatus.EXPANDING == storedStatus));
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return ((PlaylistStatus.SAVING == storedStatus) || (PlaylistStatus.EXPANDING == storedStatus));
	}

	// The names Audio483687 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return getStoredStatus(context); }
	static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
