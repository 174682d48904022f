/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each status change in private shared preferences, and reports outcomes through local
 * broadcasts. onStartCommand handles cancel requests on the main thread. It flags the loader or
 * expander that is running before the queued cancel intent reaches onHandleIntent. A load or an
 * expand stores its result in a static current-playlist field, and expand and save read from that
 * field. The static status helpers let other components poll the last stored status without
 * holding a service instance.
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

public class Audio610118_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the latest status under PREF_STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev805483.app912635.Audio610118.PlaylistManager";

	/**
	 * Volatile because onDestroy runs on the main thread and reads it while the worker thread may
	 * be updating it.
	 */
	private volatile PlaylistStatus mStatus;
	/**
	 * Written by onStartCommand on the main thread and read by the worker; once set, nothing here
	 * clears it for this instance.
	 */
	private volatile boolean mCancelled;
	/**
	 * Volatile so the main-thread cancel path sees the loader instance the worker thread most
	 * recently created.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Static so the playlist outlives a single service instance; load and expand replace it, while
	 * expand and save read it.
	 */
	private static Playlist mPlaylist;
	private LocalBroadcastManager mBroadcastManager;

	public Audio610118_PlaylistManager() {
		super("Audio610118_PlaylistManager");

		mStatus = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio610118_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is cancelled only when no save is running, so a save in progress can finish;
		// the expander is cancelled in every status.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
			// Don't cancel if in the middle of saving
			mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		// Get action
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// Set status
			setStatus(PlaylistStatus.LOADING);

			// Get filename from intent
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked before the null check, so a cancelled load reports
			// CANCELLED_LOADING whatever status loadPlaylist had set.
			if (mCancelled ||
					(mLoader != null && mLoader.isCancelled())
					|| (mExpander != null && mExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist has usually set NOT_FOUND, STALE or ERROR_LOADING by this point, and
			// the not-loaded broadcast carries that status.
			if (playlist == null) {
				// Broadcast error
				sendPlaylistNotLoadedBroadcast(filename);
				return;
			}

			if (playlist != null) {
				// Broadcast fact that playlist has been loaded
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The field is set before the broadcast goes out, so a receiver that calls
				// getCurrentPlaylist gets the new playlist.
				mPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				mBroadcastManager.sendBroadcast(broadcast);
			}

		}
		else if (ACTION_EXPAND.equals(action)) {

			// Set status
			setStatus(PlaylistStatus.EXPANDING);

			// Get the playlist
			Playlist playlist = getCurrentPlaylist();

			if (playlist == null) {
				// Broadcast error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;

			// Get resource IDs from intent
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveAfterExtra = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the boolean extra and a filename other than empty; a null filename
			// passes this test, and savePlaylist then sets ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveAfterExtra) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;

			// Checked before expanding so that a cancel that arrived earlier skips the resource
			// reads entirely.
			if (mCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {

				Resources res = this.getResources();

				if (res != null) {

					// The expander keeps the source id and title, and the lines below copy the
					// remaining metadata onto it.
					mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (mExpander != null) {

						final String[] files = res.getStringArray(filesArrayId);
						final String[] titles = res.getStringArray(titlesArrayId);
						final String[] descriptions = res.getStringArray(descriptionsArrayId);
						final String[] trackTypes = res.getStringArray(trackTypesArrayId);

						mExpander.description = playlist.description;
						mExpander.image = playlist.image;
						mExpander.author = playlist.author;
						mExpander.category = playlist.category;

						expanded = mExpander.expand(files, titles,
								descriptions, trackTypes).toPlaylist();
					}
				}
			}

			// Checked again after expand returns, because a cancel from the main thread can arrive
			// while expand is running.
			if (mExpander != null && mExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist before the broadcast is sent.
				AudioService.onPlaylistExpanded(expanded);
			}
			else  {
				// Broadcast error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expanded != null) {
				// Broadcast fact that the playlist has been expanded
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				mPlaylist = expanded;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				mBroadcastManager.sendBroadcast(broadcast);
			}

			// The expanded playlist is saved under the same filename extra that the expand intent
			// carried.
			if (saveAfterExpanding) {
				savePlaylist(expanded, saveAfterExtra);
			}
		}
		else if (ACTION_SAVE.equals(action)) {

			// Set status
			setStatus(PlaylistStatus.SAVING);

			// A null current playlist or a missing filename makes savePlaylist set ERROR_SAVING
			// and broadcast an error.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because the worker thread handles one intent at a time, so it
			// would see this intent only after the running work had ended.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;

				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (mExpander != null) {
					mExpander.cancel();
				}

				stopSelf();
			}
		}

		// The super call still queues the intent, so cancel also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist from file
	 * 
	 * @param filename
	 *            The file containing the playlist
	 * 
	 * @param maxAgeMillis
	 *            Maximum age (in milliseconds) for files to be used if they
	 *            exist. Files older than this will not be used. Specify 0 to
	 *            use regardless of age.
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist retValue = null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this particular
		// load.
		mLoader = new Playlist.PlaylistLoader();

		if (mLoader == null) {
			return null;
		}

		try {
			// Taken before the load, so age is measured from the request time rather than the
			// finish time.
			final long now = System.currentTimeMillis();

			mLoader.load(this, filename);

			// A cancelled load returns with the status unchanged; a failed one sets ERROR_LOADING.
			if (mLoader.isCancelled() || mLoader.hasFailed()) {
				if (mLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Determine whether it is stale
			final long loadedDate = mLoader.timestamp;

			long age = now - loadedDate;

			// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
			// the limit and the result is STALE; a negative age (a future timestamp) is also
			// stale, and maxAge 0 or below skips the check.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Parse it
			retValue = mLoader.parse(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is notified on the worker thread before onHandleIntent sends its loaded
			// broadcast.
			AudioService.onPlaylistLoaded(retValue);
		}
		catch (FileNotFoundException e) {
			// This catch must come before IOException because FileNotFoundException is a subclass
			// of it; it reports NOT_FOUND rather than a general error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return retValue;
	}

	/**
	 * Every change goes both to memory and to preferences, so readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;

		putStatus(PREF_STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// A loader is built around the playlist to write it; onDestroy leaves it alone while the
		// status is SAVING.
		mLoader = new Playlist.PlaylistLoader(playlist);

		if (mLoader == null) {
			return;
		}

		try {
			mLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// Broadcast saving of file
			broadcastPlaylistSaved(filename);

		}
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra takes mStatus at send time, which is why each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		mBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the static field shared across service instances; it returns null until a load, expand
	 * or setCurrentPlaylist has stored one.
	 */
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	static final String PREF_STATUS = "STATUS";

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made right after setStatus returns
		// sees the new value.
		editor.commit();
	}

	public static String getActionPrefix() {

		return "com.mivorio.dev805483.app912635.Audio610118.PlaylistManager.";
	}

	/**
	 * Request actions and broadcast actions share one prefix, and onHandleIntent matches requests
	 * against these exact strings.
	 */
	static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	static final String ACTION_BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Extra keys used in both the request intents and the broadcasts this service sends.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent only when a load ends with no playlist and no cancellation, and it carries the filename
	 * and the current status.
	 */
	private void sendPlaylistNotLoadedBroadcast(String filename) {

		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		mBroadcastManager.sendBroadcast(broadcast);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// Exposed methods

	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if
		// the stored name matches no constant.
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			// Try to retrieve a stored value
			if (prefs.contains(PREF_STATUS)) {
				String save = prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());

				retValue = PlaylistStatus.valueOf(save);
			}
		}

		return retValue;
	}

	/*
	 * Indicates that a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// Reads the persisted status rather than mStatus, so the value is the last one written,
		// even by a service instance that has since stopped.
		PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Indicates that a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper cw) {

		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Indicates that a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		// EXPANDING counts here because an expand may go on to save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
