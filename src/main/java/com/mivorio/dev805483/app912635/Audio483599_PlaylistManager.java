/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader,
 * rejects results older than a maximum age, and publishes the playlist as the shared current
 * playlist. An expand rebuilds that current playlist with tracks taken from string-array resources
 * and can save it afterwards; a save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static status checks can read it
 * from other components. Cancel requests arrive through onStartCommand and mark the active loader
 * and builder, which the worker checks once its step returns.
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

public class Audio483599_PlaylistManager extends IntentService{
	/**
	 * Written by the worker through setStatus and read by onDestroy and broadcastError; volatile
	 * because onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the current load or save; savePlaylist replaces it, which is why
	 * onDestroy leaves it alone while saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel request and never reset, so each later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers in the
	 * same process; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	public Audio483599_PlaylistManager() {
		super("Audio483599_PlaylistManager");
	}
	

	/**
	 * wraps the intent necessary to trigger the load operation
	 * context usually is "this" when called from an Activity
	 */
	static Intent buildLoadIntent(Context context, String filename){
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio483599_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so only the action
	 * and broadcast names start with getPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Same text as the action prefix without its trailing dot; the status is stored under
	 * PREF_STATUS in this preferences file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * retrieves the current processing status
	 * @param context typically "this"
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			// The stored text must be a PlaylistStatus name, since valueOf throws
			// IllegalArgumentException for any other string; with no stored value the result stays
			// UNKNOWN.
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * indicates whether the in-memory Playlist object is being expanded
	 * @param context typically "this"
	 * @return true if it is
	 */
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * indicates whether the file is being loaded or the in-memory Playlist object is being expanded
	 * @param context typically "this"
	 * @return true if it is
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * indicates whether the file is being saved, or whether the in-memory
	 * Playlist object is being expanded
	 * @param context typically "this"
	 * @return true if it is
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @return prefix used to build action codes, prefix of broadcast codes
	 */
	public static String getPrefix(){
		return PREFS_NAME + ".";
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every outcome path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the save loader, so it is not marked cancelled; the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING){
			if (loader != null){
				if (loader.isPending() || loader.isRunning()){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null){
			if (builder.isPending() || builder.isRunning()){
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a starting status first,
	 * so status readers see the work in progress, and then reports its outcome by broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day (86400000 ms); buildLoadIntent sets 0
				// instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((fileName != null) && !"".equals(fileName)){
					playlist = loadPlaylist(fileName, maxAge);
					// Any of the three cancel signals overrides the load result. A cancelled
					// loader makes loadPlaylist return null without changing the status, so this
					// check is what reports it.
					if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) ||
							((builder != null) && (builder.isCancelled()))){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist == null){
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the reason set in loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					} else {
						if (playlist != null){
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}
				}
				// Reached only for a null or empty file name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expand works on the shared playlist; without one, the branch falls through to
				// ERROR_EXPANDING and broadcasts with neither file name nor id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null){
					final String playlistId = currentPlaylist.id;
					// Each of these must name a string-array resource; a missing extra yields 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null){
						Resources resources = getResources();
						if (resources != null){
							// The new builder keeps the id, title, artist, genre, album and
							// artwork of the current playlist and gets its tracks from the four
							// arrays.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null){
								String [] fileNames = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								builder.artist = currentPlaylist.artist;
								builder.genre = currentPlaylist.genre;
								builder.album = currentPlaylist.album;
								builder.artwork = currentPlaylist.artwork;
								playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during the build is detected here, after build
					// returns, and overrides its result.
					if ((builder != null) && (builder.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. The save, if requested, runs
						// last, so its own SAVED or ERROR_SAVING status replaces EXPANDED.
						AudioService.playlistExpanded(playlist);
						if (playlist != null){
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; a null playlist or a missing name
				// ends as ERROR_SAVING.
				savePlaylist(Audio483599_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// The time is taken before load runs, so the time spent loading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()){
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
				// 90000000 and the result is STALE; a timestamp later than now gives a negative
				// age, which is also STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Only a fresh result is converted and handed to AudioService; FRESH is set before
				// the caller's cancel check, which can still override it.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);		
                AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist == null) || (filename == null) || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader, which onDestroy then leaves alone because the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException ioe){
			ioe.printStackTrace();
		}
		// Reached only after an IOException, since success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * sets the current status of processing (stored in SharedPreferences)
	 */
	private void setStatus(PlaylistStatus status){
		// The field serves this instance and its broadcasts; the preference copy serves the static
		// readers in other components.
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	private void putStatusPref(String prefName, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(prefName, status.name());
				// commit writes synchronously, so the status is stored before the worker continues
				// and before any broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename){
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);		
	}
	
	private void broadcastError(String fileName, String playlistId){
		Intent saveErrorIntent = new Intent();
		saveErrorIntent.setAction(BROADCAST_ERROR);
		saveErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus stored last, so callers set the error status
		// before calling this.
		saveErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			saveErrorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			saveErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(saveErrorIntent);		
	}

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel takes
	 * effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// The cancel intent is still queued by super.onStartCommand, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
