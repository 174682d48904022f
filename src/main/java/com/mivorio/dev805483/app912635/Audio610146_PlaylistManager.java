/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome to the app as a local broadcast. Progress is kept in the status field and also written
 * to SharedPreferences, so the static query methods can read it without a service instance. A load
 * puts its result in the static sharedPlaylist and hands it to AudioService. An expand builds a
 * new playlist from that shared playlist plus string-array resources, then may save it. A cancel
 * request is handled in onStartCommand, which sets flags that the worker checks between steps.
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

public class Audio610146_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. A load or an expand sets it, while an expand
	 * or a save reads it.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Despite its EXTRA_ name, this is the category added to every outgoing broadcast, not an
	 * extra key.
	 */
	static final String EXTRA_CATEGORY = "android.intent.category.DEFAULT";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000.
	 */
	static final long TWENTY_FOUR_HOURS_AS_MILLISECS = 86400000L;
	
	public Audio610146_PlaylistManager() {
		super("Audio610146_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylistFile, so any saved file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio610146_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
	 * read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Broadcasts report this in-memory copy, while readStatus reports the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only the
	 * fresh case builds the playlist, sets FRESH and notifies AudioService. A cancelled or failed
	 * load sets no status here.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(Audio610146_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86400000 and a timestamp 1000 ms before startTime give an
					// age of 1000, which is accepted. A timestamp later than startTime gives a
					// negative age, which counts as STALE.
					long currentAge = startTime - loader.timestamp;
					// a non-positive maximum age accepts any saved playlist
					if ((maxAge <= 0) || ((currentAge >= 0) && (currentAge <= maxAge))) {
						playlist = loader.buildPlaylist(Audio610146_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Reads the same preferences file that putStatus writes. Returns UNKNOWN when no status has
	 * been stored yet. The stored text goes to valueOf, so it must match a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager", Context.MODE_PRIVATE);
		boolean prefsAvailable = (prefs != null);
		if (prefsAvailable) {
			boolean statusFound = prefs.contains("STATUS");
			if (statusFound) {
				retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	
	/**
	 * Tells receivers which file was written. Used only after a save succeeds.
	 */
	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(EXTRA_CATEGORY);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Updates the field and the persisted copy together, so broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);		
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast. Only a completed save sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean ok = false;
		if (p != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces any load loader with one that wraps p, so onDestroy now sees this save
				// loader.
				loader = new Playlist.PlaylistLoader(p);
				if (loader == null) {
					return;
				}
				try {
					loader.save(Audio610146_PlaylistManager.this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled. A pending or running builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();			
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		// These locals hold the same values as the class constants of the same names.
		final String ACTION_EXPAND = Audio610146_PlaylistManager.ACTION_EXPAND;
		final String ACTION_LOAD = Audio610146_PlaylistManager.ACTION_LOAD;
		final String ACTION_SAVE = Audio610146_PlaylistManager.ACTION_SAVE;
		final String ACTION_CANCEL = Audio610146_PlaylistManager.ACTION_CANCEL;
		
		final String EXTRA_FILES_RES_ID = Audio610146_PlaylistManager.EXTRA_FILES_RES_ID;
		final String EXTRA_TITLES_RES_ID = Audio610146_PlaylistManager.EXTRA_TITLES_RES_ID;
		final String EXTRA_DESCRIPTIONS_RES_ID = Audio610146_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
		final String EXTRA_TRACK_TYPES_RES_ID = Audio610146_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;
		final String EXTRA_SAVE_AFTER_EXPANDING = Audio610146_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
		final String EXTRA_FILENAME = Audio610146_PlaylistManager.EXTRA_FILENAME;
		final String EXTRA_MAX_AGE = Audio610146_PlaylistManager.EXTRA_MAX_AGE;

		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. Intents from
				// createLoadIntent always carry 0.
				final long maxAge = i.getLongExtra(EXTRA_MAX_AGE, TWENTY_FOUR_HOURS_AS_MILLISECS);
				boolean ok = false;
				Playlist p = null;
				if (filename != null) {
					if (!"".equals(filename)) {
						ok = true;
						p = loadPlaylistFile(filename, maxAge);
						// Any cancellation counts: the service flag, the loader's own state, or a
						// builder left from an earlier expand in this instance. Each turns the
						// result into CANCELLED_LOADING.
						if (!cancelled && !((loader != null) && loader.isCancelled()) && !((builder != null) && builder.isCancelled())) {
							if (p != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(EXTRA_CATEGORY);
								// Set before sending, so a receiver that calls getSharedPlaylist
								// gets the playlist it was told about.
								sharedPlaylist = p;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(loadedIntent);
							} else {
								Intent notLoadedIntent = new Intent();
								notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								notLoadedIntent.addCategory(EXTRA_CATEGORY);
								// Carries the reason p is null (for example STALE or NOT_FOUND),
								// or LOADING if the loader was cancelled or failed without setting
								// a status.
								notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
								notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(notLoadedIntent);									
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
				}
				// ok stays false only when the filename extra is null or empty.
				if (!ok) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		    	// Expanding needs an earlier load or setSharedPlaylist. Without one, the else
		    	// branch at the end reports ERROR_EXPANDING with no id.
		    	Playlist basePlaylist = sharedPlaylist;
		    	if (basePlaylist != null) {
		    		Playlist expandedPlaylist = null;
		    		String playlistId = basePlaylist.id;
		    		// A missing id extra reads as 0, and each id is later passed to
		    		// getStringArray.
		    		final int fileResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titleResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypeResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = i.getStringExtra(EXTRA_FILENAME);
		    		boolean saveAfterExpanding = false;
		    		// A null filename passes this test, so the flag is still read. savePlaylist
		    		// then rejects the null name with ERROR_SAVING. Only an empty filename forces
		    		// the flag to false.
		    		if (!"".equals(filename)) {
		    			saveAfterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		}
		    
		    		// A cancel that arrived before building starts returns here without touching
		    		// the builder.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    			return;
		    		} else {
		    			if (basePlaylist != null) {
		    				final Resources r = getResources();
		    				if (r != null) {
		    				    builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
		    				    if (builder != null) {
		    				    	final String[] files = r.getStringArray(fileResId);
		    				    	final String[] titles = r.getStringArray(titleResId);
		    				    	final String[] descriptions = r.getStringArray(descResId);
		    				    	final String[] trackTypes = r.getStringArray(trackTypeResId);
		    				    	
		    				    	// The new playlist keeps the base's id, name, title,
		    				    	// description, subtitle and artwork. Only the tracks come from
		    				    	// the resource arrays.
		    				    	builder.title = basePlaylist.title;
		    					    builder.description = basePlaylist.description;
		    					    builder.subtitle = basePlaylist.subtitle;
		    					    builder.artwork = basePlaylist.artwork;
		    					    expandedPlaylist = builder
		    					    	.addTracks(files, titles, descriptions, trackTypes)
		    					    	.build();
		    				    }
		    				}
		    			}
		    		}	
		    		// If the builder was cancelled during build, CANCELLED_EXPANDING takes
		    		// priority over whatever build returned.
		    		if ((builder != null) && builder.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else {
		    			if (expandedPlaylist != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				// AudioService is handed expandedPlaylist, which also becomes the
		    				// shared playlist and has its id broadcast.
		    				AudioService.onPlaylistExpanded(expandedPlaylist);
		    				if (expandedPlaylist != null) {
		    					Intent expandedIntent = new Intent();
		    					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    					expandedIntent.addCategory(EXTRA_CATEGORY);
		    					sharedPlaylist = expandedPlaylist;
		    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    					broadcastManager.sendBroadcast(expandedIntent);
		    				}
		    				// The save runs on this same worker call, after the expanded broadcast
		    				// has gone out.
		    				if (saveAfterExpanding) {
		    					savePlaylist(expandedPlaylist, filename);
		    				}
		    			} else {
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlistId);
		    			}
		    		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets its own final status, SAVED or ERROR_SAVING, right after this.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, i.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel request is handled separately
			}
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// cancellation has to act at once instead of waiting in the work queue
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These writes reach the worker through the volatile fields, so a load or build
				// that is running can stop early.
				cancelled = true;
				if (loader != null) {
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
				   builder.cancel();
				}
				// super still queues the cancel intent, and onHandleIntent ignores it when it
				// comes up.
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so a readStatus that follows on any thread sees the new value.
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(key, value.name());
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * Always includes the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final String BROADCAST_ERROR = Audio610146_PlaylistManager.BROADCAST_ERROR;
		final String EXTRA_CATEGORY = Audio610146_PlaylistManager.EXTRA_CATEGORY;
		final String EXTRA_STATUS = Audio610146_PlaylistManager.EXTRA_STATUS;
		final String EXTRA_FILENAME = Audio610146_PlaylistManager.EXTRA_FILENAME;
		final String EXTRA_PLAYLIST_ID = Audio610146_PlaylistManager.EXTRA_PLAYLIST_ID;
		
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(EXTRA_CATEGORY);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		    i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These helpers use the persisted status, so they answer without a running service. They can
	 * report a status left over from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// The names Audio610146 uses for the methods above.
	static Playlist getPlaylist() { return getSharedPlaylist(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	static boolean isActive(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setSharedPlaylist(playlist); }
}
