/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling queued
 * intents one at a time and reporting each outcome through local broadcasts. LOAD reads a file
 * through a PlaylistLoader, rejects stale data and stores the result in the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist's metadata plus four
 * string-array resources, hands it to AudioService and can save it. SAVE writes currentPlaylist to
 * a file. Every step records a PlaylistStatus both in a field and in shared preferences, so static
 * helpers such as getStatus can report progress to other components without a service reference.
 * CANCEL is acted on in onStartCommand on the main thread, and the worker checks for it after its
 * long steps.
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

public class Audio610121_PlaylistManager extends IntentService {
	//actions
	private static final java.lang.String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.LOAD";
	private static final java.lang.String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.EXPAND";
	private static final java.lang.String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.SAVE";
	private static final java.lang.String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.CANCEL";
	
	//broadcast actions
	private static final java.lang.String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final java.lang.String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final java.lang.String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final java.lang.String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.ERROR";
	
	//extras
	private static final java.lang.String EXTRA_FILENAME 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final java.lang.String EXTRA_MAX_AGE_MILLISECS 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final java.lang.String EXTRA_FILES_RES_ID 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final java.lang.String EXTRA_TITLES_RES_ID 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING 	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final java.lang.String EXTRA_PLAYLIST_ID 		= "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries status.name() in NOT_LOADED and ERROR broadcasts, so receivers turn it back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final java.lang.String EXTRA_STATUS    	= "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	//shared preferences
	private static final java.lang.String PREFS_NAME		= "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager";
	/**
	 * Key under which setStatus stores the name of the latest status.
	 */
	private static final java.lang.String PREF_STATUS 		= "STATUS";
	
	/** playlist currently in memory */
	private static Playlist currentPlaylist;
	
	/** set by onStartCommand() when a cancel is requested */
	private volatile boolean cancelled;
	
	/** reference to loader. needed to cancel on request */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Written on the worker thread during EXPAND and read on the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Starts as UNKNOWN for each instance; static readers see only the copy kept in shared
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Every broadcast goes through this, so only receivers registered with LocalBroadcastManager
	 * in this process receive them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio610121_PlaylistManager() {
		super("Audio610121_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so the manager is ready for
		// every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel the loader
		if (status != PlaylistStatus.SAVING  &&  loader != null) {
			// Only a loader still loading or saving is marked cancelled, and the outer check skips
			// this while status is SAVING so a running save is not cut off.
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// cancel the builder
		if (builder != null  &&  (builder.isRunning() || builder.isPending())) {
			// A builder is cancelled only while it is running or pending.
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/*
	* Handles intent
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// load playlist
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoading returns true to other components for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio610121_PlaylistManager.EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				long maxAgeMs = intent.getLongExtra(Audio610121_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename fails at once; with null, broadcastError leaves out the
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// Cancellation is checked again after the blocking load, because a CANCEL can
				// arrive on the main thread while loadPlaylist runs.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}		
				
				// On success status stays FRESH, as set by loadPlaylist. On null it holds whatever
				// loadPlaylist last set, such as NOT_FOUND, STALE or ERROR_LOADING, and that goes
				// out as EXTRA_STATUS.
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(Audio610121_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// set current playlist
					currentPlaylist = playlist;
					
					// insert info into intent
					loadedIntent.putExtra(Audio610121_PlaylistManager.EXTRA_FILENAME, filename);
					loadedIntent.putExtra(Audio610121_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					
					// send broadcast
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent errorIntent = new Intent();
					errorIntent.setAction(Audio610121_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(Audio610121_PlaylistManager.EXTRA_STATUS, status.name());
					errorIntent.putExtra(Audio610121_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
				
				// expand playlist
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of the expansion works on one snapshot even
				// if setCurrentPlaylist runs meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;

				// Each id must name a string-array resource; a missing extra gives 0, for which
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Audio610121_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio610121_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio610121_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio610121_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(Audio610121_PlaylistManager.EXTRA_FILENAME);
				// With a null filename, "".equals(null) is false, so the flag alone decides and
				// savePlaylist later rejects the null with ERROR_SAVING; an empty filename never
				// saves.
				boolean shouldSave = !"".equals(filename) && (intent.getBooleanExtra(Audio610121_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				
				// A CANCEL handled before this point stops the expansion before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before building, so onStartCommand and onDestroy can
						// cancel it during addTracks and build.
						builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (builder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The source's description, link, author and image URL carry over
							// along with the id and title; the tracks come from the four arrays.
							builder.description = sourcePlaylist.description;
							builder.link = sourcePlaylist.link;
							builder.author = sourcePlaylist.author;
							builder.imageUrl = sourcePlaylist.imageUrl;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during the build takes priority over any result and is reported with
				// the id captured before the build.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the new playlist before currentPlaylist is replaced
					// and PLAYLIST_EXPANDED is sent.
					AudioService.updatePlaylist(expandedPlaylist);
					
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(Audio610121_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// set current playlist
					currentPlaylist = expandedPlaylist;
					
					// insert info into intent
					expandedIntent.putExtra(Audio610121_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					// send broadcast
					broadcastManager.sendBroadcast(expandedIntent);
					
					// Saving runs on the same worker thread after the broadcast, so status moves
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(Audio610121_PlaylistManager.EXTRA_FILENAME);
				// SAVE writes whatever currentPlaylist holds at this moment; null leads to
				// ERROR_SAVING in savePlaylist.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/*
	* Load playlist from the given file
	*
	* @param	filename		name of file 
	* @param 	maxAgeMs		max allowed age of playlist before it is considered stale
	* @return	Playlist		playlist 
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist loadedPlaylist = null;
		// The field is replaced on each load so that a cancel reaches the loader now in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentDateTime = System.currentTimeMillis();
				
				// load properties
				loader.load(this, filename);
				
				// cancel
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load returns null without changing status; onHandleIntent then
					// reports CANCELLED_LOADING.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// check if loaded playlist is too old
				long age = currentDateTime - loader.timestamp;
				// With maxAgeMs 86400000 and a timestamp 90000000 ms old, age exceeds the limit
				// and the playlist is STALE; a timestamp ahead of the clock gives a negative age,
				// which is also STALE; maxAgeMs of 0 or less skips the check.
				if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// create playlist from properties
				loadedPlaylist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// FRESH is recorded before AudioService is notified.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException one, since Java rejects a catch for
				// a subclass after its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		// Rejects a null playlist or a null or empty filename before any loader is made.
		if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The field now holds the saving loader; onDestroy leaves it alone while status is SAVING,
		// but onStartCommand can still mark it cancelled.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filenameToSave);
			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filenameToSave);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		}
	}
	
	/**
	 * Every status change also writes to disk, so each step does a preference write on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// save status to disk
		saveStatus(Audio610121_PlaylistManager.PREF_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus statusToSave) {
		SharedPreferences settings = getSharedPreferences(Audio610121_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, statusToSave.name());
				// commit blocks until the write finishes, so getStatus elsewhere sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	/*
	* Broadcast PLAYLIST_SAVED broadcast
	*/
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio610121_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio610121_PlaylistManager.EXTRA_FILENAME, filename);
		
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status is always included; the filename and id are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio610121_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio610121_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio610121_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio610121_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * maxAge 0 disables the staleness check, so any saved playlist that loads is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audio610121_PlaylistManager.ACTION_LOAD, null, context, Audio610121_PlaylistManager.class);
		intent.putExtra(Audio610121_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio610121_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancel = false;
		if (intent != null) {
			String action = intent.getAction();
			if (Audio610121_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancel = true;
			}
		}
		if (cancel) {
			// onHandleIntent reads this flag after loading and before expanding.
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			
			// Asks the service to stop; onDestroy then runs its own cancellation checks.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	* Retrieves static current playlist.
	*
	* @return 	Playlist	static current playlist
	*/		
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives each service instance and is what EXPAND and SAVE work from.
		return currentPlaylist;
	}
	
	/*
	* Sets static current playlist.
	*
	* @param 	playlist	static current playlist
	*/		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving, since an expansion may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	* Reads the playlist status stored in shared preferences
	*/
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Audio610121_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null  &&  settings.contains(Audio610121_PlaylistManager.PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(settings.getString(Audio610121_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return result;
	}
	
	/*
	* Prefix shared by the action and broadcast names of this service
	*/
	public static String getPrefix() {
		// Matches the prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ constants use a
		// shorter prefix without "Audio610121.".
		return "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.";
	}

	// The names Audio610121 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	/**
	 * isActive is true for LOADING or EXPANDING, and isBusy for SAVING or EXPANDING.
	 */
	static boolean isActive(ContextWrapper context) { return isLoading(context); }
	static boolean isBusy(ContextWrapper context) { return isSaving(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
