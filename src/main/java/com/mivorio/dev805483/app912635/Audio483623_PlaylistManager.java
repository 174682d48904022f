/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, choosing the
 * work by the intent's action string. LOAD reads a file through loadPlaylist, EXPAND builds a
 * larger playlist from the current one plus four string-array resources and can chain into
 * savePlaylist, and SAVE writes the current playlist. Each step goes through setStatus, which
 * keeps the status in a field and also persists it to shared preferences, so the static getStatus
 * helpers can read it from any Context. Results go out as local broadcasts, and the static
 * currentPlaylist carries the playlist between intents. CANCEL is acted on in onStartCommand on
 * the main thread while the worker may still be busy.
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

public class Audio483623_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives a single service instance; SAVE and EXPAND read it, and this class sets
   * it only after a successful load or expansion.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;
  /**
   * Set by a CANCEL intent in onStartCommand; nothing in this class clears it again.
   */
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio483623_PlaylistManager() {
    super("Audio483623_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file at any age, whereas an intent without this
   * extra falls back to 86400000 ms (24 hours) in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.action.LOAD", null,
        context, Audio483623_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Load the playlist unless it is too old.
   *
   * @param path the path to the playlist file
   * @param maxAge the maximum age in milliseconds before it is considered to be too old
   * @return the Playlist instance - which may be null if the playlist could not be loaded
   */
  private Playlist loadPlaylist(final String path, long maxAge) {
    // p stays null on cancel, loader failure, a stale file or an exception, and only the fresh
    // path assigns it.
    Playlist p = null;
    boolean freshPlaylist;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return p;
    }
    try {
      // The time is taken before loading, so the age is measured from when the load started.
      long now = System.currentTimeMillis();
      this.loader.load(this, path);
      // This branch leaves the status unchanged, so it stays LOADING as set by onHandleIntent.
      if (this.loader.isCancelled() || this.loader.hasFailed()) {
        // cancelled or error
      } else {
        long lastModified = this.loader.lastModified;
        long age = now - lastModified;
        // Example: with maxAge 86400000 and a file modified 3600000 ms ago, age 3600000 is within
        // range, so the file is fresh; a negative age (modified in the future) counts as stale
        // unless maxAge is 0 or less.
        if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
          freshPlaylist = true;
        } else {
          freshPlaylist = false;
        }
        if (freshPlaylist) {
          p = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent decides whether to
          // broadcast it.
          AudioService.onPlaylistLoaded(p);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      setStatus(PlaylistStatus.ERROR_LOADING);
      e.printStackTrace();
    }
    return p;
  }

  /**
   * Reads the persisted status instead of the field, so callers need only a Context, not the
   * running service; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one used in saveStatus, or this would never see the
    // stored status.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Shares its prefix with every action and broadcast string used in this class.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.";
  }

  /**
   * Set the current Playlist of this service.
   *
   * @param p the Playlist
   */
  static void setCurrentPlaylist(final Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Save the given playlist to the given file.
   */
  private void savePlaylist(final Playlist p, final String outputPath) {
    boolean outputOk;
    // A null playlist, or a null or empty path, skips the write and goes straight to ERROR_SAVING
    // and an error broadcast.
    if (p == null || outputPath == null || "".equals(outputPath)) {
      outputOk = false;
    } else {
      outputOk = true;
    }
    if (outputOk) {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces this.loader, so onDestroy sees it; there the loader is left
      // uncancelled while the status is SAVING.
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, outputPath);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(outputPath);
        // Returning here keeps a successful save out of the error path below.
        return;
      } catch (IOException ioe) {
        // fall through
        ioe.printStackTrace();
      }
    }
    // Reached both for rejected input and for an IOException during the write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputPath, null);
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // The field serves broadcastError within this instance; the stored copy serves the static
    // getStatus readers.
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void saveStatus(final String key, final PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so getStatus called right afterwards sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which kind of failure happened, for example
    // CANCELLED_LOADING versus ERROR_SAVING.
    i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    // All three checks read the persisted status, so they reflect the last setStatus call even
    // after the service has stopped.
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every broadcast in onHandleIntent uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left running so the file write can finish; otherwise a running
    // or pending loader is marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist p = loadPlaylist(filename, maxAge);
        // Cancellation is checked after the load and overrides its result, so a playlist finished
        // just before a cancel is not published.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled())
            || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (p != null) {
            if (p != null) {
              Intent i = new Intent();
              i.setAction("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before the broadcast goes out, so receivers calling
              // getCurrentPlaylist get the new one.
              setCurrentPlaylist(p);
              i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
              i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", p.id);
              broadcastManager.sendBroadcast(i);
            }
          } else {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is what loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING,
            // or LOADING when the loader reported failure.
            i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
            i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      }
    } else if ("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist p = getCurrentPlaylist();
      String playlistId = null;
      if (p != null) {
        playlistId = p.id;
        // Each id defaults to 0 when absent and is passed to getStringArray later, so every one
        // must name a string-array resource.
        int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descrsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String outputPath = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
        boolean save = false;
        // A null path still passes this test because "".equals(null) is false; if saving was
        // requested, savePlaylist then rejects it with ERROR_SAVING.
        if (!"".equals(outputPath)) {
          save = intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Playlist expanded = null;
        // A cancel that arrived before this point stops the expansion before any resources are
        // read.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          return;
        } else {
          if (p != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder keeps the current playlist's id, name and metadata and takes its
              // tracks from the four arrays, in the order given.
              expander = new Playlist.PlaylistBuilder(p.id, p.name);
              if (expander != null) {
                String[] names = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descrsResId);
                String[] types = resources.getStringArray(typesResId);
                expander.dateTimeIso8601 = p.dateTimeIso8601;
                expander.lastModified = p.lastModified;
                expander.useAsDefault = p.useAsDefault;
                expander.expandedPath = p.expandedPath;
                expanded = expander.addTracks(names, titles, descriptions, types).build();
              }
            }
          }
        }
        // A cancel during the build wins over a built result.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Order: AudioService is notified, the current playlist is replaced, the broadcast is
          // sent, and only then the optional save runs, moving the status on to SAVING and SAVED
          // or ERROR_SAVING.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expanded);
            i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(i);
          }
          if (save) {
            savePlaylist(expanded, outputPath);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // With no current playlist there is nothing to expand, and playlistId is still null in
        // this error broadcast.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.action.SAVE".equals(action)) {
      // Saves whatever getCurrentPlaylist holds at this moment, which may be a loaded or an
      // expanded playlist.
      setStatus(PlaylistStatus.SAVING);
      String outputPath = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
      savePlaylist(getCurrentPlaylist(), outputPath);
    } else if ("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.action.CANCEL".equals(action)) {
      // already handled in onStartCommand
    }
  }

  /**
   * IntentService calls this on the main thread before it queues the intent, so a cancel reaches
   * the loader and expander while the worker is still busy. The CANCEL intent is still passed to
   * super and later arrives at onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // cancels a running load or expansion as soon as the cancel request arrives
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.Audio483623.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
