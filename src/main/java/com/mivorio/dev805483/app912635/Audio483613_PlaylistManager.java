/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Every step records a status in shared
 * preferences, so code outside the service can poll progress with readStatus. A static shared
 * playlist carries results between requests: a load stores it, an expand reads it, adds tracks
 * from resource arrays and replaces it, and a save writes it to a file. ACTION_CANCEL is caught in
 * onStartCommand on the main thread, so it can interrupt the running loader or builder instead of
 * waiting in the queue.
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

public class Audio483613_PlaylistManager extends IntentService
{
	/**
	 * Process-wide, so it outlives a single service instance; set after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	private static final String PREFIX = "com.mivorio.dev805483.app912635.Audio483613.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483613.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by ACTION_CANCEL and checked by the worker before expanding and after loading.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	
	public Audio483613_PlaylistManager()
	{
		super("Audio483613_PlaylistManager");
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component without a service reference.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Audio483613_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			String statusName = settings.contains(PREFS_STATUS) ? settings.getString(PREFS_STATUS, status.name()) : status.name();
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any file that
	 * reads without error is accepted.
	 */
	static Intent buildLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audio483613_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving so an in-progress write is not cut short;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours and applies only when the extra is
				// absent.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);// default is 24 hours

				Playlist loadedPlaylist = null;
				// A null filename gives an error broadcast with no filename extra; an empty one
				// sends the empty string.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					// Checked after loadPlaylist returns because a cancel from the main thread can
					// land while the load is in progress.
					if (cancelled == true
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Loading was not cancelled and a playlist has been loaded.
						// Broadcast that playlist has been successfully loaded
						if (loadedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							// Add other information as Intent extras.
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so receivers calling
							// getSharedPlaylist see the new one.
							Audio483613_PlaylistManager.setSharedPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Loading was not cancelled but nothing was loaded.
						// Broadcast that playlist was not loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Add other information as Intent extras.
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader aborted, no status was set there, so
						// LOADING is sent.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlist = Audio483613_PlaylistManager.getSharedPlaylist();
				String playlistId = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = playlist.id;
					// All four resource IDs default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply every one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, but savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request here without
					// building anything.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						// The labelled block lets a null Resources skip straight to the outcome
						// checks below, where a null expandedPlaylist yields ERROR_EXPANDING.
						expandPlaylist: {
							final Resources res = getResources();
							if (res == null)
								break expandPlaylist;
		
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);

								// Copies the source playlist's location and server details so the
								// expanded playlist can be saved and reloaded like the original.
								expander.url = playlist.url;
								expander.loadedHref = playlist.loadedHref;
								expander.playlistServerType = playlist.serverType;
								expander.playlistSubDir = playlist.subDir;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked after build because onStartCommand can cancel the builder while
					// addTracks is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before receivers are
						// broadcast to.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							// Add other information as Intent extras.
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio483613_PlaylistManager.setSharedPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Writes whatever playlist is currently shared; if none is shared, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio483613_PlaylistManager.getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled by onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would only see this intent after the current work finished. The
			// intent is still queued by super and ignored there.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when it loaded without cancel or abort and passed the age check;
	 * otherwise null, with the reason kept in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before loading so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isAborted())
				{
					// If the load was cancelled or aborted, ignore
				}
				else
				{
					final long lastModMS = loader.lastModified;
					final long ageMS = now - lastModMS;
	
					// With maxAgeMS 86400000 and a file modified 25 hours ago, ageMS is 90000000,
					// which exceeds the limit, so status becomes STALE and null is returned. A
					// negative age, from a modification time in the future, is also treated as
					// stale. A maxAgeMS of 0 accepts any age.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS))
					{
						// Playlist older than maxAgeMS
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Set the current status, which is saved in shared preferences and accessible
	 * to any context whether in a service or not.
	 * 
	 * @param newStatus The new status
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is updated first because broadcastError reads it for the status extra.
		status = newStatus;
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * Save the specified status to shared preferences
	 * 
	 * @param name The preference key
	 * @param s The status to write
	 */
	private void saveStatus(String name, PlaylistStatus s)
	{
		SharedPreferences settings = getSharedPreferences(
				Audio483613_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Write the status
				editor.putString(name, s.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; onDestroy skips cancelling it
	 * while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveOK = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			try
			{
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					loader.save(this, filename);
					saveOK = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (saveOK)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Receivers get the filename that was written, so they can match the save to their request.
	 */
	private void broadcastSaved(String filename)
	{
		// Broadcast that playlist was successfully saved
		// Request the broadcast via the LocalBroadcastManager
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);

		// Add other information as Intent extras.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
		
	}

	/**
	 * The current status is attached so receivers can tell which phase failed. The filename and
	 * playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast that an error occurred
		// Request the broadcast via the LocalBroadcastManager
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);

		// Add other information as Intent extras.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
}
