/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is also written to private
 * SharedPreferences, so other components can poll progress through the static getStatus helpers
 * without binding. The static playlist is the shared hand-off point: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it, so one of them or setPlaylist must run first. CANCEL is acted on in
 * onStartCommand on the main thread, which sets the volatile fields that the worker checks between
 * steps.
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

public class Podcast_1626919764_e1c9921cc0_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";

  private static final String SHARED_PREFS_FILE = "com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager";
  private static final String SHARED_PREFS_STATUS = "STATUS";

  /**
   * Last playlist loaded, expanded or set from outside; null until one of those happens.
   */
  private static Playlist playlist;
  /**
   * Mirrors the persisted status so broadcasts and onDestroy can read it without touching
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Podcast_1626919764_e1c9921cc0_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist found on disk
    // counts as fresh however old it is.
    intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  static void setPlaylist(Playlist playlist) {
    Podcast_1626919764_e1c9921cc0_PlaylistManager.playlist = playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
    if (sp != null && sp.contains(SHARED_PREFS_STATUS)) {
      // The stored name must match a PlaylistStatus constant, or valueOf throws
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus st = getStatus(context);
    return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus st = getStatus(context);
    return st == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus st = getStatus(context);
    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
  }

  public Podcast_1626919764_e1c9921cc0_PlaylistManager() {
    super("Podcast_1626919764_e1c9921cc0_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop the playlist loader, but not while it is saving a
    // newly expanded playlist.
    if (status != PlaylistStatus.SAVING && playlistStore != null
        && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Stop the playlist expander
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
      // With no extra, the limit defaults to 24 hours, 86,400,000 ms.
      final long maxAgeMillis = intent.getLongExtra(
          EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
          24 * 60 * 60 * 1000L);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // A cancel from any of the three sources overrides whatever status loadPlaylist set, FRESH
      // included.
      if (cancelled
          || (playlistStore != null && playlistStore.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        broadcastPlaylistLoaded(filename, playlist);
      } else {
        broadcastPlaylistNotLoaded(filename);
      }
    } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist loadedPlaylist = playlist;
      Playlist expandedPlaylist = null;
      String loadedPlaylistId = null;

      if (loadedPlaylist != null) {
        loadedPlaylistId = loadedPlaylist.id;

        // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an id
        // that does not exist, so callers must supply all four.
        int filePatternsResId = intent.getIntExtra(
            EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
        int titlePatternsResId = intent.getIntExtra(
            EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
        int descriptionPatternsResId = intent.getIntExtra(
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypePatternsResId = intent.getIntExtra(
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra(
            EXTRA_PREFIX + "extra.FILENAME");
        // A missing filename passes this test, so SAVE_AFTER_EXPANDING with no filename leads
        // savePlaylist to report ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename);
        saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.id);
          return;
        } else if (loadedPlaylist != null) {
          expandedPlaylist = expandPlaylist(loadedPlaylist,
              filePatternsResId,
              titlePatternsResId,
              descriptionPatternsResId,
              trackTypePatternsResId);
        }
        // The expander may have been cancelled from onStartCommand while build was running.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylistId);
          return;
        }

        if (expandedPlaylist != null) {
          // EXPANDED is set and broadcast before saving starts; savePlaylist then moves the status
          // on to SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          broadcastPlaylistExpanded(loadedPlaylist, expandedPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, loadedPlaylistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
      // Saves the shared static playlist; if nothing has been loaded or set yet, savePlaylist
      // reports ERROR_SAVING.
      savePlaylist(playlist, filename);
    } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, not after queued work, so a cancel
    // can reach a load or expand that is already in progress.
    if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent still goes to the queue, where onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so the new status is on disk before the next step runs.
    saveStatus(SHARED_PREFS_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    this.playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) {
      return null;
    }

    try {
      // The time is taken before loading, so the age is measured from when the load started.
      long now = System.currentTimeMillis();
      playlistStore.load(this, filename);

      // Example: with the default limit, a timestamp 25 hours old gives 90,000,000 ms, which is
      // over 86,400,000, so the result is STALE and null. A timestamp in the future gives a
      // negative age and is also stale.
      long playlistAge = now - playlistStore.timestamp;
      if (playlistStore.isCancelled() || playlistStore.isFailed()) {
        // Leaves the status at LOADING, and the caller then checks for a cancel.
        return null;
      } else if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist = playlistStore.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // Only a fresh playlist is passed on to AudioService.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private Playlist expandPlaylist(Playlist loadedPlaylist, int filePatternsResId, int titlePatternsResId, int descriptionPatternsResId, int trackTypePatternsResId) {
    Resources resources = getResources();
    if (resources == null) {
      return null;
    }

    // The builder is stored in the field so onStartCommand and onDestroy can cancel it while build
    // runs.
    this.playlistExpander = new Playlist.PlaylistBuilder(
        loadedPlaylist.id,
        loadedPlaylist.title);

    if (playlistExpander != null) {
      String[] filePatterns =
          resources.getStringArray(filePatternsResId);
      String[] titlePatterns =
          resources.getStringArray(titlePatternsResId);
      String[] descriptionPatterns =
          resources.getStringArray(descriptionPatternsResId);
      String[] trackTypePatterns =
          resources.getStringArray(trackTypePatternsResId);

      // Metadata is copied from the loaded playlist; only the track list comes from the four
      // pattern arrays.
      playlistExpander.description = loadedPlaylist.description;
      playlistExpander.author = loadedPlaylist.author;
      playlistExpander.imageUrl = loadedPlaylist.imageUrl;
      playlistExpander.link = loadedPlaylist.link;

      return playlistExpander.setPatterns(
          filePatterns,
          titlePatterns,
          descriptionPatterns,
          trackTypePatterns).build();
    }
    return null;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
        || filename == null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistStore with a saving loader is why onDestroy checks for SAVING before it
    // cancels the loader.
    this.playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore == null) {
      return;
    }

    try {
      playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static field is set before sending, so receivers that call getPlaylist get this
      // playlist.
      Podcast_1626919764_e1c9921cc0_PlaylistManager.playlist = playlist;
      intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
      intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status lets receivers tell apart errors, cancels and other outcomes that arrive
    // under the same action.
    intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist loadedPlaylist, Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      // AudioService receives the expanded playlist.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Expanded tracks replace the loaded playlist as the shared one, after AudioService has been
      // given them.
      Podcast_1626919764_e1c9921cc0_PlaylistManager.playlist = expandedPlaylist;
      intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
}
