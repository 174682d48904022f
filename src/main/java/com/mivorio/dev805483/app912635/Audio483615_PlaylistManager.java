/*
 * Runs playlist jobs one at a time on a worker thread. LOAD reads a playlist file, EXPAND builds a
 * new playlist from string-array resources and SAVE writes a playlist to a file. Each outcome goes
 * out as a local broadcast, and each status change is written to shared preferences so other
 * components can poll it through readStatus and the is* helpers. The result of a successful load
 * or expansion is kept in a static field that other code reads and writes through
 * getLoadedPlaylist and setLoadedPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, and the worker checks those cancel marks after each job returns.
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

public class Audio483615_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the latest stage or outcome and is sent with error and not-loaded broadcasts;
	 * setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Static so the playlist outlives each service instance; replaced only after a load or
	 * expansion passes its cancel checks.
	 */
	private static Playlist loadedPlaylist;

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
		// Filename and playlist id are added only when non-null, so receivers must cope with
		// either extra being absent.
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// saveStatus uses commit, which writes synchronously, so a readStatus call made after this
		// returns sees the new value.
		saveStatus("STATUS", status);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day (86,400,000 ms); loadIntent passes 0, which turns
			// the age check in loadPlaylist off.
			final long maxAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A null result means the file was stale, missing, unreadable, failed or cancelled; in
			// most of those cases the status field records which.
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// Success needs a playlist and no cancel mark of any kind. For example, if CANCEL
			// marks fileTask after readPlaylist has returned, the second branch reports
			// CANCELLED_LOADING and loadedPlaylist is left unchanged.
			if (playlist != null && !cancelled && !(fileTask != null && fileTask.isCancelled()) &&
					!(expander != null && expander.isCancelled())) {
				Intent doneIntent = new Intent();
				doneIntent.setAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_LOADED");
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				doneIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
				doneIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(doneIntent);
			} else if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else {
				// No cancel happened, so the status carries the reason. If readHeader reports
				// failure without throwing, nothing changes the status and LOADING is sent.
				Intent doneIntent = new Intent();
				doneIntent.setAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
				doneIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(doneIntent);
			}
		} else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the shared playlist, so it fails with ERROR_EXPANDING until a
			// load or setLoadedPlaylist has filled it.
			final Playlist originalPlaylist = getLoadedPlaylist();
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = originalPlaylist.id;
			Playlist expandedPlaylist= null;
			final int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypeResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
			// A save needs the flag plus a name; a null name passes this test and is then rejected
			// by savePlaylist with ERROR_SAVING.
			boolean saveFile = !"".equals(fileName) &&
					intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so that onStartCommand and onDestroy can cancel it while it
					// builds.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id,
							originalPlaylist.title);
					if (expander != null) {
						String[] expFiles = resources.getStringArray(filesResId);
						String[] expTitles = resources.getStringArray(titlesResId);
						String[] expDescriptions = resources.getStringArray(descsResId);
						String[] expTrackTypes = resources.getStringArray(trackTypeResId);
						// Copying the original's metadata, id and title means the expanded
						// playlist replaces the original under the same id.
						expander.description = originalPlaylist.description;
						expander.imageUrl = originalPlaylist.imageUrl;
						expander.author = originalPlaylist.author;
						expander.category = originalPlaylist.category;
						expandedPlaylist = expander.setTracks(expFiles, expTitles, expDescriptions,
								expTrackTypes).build();
					}
				}
			}
			// Cancellation wins over a result, so a playlist built just before the cancel is
			// discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist; the shared reference is replaced with it
				// only below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent doneIntent = new Intent();
					doneIntent.setAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared reference makes a later SAVE write the expanded
					// version.
					loadedPlaylist = expandedPlaylist;
					doneIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(doneIntent);
				}
				// The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED
				// to SAVING and then SAVED or ERROR_SAVING.
				if (saveFile) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}
		} else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever the shared field holds at this moment; a null playlist ends with
			// ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Reads only the header first, so a stale file is rejected without reading the whole playlist.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				long loadDate = System.currentTimeMillis();
				fileTask.readHeader(this, playlistFile);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// For example, with maxAge 86,400,000 and a header timestamp 90,000,000 ms
					// old, age exceeds maxAge and the status becomes STALE. A future timestamp
					// gives a negative age and is also stale, while maxAge of 0 or less always
					// reads on.
					long age = loadDate - fileTask.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told on the worker thread, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in fileTask so that onStartCommand can cancel the write; onDestroy leaves it
		// alone while the status is SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask != null) {
			try {
				fileTask.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the service marks a pending or running load as cancelled but lets a save in
		// progress run on.
		if (status != PlaylistStatus.SAVING && fileTask != null &&
				(fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, so it can mark work the worker is
		// busy with; the CANCEL intent itself still reaches onHandleIntent, which ignores it.
		if (intent != null && "com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the IntentService also drops any queued requests that have not started yet.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different one
	 * without the Audio483615 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Returns UNKNOWN when nothing is stored; a stored string that names no constant makes
			// valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.LOAD", null, context,
				Audio483615_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 makes loadPlaylist skip the age check, so the file is read however
		// old it is.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion can end in a save when SAVE_AFTER_EXPANDING is set, and this check also
		// counts EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio483615_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio483615_PlaylistManager");
	}
}
