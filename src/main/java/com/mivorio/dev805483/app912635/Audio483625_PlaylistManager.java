/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results are shared through the static currentPlaylist and reported as local broadcasts. Each
 * step records its PlaylistStatus through setStatus, both in the status field and in
 * SharedPreferences, so readStatus and the is... helpers can check progress from any context.
 * EXPAND and SAVE both read getCurrentPlaylist, so a playlist must first be set by a LOAD or by
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets volatile
 * flags that the worker checks after loading or expanding.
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

public class Audio483625_PlaylistManager extends IntentService
{
  /**
   * Key under which saveStatus stores the status name and from which readStatus reads it back.
   */
  private static final String PREF_STATUS_KEY = "STATUS";

  /**
   * The action and broadcast strings share the prefix returned by getActionPrefix, while the extra
   * keys use a shorter prefix without the Audio483625 part.
   */
  public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.CANCEL";
  public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process get
   * them, and each carries CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so it outlives a single service instance. EXPAND reads it as its input and SAVE reads
   * it as the playlist to write.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the operation in flight so onStartCommand and onDestroy can cancel it from the main
   * thread. Each load and save replaces loader, and only EXPAND assigns expander.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only ACTION_CANCEL sets this, and nothing here clears it, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;

  /**
   * The trailing dot belongs to the prefix. readStatus and saveStatus strip it with substring to
   * name the preferences file, so the name ends in "PlaylistManager".
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.";
  }

  public Audio483625_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio483625_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist newCurrentPlaylist)
  {
    currentPlaylist = newCurrentPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status is stored. It must use the same file name as saveStatus.
   * valueOf throws IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    final SharedPreferences pref = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (pref != null && pref.contains(PREF_STATUS_KEY))
    {
      return PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // onHandleIntent sends every broadcast through this, and onCreate runs before any intent is
    // delivered.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while an earlier intent is still being handled. The cancel intent still goes to super and
    // later reaches onHandleIntent, where it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;

      if (loader != null)
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;

      if (expander != null)
        expander.cancel();

      // Stops the service, and onDestroy then cancels any builder still running or pending.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING, the loader is not cancelled, so a running save continues. Otherwise
    // a load or save in progress is marked CANCELLED.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isLoading() || loader.isSaving()))
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if (expander != null)
    {
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day. buildLoadIntent passes
      // 0, which turns off the age check in loadPlaylist.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
      // With a null filename, the error broadcast carries no filename extra, only the
      // ERROR_LOADING status.
      if (filename == null || "".equals(filename))
      {
        // No filename - can't load
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked before the result, so a playlist that finished loading just as a
      // cancel arrived is discarded. The expander check also sees a builder left over from an
      // earlier EXPAND in this instance.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if (newPlaylist != null)
      {
        if (newPlaylist != null)
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The current playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new one. loadPlaylist has already set the status to FRESH.
          setCurrentPlaylist(newPlaylist);

          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        // Not loaded
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // This status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      final Playlist playlistToExpand = getCurrentPlaylist();
      if (playlistToExpand == null)
      {
        // No playlist
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String playlistId = playlistToExpand.id;

      // Get the resource ids and the filename from the intent
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);

      // Check if we're to save the play list after it's expanded
      final String emptyString = "";
      final boolean saveAfterExpanding =
        !emptyString.equals(filename) ?
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

      Playlist newPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      }
      else if (playlistToExpand != null)
      {
        final Resources resources = getResources();
        if (resources != null)
        {
          // The builder copies id, name, title, description, subtitle and image from the current
          // playlist, then appends tracks from the four parallel resource arrays.
          expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
          if (expander != null)
          {
            final String[] filenames = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.title = playlistToExpand.title;
            expander.description = playlistToExpand.description;
            expander.subtitle = playlistToExpand.subtitle;
            expander.image = playlistToExpand.image;
            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
          }
        }
      }

      // A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a playlist.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (newPlaylist != null)
      {
        // EXPANDED is set and AudioService is notified before the broadcast. An optional save then
        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the expanded playlist.
        AudioService.onPlaylistExpanded(newPlaylist);

        if (newPlaylist != null)
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          setCurrentPlaylist(newPlaylist);

          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Save if required
        if (saveAfterExpanding)
          savePlaylist(newPlaylist, filename);
      }
      else
      {
        // Error
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // Saves whatever getCurrentPlaylist holds. savePlaylist reports ERROR_SAVING when that is
      // null.
      setStatus(PlaylistStatus.SAVING);

      final Playlist playlistToSave = getCurrentPlaylist();
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlistToSave, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }

  /**
   * Returns a playlist only when the load succeeded and the data is within maxAgeMillis. Otherwise
   * it returns null and leaves the reason in status. A cancelled load keeps LOADING, which
   * onHandleIntent then overrides with CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist newPlaylist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the playlist's age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Cancelled loads return null without changing status; failed loads set ERROR_LOADING.
        if (loader.isCancelled())
          return null;
        if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }

        // Example: with maxAgeMillis 86,400,000 and data written 90,000,000 ms ago, age exceeds
        // the limit and the result is STALE. A timestamp later than now gives a negative age,
        // which is also STALE. A maxAgeMillis of 0 or less skips the check.
        final long age = now - loader.timestamp;
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // FRESH is recorded and AudioService is told on the worker thread before the playlist is
        // returned.
        newPlaylist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(newPlaylist);
      }
      catch (FileNotFoundException fnf)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException io)
      {
        io.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return newPlaylist;
  }

  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    // A null playlist, a null filename or an empty filename ends in ERROR_SAVING and an error
    // broadcast, with no file written.
    if (playlistToSave == null || filename == null || "".equals(filename))
    {
      // No playlist or no filename - don't save
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // A new loader wraps the playlist. Storing it in the field lets onDestroy see it, though
    // onDestroy skips cancelling while status is SAVING.
    loader = new Playlist.PlaylistLoader(playlistToSave);
    if (loader != null)
    {
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Updates both the in-memory status, which broadcasts read, and the persisted copy that
   * readStatus reads.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value once
   * setStatus returns.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    final SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (pref != null)
    {
      final SharedPreferences.Editor edit = pref.edit();
      if (edit != null)
      {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * The current status name tells receivers which failure or cancellation happened. The filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A maximum age of 0 disables the staleness check, so a saved playlist of any age is accepted.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    final Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, context, Audio483625_PlaylistManager.class);
    playlistManagerIntent.putExtra(EXTRA_FILENAME, filename);
    playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return playlistManagerIntent;
  }
}
