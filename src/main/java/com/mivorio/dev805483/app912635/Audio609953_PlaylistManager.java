/*
 * Runs playlist requests one at a time on a worker thread, keyed by intent action: load a playlist
 * from a file, expand the current playlist with tracks from string-array resources, or save it to
 * a file. Results go out as local broadcasts. The status is held in a field and also written to
 * SharedPreferences, so the static queries can read it without a service instance. The current
 * playlist is a static field shared by all requests, so expanding or saving acts on whatever the
 * last load or expand stored there. A cancel intent is handled in onStartCommand on the main
 * thread, where it cancels the active loader or builder.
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

public class Audio609953_PlaylistManager extends IntentService {

	/**
	 * Used for the action names and as the SharedPreferences file name. Extras use EXTRA_PREFIX
	 * instead.
	 */
	private final static String PREFIX = "com.mivorio.dev805483.app912635.Audio609953.PlaylistManager";
	// extras use a prefix without the activity id
	private final static String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager";
	
	/**
	 * Adds a trailing dot, so callers can append a name to get a full action or key string.
	 */
	public static String getPackagePrefix()
	{
		return Audio609953_PlaylistManager.PREFIX + ".";
	}
	
	/**
	 * Actions this service accepts. onHandleIntent and onStartCommand match them with equals.
	 */
	private final static String ACTION_LOAD = Audio609953_PlaylistManager.PREFIX + ".action.LOAD";
	private final static String ACTION_EXPAND = Audio609953_PlaylistManager.PREFIX + ".action.EXPAND";
	private final static String ACTION_SAVE = Audio609953_PlaylistManager.PREFIX + ".action.SAVE";
	private final static String ACTION_CANCEL = Audio609953_PlaylistManager.PREFIX + ".action.CANCEL";
	private final static String PARAM_FILENAME = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.FILENAME";
	private final static String PARAM_MAX_AGE_MILLISECS = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private final static String PARAM_FILES_RES_ID = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private final static String PARAM_TITLES_RES_ID = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private final static String PARAM_DESCRIPTIONS_RES_ID = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private final static String PARAM_TRACK_TYPES_RES_ID = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private final static String PARAM_SAVE_AFTER_EXPANDING = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private final static String PARAM_PLAYLIST_ID = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private final static String PARAM_STATUS = Audio609953_PlaylistManager.EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * Broadcast actions. They are sent through LocalBroadcastManager, so only receivers in this
	 * process get them.
	 */
	private final static String ACTION_PLAYLIST_LOADED = Audio609953_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = Audio609953_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = Audio609953_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = Audio609953_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_SAVED";
	private final static String ACTION_ERROR = Audio609953_PlaylistManager.PREFIX + ".broadcast.ERROR";
	/**
	 * getStatus and saveStatus must use the same file name and key, or readers see UNKNOWN.
	 */
	private final static String SP_NAME = Audio609953_PlaylistManager.PREFIX;
	private final static String SP_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty, and so
	 * the static accessors can reach it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
	
	// services must have zero-param constructor (for restarting)
	public Audio609953_PlaylistManager()
	{
		super("Audio609953_PlaylistManager");
	}
	
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any broadcast. onCreate runs before the first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    public void onDestroy()
    {
    	// During a save the loader field holds the loader that is writing the file, so it is left
    	// running. The builder is cancelled whatever the status.
    	PlaylistStatus tempStatus = status;  // cache a local copy
    	
    	// if loader or builder still processing, cancel it
    	if (tempStatus != PlaylistStatus.SAVING)
    	{
    		if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning())
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}
    	
    	if (playlistBuilder != null) {
    		if (playlistBuilder.isPending() || playlistBuilder.isRunning())
    			playlistBuilder.cancel();
        }
    	
		super.onDestroy();
    }

	// call to create intent to load playlist
	static Intent createLoadIntent(Context context, String strFileName)
	{
		// A max age of 0 turns off the age check in loadPlaylist, which applies only when the
		// value is above 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609953_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, strFileName);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null)
			return;
		
		String strAction = intent.getAction();
		if (ACTION_LOAD.equals(strAction)) {
			setStatus(PlaylistStatus.LOADING);

			// load playlist from local storage
			Playlist playlist = null;
			final String strFileName = intent.getStringExtra(PARAM_FILENAME);
			// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
			// day.
			final long milliseconds = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);

			
			// A null or empty name fails at once with ERROR_LOADING. The broadcast carries no
			// filename when the name is null.
			if (strFileName != null && !"".equals(strFileName))
				playlist = loadPlaylist(strFileName, milliseconds);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(strFileName, null);
				return;
			}
				
			// broadcast PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				// Cancellation is checked only after loadPlaylist returns. A cancel that arrives
				// mid-load reports CANCELLED_LOADING even if a playlist was read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(strFileName, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(PARAM_FILENAME, strFileName);
					broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist left in status, for example STALE or NOT_FOUND.
				broadcastIntent.putExtra(PARAM_STATUS, status.name());
				broadcastIntent.putExtra(PARAM_FILENAME, strFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(strAction)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Kept so error broadcasts after building still name the playlist that was being
			// expanded.
			String originalPlaylistId = "";
			Resources resources;
			String[] impArrFiles;
			String[] impArrTitles;
			String[] impArrDescs;
			String[] impArrTypes;
			Playlist newPlaylist = null;

			// expand current playlist
			Playlist oldPlaylist = getCurrentPlaylist();
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			originalPlaylistId = oldPlaylist.id;
			// Callers must pass all four array resource ids. The default 0 names no resource, and
			// getStringArray then throws.
			final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
			final int tracktypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
			final String strFileName = intent.getStringExtra(PARAM_FILENAME);
			// Saving needs both the flag and a non-empty name. A null name passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!("".equals(strFileName)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else {
				if (oldPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The new playlist reuses the old id and name and copies its title, link,
						// description and image URL. The four arrays supply its tracks.
						playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (playlistBuilder != null) {
							impArrFiles = resources.getStringArray(filesResId);
							impArrTitles = resources.getStringArray(titlesResId);
							impArrDescs = resources.getStringArray(descriptionsResId);
							impArrTypes = resources.getStringArray(tracktypesResId);
							playlistBuilder.title = oldPlaylist.title;
							playlistBuilder.link = oldPlaylist.link;
							playlistBuilder.description = oldPlaylist.description;
							playlistBuilder.imageUrl = oldPlaylist.imageUrl;
							newPlaylist = playlistBuilder.addTracks(impArrFiles, impArrTitles, impArrDescs, impArrTypes).build();
						}
					}
				}
			}

			// A builder cancelled from onStartCommand reports CANCELLED_EXPANDING, even if build
			// returned a playlist.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
			else {
				if (newPlaylist != null) {
					// AudioService is told about the new playlist before the current playlist is
					// replaced. When saving follows, status then moves on to SAVING and then SAVED
					// or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// notify AudioService of the expanded playlist
					if (newPlaylist != null)
						AudioService.onPlaylistExpanded(newPlaylist);

					// The playlist is stored before the broadcast, so receivers of
					// PLAYLIST_EXPANDED can fetch it at once.
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// possibly save the expanded playlist to local storage
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, strFileName);
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
			}
		}
		else if (ACTION_SAVE.equals(strAction)) {
			// Saves whatever the last load or expand stored. If nothing is stored, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// save playlist to local storage
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PARAM_FILENAME));
		}
		else if (ACTION_CANCEL.equals(strAction)) {
			// cancelling is handled in onStartCommand
		}

	}
	
	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel reaches the
	 * request that is running now. The cancel intent still goes to super and later reaches
	 * onHandleIntent, which does nothing with it. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if action is ACTION_CANCEL, then set cancelled flag,
		// cancel the loader and builder, and stop self.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Opens the file, rejects it if it is too old, then reads it. For example, with milliseconds =
	 * 86,400,000 and a lastModified 90,000,000 ms before now, age exceeds the limit, so the result
	 * is STALE and null. A negative age, meaning a timestamp in the future, is also STALE.
	 */
	private Playlist loadPlaylist(String strFileName, long milliseconds)
	{
		long now;
		long lastModified;
		long age;
		Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				now = System.currentTimeMillis();
                playlistLoader.open(this, strFileName);
                // Returns null without changing status, so status stays LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {  	
					return null;
				}

				// check age, but only if milliseconds is > 0
				lastModified = playlistLoader.lastModified;
				age = now - lastModified;
				if (milliseconds > 0 && ((age < 0 || age > milliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				// FRESH is set only after load returns. The result is then passed to
				// AudioService.onPlaylistLoaded.
				playlist = playlistLoader.load(this);
				setStatus(PlaylistStatus.FRESH);

				// send loaded playlist to AudioService
				AudioService.onPlaylistLoaded(playlist);
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException. It must be caught first to
	        	// report NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
        		e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it. On success it sends PLAYLIST_SAVED. Any
	 * IOException falls through to ERROR_SAVING. The loader is stored in the field so that
	 * onDestroy, seeing SAVING, leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, final String strFileName)
	{
		if (playlist == null || strFileName == null || "".equals(strFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, strFileName);
			setStatus(PlaylistStatus.SAVED);

			// broadcast PLAYLIST_SAVED
			broadcastPlaylistSaved(strFileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only after save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(strFileName, null);
	}

	
	// call to determine whether expanding is in process
    static boolean isExpanding(ContextWrapper context)
    {
    	// Reads the persisted status, not the field, so it works without a service instance and
    	// keeps returning the last value after the service has stopped.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

	// call to determine whether loading or expanding is in process
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus tempStatus = getStatus(context);
    	return (tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING);
    }
    
	// call to determine whether saving or expanding is in process
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus tempStatus = getStatus(context);
    	return (tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING);
    }
    
    // call to get status
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	// Returns UNKNOWN when the preferences are missing or the key has never been written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SP_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return status;
    }

	// call to get current playlist
	static Playlist getCurrentPlaylist()
	{
    	return currentPlaylist;
	}

	// call to set current playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// set status (and in shared prefs)
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the preferences are updated together. commit writes synchronously, so the
		// new status is already persisted when a broadcast that follows is received.
		status = newStatus;
		saveStatus(SP_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String strFileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILENAME, strFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String strFileName, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always holds the error status set just before each call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(PARAM_STATUS, status.name());    // could be any error
		if (strFileName != null)
			broadcastIntent.putExtra(PARAM_FILENAME, strFileName);  // set on load and save errors
		if (playlistId != null)
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);  // set on expand errors
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// The names Audio609953 uses for the methods above.
	public static String getPrefix() { return getPackagePrefix(); }
	/**
	 * Like createLoadIntent, this sets max age 0, so the loaded file is never treated as stale.
	 */
	static Intent makeLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
}
