/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through local broadcasts. A load reads a file through a PlaylistLoader and rejects it when it is
 * older than a maximum age; a successful load becomes the static current playlist shared by all
 * callers. Expand builds a fuller playlist from the current one plus four string-array resources,
 * and can then save it. Save writes the current playlist to a file. Each step records its state in
 * a volatile field and in shared preferences, and a cancel intent is handled on arrival by
 * flagging the running loader or builder.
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

public class Audio483648_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set only by the loaded and expanded
	 * broadcasts below and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the loader of the latest load or save, as the next field holds the builder of the
	 * latest expand. These fields and the flags below are volatile because onStartCommand touches
	 * them on the main thread while onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;

	public Audio483648_PlaylistManager() {
		super("Audio483648_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still saving is left alone so the write can finish, while a loader of a
		// load and any busy builder are marked cancelled.
		if(!(status == PlaylistStatus.SAVING) && storage != null){
			if(storage.isRunning() || storage.isPending()){
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null){
			if(expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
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
				// Intents without this extra use the one-day default; createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				// A missing or empty name fails at once, with ERROR_LOADING sent as the status.
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				}
				else{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, because a cancel intent can
					// arrive while it runs; a cancelled load is reported as an error even if a
					// playlist was read.
					if(cancelled || (storage !=null && storage.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
					}
					else if(playlist != null){
						broadcastPlaylistLoaded(playlist, filename);
					}
					else{
						// A null playlist here means stale, not found or failed, and the receiver
						// tells which from EXTRA_STATUS.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever the static current playlist holds, so a load or
                // setCurrentPlaylist must come first.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each resource id defaults to 0 when its extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// An empty filename skips saving; a missing one passes this test and then ends in
				// ERROR_SAVING inside savePlaylist.
				boolean saveExpanded = !"".equals(intent.getStringExtra(EXTRA_FILENAME))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field so a cancel intent can reach it while
						// addTracks runs.
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
								unexpandedPlaylist.name);

						if (expander != null) {
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descrsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							// The metadata carries over from the unexpanded playlist; only the
							// tracks come from the resource arrays.
							builder.description = unexpandedPlaylist.description;
							builder.imageUrl = unexpandedPlaylist.imageUrl;
							builder.author = unexpandedPlaylist.author;
							builder.link = unexpandedPlaylist.link;
							expandedPlaylist = builder.addTracks(fileNames, titles, descrs, trackTypes).build();
						}
					}
				}

				// Cancellation wins over a built result, so a playlist finished after a cancel is
				// dropped.
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before the broadcast replaces
					// currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveExpanded) {
						// Saving follows the broadcast, so receivers get the expanded playlist
						// before it is written, and a save failure is reported by its own error
						// broadcast.
						savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or a missing or empty name
				// gives ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is caught here, on the main thread, because onHandleIntent would reach it only
		// after the running job; the flag and the loader or builder state stop that job.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(storage != null){
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}

			stopSelf(); // Stop immediately
		}
		// The cancel intent is still passed to super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if(storage != null){
			try {
				// start is taken before reading, so the age is measured from this load's start to
				// the file's stored timestamp.
				final long start = System.currentTimeMillis();
				storage.load(this, fileName);

				if(!storage.isCancelled() && !storage.hasFailed()){
					final long age = start - storage.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before start give
					// age 90,000,000, so the file is STALE and null is returned. A negative age,
					// from a timestamp after start, is stale too, and a maxAge of 0 or less skips
					// the check.
					if(maxAge > 0 && (age < 0 || age > maxAge)){
						setStatus(PlaylistStatus.STALE);
					}
					else{
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before broadcastPlaylistLoaded
						// makes it the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}catch(FileNotFoundException e){
				// A missing file gets its own status, distinct from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName){

		// A null playlist, a bad name or an IOException all fall through to the error broadcast
		// below.
		if(playlist != null && (fileName != null && !"".equals(fileName))){
			setStatus(PlaylistStatus.SAVING);
			// Replaces the storage field, so onDestroy sees a loader tied to a save while status
			// is SAVING and does not cancel it.
			storage = new Playlist.PlaylistLoader(playlist);

			if(storage == null) {
				return;
			}
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}catch(IOException x){
				x.printStackTrace();
			}
		}

		// if we get this far we've failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also written to preferences, so getStatus works from any context, even after this
		// service is gone.
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				spe.commit();
			}
		}
	}

	private void broadcastError(String fileName) {
		broadcastError(fileName, null);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller set just before, so receivers can tell a cancel from a
		// failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast goes out, so receivers calling
			// getCurrentPlaylist get the new one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.ERROR";

	/**
	 * Default max age, used when the intent has no max age extra
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 24L * 60L * 60L * 1000L;

	public static String getActionPrefix(){
		// The action and broadcast names above all start with the preferences name followed by a
		// dot.
		return PREFS_NAME + ".";
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483648_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			// Without a stored status the result stays UNKNOWN.
			if (sp.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	// The names Audio483648 uses for the methods above.
	static Playlist getLoadedPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
	/**
	 * isSaving is also true while expanding, since it forwards to isSavingOrExpanding.
	 */
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPendingPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
