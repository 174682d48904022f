/*
 * Runs playlist work on a background worker: it loads a saved playlist from a file, expands the
 * current playlist into tracks built from resource string arrays, and saves a playlist to a file.
 * Each outcome is reported through local broadcasts. Every step records a PlaylistStatus twice: in
 * the instance field, which is used for broadcast extras, and in private shared preferences, which
 * the static readStatus helpers read from any context. A successful load or expand replaces the
 * static current playlist that later expand and save requests work on. Cancel requests are caught
 * in onStartCommand, which sets flags that the worker checks after loading or building. An expand
 * request can chain straight into a save of the playlist it just built.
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

public class Podcast_1626919701_203dad33a5_PlaylistManager extends IntentService {
	/**
	 * Intent actions the service accepts; callers outside this class can only build a load intent,
	 * through createLoadIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcast manager. Receivers can match them by the
	 * prefix that getActionPrefix returns.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action strings, so receivers must use these exact
	 * keys rather than derive them from getActionPrefix.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so a playlist loaded or expanded by one service instance stays available to later
	 * instances and to other classes in the package.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach in-flight work. playlistFile holds
	 * the loader for loading and also for saving.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistFile;
	
	public Podcast_1626919701_203dad33a5_PlaylistManager() {
		super("Podcast_1626919701_203dad33a5_PlaylistManager");
	}
	
	/**
	 * Common prefix of every ACTION_ and BROADCAST_ string above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, not the live field, so it works without a service instance. It
	 * returns UNKNOWN when the key is absent. A stored string that matches no enum constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper
				.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * These checks reflect the last status any service run wrote to preferences, so a run that
	 * ended abruptly can leave LOADING or EXPANDING stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Because a max age of 0 disables the age check in loadPlaylist, a file of any age is read and
	 * reported FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919701_203dad33a5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // ignore max age
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so nothing is done and no status is written.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before reading starts so isLoadingOrExpanding reports true while the file is
			// opened.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than 24 hours (86400000 ms) count as stale.
			// createLoadIntent always passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is discarded. CANCELLED_LOADING then overwrites the status loadPlaylist
				// set.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else {
				// A missing or empty filename never reaches the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Resources resources = null;
			// Expanding works on whatever playlist a prior load, expand or setCurrentPlaylist left
			// in the static field.
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currentPlaylistId = currentPlaylist.id;
			// A missing extra leaves 0, which is never a valid resource id, so all four array ids
			// need to be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null filename with the save flag true gives save == true, and
			// savePlaylist then reports ERROR_SAVING. Only an empty filename suppresses the save.
			final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Only a cancel that arrived before this point is caught here; one arriving during
			// building is seen through the builder below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			else if ((resources = getResources()) != null
					&& (playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title)) != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
				playlistBuilder.description = currentPlaylist.description;
				playlistBuilder.imageUrl = currentPlaylist.imageUrl;
				playlistBuilder.author = currentPlaylist.author;
				playlistBuilder.link = currentPlaylist.link;
				playlist = playlistBuilder
						.addTracks(files, titles, descriptions, trackTypeStrings)
						.build();
			}
			// Cancellation takes priority over a built playlist, as in the load branch.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			else if (playlist != null) {
				// Order: the status becomes EXPANDED, AudioService is told, then the broadcast
				// replaces the static current playlist, and only then is the new playlist saved.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist. If none exists, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
	
	/**
	 * Returns a playlist only when the file opens without cancel or failure and passes the age
	 * check. Otherwise it returns null, with the status showing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so the time spent opening does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long fileAge = now - playlistFile.savedTimeMillis;
					// Example: with a max of 86400000, a file saved 90000000 ms ago is STALE. A
					// negative age, meaning the saved time is later than now, is also stale unless
					// the max is 0 or less.
					if (maxAgeMillis <= 0l || (fileAge >= 0l && fileAge <= maxAgeMillis)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before the caller broadcasts
						// it.
						AudioService.playlistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every path ends in a SAVED broadcast or an ERROR broadcast. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING here also covers saves chained from an expand, so onDestroy leaves
			// this loader uncancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field, used in broadcast extras, and the preference, used by readStatus, in step.
	 * Every call happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which blocks only the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sending a loaded broadcast is what makes this playlist the static current playlist
			// that later expand and save requests use.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Only one of the filename or playlistId parameters of this method should ever be not null.
	 * When loading or saving, the filename should be used to tell the receiver which file failed.
	 * When expanding, the id of the playlist should be used so the receiver knows which playlist
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included. The filename and id extras are left out when null, so
		// receivers should check that they are present.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf with no start id asks to stop regardless of other queued intents, and
				// leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
