/*
 * Runs a background service that loads, expands and saves one shared playlist on a worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. Every outcome is reported to other components
 * through local broadcasts. Each step records a PlaylistStatus in a volatile field and also in
 * private shared preferences, so the static status helpers can read progress from any context
 * without binding to the service. The result of a successful load or expand is kept in a static
 * field that callers also read. CANCEL is handled in onStartCommand on the main thread, so it
 * takes effect while the worker is still busy: it raises a flag and cancels the live loader and
 * builder, which the worker checks between steps.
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

public class Audio610131_PlaylistManager
	extends IntentService
{
	/**
	 * Static so callers can read it without an instance. It is replaced only by a successful LOAD
	 * or EXPAND, or through setCurrentPlaylist, and it is the input that EXPAND and SAVE work on.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	// Volatile so available for use in cancelling worker threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, whether it was loading or saving. The main thread writes
	 * its state to CANCELLED from onDestroy and onStartCommand.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	/**
	 * Set to true by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field only so the cancel paths on the main thread can call cancel() on a build
	 * that is still running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Reads the value that setStatus last committed to the same preferences file. It returns
	 * UNKNOWN when the preferences are null or have no STATUS key.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status =  PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Both of these states mean the worker is still busy with the playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save is running or about to run, since EXPAND may end in a save.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	public Audio610131_PlaylistManager() 
	{
		super("Audio610131_PlaylistManager");
	}

	
	/**
	 * Builds an explicit LOAD intent. The max age of 0 turns off the freshness check in
	 * loadPlaylist, so a stored playlist is accepted however old it is. An intent without this
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context appContext, String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, appContext, Audio610131_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);	// Disable max-age check
		return intent;
	}
	
	/**
	 * Both the action names and the broadcast names are built from this prefix, so senders and
	 * receivers must use it the same way.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		// The broadcaster is created here, before any intent is handled, because every result path
		// in onHandleIntent sends through it.
		super.onCreate();
		// Get the local broadcast manager
		this.broadcaster = LocalBroadcastManager.getInstance(this); 
		
	}
	
	/**
	 * Ensures any ongoing loading or expanding is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Just stop any loads or expands, but not if saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The builder is cancelled whatever the status is. The loader, by contrast, is left alone
		// during SAVING so that a save in progress can finish.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Called on a worker thread to deliver a command to the service. The
	 * service will be stopped when the handler returns, unless further
	 * commands have been queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// LOADING is persisted before the filename is checked, so status queries see the load
			// at once.
			if ((getActionPrefix() + "action.LOAD").equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the age limit is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);	// Default is 1 day
				
				// A null filename gives an error broadcast with no FILENAME extra, because
				// broadcastError skips null values.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked only after the load returns. A cancelled builder left
				// over from an earlier EXPAND in this service instance also counts.
				if ((cancelled) 
					|| ((loader != null) && (loader.isCancelled()))
					|| ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// A null result means the load ended as STALE, NOT_FOUND or ERROR_LOADING, or
					// the loader failed. The broadcast carries the current status name so
					// receivers can tell these cases apart.
					if (playlist != null)
					{
						// Send a broadcast to let other components know the playlist has been loaded
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// FRESH was already set and AudioService was already notified inside
						// loadPlaylist, before the shared field is replaced here.
						currentPlaylist = playlist;
						localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					else
					{
						// Send a broadcast to let other components know the playlist has not been loaded
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			} 
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the shared playlist at the start, so the whole expand works on one object.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// All four array resource IDs must be supplied. The default of 0 is not a
					// valid resource, and Resources.getStringArray throws NotFoundException for
					// it.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResourceId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResourceId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
					// A save is done only when the flag is set and the filename is not empty. A
					// null filename still reads the flag and is then rejected in savePlaylist,
					// which sets ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						// Get the string arrays.
						final Resources res = getResources();
						if (res != null)
						{
							// The builder is stored in the field before it builds, so a CANCEL
							// arriving mid-build can reach it. Metadata is copied from the source
							// playlist, and the tracks come from the four arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] filenames = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descritptions = res.getStringArray(descrResourceId);
								final String[] types = res.getStringArray(typesResourceId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.setTracks(filenames, titles, descritptions, types).build();
							}
						}
					}
						
					// A cancelled builder takes priority, even if a playlist was built.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the shared field
						// is replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// Send a broadcast to let other components know the playlist has been expanded
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;	// Assume was still current playlist
							localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// Saving runs inside the same worker call, so the status goes from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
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
			else if ((getActionPrefix() + "action.SAVE").equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				// A null current playlist, or a null or empty filename, ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} 
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) 
			{
				// Nothing to do here, cancelling is handled in onStartCommand
			} 
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once. The intent is
	 * still passed to super, reaches onHandleIntent later and does nothing there. stopSelf also
	 * leads to onDestroy, which repeats the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously, so other
	 * components calling getStatus see the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(final String name, final PlaylistStatus status)
	{
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null))
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only on the fresh path. Otherwise it returns null, which covers a
	 * cancelled or failed loader, a stale file, a missing file or an IO error. For example, with a
	 * max age of 86,400,000 ms and a stored timestamp 90,000,000 ms old, the age exceeds the
	 * limit, so the status becomes STALE and null is returned. A timestamp in the future gives a
	 * negative age and is also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			PlaylistStatus status;
			try 
			{
				// The current time is taken before loading, so the time spent loading does not add
				// to the computed age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled or failed without throwing, no status is set
				// here and null is returned. The caller's checks decide what gets broadcast.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageMilliSecs = now - loader.timestamp;
		
					// If max age check enabled then check for freshness.
					if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					// Get the playlist, passing the service as context.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} 
			catch (FileNotFoundException e) 
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it and would otherwise never reach NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		boolean error = false;
		
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
	
			// Reuses the loader field for saving. onDestroy then sees the SAVING status and does
			// not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status field, so it must be called after setStatus. The FILENAME and PLAYLIST_ID
	 * extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}
}
