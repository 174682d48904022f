/*
 * Runs playlist work as a queued background service: LOAD reads a saved playlist from a file and
 * checks its age, EXPAND builds a full playlist from the current template playlist plus four
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can report progress without a service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name, and a loaded or expanded
 * playlist is kept in a static field shared with callers. A CANCEL intent is handled in
 * onStartCommand, setting flags on the loader and builder that the worker code checks after they
 * return.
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

public class Audio483738_PlaylistManager extends IntentService {
	/**
	 * Returns the common prefix of the action and broadcast names; the extras below use a shorter
	 * prefix without Audio483738, so they must not be built from this.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.";
	}
	
	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread. The persisted copy in SharedPreferences is what
	 * readStatus sees.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Storage object of the current load or save, replaced on each call to loadPlaylist or
	 * savePlaylist, and read by onStartCommand and onDestroy to signal cancellation.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder playlistBuilder;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker before and after load
	 * and expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives this service instance; EXPAND uses it as the template and
	 * SAVE as the playlist to write.
	 */
	private static Playlist currentPlaylist; 
    
	public Audio483738_PlaylistManager() {
        super("Audio483738_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Audio483738_PlaylistManager.currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Reads the same private preferences file and STATUS key that saveStatus writes; with no
    	// stored value it returns UNKNOWN. valueOf throws IllegalArgumentException if the stored
    	// name matches no PlaylistStatus constant.
    	SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager", android.content.Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return status;
    }
    
    static boolean isLoading(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	// EXPANDING counts as loading here and also as saving in isSaving, so both report busy
    	// while an expansion runs.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;    	
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.EXPANDING;    	
    }

    static boolean isSaving(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;    	
    }

    private void setStatus(PlaylistStatus s) {
    	status = s;
		// Field first, then the persisted copy, so broadcasts built afterwards in this instance
		// carry the new name.
		saveStatus("STATUS", s);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager", android.content.Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor edsett = prefs.edit();
    		if (edsett != null) {
    			edsett.putString(key, status.name());
    			// commit writes synchronously on the worker thread, so a readStatus call made
    			// after setStatus returns sees the new value.
    			edsett.commit();
    		}
    	}
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this instance, so they reach only receivers registered in this
		// process; it must be set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless currently saving, stop any loading in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Only a load that is pending or running is marked CANCELLED; while saving, the
				// loader holds the save and is left alone so the file write can finish.
				if (loader.isPending() || loader.isRunning())  {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
			}
		}
	
		// Stop any expansion in progress.
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
				
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
    	// IntentService calls this on its single worker thread, one queued intent at a time, so
    	// LOAD, EXPAND and SAVE never overlap within one instance.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
    			// Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
    			// passes 0, which turns the age check off.
    			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			if (filename != null && !"".equals(filename)) {
    				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// Cancellation from any source wins over the result: the status becomes
    				// CANCELLED_LOADING and an error broadcast with the filename goes out even if
    				// a playlist was read.
    				if (cancelled || loader != null && loader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        				return;
    				}
    				
    				if (playlist != null) {				
    					sendPlaylistLoaded(playlist, filename);
    				} else {
    					// The STATUS extra carries the reason, such as STALE, NOT_FOUND or
    					// ERROR_LOADING.
    					sendPlaylistNotLoaded(filename);
    				}
    				
    				return;
    			} else {
    				// A null or empty filename fails straight away with ERROR_LOADING.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);    				
    				return;
    			}
    		} else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Copied into a local so the template stays fixed even if the static field changes
    			// during the build.
    			Playlist tempPlaylist = currentPlaylist;
    			if (tempPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);    				
    				return;
    			} 
    			    
    			final String templateId = tempPlaylist.id;
    			    			
    			// All four array ids default to 0; getStringArray throws
    			// Resources.NotFoundException for an id that names no array, so callers must
    			// supply each one.
    			final int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
    			final int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
    			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
    			// Only an empty string turns saving off here; a null filename with the flag set
    			// still reaches savePlaylist, which then reports ERROR_SAVING.
    			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			
    			Playlist expandedPlaylist = null;
    			
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, tempPlaylist.id);
    				return;
    			} else if (tempPlaylist != null) {
	    			Resources r = getResources();
	    			if (r != null) {
		    			playlistBuilder = new Playlist.Builder(tempPlaylist.id, tempPlaylist.title);
		    			if (playlistBuilder != null) {
			    			String[] files = r.getStringArray(filesResId);
			    			String[] titles = r.getStringArray(titlesResId);
			    			String[] descriptions = r.getStringArray(descriptionsResId);
			    			String[] trackTypes = r.getStringArray(trackTypesResId);
			    			playlistBuilder.description = tempPlaylist.description;
			    			playlistBuilder.copyright = tempPlaylist.copyright;
			    			playlistBuilder.author = tempPlaylist.author;
			    			playlistBuilder.imageUrl = tempPlaylist.imageUrl;
			    			expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
		    			}					
	    			}				
    			}
    			
    			// Checked after build because a CANCEL arriving during addTracks or build marks
    			// the builder while this thread is still inside them.
    			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, templateId);
    				return;
    			}

    			if (expandedPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService and listeners receive the expanded playlist.
    				AudioService.onPlaylistExpanded(expandedPlaylist);
    				sendPlaylistExpanded(expandedPlaylist);
	    			// Saving happens only after the expanded playlist is published, so listeners
	    			// get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
	    			if (saveAfterExpanding) {
	    				savePlaylist(expandedPlaylist, filename);
	    			} 
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, templateId);
    			}
    		} else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.SAVE".equals(action)) {    			
    			setStatus(PlaylistStatus.SAVING);

    			Playlist tempPlaylist = currentPlaylist;
    			final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");    			
    			// savePlaylist reports ERROR_SAVING itself if there is no current playlist or no
    			// filename.
    			savePlaylist(tempPlaylist, filename);
    		} else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancelling is handled in onStartCommand().
    		}
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.CANCEL".equals(action)) {
    			// onStartCommand runs on the main thread before the intent is queued, so this flag
    			// reaches work already in progress rather than waiting behind it.
    			cancelled = true;
    			if (loader != null) {
	    			// Signal a cancel to the loader.
	    			loader.state = Playlist.Storage.State.CANCELLED;
    			}
    			
    			// Signal a cancel to any playlist builders.
    			if (playlistBuilder != null) {
        			playlistBuilder.cancel();
    			}
    			// Stopping the service leads to onDestroy, which repeats the cancel checks on the
    			// loader and builder.
    			stopSelf();
    		}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.LOAD", null, context, Audio483738_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 skips the staleness check in loadPlaylist, so any saved copy is
		// accepted.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.Storage();
    	if (loader != null) {
    		PlaylistStatus status;
	    	try {
		    	// Age is measured from this moment, taken before the file is read.
		    	long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (loader.isCancelled()) {
		    		return null;
		    	}
		    	
		    	if (loader.hasError()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		return null;
		    	}
		    	
				long age = now - loader.timestamp; 
		    	// A limit of 0 or less disables this check. Example: now 10000, timestamp 4000,
		    	// limit 5000 gives age 6000, which is STALE; a timestamp later than now gives a
		    	// negative age and is also STALE.
		    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    		// Saved playlist is too old
		    		setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}
		    	
		    	// FRESH is recorded and the playlist handed to AudioService only after
		    	// createPlaylist returns.
		    	playlist = loader.createPlaylist(this);
		    	
		    	setStatus(PlaylistStatus.FRESH);

		    	// Hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
	    	} catch (FileNotFoundException e) {
	    		// A missing file is NOT_FOUND rather than ERROR_LOADING; FileNotFoundException
	    		// must be caught before its supertype IOException.
	    		status = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		status = PlaylistStatus.ERROR_LOADING;
	    	}
	    	
	    	setStatus(status);
    	}
    	
    	// Reached after an exception, with playlist still null and NOT_FOUND or ERROR_LOADING
    	// recorded.
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// At the end of this method, something should either be broadcast as having been saved
    	// or as having an error.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
    	// The new storage replaces any loader from an earlier load, and because status is SAVING,
    	// onDestroy leaves it running.
    	loader = new Playlist.Storage(playlist);
    	if (loader == null) {
			return;
		}
    	
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
    	if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);					
				// Within this class the static playlist changes only here and in
				// sendPlaylistExpanded, besides setCurrentPlaylist, so a failed load leaves the
				// previous playlist in place.
				currentPlaylist = playlist;
				intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(intent);			
		}
    }
    
    private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);					
			currentPlaylist = playlist;								
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included; the filename and playlist id are added only when
		// non-null, so EXPAND errors carry the template id and LOAD or SAVE errors the filename.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		}
    	
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }

	// The names Audio483738 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	/**
	 * Same test as isLoading, true during LOADING or EXPANDING; a status of SAVING alone does not
	 * count.
	 */
	static boolean isBusy(ContextWrapper context) { return isLoading(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
