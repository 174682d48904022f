/*
 * Runs playlist loading, track expansion and saving as queued work on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or
 * CANCEL intents. LOAD reads a stored playlist if it is young enough. EXPAND builds a new playlist
 * from the current one plus four string-array resources and can then save it, while SAVE writes
 * the current playlist to a file. The loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE read, so both depend on an earlier LOAD or setCurrentPlaylist. CANCEL is acted
 * on at once on the main thread by setting flags and cancelling the loader or builder the worker
 * is using.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483723_PlaylistManager extends IntentService {

	
	 /**
	  * Created in onCreate, so every broadcast helper relies on onCreate having run first.
	  */
	 private LocalBroadcastManager broadcastManager;
	 /**
	  * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	  * while the worker thread is using it.
	  */
	 private volatile PlaylistLoader playlistStore;
	 private volatile PlaylistBuilder playlistExpander;
	 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 /**
	  * Set only by a CANCEL intent on the main thread, and checked by the worker after a load and
	  * before an expansion.
	  */
	 private volatile boolean cancelled;
	 
	 //ACTIONS
	 public final static String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.LOAD";
	 public final static String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.SAVE";
	 public final static String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.EXPAND";
	 public final static String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.CANCEL";
	 
	 //EXTRAS
	 public final static String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	 public final static String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	 public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	 public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	 public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	 public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	 public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	 public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 
	 //BROADCASTS
	 public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_LOADED";
	 public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_SAVED";
	 public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	 public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	 public final static String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.ERROR";
 	 
	 /**
	  * Applies when a LOAD intent carries no max-age extra.
	  */
	 public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
 	 
 	 
	 /**
	  * Shared by all instances and by other classes through the static accessors; EXPAND and SAVE
	  * read it and a successful LOAD or EXPAND replaces it.
	  */
	 private static Playlist currentPlaylist;
	 

	 
	/**
	 * Passes a max age of 0, so loadPlaylist accepts the saved file whatever its age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	/**
	 * Reads the status persisted in SharedPreferences rather than the instance field, so it works
	 * from any component without a service instance.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	 
	/**
	 * EXPANDING also counts as saving because an expansion can end by saving the result.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	 
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	 
	 
	 static Playlist getCurrentPlaylist() {
		 return currentPlaylist;
	 }
	 
	 
	 static void setCurrentPlaylist(Playlist playlist) {
		 currentPlaylist = playlist;
 	}
	 
	
	public Audio483723_PlaylistManager() {
	    super("Audio483723_PlaylistManager");
	}
	
	public static String getKeyPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.";
	}	
	

	/**
	 * Keeps the in-memory status, which goes into broadcasts, and the persisted status read by the
	 * static checks in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Returns UNKNOWN when the preferences hold no status yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager", Context.MODE_PRIVATE);
		if(settings!=null) {
			if(settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so the new status is visible to readStatus before the worker
	 * moves on.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager", Context.MODE_PRIVATE);
		if(settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor!=null) {
				editor.putString(key, status.name());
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
		// A running save is left alone so that destroying the service does not stop a file write
		// already under way.
		if (status!=PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default. For example, a file modified
				// 90,000,000 ms ago is older than 86,400,000 ms and comes back STALE.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation wins over a result, even if loadPlaylist returned a
					// playlist.
					if (cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver reacting to the broadcast finds
						// the new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once into a local so that later changes to the static field do not affect
				// this expansion.
				Playlist playlistTemp = currentPlaylist;
				if (playlistTemp != null) {
					final String playlistid = playlistTemp.id;
					// Each of the four array ids must be supplied, because a missing extra leaves
					// 0, which is not a valid resource id, and getStringArray would throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);				
					// Note that "".equals(null) is false, so a null filename with the flag set
					// still tries to save, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))? true:false;
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemp.id);
						return;
					} else if (playlistTemp != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(playlistTemp.id, playlistTemp.source);
							if (playlistExpander != null) {
								// The four arrays are passed to addTracks together as parallel
								// lists of file, title, description and track type.
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								PlaylistBuilder builder = playlistExpander;
								// Copies the current playlist's metadata so the expanded playlist
								// keeps its identity and only gains tracks.
								builder.exportUrl = playlistTemp.exportUrl;
								builder.version = playlistTemp.version;
								builder.name = playlistTemp.name;
								builder.playlistType = playlistTemp.playlistType;
								playlist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();	
							}
						}
					}
					// Cancellation is checked first so a cancelled build is reported as
					// CANCELLED_EXPANDING and not as an error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This gets the expanded playlist. currentPlaylist is replaced by it just
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);					
						}
						// Saving runs after the EXPANDED broadcast, so receivers see the expansion
						// before any SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistTemp = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlistTemp, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	 
	/**
	 * Reports exactly one outcome: SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to the error path.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore!=null) {
				try {
					if (playlist != null && playlistStore != null) {
						playlistStore.save(this, filename);
						savedOk = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
				} catch (IOException e) {
					// An IOException leaves savedOk false, so the error status and broadcast below
					// still go out.
					e.printStackTrace();
				}
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns null unless the file opens and passes the age check; the reason is left in the
	 * status field for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();

		if (playlistStore!=null) {
			try {
				final long nowTime = System.currentTimeMillis();
			    playlistStore.open(this, filename);
			    // A loader cancelled or failed during open leaves the playlist null and the status
			    // unchanged.
			    if ( (playlistStore.isCancelled() || playlistStore.isFailed()) ) {
			    	//SKIP
			    } else {
					long fileDateTime = playlistStore.lastModified;
					// For example, with a max age of 86,400,000 ms, a file modified 3,600,000 ms
					// ago is accepted. A negative age, meaning a file time later than now, is
					// rejected whenever a positive max age is set.
					long fileAge = nowTime - fileDateTime;
					// A max age of zero or less accepts a saved playlist of any age.
					boolean valid = (maxAgeMillisecs <= 0 ||  (fileAge >= 0 && fileAge <= maxAgeMillisecs));
					if ( valid) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the LOADED broadcast goes out from
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
			    }
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, and a CANCEL reaching onHandleIntent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra lets receivers tell load, expand, save and cancel failures apart; filename
	 * and id are added only when known.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
