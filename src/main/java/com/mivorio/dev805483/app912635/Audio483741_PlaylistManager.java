/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist from a successful load or expand
 * goes into a static field that package code reads through getSharedPlaylist. Status lives in a
 * volatile field and is also written to private SharedPreferences, so readStatus and the is...
 * helpers can query it from other components. Cancel requests are caught in onStartCommand on the
 * main thread, before queuing. There they set a flag and cancel the current loader or expander, so
 * a job already running on the worker sees them.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistExpander;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483741_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written only through updateStatus, so the field and the stored STATUS preference stay equal;
	 * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the most recent loader, whether it is reading or writing, so onStartCommand and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.";
	
	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	
	public static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	
	public static String getPrefix() { return PLAYLIST_MANAGER_PREFIX; }
	
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
	
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Drops the trailing dot of the prefix, so the preferences file is named by the prefix without
	 * its final ".".
	 */
	static final String playlistManagerPreferencesName = PLAYLIST_MANAGER_PREFIX.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1);
	
	public Audio483741_PlaylistManager() {
		super("Audio483741_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist take the maxAgeMS <= 0 branch, so the file is read however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio483741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the stored status, so it answers for the last written state even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when the preferences or the STATUS key are absent; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(playlistManagerPreferencesName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	};
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(playlistManagerPreferencesName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {

    	// While saving, the loader is the writer of the playlist, so it is left running; otherwise
    	// a running or pending loader is marked CANCELLED directly.
    	if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null) {
        		if (playlistLoader.isRunning() || playlistLoader.isPending()) {
        			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; 
        		}
        	}
    	}
    	
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}
    	
		super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			Playlist tempPlaylist = null;
	
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name ends the request as ERROR_LOADING, and the error broadcast
				// carries no file name extra.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				tempPlaylist = loadPlaylist(fileName, maxAgeMS);
				
				// A cancel can arrive through onStartCommand while loading, so any cancelled flag,
				// loader or expander turns the result into CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
						
				if (tempPlaylist != null) {
					if (tempPlaylist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Stored before sending so receivers of the broadcast can already fetch it
				        // with getSharedPlaylist.
				        sharedPlaylist = tempPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
			        // A null result carries its reason in EXTRA_STATUS, e.g. STALE when the file
			        // is older than the max age or NOT_FOUND when it is missing.
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getSharedPlaylist();
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id; 
				// A missing id extra gives 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a true flag and a non-empty name; a null name passes this test
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					tempPlaylist = null;
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						
						// A fresh expander per request keeps the source playlist's id and title
						// and copies its description, artist, album and artwork below.
						playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.description = playlist.description; 
							playlistExpander.artist = playlist.artist; 
							playlistExpander.album = playlist.album;
							
							playlistExpander.artwork = playlist.artwork;
							
							// The four arrays are handed to expand together, and build() yields
							// the new playlist that replaces the shared one.
							tempPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that reached the expander through onStartCommand while expand
				// was running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (tempPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					
			        // AudioService is told of the expanded playlist before the broadcast goes out.
			        AudioService.onPlaylistExpanded(tempPlaylist);
					
					if (tempPlaylist != null) {
					
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        sharedPlaylist = tempPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so status moves from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(tempPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the shared playlist, not one from the intent; if none is set, savePlaylist
				// reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getSharedPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals((action))) {
				// The intent is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job in progress
	 * at once; super still queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals((action))) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Returns a playlist only when the file opens and is fresh enough. Example: with maxAgeMS
	 * 86400000, a file stamped 2 h ago gives localAgeMS 7200000, so it is read and marked FRESH.
	 * One stamped 25 h ago is marked STALE and null is returned. A timestamp in the future gives a
	 * negative age and counts as stale unless maxAgeMS <= 0.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMS) {
		Playlist tempPlaylist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null)
			return tempPlaylist;
		
		ContextWrapper context = this;
		try {
			// Taken before open, so the time spent opening is not counted in the file's age.
			long currentTime = System.currentTimeMillis();
			
			playlistLoader.open(context, fileName);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// A cancel without failure leaves the status at LOADING; the caller's check then
				// sets CANCELLED_LOADING.
				if (playlistLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				return tempPlaylist;
			}
				
			long localAgeMS = currentTime - playlistLoader.timestamp; 
			if (maxAgeMS <= 0 || (localAgeMS >= 0 && localAgeMS <= maxAgeMS)) {
				tempPlaylist = playlistLoader.read(context);
				updateStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(tempPlaylist);
				
			} else {
				updateStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return tempPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a later cancel or onDestroy acts on this writer.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
			
		ContextWrapper context = this;
		try {
			playlistLoader.write(context, fileName);

			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	
	private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS carries the status last set by updateStatus; the file name and playlist id
	 * extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
        broadcastManager.sendBroadcast(broadcastIntent);
	}

}
