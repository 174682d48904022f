/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file, expands
 * the current playlist with tracks taken from four string-array resources, and saves a playlist to
 * a file. Each request arrives as an Intent action, and onHandleIntent dispatches it, records
 * progress through setStatus and reports the outcome as a local broadcast carrying a file name,
 * playlist id or status name. The status is kept both in a volatile field and in private
 * SharedPreferences, so the static query methods can read it from any context. The loaded or
 * expanded playlist lives in a static field shared with the static getter and setter. A cancel
 * request is handled at once in onStartCommand, which flags the loader and builder that the worker
 * thread checks after its work returns.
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

public class Podcast_1626919799_2703021aa3_PlaylistManager extends IntentService
{
	private static final String KEY_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.";
	/**
	 * The status is stored as the enum constant's name under PREF_KEY_STATUS in the private
	 * preferences file named PREF_FILE.
	 */
	private static final String PREF_FILE = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL is acted on in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts all carry CATEGORY_DEFAULT, and BROADCAST_ERROR and
	 * BROADCAST_PLAYLIST_NOT_LOADED also carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.ERROR";

	/**
	 * The four *_RES_ID extras name string-array resources read during EXPAND, and
	 * EXTRA_SAVE_AFTER_EXPANDING asks EXPAND to save its result to EXTRA_FILENAME.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager m_broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader m_playlistLoader;
	private volatile Playlist.PlaylistBuilder m_playlistBuilder;
	/**
	 * Set by a CANCEL request; nothing in this class sets it back to false, so it holds for every
	 * later LOAD and EXPAND handled by this instance.
	 */
	private volatile boolean m_cancelled;
	/**
	 * Static, so the playlist outlives one service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist; it is replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist m_currentPlaylist;

	public Podcast_1626919799_2703021aa3_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super ("Podcast_1626919799_2703021aa3_PlaylistManager");
	}

	// Load intent that accepts a playlist file of any age
	static Intent createLoadIntent(Context i_context,String i_filename)
	{
		Intent wkIntent = new Intent(Podcast_1626919799_2703021aa3_PlaylistManager.ACTION_LOAD,null,i_context,Podcast_1626919799_2703021aa3_PlaylistManager.class);
		wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME,i_filename);
		// A value of 0 turns off the age check in loadPlaylist; an intent lacking this extra gets
		// the one-day default instead.
		wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return wkIntent;
	}

	@Override public void onCreate()
	{
		super.onCreate();
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// While the status is SAVING the loader is left alone; otherwise a loader that is still
		// loading or saving is marked CANCELLED.
		if (m_status != PlaylistStatus.SAVING && m_playlistLoader != null)
		{
			if (m_playlistLoader.isLoading() || m_playlistLoader.isSaving())
			{
				m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		}

		// A pending or running builder is cancelled whatever the status is.
		if (m_playlistBuilder != null)
		{
			if (m_playlistBuilder.isPending() || m_playlistBuilder.isRunning())
			{
				m_playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override public int onStartCommand(Intent i_intent ,int i_flags,int i_startId)
	{
		if (i_intent != null)
		{
			String s_action = i_intent.getAction();

			// This runs on the main thread as soon as the intent is delivered, before the intent
			// waits in the worker queue, so a cancel can reach a load or expand already in
			// progress.
			if (Podcast_1626919799_2703021aa3_PlaylistManager.ACTION_CANCEL.equals(s_action))
			{
				m_cancelled = true;

				if (m_playlistLoader != null)
				{
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (m_playlistBuilder != null)
				{
					m_playlistBuilder.cancel();
				}

				// After stopSelf, onDestroy repeats the cancellation checks on the loader and
				// builder.
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is also queued, but onHandleIntent has no branch
		// for it.
		return super.onStartCommand(i_intent,i_flags,i_startId);
	}

	@Override protected void onHandleIntent(Intent i_intent)
	{
		if (i_intent != null)
		{
			String s_action = i_intent.getAction();

			if (Podcast_1626919799_2703021aa3_PlaylistManager.ACTION_LOAD.equals(s_action))
			{
				setStatus(PlaylistStatus.LOADING);

				String s_filename = i_intent.getStringExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME);
				// A missing extra means a limit of 86400000 ms, which is 24 × 60 × 60 × 1000, one
				// day.
				long l_millisecs = i_intent.getLongExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,86400000L);

				// A null or empty name fails at once with ERROR_LOADING; when the name was null,
				// the error broadcast carries no file name.
				if ((s_filename == null) || ("".equals(s_filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(s_filename,null);
					return;
				}

				Playlist playlist = loadPlaylist(s_filename,l_millisecs);

				// Cancellation is checked only after loading returns, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was produced, and m_currentPlaylist is left
				// unchanged.
				if (m_cancelled || (m_playlistLoader != null && m_playlistLoader.isCancelled()) || (m_playlistBuilder != null && m_playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(s_filename,null);
				}
				else
				{
					// A null result means STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// the loader failed or was cancelled without throwing; the NOT_LOADED
					// broadcast carries whichever status loadPlaylist left in m_status.
					if (playlist != null)
					{
						if (playlist != null) {
							Intent wkIntent = new Intent();
							wkIntent.setAction(Podcast_1626919799_2703021aa3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							wkIntent.addCategory(Intent.CATEGORY_DEFAULT);
							m_currentPlaylist = playlist;
							wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME,s_filename);
							wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
							m_broadcastManager.sendBroadcast(wkIntent);
						}
					}
					else
					{
						Intent wkIntent = new Intent();
						wkIntent.setAction(Podcast_1626919799_2703021aa3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						wkIntent.addCategory(Intent.CATEGORY_DEFAULT);
						wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_STATUS,m_status.name());
						wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME,s_filename);
						m_broadcastManager.sendBroadcast(wkIntent);
					}
				}
			}
			else if (Podcast_1626919799_2703021aa3_PlaylistManager.ACTION_EXPAND.equals(s_action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean b_saveAfterExpanding = false;
				Playlist builtPlaylist = null;
				// The playlist is read into a local once, so a concurrent setCurrentPlaylist
				// cannot swap it partway through expanding.
				Playlist currentPlaylist = m_currentPlaylist;

				if (currentPlaylist != null)
				{
					String s_playlistId = currentPlaylist.id;

					// Resource ids default to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int i_filesResId = i_intent.getIntExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILES_RES_ID,0);
					int i_titlesResId = i_intent.getIntExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_TITLES_RES_ID,0);
					int i_descriptionsResId = i_intent.getIntExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
					int i_trackTypesResId = i_intent.getIntExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
					String s_savedFileName = i_intent.getStringExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME);

					// "".equals(null) is false, so a missing file name still sets the flag;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(s_savedFileName) && i_intent.getBooleanExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false))
					{
						b_saveAfterExpanding = true;
					}

					// A CANCEL flag that is already set stops the expand before any resources are
					// read, reporting the current playlist's id.
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								// The new builder replaces any earlier one in the field, so a
								// later CANCEL or onDestroy reaches this expansion; the playlist's
								// metadata is then copied into it.
								m_playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id,currentPlaylist.title);

								if (m_playlistBuilder != null)
								{
									String[] s_files = resources.getStringArray(i_filesResId);
									String[] s_titles = resources.getStringArray(i_titlesResId);
									String[] s_descriptions = resources.getStringArray(i_descriptionsResId);
									String[] s_trackTypes = resources.getStringArray(i_trackTypesResId);

									m_playlistBuilder.author = currentPlaylist.author;
									m_playlistBuilder.artwork = currentPlaylist.artwork;
									m_playlistBuilder.description = currentPlaylist.description;
									m_playlistBuilder.link = currentPlaylist.link;
									// All four arrays go to addTracks together, and build produces
									// the expanded playlist.
									builtPlaylist = m_playlistBuilder.addTracks(s_files,s_titles,s_descriptions,s_trackTypes).build();
								}
							}
						}
					}

					// This is checked after build returns, so a cancel during building reports
					// CANCELLED_EXPANDING and builtPlaylist is discarded.
					if (m_playlistBuilder != null && m_playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,s_playlistId);
					}
					else
					{
						if (builtPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the broadcast goes out and before
							// m_currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(builtPlaylist);

							if (builtPlaylist != null) {
								Intent wkIntent = new Intent();
								wkIntent.setAction(Podcast_1626919799_2703021aa3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								wkIntent.addCategory(Intent.CATEGORY_DEFAULT);
								m_currentPlaylist = builtPlaylist;
								wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_PLAYLIST_ID,builtPlaylist.id);
								m_broadcastManager.sendBroadcast(wkIntent);
							}

							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// so receivers see EXPANDED and then either SAVED or an error.
							if (b_saveAfterExpanding)
								savePlaylist(builtPlaylist,s_savedFileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,s_playlistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (Podcast_1626919799_2703021aa3_PlaylistManager.ACTION_SAVE.equals(s_action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the shared current playlist; if none is loaded, savePlaylist
				// reports ERROR_SAVING with the file name.
				Playlist currentPlaylist = m_currentPlaylist;
				String s_fileName = i_intent.getStringExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist,s_fileName);
			}
		}
	}

	/**
	 * Opens the file first to learn its timestamp, then loads it fully only when the age check
	 * passes. Returns null for a stale, missing, unreadable, failed or cancelled file, recording
	 * the status through setStatus along the way.
	 */
	private Playlist loadPlaylist(String i_filename,long i_millisecs)
	{
		Playlist playlist = null;

		// Kept in the field so that CANCEL and onDestroy can reach it.
		m_playlistLoader = new Playlist.PlaylistLoader();

		if (m_playlistLoader != null)
		{
			PlaylistStatus status = PlaylistStatus.LOADING;

			try
			{
				long l_timeNow = System.currentTimeMillis();
				m_playlistLoader.open(this,i_filename);
				// Example: with a limit of 86400000 ms, a file stamped two days before l_timeNow
				// gives an age of 172800000, which exceeds the limit, so the status becomes STALE
				// and null is returned. A timestamp later than now gives a negative age and is
				// also stale.
				long l_age = l_timeNow - m_playlistLoader.timestamp;

				if (!m_playlistLoader.isCancelled() && !m_playlistLoader.hasFailed())
				{
					// check the age of the playlist file, unless max age of 0 specified
					if (i_millisecs > 0 && (l_age < 0 || l_age > i_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = m_playlistLoader.load(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}


		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the named file. A null playlist, a null
	 * or empty name, or an IOException ends in ERROR_SAVING and an error broadcast with the file
	 * name.
	 */
	private void savePlaylist(Playlist i_playlist,String i_fileName)
	{
		boolean b_saved = false;

		if (i_playlist != null && i_fileName != null && !"".equals(i_fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces m_playlistLoader, so onDestroy sees this saving loader but leaves it
			// alone while the status is SAVING.
			m_playlistLoader = new Playlist.PlaylistLoader(i_playlist);

			if (m_playlistLoader == null)
				return;

			try
			{
				m_playlistLoader.save(this,i_fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(i_fileName);
				b_saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!b_saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(i_fileName,null);
		}
	}

	/**
	 * Each status change goes both to the volatile field, read when building broadcasts, and to
	 * SharedPreferences, read by the static queries.
	 */
	private void setStatus(PlaylistStatus i_status)
	{
		m_status = i_status;
		storeStatus(Podcast_1626919799_2703021aa3_PlaylistManager.PREF_KEY_STATUS,i_status);
	}
	private void broadcastPlaylistSaved(String i_fileName)
	{
		Intent wkIntent = new Intent();
		wkIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		wkIntent.addCategory(Intent.CATEGORY_DEFAULT);
		wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME,i_fileName);
		m_broadcastManager.sendBroadcast(wkIntent);
	}

	private void broadcastError(String i_fileName,String i_playlistId)
	{
		Intent wkIntent = new Intent();
		wkIntent.setAction(BROADCAST_ERROR);
		wkIntent.addCategory(Intent.CATEGORY_DEFAULT);
		wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_STATUS,m_status.name());

		if (i_fileName != null)
			wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_FILENAME,i_fileName);

		if (i_playlistId != null)
			wkIntent.putExtra(Podcast_1626919799_2703021aa3_PlaylistManager.EXTRA_PLAYLIST_ID,i_playlistId);

		m_broadcastManager.sendBroadcast(wkIntent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf would throw IllegalArgumentException for a
	 * string that is not a constant name, but storeStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper i_ctx)
	{
		PlaylistStatus ps_status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = i_ctx.getSharedPreferences(PREF_FILE,Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(Podcast_1626919799_2703021aa3_PlaylistManager.PREF_KEY_STATUS))
			{
				ps_status = PlaylistStatus.valueOf(prefs.getString(Podcast_1626919799_2703021aa3_PlaylistManager.PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ps_status;
	}

	private void storeStatus(String i_key,PlaylistStatus i_status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(i_key,i_status.name());
				// commit writes synchronously on the worker thread, so the status is persisted
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}

	/**
	 * The stored value persists across service instances, so these queries report the last status
	 * set, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper i_ctx)
	{
		return (readStatus(i_ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper i_ctx)
	{
		PlaylistStatus ps_status = readStatus(i_ctx);
		return (ps_status == PlaylistStatus.LOADING || ps_status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper i_ctx)
	{
		PlaylistStatus ps_status = readStatus(i_ctx);
		return (ps_status == PlaylistStatus.SAVING || ps_status == PlaylistStatus.EXPANDING);
	}

	public static String getKeyPrefix()
	{
		return Podcast_1626919799_2703021aa3_PlaylistManager.KEY_PREFIX;
	}

	/**
	 * Replaces the shared playlist that the next EXPAND or SAVE reads.
	 */
	static void setCurrentPlaylist(Playlist i_playlist)
	{
		m_currentPlaylist = i_playlist;
	}

}
