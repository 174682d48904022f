/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * in-memory playlist from string-array resources, and saving it. Requests arrive as intents with
 * ACTION_* strings; each result goes out as a local broadcast, and each step is recorded both in
 * the volatile status field and in private SharedPreferences. The finished playlist is held in a
 * static field, so a later EXPAND or SAVE intent works on what an earlier LOAD or EXPAND produced.
 * A cancel intent is handled in onStartCommand on the main thread, where it can flag the loader
 * and expander that the worker thread is using.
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

public class Audio483747_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance; the only playlist that EXPAND and SAVE read. It is replaced after
	 * a successful load or expand, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by a cancel intent and never cleared in this class, so once set, every later LOAD
     * or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. sendError and the not-loaded broadcast read it,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates and uses the loader while onStartCommand and
     * onDestroy, on the main thread, mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio483747_PlaylistManager()
    {
        super("Audio483747_PlaylistManager");
    }
    
    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist.
     * DEFAULT_MAX_AGE_MILLISECS applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context containerContext, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, containerContext, Audio483747_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed without throwing. In that last case the status is left as it was. On success it
     * also hands the playlist to AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
	{
    	Playlist loaded = null;
        fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
		{
    		try
    		{
            	// Taken before the read, so the age is measured from when loading began, not from
            	// when the file finished reading.
            	long now = System.currentTimeMillis();
    			fileLoader.readFile(this, filename);
    			if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
    			{
    				// Example: with maxAge 86,400,000 and a file timestamp 25 hours old, age is
    				// 90,000,000, which is over the limit, so the result is STALE. A timestamp
    				// ahead of the clock gives a negative age and is also STALE.
    				long age = now - fileLoader.timestamp;
    				//Don't use if in the future or too old
    				if (maxAge > 0 && (age < 0 || age > maxAge))
    				{
    					setStatus(PlaylistStatus.STALE);
    					return null;
    				}
    				else
    				{
    					loaded = fileLoader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(loaded);
    					return loaded;
    				}
    			}
    		}
    		catch (FileNotFoundException ex)
    		{
    			// A missing file is reported as NOT_FOUND and not printed. Other IOExceptions are
    			// printed and become ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ex)
    		{
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return loaded;
	}
	
    /**
     * Preference file that holds the persisted status under the PREF_STATUS key.
     */
    private static final String pmPrefsFile = "com.mivorio.dev805483.app912635.Audio483747.PlaylistManager";

	/**
	 * Get the playlist status.
	 */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Reads the persisted value, not the instance field, so other components can ask for the
        // status without a service instance. The result is UNKNOWN when nothing has been written
        // yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(pmPrefsFile, MODE_PRIVATE);
        // valueOf throws if the stored text is not a PlaylistStatus name. saveStatusPref writes
        // only status.name(), so stored values match.
        if (prefs != null && prefs.contains(PREF_STATUS) == true)
        	result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return result;
    }
    
	public static String getActionPrefix()
	{
		return "com.mivorio.dev805483.app912635.Audio483747.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}
	
    private void savePlaylist(Playlist toSave, String filename)
    {
    	// A null playlist, or a null or empty filename, skips the write and falls through to
    	// ERROR_SAVING with an error broadcast.
    	if (toSave != null && filename != null && !"".equals(filename))
    	{
        	setStatus(PlaylistStatus.SAVING);
        	// The loader wraps the playlist to be written. It is stored in the field so onDestroy
        	// can see it, though onDestroy leaves it alone while the status is SAVING.
        	fileLoader = new Playlist.PlaylistLoader(toSave);
        	if (fileLoader == null)
        		return;
        	try
        	{
        		fileLoader.save(this, filename);
               	setStatus(PlaylistStatus.SAVED);
               	sendPlaylistSaved(filename);
               	return;
        	}
        	catch(IOException ex)
        	{
        		ex.printStackTrace();
        	}
    	}
    	// Reached on an IOException as well as on bad input, because only the success path returns
    	// early.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendError(filename, null);
    }
    
   	private void setStatus(PlaylistStatus status)
   	{
   		// The field is updated first and then persisted, so broadcasts sent right after see the
   		// new value and so do static readers.
   		this.status = status;
   		saveStatusPref(PREF_STATUS, status);
   	}
   	
   	//Broadcasts the name of the file the playlist was saved to
   	private void sendPlaylistSaved(String filename)
   	{
   		Intent error = new Intent();
   		error.setAction(BROADCAST_PLAYLIST_SAVED);
   		error.addCategory(Intent.CATEGORY_DEFAULT);
   		error.putExtra(EXTRA_FILENAME, filename);
   		broadcastManager.sendBroadcast(error);
   	}
    
    private void saveStatusPref(String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences(pmPrefsFile, MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(key, status.name());
        		// commit writes synchronously, so the status is stored before the caller goes on
        		// to broadcast.
        		editor.commit();
        	}
        }
    }
    
    private void sendError(String filename, String playlistId)
    {
  		Intent error = new Intent();
  		error.setAction(BROADCAST_ERROR);
  		error.addCategory(Intent.CATEGORY_DEFAULT);
  		// The status name lets receivers tell which failure happened, for example
  		// CANCELLED_LOADING versus ERROR_EXPANDING.
  		error.putExtra(EXTRA_STATUS, status.name());
  		if (filename != null)
  			error.putExtra(EXTRA_FILENAME, filename);
  		if (playlistId != null)
  			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  		broadcastManager.sendBroadcast(error);
    }
    
    static Playlist getLoadedPlaylist()
   	{
   		return loadedPlaylist;
   	}
    
   	/**
   	 * These checks read the persisted status, so they reflect the last step any instance recorded.
   	 */
   	static boolean isExpanding(ContextWrapper context)
   	{
   		boolean result = false;
   		PlaylistStatus currentStatus = readStatus(context);
   		result = (currentStatus == PlaylistStatus.EXPANDING);
   		return result;
   	}
   	
   	static boolean isLoadingOrExpanding(ContextWrapper context)
   	{
   		boolean result = false;
   		PlaylistStatus currentStatus = readStatus(context);
   		result = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
   		return result;
   	}
   	
   	static boolean isSavingOrExpanding(ContextWrapper context)
   	{
   		boolean result = false;
   		PlaylistStatus currentStatus = readStatus(context);
   		result = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
   		return result;
   	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled. Every broadcast method depends on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy()
    {
        //Cancel any file loaders and expanders
        if (status != PlaylistStatus.SAVING)
        {
        	// While saving, the loader is left running so that a write in progress is not cut
        	// short. Otherwise an active read or write is marked cancelled.
        	if (fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting()))
        		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether or not a save is under way.
        if (expander != null && (expander.isRunning() || expander.isWaiting()))
    			expander.cancel();
        super.onDestroy();
    }
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so even a request with no
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A sender that omits the extra gets a one-day limit. createLoadIntent sends 0,
                // which means no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    //Load playlist or an error
                	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any cancellation overrides the load result, even when a playlist was read.
                    // AudioService.onPlaylistLoaded has already been called by then.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null)
                    {
                		if (loadedPlaylist != null)
                		{
                			Intent playlistLoaded = new Intent();
                			playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                			// The local variable shadows the static field, so this.loadedPlaylist
                			// is what reaches the static field.
                			this.loadedPlaylist = loadedPlaylist;
                			playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                			playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                			broadcastManager.sendBroadcast(playlistLoaded);
                		}
                    }
                    else
                    {
                    	Intent playlistLoaded = new Intent();
            			playlistLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            			// Carries the status that loadPlaylist left behind, such as STALE,
            			// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
            			// loaded.
            			playlistLoaded.putExtra(EXTRA_STATUS, status.name());
            			playlistLoaded.putExtra(EXTRA_FILENAME, filename);
            			broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist. Without a prior load, or
                // without setLoadedPlaylist, this branch reports ERROR_EXPANDING with no id.
                Playlist toExpand = loadedPlaylist;
                if (toExpand != null)
                {
                    //Expand playlist or an error
                    String id = toExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four extras must name a string-array resource. The default of 0
                    // is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, toExpand.id);
                        return;
                    }
                    else if (toExpand != null)
                    {
                    	Resources res = getResources();
                    	if (res != null)
                    	{
                    		expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                    		if (expander != null)
                    		{
                    			// The four arrays are passed to expand in this order: files,
                    			// titles, descriptions, types.
                    			String[] files = res.getStringArray(filesResId);
                    			String[] titles = res.getStringArray(titlesResId);
                    			String[] desc = res.getStringArray(descResId);
                    			String[] types = res.getStringArray(typesResId);
                    			
                    			//Copy the playlist's properties to the expander
                    			expander.charset = toExpand.charset;
                    			expander.lastModified = toExpand.lastModified;
                    			expander.author = toExpand.author;
                    			expander.imageUrl = toExpand.imageUrl;
                    			expandedPlaylist = expander.expand(files, titles, desc, types).toPlaylist();
                    		}       		
                    	}              	
                    }
                    // Checked after expanding because a cancel intent can cancel the expander
                    // while expand is running on this thread.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                    }
                    else if (expandedPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// AudioService receives the expanded playlist. The static field is
                    	// replaced with the expanded one just below.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                    	
                    	if (expandedPlaylist != null)
                    	{
                    		Intent playlistExpanded = new Intent();
                			playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                			// The expanded playlist replaces the static one before the broadcast,
                			// so receivers that call getLoadedPlaylist get the expanded version.
                			loadedPlaylist = expandedPlaylist;
                			playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                			broadcastManager.sendBroadcast(playlistExpanded);
                    	}
                    	// Saving happens only after the EXPANDED broadcast, so receivers hear
                    	// about the expansion before any save result or error.
                    	if (save)
                    	{
                    		savePlaylist(expandedPlaylist, filenameToSave);
                    	}
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the static field holds. A null playlist or filename is reported
                // as ERROR_SAVING by savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//Taken care of in onStartCommand()
            }
        }
    }
	    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the job in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            //Cancel the file loader if present
            if (fileLoader != null)
            	fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            //Cancel the expander if present
            if (expander != null)
            	expander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // active.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	static final String ACTION_LOAD;
    static final String EXTRA_PLAYLIST_ID;
    
    private static final String EXTRA_FILES_RES_ID;
    private static final long DEFAULT_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILENAME;
    private static final String PREF_STATUS;
    private static final String 	ACTION_SAVE;
    static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String EXTRA_STATUS;
    private static final String 		BROADCAST_PLAYLIST_EXPANDED;
    static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    private static final String 	ACTION_EXPAND;
    private static final String 		EXTRA_DESCRIPTIONS_RES_ID;
    private static final String ACTION_CANCEL;
    private static final String EXTRA_TITLES_RES_ID;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    
    static 
    {
        // Action and broadcast names share the prefix returned by getActionPrefix. Extra names use
        // a separate fixed prefix.
        ACTION_LOAD = getActionPrefix()+"action.LOAD";
        ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
        ACTION_SAVE = getActionPrefix()+"action.SAVE";
        ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
        BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
        EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // Key inside the pmPrefsFile preferences, used by both saveStatusPref and readStatus.
        PREF_STATUS = "STATUS";
        
        EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. The product fits in an int before it is
        // widened to long.
        DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);
    }

}
