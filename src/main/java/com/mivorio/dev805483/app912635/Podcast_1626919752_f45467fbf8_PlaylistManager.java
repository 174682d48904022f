/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A load reads a stored playlist
 * file, with an optional age limit, and keeps the result in a static slot. An expand request
 * builds a new playlist from that slot plus four string-array resources and can then save it,
 * while a save writes the slot to a file. Status changes go through setStatus, which keeps them in
 * a volatile field and in private SharedPreferences, so static helpers can query progress from any
 * context. Cancel requests are acted on in onStartCommand on the calling thread, and they flag the
 * running loader and builder as cancelled rather than interrupting them.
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

public class Podcast_1626919752_f45467fbf8_PlaylistManager extends IntentService {
  /**
   * Request actions and broadcast actions share this prefix. The broadcast action constants are
   * private, so receivers elsewhere can build matching filters from getActionPrefix() plus the
   * suffix.
   */
  private static final String ACTION_PREFIX =
      "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.";
  /**
   * Extras use a different, shorter prefix than actions, so the two must not be mixed when intents
   * are built by hand.
   */
  private static final String EXTRA_PREFIX =
      "com.mivorio.dev805483.app912635.PlaylistManager.";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String PLAYLIST_EXPANDED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_LOADED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR_ACTION =
      ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Extra keys are shared between request intents and result broadcasts; for example,
   * FILENAME_EXTRA appears in load, save, not-loaded and error intents.
   */
  public static final String FILENAME_EXTRA =
      EXTRA_PREFIX + "extra.FILENAME";
  public static final String FILES_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String TITLES_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String SAVE_AFTER_EXPANDING_EXTRA =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Maximum age in milliseconds for a LOAD. A value of 0 or below turns off the staleness check,
   * and an absent extra means one day.
   */
  public static final String MAX_AGE_MILLISECS_EXTRA =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String PLAYLIST_ID_EXTRA =
      EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Carries PlaylistStatus.name() on error and not-loaded broadcasts; receivers can turn it back
   * into the constant with PlaylistStatus.valueOf.
   */
  public static final String STATUS_EXTRA =
      EXTRA_PREFIX + "extra.STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * These hold the loader and builder in use so that a cancel or onDestroy can reach them. Each
   * operation replaces them, and nothing clears them afterwards.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder expander;

  // Keep a reference to the current playlist
  private static Playlist loadedPlaylist;

  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check in
   * loadPlaylist, so a file of any age is read.
   */
  static Intent loadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Podcast_1626919752_f45467fbf8_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * Returns null when the header read is cancelled or fails, when the file is stale, or on an I/O
   * error. Each of these null paths records its reason in the status, except a cancelled or failed
   * header, which leaves the caller's status in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      // This local variable shadows the field. The catch blocks fill it and setStatus below stores
      // it; that call is reached only after an exception, because the try block always returns.
      PlaylistStatus status;
      try {
        // Captured before the header read, so the age is measured against the moment the request
        // started.
        long now = System.currentTimeMillis();
        playlistFile.readHeader(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          // Example: with maxAgeMillisecs 86,400,000 and a timestamp two days old, agemillisecs is
          // 172,800,000, so the file is STALE. A timestamp later than now gives a negative age and
          // is also treated as stale.
          long agemillisecs = now - playlistFile.timestamp;
          if (maxAgeMillisecs > 0
              && (agemillisecs < 0 || agemillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The full playlist is read only after the header passes the age check, and AudioService
          // is told about it only on success.
          playlist = playlistFile.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(status);
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the field, so static callers without a service instance
   * see the last value any instance stored. It returns UNKNOWN when nothing has been stored. A
   * stored name that matches no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This file name must match the one in saveStatus, or status reads and writes would go to
    // different files.
    SharedPreferences settings = context.getSharedPreferences(
        "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager",
        Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String statusStr = settings.getString("STATUS",
          PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the current playlist.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    // Replaces the process-wide playlist that EXPAND builds from and SAVE writes; LOAD and a
    // successful EXPAND also overwrite it.
    Podcast_1626919752_f45467fbf8_PlaylistManager.loadedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
   * broadcast instead of being written. Otherwise the status moves through SAVING and then to
   * SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Save playlist to storage
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile != null) {
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * broadcastError reads the field to fill STATUS_EXTRA, so setStatus must run before any error
   * broadcast.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(
        "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager",
        Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * A null filename or playlistId is left out of the intent, so receivers find that extra absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These three checks read the persisted status through getStatus, so they work from any
   * ContextWrapper without a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING);
  }

  public Podcast_1626919752_f45467fbf8_PlaylistManager() {
    // The name is given to the worker thread that IntentService creates.
    super("Podcast_1626919752_f45467fbf8_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set here, because every broadcast helper uses it and the first intent can only be
    // handled after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is under way, the loader's state is left untouched so the write is not marked
    // cancelled. Load and expand work is flagged as cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null
          && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_EXPAND.equals(action)) {
      // The status becomes EXPANDING before any check, so isExpanding reports true even for a
      // request that then fails.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = loadedPlaylist;
      Playlist expanded = null;

      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else {
        // Each of these ids must name a string-array resource. An absent extra yields 0, and
        // getStringArray(0) throws Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        final int descriptionsResId =
            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        final int trackTypesResId =
            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Saving needs both the flag and a non-empty filename. A null filename still passes this
        // test, and savePlaylist then rejects it as ERROR_SAVING.
        final boolean save = !"".equals(filename)
            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        // Taken before the build so that the cancel and error broadcasts below carry the source
        // playlist's id.
        final String playlistId = playlist.id;

        // Checks the flag set by onStartCommand before doing the resource reads and the build.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
              String[] fileArray = resources.getStringArray(filesResId);
              String[] titleArray = resources.getStringArray(titlesResId);
              String[] descriptionArray = resources.getStringArray(descriptionsResId);
              String[] trackTypeArray = resources.getStringArray(trackTypesResId);
              // The header fields are copied from the source playlist first; then the tracks from
              // the four arrays are added, and build() produces the expanded playlist.
              Playlist.PlaylistBuilder builder = expander;
              builder.author = playlist.author;
              builder.imageUrl = playlist.imageUrl;
              builder.description = playlist.description;
              builder.link = playlist.link;
              expanded = builder.addTracks(fileArray, titleArray,
                  descriptionArray, trackTypeArray).build();
            }
          }
        }

        // Checked after the build, so a cancel that arrived during addTracks or build is reported
        // as CANCELLED_EXPANDING even if a playlist was produced.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          playlist = expanded;

          // Broadcast the expanded playlist
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static slot is updated before the broadcast so that receivers calling
            // getLoadedPlaylist get the expanded playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Save to storage if required
          if (save) {
            // Runs after the broadcast, so the persisted status moves on from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }
    else if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;
      final String filename = intent.getStringExtra(FILENAME_EXTRA);
      // The default limit used when the extra is absent is 1000 * 60 * 60 * 24 = 86,400,000 ms,
      // which is one day; loadIntent passes 0 instead.
      final long defaultMaxAgeMillisecs = 1000 * 60 * 60 * 24;
      final long maxAgeMillisecs =
          intent.getLongExtra(
              MAX_AGE_MILLISECS_EXTRA, defaultMaxAgeMillisecs);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else {
        // Load playlist from storage
        playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation takes precedence over a result: a playlist that was read is neither stored
        // nor broadcast and is reported as CANCELLED_LOADING.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist == null) {
          // Broadcast loading the playlist failed
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
          // LOADING when the header read failed without an exception.
          broadcastIntent.putExtra(STATUS_EXTRA, status.name());
          broadcastIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (playlist != null) {
          // Broadcast the playlist
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          broadcastIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      // If no playlist has been loaded, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(FILENAME_EXTRA);
      savePlaylist(loadedPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Handled in onStartCommand()
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while earlier
   * work is still running on the worker thread. The super call still queues the intent, and
   * onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onHandleIntent reads this flag, and nothing resets it, so any later EXPAND or LOAD
        // request handled by this instance also reports cancellation.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Doesn't interrupt the running work, only flags it as cancelled
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
