/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, while cancel requests arrive through
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query methods can read the latest state from any ContextWrapper
 * without a service instance. Results go out as local broadcasts whose actions are built from
 * getPrefix. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then read, so a playlist must be loaded or set before either of those jobs can succeed.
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
public class Podcast_1626919772_1880d212a1_PlaylistManager extends IntentService {

	/**
	 * Load the playlist from a file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is set to 0 here, which turns off the staleness check in loadPlaylist; an
		// intent without this extra gets the 86400000 ms (24 h) default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context, Podcast_1626919772_1880d212a1_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME,
				filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed file; in each of these
	 * cases the status field tells the caller why, except that a loader that is cancelled or fails
	 * without throwing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;
		try {
			// The loader goes into the field so that onStartCommand and onDestroy can mark it
			// CANCELLED while open or readPlaylist is running.
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// The current time is taken before opening, so the age is measured against the
				// moment the load began.
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: a timestamp 2 h old with a 24 h limit gives age 7200000, which is
					// below 86400000, so the playlist is read; a timestamp in the future gives a
					// negative age and is treated as stale.
					long age = now - playlistLoader.timestamp;

					if (maxAgeInMillisecs > 0L
							&& (age < 0L || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted status name and maps it back with valueOf; the result is UNKNOWN when
	 * nothing has been stored yet, and valueOf throws IllegalArgumentException for a stored name
	 * that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context
				.getSharedPreferences(
						PREFERENCES_NAME,
						MODE_PRIVATE);
		if (p != null && p.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(p.getString(
					STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Action strings and broadcast actions are all built from this prefix, so receivers must match
	 * on the same value.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.";
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * This field is static, so the playlist outlives each service instance and is visible to the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

	public Podcast_1626919772_1880d212a1_PlaylistManager() {
		super("Podcast_1626919772_1880d212a1_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the save and falls through to
	 * ERROR_SAVING and an error broadcast; the return after a successful save is what keeps that
	 * error path from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * The field feeds the status extras of the broadcasts, and the stored copy feeds getStatus, so
	 * both are updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(
				STATUS_KEY,
				status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(
				getPrefix()
						+ "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME,
				filename);

		localBroadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(
				PREFERENCES_NAME,
				MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}

	// Status-Broadcasts (errors)
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(
				getPrefix()
						+ "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID,
					playlistID);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// When the extra is absent, the 24 h default applies; createLoadIntent sends 0,
				// which disables the age check.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				if (filename != null && !"".equals(filename)) {
					// load first
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancel that arrives during
					// the load discards even a playlist that was read successfully.
					if (cancelRequested || playlistLoader != null
							&& playlistLoader.isCancelled() || this.playlistBuilder != null
							&& playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(
									getPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											EXTRA_FILENAME,
											filename);
							broadcast
									.putExtra(
											EXTRA_PLAYLIST_ID,
											playlist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra carries whatever status loadPlaylist left, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(
								getPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast
								.putExtra(
										EXTRA_STATUS,
										status.name());
						broadcast
								.putExtra(
										EXTRA_FILENAME,
										filename);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename never starts a load.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the last playlist that was loaded, expanded or set; without
				// one, the job ends in ERROR_EXPANDING with no playlist id.
				Playlist inPlaylist = currentPlaylist;
				if (inPlaylist != null) {
					String inPlaylistID = inPlaylist.id;
					// A resource ID left at the default 0 names no resource, so the matching
					// getStringArray call below throws Resources.NotFoundException.
					int filesResID = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					int titlesResID = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					int descrResID = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int types_resID = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);

					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this check, so with the flag set, the save is
					// attempted and then rejected by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);

					Playlist result = null;
					// This check runs before any resources are read, so a cancel that came before
					// this job stops it straight away.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder goes into the field so that a cancel can reach it
							// through cancel() while addTracks or build is running.
							playlistBuilder = new Playlist.PlaylistBuilder(inPlaylist.id,
									inPlaylist.title);

							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResID);

								String[] titles = res.getStringArray(titlesResID);
								String[] descr = res.getStringArray(descrResID);
								String[] types = res.getStringArray(types_resID);
								// The playlist metadata is copied over so that the expanded
								// playlist keeps the creator, image, annotation and info of the
								// input.
								playlistBuilder.creator = inPlaylist.creator;
								playlistBuilder.image = inPlaylist.image;
								playlistBuilder.annotation = inPlaylist.annotation;
								playlistBuilder.info = inPlaylist.info;

								result = playlistBuilder.addTracks(files, titles, descr,
										types).build();
							}
						}
					}

					// A cancelled builder takes priority over any result it may have produced.
					if (this.playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistID);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before the broadcast, and
						// currentPlaylist is replaced with it before the broadcast is sent.
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							Intent i = new Intent();
							i.setAction(
									getPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;

							i.putExtra(
									EXTRA_PLAYLIST_ID,
									result.id);

							localBroadcastManager.sendBroadcast(i);
						}

						// The save runs only after the EXPANDED broadcast, and its own broadcast
						// follows with status SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself and reports any failure; a null
				// currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Is used mainly for responding to cancellation-requests 
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, ahead of the queued jobs, so
		// it can flag the job that is running now; the cancel intent still goes to super and is
		// queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Asks the service to stop, which leads to onDestroy, where a builder that is still
			// pending or running is cancelled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Other Constants
	private static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";

	/**
	 * The SharedPreferences file and key shared by saveStatus and getStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Extra keys read from incoming intents and written into the outgoing broadcasts.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here, so callers see a busy state during both jobs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created here, before any job runs, because every branch of
		// onHandleIntent may broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one writing the file and is left alone, so that a save
		// in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isPending()
						|| this.playlistLoader.isRunning()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistBuilder != null) {
			if (playlistBuilder.isPending()
					|| playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	// The names Podcast_1626919772_1880d212a1 uses for the methods above.
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
