/*
 * Runs playlist work as an IntentService. LOAD reads a playlist file, EXPAND rebuilds the current
 * playlist from four string-array resources, and SAVE writes the current playlist to a file, one
 * intent at a time on the worker thread. Each step records its PlaylistStatus in a volatile field
 * and in private shared preferences, which the static getStatus helpers poll. The last loaded or
 * expanded playlist sits in a static field shared by all callers, and results go out as local
 * broadcasts.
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

public class Audio610126_PlaylistManager extends IntentService {

	/**
	 * Mirrored into preferences by setStatus; broadcastError reads it to report why an operation
	 * failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance; set only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Never reset, so after a CANCEL every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored string is the enum name
	 * written by putStatus, which valueOf parses back.
	 */
	static final PlaylistStatus getStatus(ContextWrapper ownerContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ownerContextWrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs!=null) {
			if(prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper ownerContextWrapper) {
		PlaylistStatus status = getStatus(ownerContextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static final boolean isExpanding(ContextWrapper ownerContextWrapper) {
		return getStatus(ownerContextWrapper)==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here because an EXPAND intent may end by saving its result.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper ownerContextWrapper) {
		PlaylistStatus status = getStatus(ownerContextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static final String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.";
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio610126_PlaylistManager() {
		super("Audio610126_PlaylistManager");
	}

	static final Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.action.LOAD", null, context, Audio610126_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can stop a load or expand
		// already running in onHandleIntent; super still queues the intent, and onHandleIntent
		// ignores it.
		if(intent!=null) {
			String action = intent.getAction();
			if("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander!=null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action = intent.getAction();
			if("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to 86400000 ms, that is 24 hours; createLoadIntent
				// always sends 0 instead.
				long maxAgeMs = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(fileName!=null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMs);
					// Cancellation may come from the flag, the loader state set in onStartCommand,
					// or a builder left by an earlier EXPAND.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						
						// zruseno
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						
						// nezruseno
						
						if(playlist==null) {
							Intent e = new Intent();
							e.setAction("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							e.addCategory(Intent.CATEGORY_DEFAULT);
							e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
							e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(e);
						}
						else {
							currentPlaylist = playlist;		
							Intent e = new Intent();
							e.setAction("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.broadcast.PLAYLIST_LOADED");
							e.addCategory(Intent.CATEGORY_DEFAULT);
							e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
							e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(e);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a setCurrentPlaylist call during the build cannot switch
				// the source midway.
				Playlist fromPl = currentPlaylist;
				if(fromPl!=null) {
					String id = fromPl.id;
					// Callers must supply all four resource ids; the default 0 is not a valid
					// resource id.
					int filesId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String exportLocalFileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING without a filename
					// ends in ERROR_SAVING.
					boolean save = !"".equals(exportLocalFileName) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist pl = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPl.id);
						return;
					}
					else if(fromPl!=null) {
						Resources resources = getResources();
						if(resources!=null) {								
							// The builder keeps the source id and name; tracks come only from the
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(fromPl.id, fromPl.name);
							if(expander!=null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.title = fromPl.title;
                                expander.author = fromPl.author;
                                expander.description = fromPl.description;
                                expander.artwork = fromPl.artwork;

								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because onStartCommand may cancel the builder while
					// addTracks or build runs.
					if(expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(pl!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(pl);
						Intent e = new Intent();
						e.setAction("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						e.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sendBroadcast so receivers calling getCurrentPlaylist see the
						// expanded playlist.
						currentPlaylist = pl;
						e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						broadcastManager.sendBroadcast(e);
						// Runs only after a successful expand; savePlaylist then moves the status
						// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(pl, exportLocalFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist fromPl = currentPlaylist;
				String exportLocalFileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				savePlaylist(fromPl, exportLocalFileName);
			}
			else if("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.action.CANCEL".equals(action)) {
				// nic
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeds and the data is fresh enough; every other path
	 * returns null after setting a status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader!=null) {
			long nowMs = 0L;
			try {
				nowMs = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {	
					// Example: maxAgeMs 86400000 with a timestamp 172800000 ms before nowMs gives
					// ageMs 172800000, over the limit, so STALE; a timestamp after nowMs gives a
					// negative age, also STALE.
					long ageMs = nowMs - loader.timestamp;
					if(maxAgeMs>0L && (ageMs<0 || ageMs>maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null or empty input and an IOException both end in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String localFileName) {
		boolean error = playlist==null || localFileName==null || "".equals(localFileName);
		if(!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader!=null) {
				try {
					loader.save(this, localFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(localFileName);
				}
				catch(IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFileName, null);
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING so teardown does not cancel a save in
		// progress.
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a later getStatus call sees the new value.
		putStatus("STATUS", status);
	}

	/**
	 * STATUS reflects the status set just before the call, so callers must call setStatus first.
	 */
	private void broadcastError(String localFileName, String id) {
		Intent e = new Intent();
		e.setAction("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.broadcast.ERROR");
		e.addCategory(Intent.CATEGORY_DEFAULT);
		e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
		if(localFileName!=null) e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", localFileName);
		if(id!=null) e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(e);
	}

	private void broadcastPlaylistSaved(String localFileName) {
		Intent e = new Intent();
		e.setAction("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager.broadcast.PLAYLIST_SAVED");
		e.addCategory(Intent.CATEGORY_DEFAULT);
		e.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", localFileName);
		broadcastManager.sendBroadcast(e);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610126.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
