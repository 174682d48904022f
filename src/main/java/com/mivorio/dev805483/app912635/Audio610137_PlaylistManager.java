/*
 * Runs the app's playlist work on this IntentService's worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * onHandleIntent picks the path from the intent action. Each path records a PlaylistStatus through
 * setStatus, which keeps it in a field and also persists it to shared preferences, so static
 * helpers such as getStatus can read it from any Context. Results go out as local broadcasts, and
 * the loaded or expanded playlist is kept in a static field that callers read. Cancel intents are
 * caught in onStartCommand on the main thread, so they can reach work already running in
 * onHandleIntent.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * NOTE: PlaylistManager is not Android Media Playlist functionality.  IT
 * IS THE APPLICATION'S PLAYLIST FUNCTIONALITY.
 */
public class Audio610137_PlaylistManager extends IntentService
{
	public static final String BROADCAST_PREFIX = "com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.";

	/**
	 * Result actions sent through LocalBroadcastManager; every one is sent with CATEGORY_DEFAULT
	 * added.
	 */
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Keys for the extras read from request intents and written into result broadcasts.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Request actions; LOAD, EXPAND and SAVE do work in onHandleIntent, while CANCEL acts in
	 * onStartCommand.
	 */
	public static final String INTENT_PREFIX = "com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.action.";

	public static final String INTENT_LOAD = INTENT_PREFIX + "LOAD";
	public static final String INTENT_EXPAND = INTENT_PREFIX + "EXPAND";
	public static final String INTENT_SAVE = INTENT_PREFIX + "SAVE";
	public static final String INTENT_CANCEL = INTENT_PREFIX + "CANCEL";

	/**
	 * Preferences file that holds the status, stored under the STATUS key as the enum constant's
	 * name.
	 */
	public static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.mivorio.dev805483.app912635.Audio610137.PlaylistManager";
	public static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Age limit used when a load intent carries no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	public static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it is shared by every instance of the service and by the static accessors; only a
	 * successful load or expand replaces it, and the expand and save paths read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last status this instance set; broadcastError copies it into EXTRA_STATUS, so setStatus must
	 * run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// written on the worker thread and read on the main thread
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Volatile because the main thread cancels it from onStartCommand and onDestroy while the
	 * worker thread builds with it.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Set only by a cancel intent and never reset in this class, so later load and expand intents
	 * on the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio610137_PlaylistManager()
	{
		super("Audio610137_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(INTENT_LOAD, null, context, Audio610137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// passing a maximum age of 0 makes the maximum age check be ignored when used with loadPlaylist() 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null after cancellation, a loader failure, a stale file, a missing
	 * file or an IOException; the status set here tells which. Example: maxAgeMillis 86,400,000
	 * with a file last changed two days before the request gives elapsed of about 172,800,000,
	 * which is over the limit, so the status becomes STALE and null is returned. A modification
	 * time later than the request time (negative elapsed) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		long fileLastModified;

		// Kept in the field before load starts, so a cancel arriving mid-load can mark this same
		// loader cancelled.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// Captured before loading so the time the load takes is not counted toward the
				// file's age.
				long requestTimeMillis = System.currentTimeMillis();

				playlistStore.load(Audio610137_PlaylistManager.this, filename);

				// nothing more to do if loading was cancelled or failed
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					fileLastModified = playlistStore.lastModified;

					long elapsed = requestTimeMillis - fileLastModified;

					// a maximum age of 0 or less disables the age check
					if (maxAgeMillis > 0 && (elapsed < 0 ||
							elapsed > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						playlist = playlistStore.createPlaylist(Audio610137_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running instance; with no stored value it
	 * returns UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_STATUS))
			{
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Preferences file name followed by a dot.
	 */
	public static String getPrefix()
	{
		return PLAYLIST_MANAGER_SHARED_PREFERENCES + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * With a null playlist or a null or empty filename, it skips file access, sets ERROR_SAVING
	 * and broadcasts an error. Otherwise it sets SAVING, then SAVED plus PLAYLIST_SAVED on
	 * success, or ERROR_SAVING plus an error broadcast on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistStore.save(Audio610137_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				// catches FileNotFoundExceptions, too
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					error = true;
				}
			}
		}

		if (error)
		{
			// Status is set before broadcasting so the error intent carries ERROR_SAVING.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preferences together so both the in-process and the persisted
	 * status agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent result = new Intent();
		result.setAction(PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(result);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result = new Intent();
		result.setAction(ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These three checks read the persisted status and do not need a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained here, before any intent is handled, because every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so its write can finish; a load is stopped by
		// marking the loader cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isLoading() || playlistStore.isSaving())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null)
		{
			if (playlistBuilder.isStarted() || playlistBuilder.isBuilding())
			{
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Compares the action against each request action in turn; an unknown or null action does
		// nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			String intentPrefix;

			intentPrefix = INTENT_LOAD;

			if (intentPrefix.equals(action))
			{
				Playlist playlist = null;

				// LOADING is persisted first so isLoadingOrExpanding reports it for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent passes 0 to
				// turn the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

				boolean error = !(filename != null && !"".equals(filename));

				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a cancel can arrive on the main thread during
					// the load; a cancelled builder left by an earlier expand in this instance
					// also counts.
					error = cancelled || (playlistStore != null && playlistStore.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled());

					if (error)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent result = new Intent();
							result.setAction(PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful load.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(result);
						}
					}
					else
					{
						// Covers stale, missing and unreadable files, and a loader failure, which
						// leaves the status at LOADING; receivers read the cause from
						// EXTRA_STATUS.
						Intent result = new Intent();
						result.setAction(PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(result);
					}
				}
			}
			else
			{
				intentPrefix = INTENT_EXPAND;

				if (intentPrefix.equals(action))
				{
					// Expands the current playlist; with no current playlist it reports
					// ERROR_EXPANDING with neither filename nor id.
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = currentPlaylist;
					if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else
					{
						String playlistId = playlist.id;

						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// True only when the extra is set and the filename is not empty; a null
						// filename still passes here, and savePlaylist then reports ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Playlist expandedPlaylist = null;

						// A cancel that arrived before this point stops the expand before any
						// resources are read.
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						}
						else if (playlist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								// Stored in the field before building so a cancel on the main
								// thread can stop it; the new playlist keeps the current
								// playlist's id, title and metadata.
								playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (playlistBuilder != null)
								{
									String[] filesArray = resources.getStringArray(filesResId);

									String[] titlesArray = resources.getStringArray(titlesResId);

									String[] descriptionsArray = resources.getStringArray(descriptionsResId);

									String[] trackTypesArray = resources.getStringArray(trackTypesResId);

									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.description = playlist.description;
									builder.author = playlist.author;
									builder.category = playlist.category;
									builder.imageUri = playlist.imageUri;

									expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}

						// A cancelled builder wins over any playlist it returned.
						if (playlistBuilder != null && playlistBuilder.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							if (expandedPlaylist != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is told before the broadcast and before any save.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								playlist = expandedPlaylist;
								if (playlist != null)
								{
									Intent result = new Intent();
									result.setAction(PLAYLIST_EXPANDED);
									result.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									localBroadcastManager.sendBroadcast(result);
								}
								// Saving follows the EXPANDED broadcast and moves the status on to
								// SAVING, then SAVED or ERROR_SAVING.
								if (saveAfterExpanding)
								{
									savePlaylist(playlist, filename);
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
				else
				{
					intentPrefix  = INTENT_SAVE;

					if (intentPrefix.equals(action))
					{
						// Set here as well so an invalid filename still passes through SAVING
						// before savePlaylist sets ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);

						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
					else
					{
						intentPrefix = INTENT_CANCEL;

						// cancelling is handled in onStartCommand()
						if (intentPrefix.equals(action))
						{
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can flag the running loader
	 * and builder and stop the service at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			String intentPrefix;

			intentPrefix = INTENT_CANCEL;

			if (intentPrefix.equals(action))
			{
				this.cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, including cancel intents, which do
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio610137 uses for the methods above.
	static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
}
