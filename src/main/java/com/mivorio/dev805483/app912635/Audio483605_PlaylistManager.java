/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Progress is recorded as a status name in private SharedPreferences so other components can
 * poll it through the static read helpers, and each outcome is announced with a
 * LocalBroadcastManager broadcast. A static current playlist is shared between intents: LOAD sets
 * it, EXPAND reads it, builds a larger playlist from four string-array resources and replaces it,
 * and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread, because
 * onHandleIntent would only reach it after the running work finished.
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

public class Audio483605_PlaylistManager extends IntentService
{
    /**
     * This prefix is what getActionPrefix returns; EXTRA_PKG below lacks the Audio483605 segment,
     * so extra keys must be built from EXTRA_PKG and not from this prefix.
     */
    private static final String PRIVATE_PKG =
                    "com.mivorio.dev805483.app912635.Audio483605.PlaylistManager.";
	private static final String ACTION_PKG =
					"com.mivorio.dev805483.app912635.Audio483605.PlaylistManager.action.";
	private static final String BROADCAST_PKG =
					"com.mivorio.dev805483.app912635.Audio483605.PlaylistManager.broadcast.";
	private static final String EXTRA_PKG = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	
    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist only applies it when
     * maxAgeMillisecs > 0; without this extra, onHandleIntent would use a one-day default.
     */
    static Intent buildLoadIntent(Context context, final String filename)
    {
    	Intent i = new Intent(ACTION_PKG + "LOAD", null, context, 
    														Audio483605_PlaylistManager.class);
    	i.putExtra(EXTRA_PKG + "FILENAME", filename);
    	i.putExtra(EXTRA_PKG + "MAX_AGE_MILLISECS", 0L);
    	return i;
    }
    
	/**
	 * Static, so it outlives a single intent and is shared by the LOAD, EXPAND and SAVE paths
	 * within the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the persisted status rather than the instance field, so any ContextWrapper can call it
	 * without holding the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING or EXPANDING give true; every other status, including UNKNOWN when nothing was
	 * stored yet, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING)
		{
			return true;
		}
		else if (status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING)
		{
			return true;
		}
		else if (status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key exists. The stored string is passed to valueOf, which
	 * relies on saveStatus having written an enum name(); the preferences file name must match the
	 * one in saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPrefs = context.getSharedPreferences(
				"com.mivorio.dev805483.app912635.Audio483605.PlaylistManager", 
				Context.MODE_PRIVATE);
		if ((playlistPrefs != null) && (playlistPrefs.contains("STATUS")))
		{
			String statusName = playlistPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return PRIVATE_PKG;
	}

	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and reads these.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audio483605_PlaylistManager()
    {
        super("Audio483605_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// The CANCEL intent is still passed to super below and queued, but onHandleIntent does
    	// nothing with it.
    	if ((intent != null) && (ACTION_PKG + "CANCEL").equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		if (playlistFile != null)
    		{
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if (playlistBuilder != null)
    		{
    			playlistBuilder.cancel();
    		}
    		
    		// Asks the service to stop, leading to onDestroy, which cancels any loader or builder
    		// still pending or running.
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader used for saving is left alone here, so destroying the service does not cancel a
    	// save in progress; only loads are cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
    	{
	        if (playlistFile.isPending() || playlistFile.isRunning())
	        {
	        	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}

        if (playlistBuilder != null)
        {
    		if (playlistBuilder.isPending() || playlistBuilder.isRunning())
    		{
    			playlistBuilder.cancel();
    		}
        }
        
        super.onDestroy();
    }
    
    /**
     * Keeps the instance field (read by broadcastError) and the persisted copy (read by
     * readStatus) in step.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }
    
    private void savePlaylist(final Playlist p, final String filename)
    {
    	// Null or empty filename, or no playlist, reports ERROR_SAVING without touching any file.
    	if ((p == null) || (filename == null) || ("".equals(filename)))
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else
    	{
    		// SAVING is set before the loader is assigned, so onDestroy sees the saving status and
    		// skips cancelling it.
    		setStatus(PlaylistStatus.SAVING);
    		playlistFile = new Playlist.PlaylistLoader(p);
    		if (playlistFile != null)
    		{
    			try 
    			{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
    			catch (IOException e) 
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
    	}
    }
    
    private void broadcastSaved(final String filename)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PKG + "PLAYLIST_SAVED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_PKG +"FILENAME", filename);
    	broadcaster.sendBroadcast(i);
    }
    
    private void broadcastError(final String filename, final String playlistId)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PKG + "ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends whatever status is current at call time, so every caller sets the error status
    	// first.
    	i.putExtra(EXTRA_PKG + "STATUS", status.name());
    	if (filename != null)
    	{
    		i.putExtra(EXTRA_PKG + "FILENAME", filename);
    	}
    	if (playlistId != null)
    	{
    		i.putExtra(EXTRA_PKG + "PLAYLIST_ID", playlistId);
    	}
    	broadcaster.sendBroadcast(i);
    }
    
    /**
     * Returns null unless the file opened, was not cancelled or failed, and was fresh. Example:
     * maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age 90,000,000 > maxAge, so
     * STALE and null; a timestamp in the future gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist p = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
	        try
	        {
	        	// Taken before open so the time spent opening does not count toward the file's
	        	// age.
	        	long now = System.currentTimeMillis();
	        	playlistFile.open(this, filename);
	        	// No status is set on this path, so it stays LOADING as set by onHandleIntent.
	        	if (playlistFile.isCancelled() || playlistFile.hasFailed())
	        	{
	        		// nothing to read
	        	}
	        	else
	        	{
	        		long age = now-playlistFile.timestamp;
	        		if ((maxAgeMillisecs > 0) && 
	        				((age < 0) || (age > maxAgeMillisecs)))
	        		{
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else
	        		{
		        		p = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		        		// AudioService hears of the playlist before the static current playlist is
		        		// set and before the loaded broadcast goes out.
		        		AudioService.onPlaylistLoaded(p);
	        		}
	        	}
	        }
	        catch (FileNotFoundException e)
	        {
	        	// Caught before IOException because FileNotFoundException is its subclass.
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
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
	        final String action = intent.getAction();

	        if ((ACTION_PKG + "LOAD").equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = 
	        			intent.getStringExtra(EXTRA_PKG+"FILENAME");
	        	// The default is 24 × 3600 × 1000 = 86,400,000 ms, used only when the extra is
	        	// absent.
	        	final long maxAgeMillisecs = 
	        			intent.getLongExtra(EXTRA_PKG+"MAX_AGE_MILLISECS", 
	        					24L * 3600L * 1000L); // default one day
	        	
	        	Playlist p;
	        	if ((filename == null) || ("".equals(filename)))
	        	{
	        		p = null;
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		p = loadPlaylist(filename, maxAgeMillisecs);
	    	        // Checked after loading, so a CANCEL that arrived during the load wins even if
	    	        // a playlist was read.
	    	        if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
	    	        		((playlistBuilder != null) && playlistBuilder.isCancelled()))
	    	        {
	    	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	        	broadcastError(filename, null);
	    	        }
	    	        else if (p != null)
	        		{
						if (p != null)
						{
			            	Intent i = new Intent();
			            	i.setAction(BROADCAST_PKG + "PLAYLIST_LOADED");
			            	i.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Replaced before sending so receivers calling getCurrentPlaylist see
			            	// the new playlist.
			            	setCurrentPlaylist(p);
				        	i.putExtra(EXTRA_PKG+"FILENAME", filename);
			            	i.putExtra(EXTRA_PKG+"PLAYLIST_ID", p.id);
			            	broadcaster.sendBroadcast(i);
						}
	        		}
	    	        else // playlist not loaded
	    	        {
		            	// The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
		            	// when the loader failed without an exception.
		            	Intent i = new Intent();
		            	i.setAction(BROADCAST_PKG + "PLAYLIST_NOT_LOADED");
		            	i.addCategory(Intent.CATEGORY_DEFAULT);
		            	i.putExtra(EXTRA_PKG+"STATUS", status.name());
			        	i.putExtra(EXTRA_PKG+"FILENAME", filename);
		            	broadcaster.sendBroadcast(i);
	    	        }
	        	}
	        }
	        else if ((ACTION_PKG + "EXPAND").equals(action))
	        {
	        	// Needs a current playlist from an earlier LOAD or EXPAND; without one the result
	        	// is ERROR_EXPANDING with no playlist id.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	String playlistId = null;
	        	Playlist sourcePlaylist = getCurrentPlaylist();
	        	if (sourcePlaylist != null)
	        	{
		        	playlistId = sourcePlaylist.id;
		        	// Each resource id defaults to 0 when its extra is missing; all four are
		        	// passed to getStringArray below.
		        	final int fileResId = intent.getIntExtra(EXTRA_PKG+"FILES_RES_ID", 0);
		        	final int titleResId = intent.getIntExtra(EXTRA_PKG+"TITLES_RES_ID", 0);
		        	final int descResId = intent.getIntExtra(EXTRA_PKG+"DESCRIPTIONS_RES_ID", 0);
		        	final int typeResId = intent.getIntExtra(EXTRA_PKG+"TRACK_TYPES_RES_ID", 0);
		        	final String filename = 
		        			intent.getStringExtra(EXTRA_PKG+"FILENAME");
		        	// "".equals(null) is false, so a null filename passes this test and
		        	// savePlaylist later reports ERROR_SAVING for it.
		        	final boolean saveAfterExpanding = (!"".equals(filename)) && 
		        			intent.getBooleanExtra(EXTRA_PKG+"SAVE_AFTER_EXPANDING", false); 
		        	
		        	Playlist expandedPlaylist = null;
			        // A CANCEL received before building ends the intent here without creating a
			        // builder.
			        if (cancelled)
			        {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, sourcePlaylist.id);
			        	return;
			        }
			        else if (sourcePlaylist != null)
			        {
			        	Resources res = getResources();
			        	if (res != null)
			        	{
			            	// The builder takes only id and name; the lines below copy
			            	// description, artwork, author and link from the source playlist.
			            	playlistBuilder = 
			            			new Playlist.PlaylistBuilder(sourcePlaylist.id, 
			            					sourcePlaylist.name);
			                if (playlistBuilder != null)
			                {
				            	final String[] files = res.getStringArray(fileResId);
				            	final String[] titles = res.getStringArray(titleResId);
				            	final String[] descriptions = res.getStringArray(descResId);
				            	final String[] trackTypes = res.getStringArray(typeResId);
				            	
				                playlistBuilder.description = sourcePlaylist.description;
				                playlistBuilder.artwork = sourcePlaylist.artwork;
				                playlistBuilder.author = sourcePlaylist.author;
				                playlistBuilder.link = sourcePlaylist.link;
				                
				            	expandedPlaylist = 
				            			playlistBuilder.addTracks(files, titles, 
				            					descriptions, trackTypes).build();
			                }
			        	}
			        }
    	            // A builder cancelled through onStartCommand wins over any playlist it may
    	            // have returned.
    	            if ((playlistBuilder != null) && playlistBuilder.isCancelled())
    	            {
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, playlistId);
    	            }
    	            else if (expandedPlaylist != null)
    	            {
    	            	setStatus(PlaylistStatus.EXPANDED);
    	            	AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
			            	Intent i = new Intent();
			            	i.setAction(BROADCAST_PKG + "PLAYLIST_EXPANDED");
			            	i.addCategory(Intent.CATEGORY_DEFAULT);
			            	setCurrentPlaylist(expandedPlaylist);
			            	i.putExtra(EXTRA_PKG+"PLAYLIST_ID", expandedPlaylist.id);
			            	broadcaster.sendBroadcast(i);
						}
    	            	// The save runs on the same worker thread, so status moves EXPANDED, then
    	            	// SAVING, then SAVED or ERROR_SAVING.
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
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if ((ACTION_PKG + "SAVE").equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever the last LOAD or EXPAND left as current; a null playlist makes
	        	// savePlaylist report ERROR_SAVING.
	        	Playlist p = getCurrentPlaylist();
	        	String filename = 
		        			intent.getStringExtra(EXTRA_PKG+"FILENAME");
	        	
	        	savePlaylist(p, filename);
	        }
	        else if ((ACTION_PKG + "CANCEL").equals(action))
	        {
	        	// handled in onStartCommand
	        }
    	}
    }

    /**
     * keyPrefix is used as the whole key; commit writes synchronously, so once this returns
     * readStatus on another thread sees the value.
     */
    private void saveStatus(final String keyPrefix, final PlaylistStatus type)
    {
    	SharedPreferences playlistPrefs = 
    			getSharedPreferences("com.mivorio.dev805483.app912635.Audio483605.PlaylistManager",
    					MODE_PRIVATE);
    	if (playlistPrefs != null)
    	{
	    	SharedPreferences.Editor editor = playlistPrefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(keyPrefix, type.name());
	    		editor.commit();
	    	}
    	}
    }
}
