/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent's action. loadPlaylist and
 * savePlaylist do the file work through Playlist.PlaylistLoader, and expansion builds a new
 * playlist with Playlist.PlaylistBuilder from four string-array resources. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static getStatus
 * helpers read from other components. The static currentPlaylist is set by a successful load or
 * expand (or by setCurrentPlaylist), and EXPAND and SAVE read it, so one of these must come first.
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

public class Audio483734_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names use this prefix; extra keys use EXTRA_PREFIX, which lacks the
	 * Audio483734 segment, so the two families of strings differ.
	 */
	public static final String PREFIX = "com.mivorio.dev805483.app912635.Audio483734.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev805483.app912635.Audio483734.PlaylistManager";
	/**
	 * Status lives under this single key in its own preferences file, so each setStatus overwrites
	 * the previous one.
	 */
	private static final String STATUS_KEY = "STATUS";

	/***
	 * Actions handled by the PlaylistManager; start the service with an intent
	 * carrying one of them
	 */
	public class Action
	{
		/**
		 * Extra parameters: EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS
		 */
		public static final String LOAD_ACTION = PREFIX + "action.LOAD";
		/**
		 * Extra parameters: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID,
		 *						EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING
		 */
		public static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
		/**
		 * Cancels loading or expanding in progress
		 */
		public static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
		/**
		 * Extra parameters: EXTRA_FILENAME
		 */
		public static final String SAVE_ACTION = PREFIX + "action.SAVE";
	}
	
	public class Broadcast
	{

		/**
		 * Received on completion of LOAD_ACTION, with params: EXTRA_PLAYLIST_ID, EXTRA_FILENAME
		 */
		public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		/**
		 * Received if the playlist triggered by LOAD_ACTION could not be loaded
		 * or is not fresh, with params: EXTRA_STATUS, EXTRA_FILENAME
		 */
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		/**
		 * Received on completion of EXPAND_ACTION, with param EXTRA_PLAYLIST_ID
		 */
		public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		/**
		 * Received on completion of SAVE_ACTION, with param EXTRA_FILENAME
		 */
		public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		/**
		 * Received if there is an error while handling any of the ACTIONS, with params:
		 * EXTRA_STATUS, and optionally EXTRA_FILENAME and EXTRA_PLAYLIST_ID
		 */
		public static final String ERROR = PREFIX + "broadcast.ERROR";

		
	}
	public class Extra
	{
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
		public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		
	}

	/**
	 * Replaced on every load and save. It is volatile because onStartCommand and onDestroy run on
	 * the main thread and mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by CANCEL_ACTION, and nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default
	 * read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(Action.LOAD_ACTION, null, context, Audio483734_PlaylistManager.class);

		result.putExtra(Extra.FILENAME, filename);
		result.putExtra(Extra.MAX_AGE_MILLISECS, 0L);

		return result;
	}

	public Audio483734_PlaylistManager() 
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio483734_PlaylistManager");
	}

 	/**
 	 * The file is opened first so its timestamp can be checked before the body is loaded. It
 	 * returns null when the load is cancelled, fails, is stale or throws; the status then says
 	 * why, except that it stays LOADING after a cancel or failure in open. Example: with maxAge
 	 * 86400000 and a file written 90000000 ms ago, the age exceeds maxAge, so the status becomes
 	 * STALE and nothing is loaded. A timestamp in the future gives a negative age, which is also
 	 * stale unless maxAge is 0 or less.
 	 */
 	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long playlistAge = now - playlistLoader.timestamp;
					if (maxAge <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAge)))
					{
						result = playlistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			}
			catch (FileNotFoundException e)
			{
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
	 * A null playlist or a null or empty filename skips the save entirely. An IOException is
	 * printed and falls through. Both cases end in ERROR_SAVING plus an ERROR broadcast; only a
	 * successful save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs
				// and before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The STATUS extra is read from the field when the broadcast is sent, so callers set the
	 * status first. FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
	    intent.setAction(Broadcast.ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Extra.STATUS, status.name());
	    if (filename != null)
	    {
	    	intent.putExtra(Extra.FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	intent.putExtra(Extra.PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
	    intent.setAction(Broadcast.PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Extra.FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND_ACTION and SAVE_ACTION operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast from this service goes through this manager, so it reaches only
		// receivers registered in the same app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while a save is in progress. Otherwise a loader still loading or
		// saving is marked CANCELLED, and a started or running expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isStarted() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread as soon as an intent is delivered, whereas onHandleIntent
	 * handles intents one at a time in order. Handling CANCEL here lets it reach work already
	 * running instead of waiting behind it. The intent is still passed to super, so it is also
	 * queued and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (Action.CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Action.LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel is reported even if a playlist was returned, and it also counts
					// when it came through the expander.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
			        		// Inside the outer check this test is always true.
			        		if (playlist != null)
			        		{
			        			Intent doneIntent = new Intent();
			        		    doneIntent.setAction(Broadcast.PLAYLIST_LOADED);
			        		    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		    // currentPlaylist is replaced before sending, so receivers that
			        		    // call getCurrentPlaylist see the new playlist.
			        		    currentPlaylist = playlist;
			        		    doneIntent.putExtra(Extra.FILENAME, filename);
			        		    doneIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
			        		    broadcastManager.sendBroadcast(doneIntent);
			        		}
						}
						else
						{
			        		// Reached for a stale, missing or unreadable file, or a loader that
			        		// failed in open; the STATUS extra tells these apart (LOADING in the
			        		// last case).
			        		Intent doneIntent = new Intent();
			        		doneIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
			        		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		doneIntent.putExtra(Extra.STATUS, status.name());
			        		doneIntent.putExtra(Extra.FILENAME, filename);
			        		broadcastManager.sendBroadcast(doneIntent);
						}
					}
				}
				else
				{
					// A null or empty filename fails at once without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else 
			{
				if (Action.EXPAND_ACTION.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// The static is copied to a local so a concurrent setCurrentPlaylist cannot
					// change the source during expansion.
					Playlist srcPlaylist = currentPlaylist;
					if (srcPlaylist != null)
					{
						String resultPlaylistId = srcPlaylist.id;
						// All four resource ids are required. A missing id defaults to 0, and
						// getStringArray throws Resources.NotFoundException for an id that does
						// not exist.
						int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(Extra.FILENAME);
						// A null filename passes the empty-string test. With the flag set,
						// saveAfterExpanding is then true, and savePlaylist rejects the null name,
						// ending in ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
						
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, srcPlaylist.id);
							return;
						}
						else if (srcPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
								if (playlistExpander != null)
								{
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);
									// The new playlist keeps the source's id, title and album
									// metadata and only gains the tracks from resources.
									playlistExpander.artist = srcPlaylist.artist;
									playlistExpander.album = srcPlaylist.album;
									playlistExpander.albumArt = srcPlaylist.albumArt;
									playlistExpander.genre = srcPlaylist.genre;
									playlist = playlistExpander
													.addTracks(files, titles, descriptions, trackTypes)
													.build();
								}
							}
						}
						// A cancel during addTracks or build wins even if build returned a
						// playlist.
						if ((playlistExpander != null) && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, resultPlaylistId);
						}
						else
						{
							if (playlist != null)
							{
								// EXPANDED is stored before any save, so the status goes EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING.
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is given the expanded playlist.
								AudioService.onPlaylistExpanded(playlist);
								
				        		if (playlist != null)
				        		{
				        			Intent doneIntent = new Intent();
				        		    doneIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
				        		    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		    currentPlaylist = playlist;
				        		    doneIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
				        		    broadcastManager.sendBroadcast(doneIntent);
				        		}

								if (saveAfterExpanding)
								{
									savePlaylist(playlist, filename);
								}
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError((String)null, resultPlaylistId);
							}
						}
					}
					else
					{
						// With no current playlist there is nothing to expand, so the error
						// broadcast carries neither filename nor id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, (String)null);
					}
				}
				else
				{
					if (Action.SAVE_ACTION.equals(action))
					{
						// savePlaylist sets SAVING again; a null currentPlaylist leads to
						// ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
					}
					else
					{
						if (Action.CANCEL_ACTION.equals(action))
						{
							// cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	/**
	 * Gives outside code the prefix shared by every action and broadcast name.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
	
}
