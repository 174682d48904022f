/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. Loading and saving go through a
 * Playlist.PlaylistLoader. Expanding builds a new Playlist with a Playlist.PlaylistBuilder from
 * four string-array resources plus the current playlist's metadata. Each setStatus call also
 * writes the status to private SharedPreferences, so static helpers such as getStatus can report
 * progress to other components. The static currentPlaylist must be set before an expand or a save,
 * and each successful load or expand replaces it. Cancel intents are intercepted in onStartCommand
 * on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio483650_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives service instances. Expand reads it as the source and save writes it
	 * out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them and flag them cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last status set. Broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request. The load and expand branches check it to report a cancelled
	 * outcome.
	 */
	private volatile boolean cancelled;

	private final static String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";

	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private final static String PREF_STATUS = "STATUS";

	public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without that extra
	 * falls back to a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio483650_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Audio483650_PlaylistManager() {
		super("Audio483650_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
	 * or failed. In those last two cases the status stays LOADING. The time is read before load,
	 * so slow reading does not count toward age. Example: with maxAgeMillis 86,400,000 and a file
	 * timestamp 90,000,000 ms before now, the age exceeds the limit and the result is STALE. A
	 * negative age, from a timestamp later than now, is treated as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				Playlist result = null;
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = now - fileLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// playlist expired, set status and return null
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// On success the playlist is handed to AudioService before the caller
					// broadcasts it.
					result = fileLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch (FileNotFoundException notfountException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * The preferences name is ACTION_PREFIX without its trailing dot, matching saveStatus. Both
	 * must use the same name. valueOf throws IllegalArgumentException if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while status is SAVING. The builder is cancelled whenever it
		// is still running or pending.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 * Cancel requests are handled in {@link #onStartCommand}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, one day.
				final long ageMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, ageMillis);
					// Cancellation is checked before the result, so a cancelled load always
					// reports CANCELLED_LOADING through an error broadcast.
					if (cancelled || fileLoader != null && fileLoader.isCancelled() || builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(result);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String sourceId = sourcePlaylist.id;
					// A missing ID defaults to 0. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlistResult = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel request or onDestroy can reach the
							// running builder. Metadata comes from the source playlist and the
							// tracks come from the four arrays.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (builder != null) {
								String[] fnames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder playlistBuilder = builder;
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
								playlistBuilder.author = sourcePlaylist.author;
								playlistBuilder.copyright = sourcePlaylist.copyright;
								playlistResult = playlistBuilder
										.addTracks(fnames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Builder cancellation is checked first, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlistResult != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						AudioService.onPlaylistExpanded(playlistResult);
						if (playlistResult != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers read the expanded playlist.
							setCurrentPlaylist(playlistResult);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the broadcast. Status moves on from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistResult, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * The new loader wrapping the playlist replaces fileLoader, so cancel and onDestroy now target
	 * this save. Success returns early. Rejected input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static void setCurrentPlaylist(Playlist result) {
		currentPlaylist = result;
	}

	/**
	 * The field is updated before persisting, so a broadcast sent right after carries the new
	 * status name.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Same preferences name as getStatus, so the two stay in step.
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously and blocks the worker thread. After setStatus
				// returns, getStatus already sees the new value.
				ed.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. A cancel can therefore flag the
		// loader and builder right away, instead of waiting behind the intent now being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and reach the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status name is always included. The filename and playlist id are added only when
	 * non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String sourceId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourceId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
