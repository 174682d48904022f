/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: a load reads a file through PlaylistLoader, an expand builds a new playlist from
 * the static loadedPlaylist plus string-array resources, and a save writes loadedPlaylist to a
 * file. Each status change goes through setStatus, which keeps the volatile field and a
 * SharedPreferences entry in step, so the static readStatus helpers can check progress without a
 * service instance. Expand and save need a prior successful load or a setLoadedPlaylist call.
 * Cancel intents are handled in onStartCommand on the main thread, before anything queued.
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

public class Audio610140_PlaylistManager extends IntentService
{
	/**
	 * Written only by setStatus on the worker thread; volatile because onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance; load and expand write it, and expand and save
	 * read it as their input.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the object the worker
	 * is currently using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.action.CANCEL";
	
	/**
	 * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches
	 * only receivers in this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR =
		"com.mivorio.dev805483.app912635.Audio610140.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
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
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file that holds the last status under KEY_STATUS as the enum constant's name.
     */
    private static final String DATA_NAME = "com.mivorio.dev805483.app912635.Audio610140.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
	
	public Audio610140_PlaylistManager()
	{
		super("Audio610140_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio610140_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns off the age check in loadPlaylist; without this extra,
		// onHandleIntent falls back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and passes the age
	 * check; otherwise returns null. If the loader reports cancelled or failed without throwing,
	 * no status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMsec)
	{
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null )
		{
			try
			{
				final long startMsec = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() )
				{
					// Age is the time from the loader's timestamp to the load start; with a
					// one-day limit of 86,400,000 ms, a timestamp two hours old gives 7,200,000 ms
					// and counts as fresh, while a timestamp later than the start gives a negative
					// age and counts as stale.
					final long ageMsec = startMsec - playlistLoader.timestamp;
					if ( (maxAgeMsec <= 0) || ((ageMsec >= 0) && (ageMsec <= maxAgeMsec)) )
					{
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}				
		return p;
	}
	
	/**
	 * Reads the persisted status, not the field, so it works from any component of the app;
	 * returns UNKNOWN when the key was never written, and valueOf throws if the stored text is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(DATA_NAME, MODE_PRIVATE);
    	if ( prefs != null )
    	{
    		if ( prefs.contains(KEY_STATUS))
    			s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return s;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev805483.app912635.Audio610140.PlaylistManager" + ".";
	}
	
	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; an IOException
	 * falls through to the same error path, and only a completed save returns early with SAVED.
	 */
	private void savePlaylist(final Playlist p, final String filename)
	{
		if ( (p != null) && (filename != null) && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if ( playlistLoader == null )
				return;
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field is updated first and then the preference; commit writes synchronously, so
	 * readStatus sees the new value once this returns. Call it before sendErrorBroadcast, which
	 * reports the field.
	 */
	private void setStatus(final PlaylistStatus s)
	{
		status = s;
		saveStatus(KEY_STATUS, s);
	}
	
	private void sendSavedBroadcast(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus s)
	{
		final SharedPreferences prefs = this.getSharedPreferences(DATA_NAME, MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null )
			{
				ed.putString(key, s.name());
				ed.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the failure status before sending.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These helpers go through readStatus, so they answer from the persisted status even while the
	 * worker is busy or the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{ 
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{ 
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Android calls onCreate before onStartCommand and onHandleIntent, so the manager exists
		// before any broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so a write in progress is left to
		// finish; otherwise it is cancelled by setting its state directly.
		if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
				(playlistLoader.isLoading() || playlistLoader.isSaving()) )
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) )
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	// FOR IntentService

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
    	if ( intent != null )
    	{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				final long maxAgeMsec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000L * 60L * 60L * 24L);
				if ( (filename != null) && !"".equals(filename) )
				{
					final Playlist p = loadPlaylist(filename, maxAgeMsec);
					// Any cancel signal turns the result into CANCELLED_LOADING: the cancel flag,
					// or a cancelled loader or expander.
					if ( !cancelled && 
							((playlistLoader == null) || !playlistLoader.isCancelled()) && 
							((playlistExpander == null) || !playlistExpander.isCancelled()) )
					{
						if ( p != null )
						{
							// Notify outside world.
							if ( p != null )
							{
								// Report back.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getLoadedPlaylist get the new playlist.
								loadedPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						}
						
						// Notify outside world the load was not successful.
						final Intent loadFailureIntent = new Intent();
						loadFailureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader failed without throwing.
						loadFailureIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailureIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailureIntent);
						return;
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				return;
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Load needs result before it can be expanded,
				// i.e. New playlist just loaded OR already previous
				// loaded playlist.
				final Playlist inputPlaylist = loadedPlaylist;
				if ( inputPlaylist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				Playlist outputPlaylist = null;
				
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist is reached
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) == false) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
					return;
				}
				else
				{
					final Resources resources = this.getResources();
					if ( resources != null )
					{
    					playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, 
    							inputPlaylist.title);
    					if ( playlistExpander != null )
    					{
							final String[] fileArray = resources
									.getStringArray(filesResId);
							final String[] titleArray = resources
									.getStringArray(titlesResId);
							final String[] descriptionArray = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypeArray = resources
									.getStringArray(trackTypesResId);
							// Copies the playback position and modes, so the expanded playlist
							// resumes where the input left off.
							playlistExpander.currentIndex = inputPlaylist.currentIndex;
							playlistExpander.playMode = inputPlaylist.playMode;
							playlistExpander.repeatMode = inputPlaylist.repeatMode;
							playlistExpander.lastPosition = inputPlaylist.lastPosition;
							outputPlaylist = playlistExpander.addTracks(fileArray, titleArray, descriptionArray, 
									trackTypeArray).build();
    					}
					}
				}
					
				// Checked before the success case, so a cancel during the build wins even if build
				// returned a playlist.
				if ( (playlistExpander != null) && playlistExpander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
				}
				else if ( outputPlaylist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(outputPlaylist);
					
					// NOW set this new playlist as the current playlist.
					if ( outputPlaylist != null )
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the input, so later expand and save
						// intents start from it.
						loadedPlaylist = outputPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Maybe save playlist.
					if ( saveAfterExpanding )
						savePlaylist(outputPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
				}
				return;
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist inputPlaylist = loadedPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no loaded playlist, savePlaylist sets ERROR_SAVING and sends an error
				// broadcast.
				savePlaylist(inputPlaylist, filename);
				return;
			}
			else if ( ACTION_CANCEL.equals(action) ) 
			{
				// Cancellation is handled in onStartCommand.
			}
    	}
	}
	
	/*
     * Handles cancel requests right away, before the queued intents
     * reach onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
    	if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
    	{
    		// Sets the flag and cancels the current loader and expander, so work already running
    		// or still queued stops early. stopSelf then ends the service.
    		cancelled = true;
			if ( playlistLoader != null )
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( playlistExpander != null )
				playlistExpander.cancel();
    		this.stopSelf();
    	}
        // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
