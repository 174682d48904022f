/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The intent action picks the request and extras carry its inputs. Each step records a
 * PlaylistStatus in a field and in a private shared preferences file, so other components can poll
 * progress through the static getStatus helpers without holding this instance. The playlist in use
 * lives in a static field: load and expand replace it, and save reads it. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel request acts as soon as
 * it is delivered, flagging the running loader and builder before the queue reaches it.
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

public class Audio609992_PlaylistManager extends IntentService {

	/**
	 * Passed to the IntentService constructor as the name of its worker thread.
	 */
	private static final String			NAME									= Audio609992_PlaylistManager.class
																						.getSimpleName();
	private static final String			ACTIONPREFIX							= "com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.";
	// Name of the shared preferences file that holds the status.
	private static final String			CURRENTPLAYLISTPREF						= "com.mivorio.dev805483.app912635.Audio609992.PlaylistManager";
	// Extras use a prefix without the "Audio609992" part.
	private static final String			EXTRAPREFIX								= "com.mivorio.dev805483.app912635.PlaylistManager.";

	private static final String			ACTION_LOAD								= ACTIONPREFIX + "action.LOAD";
	private static final String			EXTRA_FILENAME							= EXTRAPREFIX + "extra.FILENAME";
	private static final String			EXTRA_MAX_AGE_MILLISECS					= EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String			ACTION_CANCEL							= ACTIONPREFIX + "action.CANCEL";

	private static final String			ACTION_EXPAND							= ACTIONPREFIX + "action.EXPAND";
	private static final String			EXTRA_FILES_RES_ID						= EXTRAPREFIX + "extra.FILES_RES_ID";
	private static final String			EXTRA_TITLES_RES_ID						= EXTRAPREFIX + "extra.TITLES_RES_ID";
	private static final String			EXTRA_DESCRIPTIONS_RES_ID				= EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String			EXTRA_TRACK_TYPES_RES_ID				= EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String			EXTRA_SAVE_AFTER_EXPANDING				= EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String			ACTION_SAVE								= ACTIONPREFIX + "action.SAVE";

	private static final String			BROADCAST_PLAYLIST_LOADED				= ACTIONPREFIX
																						+ "broadcast.PLAYLIST_LOADED";
	private static final String			BROADCAST_PLAYLIST_SAVED				= ACTIONPREFIX
																						+ "broadcast.PLAYLIST_SAVED";
	private static final String			BROADCAST_PLAYLIST_EXPANDED				= ACTIONPREFIX
																						+ "broadcast.PLAYLIST_EXPANDED";
	private static final String			BROADCAST_ERROR							= ACTIONPREFIX
																						+ "broadcast.ERROR";
	private static final String			BROADCAST_PLAYLIST_NOT_LOADED			= ACTIONPREFIX
																						+ "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String			EXTRA_STATUS							= EXTRAPREFIX + "extra.STATUS";
	
	private static final String			EXTRA_PLAYLIST_ID						= EXTRAPREFIX + "extra.PLAYLIST_ID";

	/**
	 * Key in the CURRENTPLAYLISTPREF file; its value is a PlaylistStatus name, read back with
	 * valueOf.
	 */
	private static final String			STATUS									= "STATUS";

	private LocalBroadcastManager		broadcastManager;

	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; the static accessors read it from outside.
	 */
	private static Playlist				currentPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; once set it stays true for this instance.
	 */
	private volatile boolean			cancelled;
	private volatile PlaylistStatus		status									= PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields, not locals, so onStartCommand and onDestroy can cancel the loader used by a
	 * load or save and the builder used by an expand.
	 */
	private volatile Playlist.PlaylistLoader			plF;
	private volatile Playlist.PlaylistBuilder			plB;

	public Audio609992_PlaylistManager() {
		super(NAME);
	}

	/**
	 * A max age of 0 turns the age check in loadPlaylist off, so the file is accepted however old;
	 * without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio609992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; when the loader reports cancel or failure it returns null and leaves the
	 * status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long age) {
		plF = new Playlist.PlaylistLoader();
		if (plF != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				plF.load(this, filename);
				if (!plF.isCancelled() && !plF.hasFailed()) {
					long diff = (now - plF.timestamp);
					// && binds tighter than ||, so a positive age needs a timestamp no later than
					// now and at most age old: with age 86,400,000 a file saved 7,200,000 ms ago
					// passes, and one stamped 1,000 ms in the future gives diff -1000 and is
					// STALE.
					if (age <= 0 || diff >= 0 && diff <= age) {
						Playlist pl = plF.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(pl);
						return pl;
					} else {
						//file is too old 
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any component whether or not
	 * the service is running, and returns UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(CURRENTPLAYLISTPREF,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		com.mivorio.dev805483.app912635.Audio609992_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in plF, but onDestroy skips cancelling the loader while the status is SAVING, so
		// a save is not cut off when the service is destroyed.
		plF = new Playlist.PlaylistLoader(p);
		if (plF == null) {
			return;
		}
		try {
			plF.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}

	/**
	 * The field is set first, so a broadcast built right after from status carries the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		saveStatusPref(STATUS, s);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatusPref(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(CURRENTPLAYLISTPREF,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, which persists across service instances.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast needs it, and onCreate runs before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone during a save; an unfinished builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (plF != null && (plF.isPending() || plF.isRunning())) {
				plF.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (plB != null && (plB.isPending() || plB.isRunning())) {
			plB.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action; an unknown action or a cancel intent that reaches the queue does
	 * nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		String filename;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the extra is absent.
			long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			Playlist pl = loadPlaylist(filename, age);
			// Checked after loading, so a cancel during the load reports CANCELLED_LOADING over
			// whatever status loadPlaylist set.
			if (cancelled || (plF != null && plF.isCancelled()) || (plB != null &&  plB.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			if (pl != null) {
				currentPlaylist = pl ;
				if (pl != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// The status name tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader reported failure without an exception.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Builds a new playlist with the current one's id, title, description, image URL,
			// author and genre, plus items taken from four string array resources named by the
			// extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			String plId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descrResId = 0;
			int typesResId = 0;

			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			pl = com.mivorio.dev805483.app912635.Audio609992_PlaylistManager.currentPlaylist ;
			if (pl != null) {
				// pl is replaced by the expanded playlist; the AudioService
				// is handed the expanded playlist.
				plId = pl.id;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag and a filename other than the empty string; a null filename still
				// passes, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, pl.id);
					pl = null;
					return;
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						plB = new Playlist.PlaylistBuilder(
								pl.id, pl.title);
						if (plB != null) {
							// Resource ids default to 0, and getStringArray throws
							// Resources.NotFoundException for an id that does not exist, so the
							// caller must supply all four.
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descrResId);
							String[] trackTypes = res
									.getStringArray(typesResId);
							plB.description = pl.description;
							plB.imageUrl = pl.imageUrl;
							plB.author = pl.author;
							plB.genre = pl.genre;
							pl = plB.addItems(files, titles, descriptions, trackTypes).build();
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}
				}
				// Checked after build, so a cancel during building wins over the built result.
				if (plB != null && plB.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, plId);
					return;
				}
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast and before any
					// save.
					AudioService.playlistExpanded(pl);
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl ;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving in the same request moves the status on to SAVING and then SAVED or
					// ERROR_SAVING, replacing EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, plId);
				}

			} else {
				// Nothing to expand, so the error carries no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current, which may be null; savePlaylist reports that as
			// ERROR_SAVING.
			savePlaylist(com.mivorio.dev805483.app912635.Audio609992_PlaylistManager.currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while the worker is busy; stopSelf leads to onDestroy, and the cancel intent itself
	 * is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (plF != null) {
				plF.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (plB != null) {
				 plB.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
 

	// The names Audio609992 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
	static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
