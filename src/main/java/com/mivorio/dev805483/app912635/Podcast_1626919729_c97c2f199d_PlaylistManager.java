/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: load reads a stored playlist and checks its age, expand builds a new playlist from the
 * current one plus four string-array resources, and save writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the isLoading, isSaving and isExpanding
 * helpers. The static currentPlaylist is the shared result, and cancel requests arrive on the main
 * thread through onStartCommand.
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

public class Podcast_1626919729_c97c2f199d_PlaylistManager extends IntentService
{
	/**
	 * PACKAGE prefixes the actions and broadcasts and is also the SharedPreferences file name,
	 * while extras use the separate EXTRA_PREFIX, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	private static final String PACKAGE = "com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String BROADCAST_PREFIX = PACKAGE + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String PREFERENCES = PACKAGE;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no
	 * max-age extra, which createLoadIntent never produces because it always puts 0.
	 */
	private static final long MAX_AGE = 24 * 60 * 60 * 1000L;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it to false once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; the error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save so onStartCommand and onDestroy can cancel whichever
	 * operation is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance; set by broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Podcast_1626919729_c97c2f199d_PlaylistManager()
	{
		super("Podcast_1626919729_c97c2f199d_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919729_c97c2f199d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age: a stored playlist is never treated as stale
		return intent;
	}

	/**
	 * Returns the playlist only when it loads and is young enough; on cancel or failure it returns
	 * null without touching status, leaving the caller to detect cancellation.
	 */
	private Playlist load(String playlistFilename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus status;
			try
			{
				// Taken before loading so the age covers the time the load itself took.
				long now = System.currentTimeMillis();

				loader.load(this, playlistFilename);
				// In case we have been cancelled...
				if (loader != null && (loader.isCancelled() || loader.isFailed()))
				{
					// Status is still LOADING here; onHandleIntent then checks the cancel flags
					// and reports CANCELLED_LOADING if one is set.
					return null;
				}

				long loadTime = loader.loadTime;

				long age = now-loadTime;

				// A maxAge of 0 or less disables the check. Example: maxAge 86,400,000 and
				// loadTime two hours before now gives age 7,200,000, so the playlist is FRESH; a
				// loadTime after now makes age negative and the playlist STALE.
				if ((maxAge <= 0) ||(age >= 0 && age <= maxAge))
				{
					// Success!
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// The stored playlist is older than the allowed maximum age
					setStatus(PlaylistStatus.STALE);
				}
				// On STALE this returns null, so the caller sends the not-loaded broadcast
				// carrying STALE.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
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

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not an exact constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getPrefix()
	{
		return PACKAGE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
	 * broadcast and nothing is written.
	 */
	private void save(Playlist playlist, String playlistFilename)
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Assigning the field lets a cancel request reach this loader, though onDestroy leaves it
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFilename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// The three helpers read the persisted status, so they work from any component without a
		// reference to the running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// The loader is left untouched when status is SAVING; otherwise a pending or running
		// loader is marked CANCELLED.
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

	// Will be run on background thread since this is an IntentService
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;

				// LOADING is stored before the filename is checked, so a bad filename moves it
				// straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
				playlist = load(playlistFilename, maxAgeMillisecs);
				// In case we have been cancelled...
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(playlistFilename, null);
				} else {
					if (playlist != null)
					{
                        broadcastLoaded(playlistFilename, playlist);
                    }
					else
					{
						// Let listeners know the list failed
						broadcastUnloaded(playlistFilename);
					}
				}
				}
			}

			// Each action is tested separately, but an intent has one action, so at most one
			// branch runs.
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist current = currentPlaylist;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
				// Kept so the error broadcasts below can name the playlist being expanded.
				String playlistId = current.id;

				// The ids default to 0, which is never a valid resource, so getStringArray would
				// throw Resources.NotFoundException if any extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        		// By default we will not save an expanded list of media files to disk
				boolean saveAfterExpanding = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				// Cancellation is checked once before building; a cancel during the build is
				// caught by the expander check below.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else
				{
					if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder copies id, description, baseUrl, mediaFolder, extension
							// and mediaType from the current playlist and adds the tracks from the
							// four parallel arrays.
							expander = new Playlist.PlaylistBuilder(current.id, current.description);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.baseUrl = current.baseUrl;
								expander.mediaFolder = current.mediaFolder;
								expander.extension = current.extension;
								expander.mediaType = current.mediaType;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
				} else {
					if (playlist != null)
					{
    					// Order matters: status EXPANDED, then AudioService, then the broadcast
    					// that replaces currentPlaylist, then an optional save that moves status
    					// on to SAVING and SAVED or ERROR_SAVING.
    					setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the built playlist, as do the broadcast and
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
		                    broadcastExpanded(playlist);
						}
						if (saveAfterExpanding)
		                {
		                    save(playlist, playlistFilename);
		                }
					}
					else
					{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
					}
				}
				}
			}

            if (ACTION_SAVE.equals(action))
            {
        		// save sets SAVING again on success, or ERROR_SAVING when currentPlaylist or the
        		// filename is missing.
        		setStatus(PlaylistStatus.SAVING);
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
			// A cancel intent is also queued here by super.onStartCommand after onStartCommand has
			// acted on it, so this branch does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops the service, which triggers onDestroy and its own cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every caller runs on the worker thread, so the blocking commit in putStatus never stalls the
	 * main thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String field, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(field, status.name());
				// commit writes synchronously, so a following readStatus in this process sees the
				// new value.
				edit.commit();
			}
		}
	}

	private void broadcastLoaded(String playlistFilename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastUnloaded(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, so listeners can tell why
		// nothing loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when known, so receivers must allow for either extra
		// being absent.
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as broadcastLoaded: currentPlaylist is replaced before receivers are
			// notified.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
