/*
 * Runs playlist loading, expanding and saving as queued jobs on the service's worker thread, and
 * reports each result through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds a larger playlist from
 * string-array resources with Playlist.PlaylistBuilder, and SAVE writes the current playlist out.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static read
 * and is- helpers can report progress from any component without a service instance. The current
 * playlist lives in a static field that LOAD and EXPAND replace and EXPAND and SAVE read, while
 * CANCEL is caught early in onStartCommand to flag the running job.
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

public class Audio609977_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Builder of the running EXPAND job, kept so onStartCommand and onDestroy can cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Loader of the most recent LOAD or SAVE job; onHandleIntent also checks whether it was
	 * cancelled after loading.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Shared by every instance and by callers of setCurrentPlaylist; a successful LOAD or EXPAND
	 * replaces it, and EXPAND and SAVE use it as input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; the broadcast helpers assume it is set.
	 */
	private LocalBroadcastManager broadcastManager;
	//============================================================================================
	// Class
	//============================================================================================
	public Audio609977_PlaylistManager() {
		super("Audio609977_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the staleness check;
	 * without that extra onHandleIntent would apply a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.LOAD", null, context, Audio609977_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix minus its trailing dot, the same name
		// writeStatus uses, so both touch one file.
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS")) {
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio609977_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return Audio609977_PlaylistManager.currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	//============================================================================================
	// Instance
	//============================================================================================
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns a playlist only when open left the loader neither cancelled nor failed and the
		// age check passed; every other path returns null, and a cancelled or failed open leaves
		// the status as the caller set it.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// Taken before open, so the age counts from the start of this load. With the
				// one-day default of 86,400,000 ms and a file saved two days earlier, age is
				// 172,800,000 and the load ends as STALE; a max age of 0 skips the check.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if(!this.loader.isCancelled() && !this.loader.isFailed()) {
					long age = now - loader.savedAt;
					// a positive max age rejects playlists saved too long ago or in the future
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					// FRESH is stored and AudioService is given the playlist before onHandleIntent
					// sends the loaded broadcast.
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			} catch(FileNotFoundException e) {
				// A missing file is told apart from other I/O errors, so listeners read NOT_FOUND
				// from the status extra of the not-loaded broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or a write failure all end in ERROR_SAVING
		// with an error broadcast below.
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);

				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted with commit, which writes synchronously, so a readStatus call right after sees
		// the new value.
		this.writeStatus("STATUS", status);
	}
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the failure status before calling this.
		broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this being set; onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so a write in progress is not marked cancelled; a
		// pending or running load is.
		if(this.status != PlaylistStatus.SAVING && this.loader != null) {
			if(this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(this.expander != null) {
			if(this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD: a null or empty filename fails at once with ERROR_LOADING; otherwise the
			// result is checked against the service cancel flag, then the loader, then the
			// expander, and any cancellation becomes CANCELLED_LOADING.
			if("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",  1000L * 60 * 60 * 24);
				String playlistId = null;
				Playlist playlist = null;
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					if(!cancelled) {
						if(this.loader == null || !this.loader.isCancelled()) {
							if(this.expander == null || !this.expander.isCancelled()) {
								if(playlist != null) {
									if(playlist != null) {
										Intent broadcast = new Intent();
										broadcast.setAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_LOADED");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);

										// The static playlist is replaced only on success, so a
										// failed load keeps the previous one.
										Audio609977_PlaylistManager.currentPlaylist = playlist;
										broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
										playlistId = playlist.id;
										broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
										broadcastManager.sendBroadcast(broadcast);
									}
									return;
								}
								else {
									Intent broadcast = new Intent();
									broadcast.setAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The status here is whatever loadPlaylist left, such as
									// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
									// loader ended failed.
									broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
									broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
									broadcastManager.sendBroadcast(broadcast);
								}
							}
							else {
								this.setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, playlistId);
							}
						}
						else {
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, playlistId);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					}
					return;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
					return;
				}
			}
			else if("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and an
				// error broadcast carrying no filename or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist source = Audio609977_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if(source != null) {
					playlistId = source.id;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The four resource ids default to 0 when absent and are passed unchanged to
				// getStringArray.
				int resIdFiles = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
				int resIdTitles = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
				int resIdDescriptions = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				// Saving afterwards needs the extra set true and a filename other than the empty
				// string; a missing filename passes this test, but savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expanded = null;
				if(cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if(source != null) {
					Resources resources = this.getResources();
					if(resources != null) {
						// The builder takes id and title from the source and the lines below copy
						// its other metadata, so the result keeps the source id, title,
						// description, image, author and link.
						this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if(this.expander != null) {
							String[] files = resources.getStringArray(resIdFiles);
							String[] titles = resources.getStringArray(resIdTitles);
							String[] descriptions = resources.getStringArray(resIdDescriptions);
							String[] trackTypes = resources.getStringArray(resIdTrackTypes);
							this.expander.description = source.description;
							this.expander.imageUrl = source.imageUrl;
							this.expander.author = source.author;
							this.expander.link = source.link;
							expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after build, so a cancel during the build discards its
				// result.
				if(this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if(expanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// This is given the expanded playlist.
					AudioService.playlistExpanded(expanded);

					if(expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the source as current, so a later SAVE
						// writes the expanded one.
						Audio609977_PlaylistManager.currentPlaylist = expanded;
						playlistId = expanded.id;
						broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Status was set to EXPANDED first; when saving follows, savePlaylist moves it
					// on to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, source.id);
				}
				return;
			}
			else if("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; the static current playlist is what gets
				// written, and a null one fails as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist source = Audio609977_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
				this.savePlaylist(source, filename);
				return;
			}
			else if("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the running job finished; the volatile flags reach the worker thread at once.
			if("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
	    // The CANCEL intent is still queued by super, where the empty CANCEL branch of
	    // onHandleIntent ignores it.
	    return super.onStartCommand(intent,flags,startId);
	}

	// The names Audio609977 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
