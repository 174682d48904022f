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

/**
 * Runs each intent on one worker thread, one at a time. Status is kept both in a field and in
 * shared preferences, so the static getters can read it without a service instance. Results go out
 * as local broadcasts.
 */
public class Audio609975_PlaylistManager extends IntentService
{
	// Playlist actions
	public static final String ACTION_LOAD =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.CANCEL";
	
	// Playlist actions broadcasts
	public static final String PLAYLIST_LOADED =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR =
			"com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.ERROR";

	// Extra values
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	// Default maximum age for cached playlist data
	private static final long DEFAULT_MAX_AGE_SECS = 86400; // 24 hrs
	/**
	 * 86400 s * 1000 = 86,400,000 ms. This is used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_SECS * 1000;
	
	// Name of the shared preferences file
	private static final String PREFERENCE_FILE_NAME = "com.mivorio.dev805483.app912635.Audio609975.PlaylistManager";

	private static final String STATUS_PREFERENCE = "STATUS";

	// Playlist variables
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;

	/**
	 * <p>
	 * Create an {@link Intent} for the action
	 * {@link Audio609975_PlaylistManager#ACTION_LOAD}.
	 * </p>
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609975_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a stored playlist of any age, so loads started from here are
		// never rejected as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * <p>
	 * Load a playlist and return the new {@link Playlist} object. If the
	 * playlist is out of date or cannot be loaded then the status is
	 * updated and NULL is returned.
	 * </p>
	 * <p>
	 * This method should always be run on a non-UI thread.
	 * <p/>
	 * 
	 * @param maxAgeMillis
	 *			The maximum age in milliseconds of a playlist that will be
	 *			accepted. If the stored playlist is older than this then
	 *			it will not be loaded. Set this value to zero if a playlist
	 *			of any age will be accepted. 
	 * @return The newly created {@link Playlist} object.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		// Returns null on cancellation, failure, a missing file or a stale file. The status tells
		// these apart, except that a cancelled or failed load leaves it unchanged.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Load playlist
				long now = System.currentTimeMillis();
				// The time is read before loading, so time spent reading the file is not counted
				// in the age.
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check that the stored playlist is not too old to use
					long age = now - loader.timestamp;
					
					// With a positive limit, a timestamp in the future (negative age) is also
					// rejected as STALE. Example: with a limit of 86,400,000, an age of 90,000,000
					// gives STALE and an age of 3,600,000 gives FRESH.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						// Update playlist in the service
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Stored playlist is older than the maximum age
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * <p>
	 * Get the status value of the current playlist.
	 * </p>
	 * <p>More typically use the playlist status
	 * broadcast messages.</p>
	 * 
	 * @return The last known status of the playlist.
	 * @see #isLoading(ContextWrapper)
	 * @see #isSaving(ContextWrapper)
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		
		if (preferences != null)
		{
			if (preferences.contains(STATUS_PREFERENCE))
			{
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant, so renaming constants breaks reading a status stored earlier.
				result = PlaylistStatus.valueOf(
						preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getPreferencesName()
	{
		return PREFERENCE_FILE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist current)
	{
		currentPlaylist = current;
	}

	/**
	 * <p>
	 * Reports if the contents of the given {@link Playlist} are currently
	 * being expanded by the {@link Playlist.PlaylistBuilder} object.
	 * </p>
	 * 
	 * @return Is a {@link Playlist} currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>
	 * Reports if the service is currently loading the
	 * contents of the {@link Playlist} into the associated {@link Playlist.PlaylistLoader}
	 * object.
	 * </p>
	 * 
	 * @return Is a {@link Playlist} currently being loaded.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as both loading and saving, since an expand can end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * <p>
	 * Reports if the contents of the given {@link Playlist} are currently being
	 * saved by the {@link Playlist.PlaylistLoader} object.
	 * </p>
	 * 
	 * @return Is the {@link Playlist} currently being saved.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	public Audio609975_PlaylistManager()
	{
		super(Audio609975_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{	
		// Cancel any loader/expander currently running
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning()))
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

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error message
					broadcastError(fileName, null);					
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked after the load and overrides its result, even when a
					// playlist was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast error message
						broadcastError(fileName, null);					
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Notify listeners that a playlist has been loaded
				                Intent broadcast = new Intent();
				                broadcast.setAction(PLAYLIST_LOADED);
				                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				                // Stored before sending, so a receiver calling getCurrentPlaylist
				                // sees the new playlist.
				                setCurrentPlaylist(playlist);
				
				                broadcast.putExtra(EXTRA_FILENAME, fileName);
				                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                
				                broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
				            // Notify listeners that a playlist has not been loaded
			                Intent broadcast = new Intent();
			                broadcast.setAction(PLAYLIST_NOT_LOADED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			                // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
			                // if the loader failed without throwing.
			                broadcast.putExtra(EXTRA_STATUS, status.name());
			                broadcast.putExtra(EXTRA_FILENAME, fileName);
			                
			                broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newInstance = null;
				// Read once, so the whole expand works on one playlist even if the static field is
				// replaced meanwhile.
				final Playlist currentInstance = currentPlaylist;

				if (currentInstance != null)
				{
					// All four IDs must be supplied. A missing extra reads as 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty file name turns saving off. A null one leaves the extra in
					// effect, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileName) == false)
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
						
					// A cancel received before this point skips building entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error message
						broadcastError(null, currentInstance.id);					
						return;
					}
					else if (currentInstance != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(currentInstance.id, currentInstance.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = currentInstance.description;
								expander.imageUrl = currentInstance.imageUrl;
								expander.link = currentInstance.link;
								expander.author = currentInstance.author;
								
								newInstance = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A builder cancelled during addTracks or build takes precedence over any
					// playlist it returned.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error message
						broadcastError(null, currentInstance.id);					
					}
					else
					{
						if (newInstance != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
	
							AudioService.onPlaylistExpanded(newInstance);

							if (newInstance != null)
							{
								// Notify listeners that a playlist has been expanded
				                Intent broadcast = new Intent();
				                broadcast.setAction(PLAYLIST_EXPANDED);
				                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				                setCurrentPlaylist(newInstance);
				
				                broadcast.putExtra(EXTRA_PLAYLIST_ID, newInstance.id);
				                
				                broadcastManager.sendBroadcast(broadcast);
							}
							
							if (saveAfterExpanding)
							{
								// The save runs after the EXPANDED broadcast, so the status moves
								// on to SAVED or ERROR_SAVING after listeners have been told.
								savePlaylist(newInstance, fileName);
							}
						}
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
	
							// Broadcast error message
							broadcastError(null, currentInstance.id);					
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error message
					broadcastError(null, null);					
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist currentInstance = null;
				
				currentInstance = currentPlaylist;
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty file name ends as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentInstance, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent may
		// still be busy on the worker thread. That is why the shared fields are volatile.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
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

			// Ends the service, so intents still queued behind the current one are not handled.
			stopSelf();
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * <p>
	 * Saves the contents of the given {@link Playlist} object to the given file.
	 * </p>
	 * 
	 * @param playlist
	 *			The {@link Playlist} that will be written.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = false;
		
		if ((playlist != null) && (fileName != null) && ("".equals(fileName) == false))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so that a cancel or onDestroy acts on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);					
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
				
		if (saved)
		{
			// Notify listeners that a playlist has been saved
			broadcastPlaylistSaved(fileName);
		}
		else 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast error message
			broadcastError(fileName, null);					
		}
	}

	/**
	 * <p>
	 * Sets the current status value of the playlist.
	 * </p>
	 * 
	 * @param newStatus
	 *			The new status value for the playlist.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// commit() writes synchronously, so getStatus called from another component sees the new
		// value once this returns.
		status = newStatus;
		
		// Save status in preferences
		putStatusPreference(STATUS_PREFERENCE, newStatus);		
	}

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);
        
        broadcastManager.sendBroadcast(broadcast);    	    	
    }

    /**
	 * <p>
	 * Writes a {@link PlaylistStatus} preference value to the shared
	 * preferences file.
	 * </p>
	 * 
	 * @param key
	 *			The preference name.
	 * @param value
	 *			The new value for the preference.
	 */
	private void putStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();					
			}			
		}		
	}

    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the status set just before the call, which tells receivers which step failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, fileName);        	        	
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);        	        	
        }
        
        broadcastManager.sendBroadcast(broadcast);    	    	
    }
    
	/**
	 * <p>
	 * Get the {@link Playlist} object associated with this intent service.
	 * </p>
	 * 
	 * @return The {@link Playlist} object associated with the
	 *         intent service. 
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

}
