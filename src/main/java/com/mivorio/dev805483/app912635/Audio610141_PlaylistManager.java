/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome through local broadcasts that carry the filename,
 * playlist id or status name. A playlist that loads or expands successfully is kept in a static
 * field shared with the rest of the app and is also handed to AudioService. Every status change is
 * written to private shared preferences under "STATUS", so other components can check progress
 * through the static helpers at the bottom. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags and cancels the active loader or builder; the worker checks them
 * once its step finishes. An expand request works on the current playlist, so a load must have
 * succeeded first.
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

public class Audio610141_PlaylistManager extends IntentService {

	/**
	 * Set after a successful load or expand, and read as the source for expand and save;
	 * setCurrentPlaylist lets other code replace it directly.
	 */
	private static Playlist currentPlaylist;
	private static String actionPrefix = "com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions, one without the "Audio610141." segment,
	 * so an extra name never equals an action name.
	 */
	private static String extraPrefix = "com.mivorio.dev805483.app912635.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the last status; saveStatus writes it and getStatus
	 * reads it.
	 */
	private static final String prefsName = "com.mivorio.dev805483.app912635.Audio610141.PlaylistManager";

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio610141_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the freshness test in loadPlaylist (maxAgeMilliSecs <= 0 passes),
	 * so a stored copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Audio610141_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMilliSecs, 0L);
		return intent;
	}

	// Accessible from other code within the application
	static final String actionLoad = actionPrefix + "action.LOAD";
	static final String actionExpand = actionPrefix + "action.EXPAND";
	static final String actionSave = actionPrefix + "action.SAVE";
	static final String actionCancel = actionPrefix + "action.CANCEL";

	public static final String extraFilename = extraPrefix + "extra.FILENAME";
	public static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
	public static final String extraMaxAgeMilliSecs = extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
	public static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";
	public static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String extraStatus = extraPrefix + "extra.STATUS";

	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Cancellation info fields must be volatile as they could be accessed via calls on another thread
	private volatile boolean cancelled;

	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the object the worker is using.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String broadcastPrefix = actionPrefix + "broadcast.";
	static final String broadcastActionPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
	static final String broadcastActionPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
	static final String broadcastActionPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";

	static final String broadcastActionPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";

	public static final String broadcastError = broadcastPrefix + "ERROR";

	public Audio610141_PlaylistManager() {
		super("Audio610141_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, because savePlaylist then keeps its saver
	 * in the same field. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Try to cancel the track list loader
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Try to cancel the playlist expander
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(extraFilename);
				// Without the extra the limit is 86400000 ms, i.e. 24 hours, so a copy stored 25
				// hours ago is reported STALE; createLoadIntent passes 0 to accept any age.
				long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel from any source discards the result: the service flag, the loader's
					// state or the expander's cancellation. The failure is then broadcast as
					// CANCELLED_LOADING with the filename.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						// Loaded via service - set currentPlaylist
						if (playlist != null) {
							// Loading was successful - notify listeners
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(broadcastActionPlaylistLoaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load,
								// so a failed load keeps the previous playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(extraFilename, filename);
								broadcastIntent.putExtra(extraPlaylistId, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Failed
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastActionPlaylistNotLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE for an
							// old copy or NOT_FOUND for a missing file.
							broadcastIntent.putExtra(extraStatus, status.name());
							broadcastIntent.putExtra(extraFilename, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// All later reads use this snapshot, so a concurrent setCurrentPlaylist cannot
				// change the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Callers must supply all four ids; an absent extra yields 0, which is not a
					// valid resource id, and getStringArray then throws.
					final int filesResId = intent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					final String filename = intent.getStringExtra(extraFilename);
					// An empty filename disables saving; a null filename passes this test and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

					Playlist finalPlaylist;
					// A cancel that arrived before expansion started reports CANCELLED_EXPANDING
					// with the source id and returns without building.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						finalPlaylist = null;
						return;
					} else if ((sourcePlaylist != null)) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the tracks are added so that a cancel
							// from the main thread can reach it while addTracks and build run.
							// Metadata is copied from the source; the tracks come from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.link = sourcePlaylist.link;
								finalPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								finalPlaylist = null;
							}
						} else {
							finalPlaylist = null;
						}
					} else {
						finalPlaylist = null;
					}
					// Cancellation is checked after building and wins over a non-null result, so a
					// cancelled expansion never replaces currentPlaylist or reaches the player.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Failed from cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (finalPlaylist != null) {
							// Expansion was successful - notify listeners
							setStatus(PlaylistStatus.EXPANDED);

							// Send the playlist to the player
							AudioService.onPlaylistExpanded(finalPlaylist);

							if (finalPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(broadcastActionPlaylistExpanded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast, so listeners that read
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = finalPlaylist;
								broadcastIntent.putExtra(extraPlaylistId, finalPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING on
							// this same thread.
							if (saveAfterExpanding) {
								// Local save so no need for an intent but it must run on the background thread
								savePlaylist(finalPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(extraFilename);
				// With no current playlist or an empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (actionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	// Runs on the foreground thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every intent passes through here before it is queued, so a cancel acts at once instead
		// of waiting behind queued work. It is still passed to super and later reaches
		// onHandleIntent, which ignores it. The cancelled flag is never reset, so any load or
		// expand this instance still handles is reported as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The time is read before loading, so load time does not count toward age. Example: stored
	 * 1,800,000 ms ago with the default limit of 86,400,000 gives FRESH. A negative age, from a
	 * timestamp later than now, counts as STALE. Returns null unless FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Don't report cancellation or thread interruption as an error
				if (!playlistLoader.isCancelled() && !playlistLoader.isInterrupted()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Send the playlist to the player
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Save the playlist then set the status and send the broadcast messages.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Can't cancel while saving
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field for the saver; this is why onDestroy skips cancelling the
			// loader while SAVING. Success returns early; every other path ends in ERROR_SAVING
			// and an error broadcast.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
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
	 * Updates both the in-memory field and the persisted copy, so getStatus in other components
	 * sees each change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastActionPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraFilename, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the value is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first. The filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers reflect the last persisted status, not whether the service is currently
	 * running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
