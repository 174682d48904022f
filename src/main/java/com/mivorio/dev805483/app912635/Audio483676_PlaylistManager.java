/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves playlists to a file, reporting each outcome through local broadcasts. Work runs in
 * onHandleIntent on the IntentService worker thread, one intent at a time. A cancel intent is
 * handled earlier, in onStartCommand, which sets a flag and cancels the running loader or builder.
 * The loaded or expanded playlist is kept in a static field that expand and save work from, so a
 * load or setCurrentPlaylist must come first. Progress is kept as a PlaylistStatus both in a field
 * and in SharedPreferences, so static checks can read it from any ContextWrapper.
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

public  class Audio483676_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names. The EXTRA_ keys below are built from their own
	 * literal, not from this method.
	 */
	public static String getPackagePrefix(){
		return "com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.";
	}

	/**
	 * Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE read and that a successful
	 * load or expand overwrites.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

  // Actions handled by this service
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/**
	 * SharedPreferences file where setStatus stores the status under the key "STATUS" and
	 * getStatus reads it back.
	 */
	private static final String PREFS = "com.mivorio.dev805483.app912635.Audio483676.PlaylistManager";
	private static Playlist currentPlaylist = null;

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a cancel intent and never reset, so after one cancel every later load or expand
	 * on this instance ends as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of 0 means no age limit in loadPlaylist, so this intent accepts a stored file of any
   * age instead of the one-day default used when the extra is missing.
   */
  static Intent buildLoadIntent(Context context, String filename){
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio483676_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audio483676_PlaylistManager() {
      super("Audio483676_PlaylistManager");
  }

  /**
   * Returns the parsed playlist only when the loader finishes without cancelling or failing and
   * the file is recent enough. Age is now minus the loader's loadedAt, and any limit of 0 or less
   * turns the check off. For example, with a limit of 86,400,000 ms and an age of 90,000,000 ms
   * the result is STALE and null is returned. On success the status becomes FRESH and AudioService
   * is told before the caller makes its own cancel check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
	  Playlist playlist = null;
	  playlistLoader = new Playlist.PlaylistLoader();
	  if (playlistLoader != null) {
		  try {
			  long now = System.currentTimeMillis();
			  playlistLoader.load(this, filename);
			  if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				  long ageMilliseconds = now - playlistLoader.loadedAt;
				  if (maxAgeMilisecs <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilisecs)) {
					  playlist = playlistLoader.parse(this);
					  setStatus(PlaylistStatus.FRESH);
					  AudioService.onPlaylistLoaded(playlist);
				  } else {
					  setStatus(PlaylistStatus.STALE);
				  }
			  }
		  } catch (FileNotFoundException e) {
			  // FileNotFoundException must be caught before IOException because it is a subclass,
			  // which keeps NOT_FOUND apart from ERROR_LOADING.
			  setStatus(PlaylistStatus.NOT_FOUND);
		  } catch (IOException e) {
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  }
	  return playlist;
  }

  /**
   * A null playlist, or a filename that is null or empty, skips the save and ends in ERROR_SAVING
   * with an error broadcast. The same happens on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
	  if (playlist != null && filename != null && !"".equals(filename)) {
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	  }
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
  }

  /**
   * The current status name tells receivers why the work failed. The filename and playlist id are
   * added only when they are known.
   */
  private void broadcastError(String filename, String playlistId){
	  Intent i = new Intent();
	  i.setAction(BROADCAST_ERROR);
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null){
		  i.putExtra(EXTRA_FILENAME, filename);
	  }
	  if (playlistId != null){
		  i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }
	  localBroadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filename){
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(i);
  }

    @Override
    public void onCreate() {
      super.onCreate();
      // Both broadcast helpers and onHandleIntent use this manager, so it has to be set before any
      // intent is handled.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING){
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())){
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){
			playlistExpander.cancelRequest();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// The check comes after loading, so a playlist that was already parsed, and
				// already passed to AudioService, is still dropped and reported as
				// CANCELLED_LOADING.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

                if (playlist != null) {
					if (playlist != null){
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						localBroadcastManager.sendBroadcast(i);
					}
                } else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist. Without one the result is ERROR_EXPANDING
				// with no playlist id.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null){
					String playlistId = basePlaylist.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets this be true when the flag is set. savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// Checked before the builder exists, so a cancel that arrives in time skips
					// the resource reads entirely.
					if (cancelRequested){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.playlistId);
						return;
					}else if (basePlaylist != null){
						Resources res = getResources();
						if (res != null){
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.playlistId,
									basePlaylist.group);
							if (playlistExpander != null){
								// The four arrays go to setTracks in this order. Title, author,
								// icon and extras are copied from the base playlist so the result
								// keeps its metadata.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.title = basePlaylist.title;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.icon = basePlaylist.icon;
								playlistExpander.extras = basePlaylist.extras;
								expanded = playlistExpander.setTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel that reached the builder during the build discards the result, even
					// though it may be non-null.
					if (playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null){
						// Order of steps: AudioService gets the playlist first, then the static
						// field and the broadcast are updated, and then the optional save sends
						// its own SAVED or error broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null){
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
							localBroadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
        }
    }

	/**
	 * The cancel is caught here, before super queues the intent, so it stops the running work
	 * instead of waiting behind it. The queued cancel intent then does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancelRequest();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the worker moves on to
	 * the next step.
	 */
	private void putStatus(String name, PlaylistStatus value){
		SharedPreferences sharedPref = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}

	}

	/**
	 * The field supplies the status for broadcasts, and the stored copy serves the static checks
	 * below.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Only putStatus writes this key, and it
	 * always writes an enum name, so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	// The names Audio483676 uses for the methods above.
	static Intent createLoadIntent(Context context, String filename) { return buildLoadIntent(context, filename); }
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getPackagePrefix(); }
	/**
	 * isBusy gives the saving-or-expanding check and isInitialized gives the loading-or-expanding
	 * check.
	 */
	static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
	static boolean isInitialized(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
