/*
 * Runs playlist work on the background thread of an IntentService: it loads a playlist file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Results go out as local broadcasts, and each step's status is written to private shared
 * preferences so other components can query it through readStatus. onHandleIntent picks the branch
 * from the intent action. Load and save go through a PlaylistLoader and expansion through a
 * PlaylistBuilder. Both are kept in fields so that onStartCommand, which runs on the main thread,
 * can cancel them. The static current playlist is the input to expand and save and is replaced
 * after a successful load or expansion.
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

public class Audio483636_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcast actions share the getPrefix() namespace, while the extras use a separate
   * literal prefix.
   */
  static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
  static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
  private static final String PREF_STATUS = "STATUS";
  /**
   * The prefix without its final dot, so the preferences file is
   * "com.mivorio.dev805483.app912635.Audio483636.PlaylistManager".
   */
  private static final String PREFS_NAME = getPrefix().substring(0, -1 + getPrefix().length());
  /**
   * These are volatile because onStartCommand and onDestroy write them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast send
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only onStartCommand sets this. Once it is set, any later load or expand handled by this
   * instance reports a cancelled status instead of a result.
   */
  private volatile boolean cancelled;
  /**
   * This is static, so the playlist outlives this service instance and is shared by every request
   * and by the static accessors.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio483636_PlaylistManager()
  {
    super("Audio483636_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. When the extra is missing,
   * onHandleIntent uses one day (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio483636_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable. It also returns null when the
   * loader reports cancellation or an error after open; in that case no status is written here and
   * the caller's LOADING is left in place.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus status;
      try
      {
        // The current time is taken before open, so the age is measured from when the request
        // started rather than after the file was read.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // For example, with maxAge 86400000, a timestamp 90000000 ms before now gives an age of
          // 90000000, which exceeds maxAge, so the result is STALE. With maxAge 0, every age is
          // accepted.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before it is returned. The caller sets
          // currentPlaylist and broadcasts only if nothing was cancelled.
          AudioService.playlistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      // Only the two exception paths reach this line. Successful and stale loads have already
      // returned.
      setStatus(status);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
   * stored string is not the name of a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix()
  {
    return "com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING
   * followed by an error broadcast. Only a completed save returns early with SAVED.
   */
  private void savePlaylist(Playlist toSave, String filename)
  {
    if ((toSave != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces any earlier one in the field. While the status is SAVING,
      // onDestroy leaves the loader alone so the write is not cancelled.
      this.loader = new Playlist.PlaylistLoader(toSave);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The in-memory field and the preference are updated together. The field feeds the broadcasts in
   * this instance, and the preference feeds readStatus everywhere else.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status field, so callers set the failure status first and
   * then call this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status rather than the instance field, so they work from any
   * component even when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left running while the status is SAVING, so a save that is underway is not
    // marked cancelled. A running expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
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
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of one day applies only when the extra is missing. createLoadIntent always
        // supplies 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from any source (the flag, the loader or the expander) turns the outcome into
          // CANCELLED_LOADING, even when a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING as set by
            // loadPlaylist, or still LOADING if the loader stopped with an error or a cancel.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // This branch is reached only when the filename extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Every resource-id extra defaults to 0, which is not a valid id, so callers must supply
          // all four ids for getStringArray to succeed.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // When the filename extra is null, !"".equals(null) is true, so the flag can still be
          // set. savePlaylist then rejects the null name and reports ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          Playlist expandedPlaylist = null;
          if (this.cancelled)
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
              // The builder is stored in the field before it builds, so a cancel that arrives
              // mid-build can reach it.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.description = playlist.description;
                builder.genre = playlist.genre;
                builder.author = playlist.author;
                builder.image = playlist.image;
                expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after build returns, so a cancelled builder reports
          // CANCELLED_EXPANDING whatever build produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs only after the EXPANDED broadcast. The status then moves on to SAVING,
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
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
      else if (ACTION_SAVE.equals(action))
      {
        // If currentPlaylist is null, savePlaylist changes this status to ERROR_SAVING and
        // broadcasts an error.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is done in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued. That lets a cancel reach
    // a request the worker thread is still handling. The cancel intent itself is queued anyway and
    // does nothing in onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service triggers onDestroy, which also cancels any loader or expander that is
      // still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

    // The names Audio483636 uses for the methods above.
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
}
