/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file through Playlist.PlaylistLoader. EXPAND rebuilds the shared playlist with tracks
 * from four string-array resources, and SAVE writes the shared playlist to a file. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so other components can
 * poll it through readStatus and its helpers without a reference to the service. Results go out as
 * local broadcasts, and a loaded or expanded playlist is stored in the static sharedPlaylist
 * before its broadcast is sent.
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

public class Audio483732_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.";
	
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Drops the trailing dot of PACKAGE_PREFIX, giving "...Audio483732.PlaylistManager" as the
	 * preferences file that saveStatus writes and readStatus reads.
	 */
	private static final String SHARED_PREFERENCES_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
	private static final String SAVED_STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread by setStatus and read from onDestroy; volatile so the main
	 * thread sees the latest step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent in onStartCommand, then checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so getSharedPlaylist works without the service instance; EXPAND and SAVE use whatever
	 * it holds when their intent runs.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created on the worker thread but cancelled from the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio483732_PlaylistManager() {
		super("Audio483732_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent musicFileIntent = new Intent(ACTION_LOAD, null, context, Audio483732_PlaylistManager.class);
		musicFileIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age
		// is accepted.
		musicFileIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return musicFileIntent;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was saved; a stored string must match a PlaylistStatus constant
	 * name exactly, as valueOf requires.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SAVED_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio483732_PlaylistManager.sharedPlaylist = playlist;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the persisted status is updated before any
				// broadcast that follows setStatus.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_STATUS_KEY, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, a pending or running loader is marked cancelled; a pending
		// or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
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
				// Without the extra the limit falls back to 86400000 ms; buildLoadIntent always
				// puts 0, which disables the check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist thisPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation wins over any result, so a playlist read before CANCEL arrived
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (thisPlaylist != null) {
						broadcastSharedPlaylistLoaded(thisPlaylist, filename);
					} else {
						// The status loadPlaylist left behind, such as STALE or NOT_FOUND, travels
						// in EXTRA_STATUS.
						broadcastSharedPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With no shared playlist, every branch below falls through to ERROR_EXPANDING
				// with a null playlist id.
				final Playlist playlist = sharedPlaylist;
				String playlistId = null;

				Playlist expandedPlaylist = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				String filename = null;
				boolean saveAfterExpanding = false;

				if (playlist != null) {
					playlistId = playlist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; if the save flag is set, savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				}

				if (playlist != null && cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder keeps the original id and title and copies category, cover,
						// site and playlistHtml, so only the track list comes from the four
						// resource arrays passed to addTracks.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.category = playlist.category;
							expander.cover = playlist.cover;
							expander.site = playlist.site;
							expander.playlistHtml = playlist.playlistHtml;
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// The expander's cancel state is checked before success, so a playlist built after
				// a cancel is discarded rather than published.
				if (playlist != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService learns of the playlist before broadcast receivers do, and a
					// requested save runs only after both.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastSharedPlaylistExpanded(expandedPlaylist);

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If no playlist was loaded or expanded yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or an empty or null filename ends at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the shared field, so a CANCEL in onStartCommand can reach this writer; onDestroy
		// leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {			
			return;
		}

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
	 * the file is fresh enough; otherwise returns null with the reason left in status (STALE,
	 * NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel or failure).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist thisPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();

				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a start of 10,000 and a timestamp of 4,000 give an age of 6,000,
					// which is STALE with a limit of 5,000; a negative age, meaning a timestamp
					// after the start, is STALE too.
					final long thisPlaylistAge = start - loader.timestamp;

					if (maxAgeMilliseconds > 0
							&& (thisPlaylistAge < 0 || thisPlaylistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					thisPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(thisPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thisPlaylist;
	}

	private void broadcastSharedPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending, so a receiver that calls getSharedPlaylist gets this playlist;
			// the expanded broadcast does the same.
			sharedPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSharedPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSharedPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn from the status name which step failed or was cancelled; filename and
		// playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the calling thread before the intent is queued, so CANCEL takes effect while
			// onHandleIntent is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled  = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent still reaches the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio483732 uses for the methods above.
	public static String getActionPrefix() { return getPackagePrefix(); }
	static Intent getLoadIntent(Context context, String filename) { return buildLoadIntent(context, filename); }
}
