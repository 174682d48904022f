/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query helpers can read progress
 * without binding to the service. The loaded or expanded playlist is kept in a static field, and
 * expand and save work on whatever it holds, so a load or setCurrentPlaylist must come first.
 * Cancel requests arrive on the main thread through onStartCommand and set flags that the worker
 * checks between steps.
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
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483607_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.SAVE";
	
	/**
	 * Handled in onStartCommand before the intent is queued, so it can take effect while another
	 * job is still running.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Expanding
		
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	
	/**
	 * Preferences file that holds the last status name under PREFERENCE_STATUS.
	 */
	private static final String PREFERENCE_ID = "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every service instance and by callers, and it outlives a
	 * destroyed service while the process lives.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because the worker thread writes them and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	public Audio483607_PlaylistManager() {
		
		super("Audio483607_PlaylistManager");
		
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483607_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;

	}
	
	/**
	 * Returns null on staleness, loader cancel or failure, a missing file or an IO error, and the
	 * status records which one. Cancel and failure set no status here, so the caller's LOADING
	 * stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			
			try {
								
				// Time is taken before the read, so a slow read does not count toward the age.
				long currentTime = System.currentTimeMillis();
				
				playlistLoader.read(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					
					// Example: timestamp 1000, now 5000, max 3000 gives age 4000 > 3000, so STALE.
					// A negative age means the timestamp is in the future and also counts as
					// stale.
					long age = currentTime - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
				
						playlist = playlistLoader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the caller stores currentPlaylist and
						// broadcasts.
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
	 * Reads the persisted value, so it works from any context even when the service is not
	 * running. It gives UNKNOWN when the key is absent, and Enum.valueOf throws if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_ID, MODE_PRIVATE);
		if (prefs != null) {

			if (prefs.contains(PREFERENCE_STATUS)) {

				String statusStr = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);

			}
		}

		return status;
	}
	
	/**
	 * Every ACTION_ constant starts with this text, so receivers can filter actions by prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without writing.
	 * SAVING is set before the write so that onDestroy leaves the loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The loader is built around the playlist and serves as its writer.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
						
		try {
		
			playlistLoader.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			sendSaved(filename);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);

	}
	
	
	/**
	 * commit() in saveStatus is synchronous, so the static getters see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(PREFERENCE_STATUS, status);

	}

	private void sendSaved(String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_ID, MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString(key, status.name());

				editor.commit();
			}

		}

	}

	/**
	 * EXTRA_STATUS carries the current status name so receivers can tell which failure happened.
	 * Filename and id are added only when they are non-null.
	 */
	private void sendError(String filename, String playlistId) {

		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Uses the persisted status, so it reflects the latest step of any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		
		// A load still pending or running is marked cancelled so its result is thrown away. A save
		// in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
		
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				
				playlistLoader.state = LoaderState.CANCELLED;
				
			}
			
		}
		
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null) {
			
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				
				playlistExpander.cancel();
				
			}
			
		}
			
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist loadedPlaylist;
		Intent pintent;
		
		if (intent != null) {			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default when the extra is missing is 86400000 ms (24 hours). createLoadIntent
				// always sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					
				} else {
				
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// The result is kept only if the cancel flag, the loader and the expander all
					// show no cancel. Any cancel ends as CANCELLED_LOADING.
					if (!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) && 
							(playlistExpander == null || !playlistExpander.isCancelled()))) {
						
						if (loadedPlaylist != null) {
							
							currentPlaylist = loadedPlaylist;
							
							if (loadedPlaylist != null) {
						
								broadcastLoaded(filename, loadedPlaylist.id);
								
							}
							
							return;
						}
						
						// Status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING
						// when the loader failed without an exception.
						pintent = new Intent();
						pintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						pintent.addCategory(Intent.CATEGORY_DEFAULT);
						pintent.putExtra(EXTRA_STATUS, status.name());
						pintent.putExtra(EXTRA_FILENAME, filename);
					
						broadcastManager.sendBroadcast(pintent);
				
						return;
						
					}
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// The static reference is read once so the job keeps working on the same playlist
				// even if another thread replaces it.
				Playlist unexpandedPlaylist = currentPlaylist;
				
				if (unexpandedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
					
				}
				
				String playlistId = unexpandedPlaylist.id;
				
				// All four ids are needed: a missing extra gives 0, and getStringArray throws
				// Resources.NotFoundException for that id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. With the flag set, savePlaylist then
				// reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
				Playlist expandedPlaylist = null;
				
				// A cancel that came before expansion started ends the job here with the
				// unexpanded playlist's id.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, unexpandedPlaylist.id);
	
					return;
				} else if (unexpandedPlaylist != null) {
					
					Resources res = getResources();
	
					if (res != null) {
						
						playlistExpander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (playlistExpander != null) {
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
				
							playlistExpander.title = unexpandedPlaylist.title;
							playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.author = unexpandedPlaylist.author;
							
							expandedPlaylist = playlistExpander.setTracks(files, titles, descs, trackTypes).build();
	
						}
	
					}
				}
				
				// A cancel during build wins over any built result.
				if (playlistExpander != null) {
					if (playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
						
					}
				}
				
				if (expandedPlaylist != null) {
	
					setStatus(PlaylistStatus.EXPANDED);
	
					// AudioService hears first. broadcastExpanded then replaces currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						
						broadcastExpanded(expandedPlaylist);
						
					}
					
					// When saving, the final status comes from savePlaylist (SAVED or
					// ERROR_SAVING) instead of EXPANDED.
					if (save) {
					
						savePlaylist(expandedPlaylist, filename);
						return;
						
					}
					
					return;
				}
				
				// Reached when resources are null or build() returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Status is set before reading the filename, so the save is already protected from
				// onDestroy.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand.
				
			}
			
		}

	}
	
	private void broadcastExpanded(Playlist expandedPlaylist) {
		Intent pintent = new Intent();
		
		pintent.setAction(ACTION_PLAYLIST_EXPANDED);
		pintent.addCategory(Intent.CATEGORY_DEFAULT);

		// Stored before the broadcast so receivers that call getCurrentPlaylist get the expanded
		// playlist.
		currentPlaylist = expandedPlaylist;
						
		pintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
		broadcastManager.sendBroadcast(pintent);

	}
	
	private void broadcastLoaded(String filename, String playlistId) {
		Intent pintent = new Intent();
		
		pintent.setAction(ACTION_PLAYLIST_LOADED);
		pintent.addCategory(Intent.CATEGORY_DEFAULT);

		pintent.putExtra(EXTRA_FILENAME, filename);
		pintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(pintent);

	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job that is still
	 * running. cancelled is never cleared, so later loads or expands in this instance end as
	 * cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) {

					playlistLoader.state = LoaderState.CANCELLED;
					
				}
				
				if (playlistExpander != null) {
					
					playlistExpander.cancel();
					
				}

				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
