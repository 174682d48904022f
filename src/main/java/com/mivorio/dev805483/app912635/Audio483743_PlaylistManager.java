/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. The latest playlist is kept in a static field, so the static
 * accessors and later intents can reach it. Every step records a status in a volatile field and
 * also in private SharedPreferences under "STATUS", which lets the static queries read progress
 * from any ContextWrapper without an instance. EXPAND and SAVE work on that shared playlist, so a
 * LOAD or setSharedPlaylist must come first. CANCEL is handled in onStartCommand on the main
 * thread, which flags the running loader and expander.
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

public class Audio483743_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last setStatus value. It is written on the worker thread and read from the main
	 * thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives instances. It is the input to EXPAND and SAVE and is replaced after
	 * each successful LOAD or EXPAND.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Assigned on the worker thread and read in onStartCommand and onDestroy on the main thread to
	 * cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never cleared within an instance, so later LOAD and EXPAND intents on
	 * the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio483743_PlaylistManager() {
		super("Audio483743_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp. An intent without this extra gets the one-day default from onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent =
			new Intent("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.action.LOAD",
				null, context,
				Audio483743_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or reports an error, and in both cases leaves the
	 * status as set by the caller. It also returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, when the file is too old, missing or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			try {
				// Age is measured from when loading began. With maxAge 86400000 and
				// loader.timestamp 7200000 ms earlier, age is 7200000, which is FRESH. A timestamp
				// later than startTime gives a negative age, which is STALE.
				final long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled()) {
					if(!loader.hasError()) {
						final long age = startTime - loader.timestamp;
						// Any maxAgeMillis of zero or less disables the age check.
						if(maxAgeMillis > 0) {
							if(age >= 0 && age <= maxAgeMillis) {
								playlist = loader.readPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
								
								// AudioService receives the playlist before onHandleIntent sends
								// PLAYLIST_LOADED.
								AudioService.playlistLoaded(playlist);
							}
							else {
								setStatus(PlaylistStatus.STALE);
							}
						}
						else {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.playlistLoaded(playlist);
						}
					}
				}
			}
			catch(final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Stored values come only from saveStatus via
	 * name(), so valueOf can parse them back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs =
			cw.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager",
				Context.MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						status.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.";
	}

	static void setSharedPlaylist(final Playlist playlist) {
		Audio483743_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an error
	 * broadcast, as does an IOException. Only success returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(null != playlist &&
				null != filename &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch(final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager",
				Context.MODE_PRIVATE);
		if(null != prefs) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status goes in the broadcast so receivers can tell which stage failed. The
	 * filename and ID extras are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS",
			status.name());
		if(null != filename) {
			intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				filename);
		}
		if(null != playlistID) {
			intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID",
				playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * The three helpers read the persisted status, not the field, so they need no running
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status =
			getStatus(cw);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status =
			getStatus(cw);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it depends on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress, but a pending or running
		// expander is always cancelled.
		if(PlaylistStatus.SAVING !=status && null != loader) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(null != expander) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, in arrival order.
		if(null != intent) {
			final String action = intent.getAction();
			String filename;
			if("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so observers see it even for
				// an invalid request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
					"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
					"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				
				final Playlist playlist;
				if(filename == null ||
						"".equals(filename)) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked only after loadPlaylist returns, whether it came
					// from the flag or from the loader's or expander's state.
					if(cancelled ||
							(null != loader && loader.isCancelled()) ||
							(null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(null != playlist) {
							if(null != playlist) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(
									"com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced before the broadcast, so
								// PLAYLIST_LOADED receivers can fetch it through
								// getSharedPlaylist.
								sharedPlaylist = playlist;
								
								loadedIntent.putExtra(
										"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
									filename);
								loadedIntent.putExtra(
										"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else {
							// The STATUS extra shows the reason: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported an error.
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(
								"com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(
								"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS",
								status.name());
							loadedIntent.putExtra(
									"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// This local snapshot shadows the static field and is used for the rest of the
				// expand.
				final Playlist sharedPlaylist = getSharedPlaylist();
				
				if(null != sharedPlaylist) {
					final String playlistID = sharedPlaylist.id;
					// All four resource IDs must be supplied. The default 0 reaches
					// getStringArray, which throws Resources.NotFoundException for an unknown ID,
					// and nothing here catches it.
					final int filesResID = intent.getIntExtra(
						"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra(
						"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID =
						intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylist =
						intent.getStringExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
					// A save needs SAVE_AFTER_EXPANDING to be true and a filename that is not "".
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylistAfterExpanding =
						!"".equals(savePlaylist) &&
						intent.getBooleanExtra(
							"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					}
					else {
						if(null != sharedPlaylist) {
							final Resources res = getResources();
							if(null != res) {
								// The builder keeps the shared playlist's ID, name and four
								// defaults, then adds tracks from the parallel files, titles,
								// descriptions and track-type arrays.
								expander = new Playlist.PlaylistBuilder(
									sharedPlaylist.id,
									sharedPlaylist.name);

								if(null != expander) {
									final String[] files =
										res.getStringArray(filesResID);
									final String[] titles =
										res.getStringArray(titlesResID);
									final String[] descriptions =
										res.getStringArray(descriptionsResID);
									final String[] trackTypes =
										res.getStringArray(trackTypesResID);
									expander.defaultArtist = sharedPlaylist.defaultArtist;
									expander.defaultImage = sharedPlaylist.defaultImage;
									expander.defaultAlbum = sharedPlaylist.defaultAlbum;
									expander.defaultTrackType = sharedPlaylist.defaultTrackType;
									playlist = expander.addTracks(files, titles,
										descriptions,
										trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that arrives during build is noticed only after build returns.
					if(null != expander &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
					if(null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service gets the expanded playlist; the static field is
						// replaced just below.
						AudioService.playlistExpanded(playlist);
						
						if(null != playlist) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								"com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio483743_PlaylistManager.sharedPlaylist = playlist;
							
							expandedIntent.putExtra(
								"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if(savePlaylistAfterExpanding) {
							savePlaylist(playlist, savePlaylist);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static shared playlist. If none exists, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename =
					intent.getStringExtra(
						"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, filename);
			}
			else if("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches work already
	 * running instead of waiting behind it. super still queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent,
			final int flags, final int startId) {
		if(null != intent) {
			if("com.mivorio.dev805483.app912635.Audio483743.PlaylistManager.action.CANCEL".equals(
					intent.getAction())) {
				cancelled = true;
				if(null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
