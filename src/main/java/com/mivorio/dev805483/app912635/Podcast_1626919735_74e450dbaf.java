/*
 * Drives a podcast episode list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter2, and controls playback and downloads through two bound services,
 * AudioService and AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers; onStop undoes that, first saving an expandable playlist and the cache. The
 * service fields stay null until their connections report in, so most handlers check them before
 * use. Playlist building goes through the PlaylistManager service, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts replace the playlist field and redraw the list. Once either service
 * connects, a CacheSyncTask reconciles each item's cache state with the files on disk and with the
 * player, and per-track actions come from a context menu whose group id names the action and whose
 * item id is the track position.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that is also the list adapter's click, context-menu and ad callback. State shared by
 * the service connections, the receivers and the menu handlers lives in its fields; the handlers
 * run on the main thread, except CacheSyncTask.doInBackground, which reads playlist, audioService
 * and audioCacheService from a worker thread.
 */
public class Podcast_1626919735_74e450dbaf extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener,
		PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	/**
	 * Managed dialog ids: showDialog creates each dialog once through onCreateDialog and fills it
	 * through onPrepareDialog on every show, and removeDialog throws the cached instance away.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids: onCreateItemContextMenu adds each entry with the action as group and
	 * the track position as item id, and onContextItemSelected switches on the group. The
	 * ringtone, notification and alarm ids also serve as permission request codes, so
	 * ensureStoragePermission and onRequestPermissionsResult can map them back to a
	 * RingtoneManager type.
	 */
	private static final int MENU_ITEM_ID_BASE_SHARE = 4;
	private static final int MENU_ITEM_ID_BASE_RINGTONE = 1;
	private static final int MENU_ITEM_ID_BASE_NOTIFICATION = 2;
	private static final int MENU_ITEM_ID_BASE_ALARM = 3;
	/**
	 * Handled apart from the switch in onContextItemSelected: it stores the item and opens the
	 * progress dialog, whose preparation starts the lookup.
	 */
	private static final int MENU_ITEM_ID_BASE_TRACK_INFO = 6;

	/**
	 * These action groups go through the same switch as the ids above, so their values must stay
	 * distinct from 1 to 6.
	 */
	private static final int MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_ID_DOWNLOAD = 12;
	private static final int MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_ID_STREAM = 14;
	private static final int MENU_ITEM_ID_PLAY = 15;
	private static final int MENU_ITEM_ID_PAUSE = 16;
	private static final int MENU_ITEM_ID_STOP = 17;
	private static final int MENU_ITEM_ID_REWIND = 18;
	private static final int MENU_ITEM_ID_DELETE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before going
	 * on to the storage permission step.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Extra carrying a track index to play automatically; onCreate reads it into autoPlayTrack
	 * only on a fresh start, not when the activity is recreated from saved state.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age passed
	 * when loading the saved playlist file; onCreate passes 0 instead when a track-info dialog is
	 * being restored.
	 */
	private static final long MAX_CACHED_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;

	/**
	 * Static, so it applies to every instance; when false, the Download and Download-and-play
	 * entries are left out of the context menu.
	 */
	private static boolean cacheActionsEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Text last shown in the track title view, kept even when the view is not found so
	 * onSaveInstanceState can store it and onCreate can show it again.
	 */
	private String statusText;

	/**
	 * Set when the audio service connects and cleared only in onDestroy, so it can outlive the
	 * binding that onStop releases; audioBound says whether the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheStarting, like audioStarting, marks a bind that is in flight, so onStart does not bind
	 * again before the connection callback sets the bound flag; onStop resets both pairs.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recently started sync task; each startCacheSync call replaces it, and onStop cancels
	 * the one held here.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it from the
	 * trackInfo fields and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are what the info dialog shows: showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
	 * them into trackInfoView. trackInfoScrollY is the description's scroll offset, reapplied
	 * after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up, non-null from the menu choice until a result or a
	 * cancel. It is saved with the instance state, and onCreate counts a restored one as an open
	 * details dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener cancels it, and so does
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared against by isNewBadHtml: when a live stream's URI equals it, onPrepareDialog
	 * shows empty info instead of probing the stream. It is saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track resources describe a playlist that needs expanding; it picks the loading
	 * path in onCreate, makes onStop save the list and lets onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the playlist and the audio service are ready;
	 * onCreate sets it false and every autoplay attempt clears it again.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item, kept only while needRefresh is true so startRefreshAnimation has something to
	 * expand. progressActive records a request to animate made before the menu existed, and
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressActive;
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be on screen; onPrepareDialog fills the dialog only
	 * when it is set, and the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheStatusProvider cacheSnapshot;

	/**
	 * titleView and currentTimeView are found on first use by setTrackTitle and
	 * setCurrentTimeText. titleView and seekBar are set to null in onStop, and titleView also in
	 * playTrack, so the next use looks the view up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private int toolbarColor;

	/**
	 * Passed to AppUtils.getLabel when share text has nothing better. permissionRequestCode and
	 * permissionItemPosition hold a ringtone request across the permission dialogs, with -1
	 * meaning none is pending.
	 */
	int playerLabel = -1;
	private int permissionRequestCode = -1;
	private int permissionItemPosition = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * One toast reused by the mode setters, so toggling quickly replaces its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	private int positionX = -536870913;
	private int positionY = -536870913;

	private boolean audioBound = false;
	private boolean audioStarting = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped by the blink timer on each tick; the time view is made visible when the tick finds
	 * it true, then the flag inverts.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it run there; showTrackInfo relies on that when called from a task.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index to play automatically, -1 when none; consumed by onServiceConnected or
	 * refreshList, whichever first finds both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, reconciles this screen's playlist with the one the service already holds. If the
	 * service's list matches ours, its instance replaces ours so both share one object; if the
	 * service holds nothing or an empty list, ours is handed over; if it holds a different
	 * non-empty list, neither changes. A cache sync then starts, followed by any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// If the service's reference yields null, the check below skips all playlist work.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Sharing one instance means later index and mode changes made here are seen
					// by the service without another setPlaylist call.
					if (playlist.matches(currentPlaylist)) {
						// The service already holds this playlist; use its copy
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setCacheUpdatesEnabled(true);
						PlaylistAdapter2 listAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheUpdatesEnabled(true);
				}
				startCacheSync();
				// An explicit track from the launch intent wins over the pending first-track
				// request; both are cleared so autoplay runs once, not on every reconnect.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Recomputes the options menu, so onPrepareOptionsMenu can show the
			// go-to-current-track item now that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connect, loads the shared cache file and this screen's own cache file, points the adapter
	 * at the service so rows can show download states, and starts a sync. The LOADED broadcasts
	 * for those files start another sync in AudioCacheServiceReceiver, so states are checked again
	 * after loading has finished.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// These two names must match the ones tested in the LOADED branch of
			// AudioCacheServiceReceiver and the ones onStart reloads.
			audioCacheService.loadGlobalCache("audio_cache.dat");
			audioCacheService.loadLocalCache("Podcast_1626919735_74e450dbaf_cache.dat");
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())) {
				// The playlist bound to the audio service is active, so this
				// call will correctly set the cached item if it is playing.
				audioService.setCacheUpdatesEnabled(true);
			}
			PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheProvider(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The adapter loses its provider so its rows stop reading from the disconnected
			// service.
			cacheSnapshot = null;
			PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheProvider(null);
			}
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible, producing a blink; it
	 * does nothing until the view has been looked up.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00 and is still handed to the seek bar as is.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling only while playing makes the loop end by itself after a pause
					// or stop; it has to be posted again to restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent so it can be fired later. Android treats PendingIntents with equal
	 * intents and equal request codes as the same one and keeps the first one's extras, so callers
	 * pass a fresh code from IdGenerator to keep each track index and title.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
			String title, int requestCode) {
		return PendingIntent.getService(context,
				requestCode,
				createPlayIntent(context, playlist, index, title),
				0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, the player type, the
	 * playlist id when a playlist is given, the playlist manager's action prefix, a non-empty
	 * title, and a pending request that loads this screen's playlist file through the playlist
	 * manager.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index,
			String title) {

		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
				context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1626919735_74e450dbaf_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
		}
		Intent extraIntent = Podcast_1626919735_74e450dbaf_PlaylistManager.createLoadIntent(context,
				"Podcast_1626919735_74e450dbaf_playlist.json");
		// A new request code on every call keeps each load PendingIntent separate instead of
		// matching an earlier one.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context,
				IdGenerator.next(),
				extraIntent,
				0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	/**
	 * Builds share text inside the listening_to string. With a title, details follow in
	 * parentheses and the URI is appended: title T, artist A and album B give T (A, B), a space,
	 * then the URI; with only a date the parentheses hold just the date, formatted by DateUtils in
	 * the device locale with abbreviations. Without a title the URI alone is used, and with
	 * neither the string gets an empty argument.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				// No title, so the URL is better than nothing
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String artistAndAlbum = title + " (";
					if (hasArtist) {
						artistAndAlbum = artistAndAlbum + artist;
						if (hasAlbum) {
							artistAndAlbum = artistAndAlbum + ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(year);
							artistAndAlbum = artistAndAlbum +
									", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						artistAndAlbum = artistAndAlbum + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							artistAndAlbum = artistAndAlbum +
									", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						artistAndAlbum = artistAndAlbum + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = artistAndAlbum + ")";
				}

				text = title;
				if (text.length() > 0) text = text + " ";
				text = text + item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a ringtone action once external-storage write permission is present. The code and
	 * position are stored first, because the rationale dialog and onRequestPermissionsResult run
	 * later and read them from the fields. With permission already granted the action runs at once
	 * and the fields are cleared; otherwise a rationale dialog precedes the system request, or the
	 * request is made directly.
	 */
	private void ensureStoragePermission(final int requestCode, final int itemPosition) {
		permissionRequestCode = requestCode;
		permissionItemPosition = itemPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored request code so the system callback can
										// map it back to a ringtone type.
										ActivityCompat.requestPermissions(Podcast_1626919735_74e450dbaf.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// We have no permission so will not set this now
										permissionRequestCode = -1;
										permissionItemPosition = -1;
										return;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// We have no permission so will not set this now
								permissionRequestCode = -1;
								permissionItemPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// The request code doubles as the menu group, which picks the RingtoneManager
				// type; any other code does nothing but still clears the fields.
				case MENU_ITEM_ID_BASE_RINGTONE:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_ID_BASE_NOTIFICATION:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_ID_BASE_ALARM:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved playlist file, passing
	 * maxAgeMillis as the allowed age. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver adopts a loaded list or falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.LOAD", null,
				this, Podcast_1626919735_74e450dbaf_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919735_74e450dbaf_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * This may be called from a task callback, so the UI work is posted to the main thread. The
	 * task and the pending item are cleared first.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The task and pending item are cleared before posting, so a cancel arriving meanwhile
		// finds no task to stop.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses the progress dialog and drops its cached instance.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackInfo2.empty() is compared by identity; a null or empty result leaves
					// only the item's title and no status block.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title, the item title and it are separated by a blank line:
						// item title T and song title S give T, two line separators, then S.
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + info.getSongTitle()
								: item.title;
						// Status block: a nonzero serverStatus reads as online, followed by
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(info.serverStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// This path never fills artist, album or year, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
	// they call.

	static void showTrackInfo(Podcast_1626919735_74e450dbaf activity, AudioItem item, TrackInfo2 info) {
		// Bridge to the private showTrackInfo for the helper classes; it may be called off the
		// main thread because the instance method posts its UI work.
		activity.showTrackInfo(item, info);
	}

	// The task and the pending item are cleared, so a cancel of the progress dialog does nothing.
	static void endTrackInfoLookup(Podcast_1626919735_74e450dbaf activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	static void dropTrackInfoDialog(Podcast_1626919735_74e450dbaf activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	// The info dialog opens at its top.
	static void resetTrackInfoScroll(Podcast_1626919735_74e450dbaf activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Applies the repeat mode to the service and to this screen's playlist, stores its name under
	 * REPEAT_MODE in a named preferences file, and shows the message in the shared toast. commit
	 * writes synchronously on the calling thread. A later load or expand in
	 * PlaylistManagerReceiver sets the playlist's repeat mode back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty message changes the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The identity test skips the service's list when it is the same object as ours, as
		// onServiceConnected can arrange; shuffling it a second time would replace the order just
		// made.
		if (servicePlaylist != null && servicePlaylist != playlist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				servicePlaylist.shuffle();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers branch on the button id; the cancel listener
	 * covers a back press, which calls neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * False for a missing service or a null or empty name; otherwise checks that a file exists at
	 * the cache service's path for that name. CacheSyncTask calls it from its worker thread.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml, including when lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called when this app may not yet write system settings, which canWriteSettings only reports
	 * from API 23 on. The request is stored in the fields and a confirm dialog explains it; OK
	 * opens the system screen for this package, and onActivityResult goes on to the storage
	 * permission step only if writing is now allowed.
	 */
	private void requestWriteSettings(final int requestCode, final int itemPosition) {
		permissionRequestCode = requestCode;
		permissionItemPosition = itemPosition;
		final int descriptionId = R.string.write_settings_permission_request;
		showConfirmDialog(
				getString(descriptionId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Let the user grant the permission in the system settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								// The result comes back to onActivityResult under
								// REQUEST_CODE_WRITE_SETTINGS, whatever the user chose there.
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// We have no permission so will not set this now
								permissionRequestCode = -1;
								permissionItemPosition = -1;
								return;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// We have no permission so will not set this now
						permissionRequestCode = -1;
						permissionItemPosition = -1;
					}
				});
	}

	// Hands the given playlist to the audio service, keeping its current track if it is the same list
	private void updateServicePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				// When the service holds this very list its index is left alone; a different list
				// that doesn't match the target stays with the service and nothing is handed over.
				if (!currentPlaylist.sameAs(playlist)) {
					if (!currentPlaylist.matches(target)) {
						return;
					}
					// Recovers the playing track's index: the service list's own index is kept if
					// it still points at the playing item, else the item is searched in the target
					// by equality and then by URI. For example, with the service list reporting -1
					// while an item plays and that item at index 4 of the target, the target's
					// index becomes 4; if nothing is found, -1 fails isValidIndex and the target
					// keeps its own index.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = target.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = target.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (target.isValidIndex(currentIndex)) {
						target.setCurrentIndex(currentIndex);
					}
				}
				// The target takes the service's player state, so menus and rows built from
				// playlist.playerState reflect what is playing.
				target.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 2;
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Starts playback of a track. The index is set on the playlist and the item is taken from the
	 * adapter, so nothing plays before the adapter exists; the service then receives the playlist,
	 * followed by a play intent with the index and, when the cache knows one, a saved position to
	 * seek to. startService comes first so the service runs even without a binding, and a bind
	 * follows only if none is live.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheUpdatesEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getSavedPosition(item.uri);
				// Negative values add no SEEK_TO extra; 0 or more is sent as is.
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			// Forces the next title update to look the view up again.
			titleView = null;
			if (!audioBound) {
				audioStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and, for the ringtone type only, a device with phone service. Each failure shows a
	 * long toast and stops; success hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int which) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(which)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ?
					playlist.getItem(position)
					: null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(which)), Toast.LENGTH_LONG).show();
				} else {
					// hasPhoneService is false only when a TelephonyManager exists and reports no
					// phone type, so notification and alarm sounds are still allowed on such
					// devices.
					if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", which);
						startService(setRingtoneIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int which) {
		String rtName = "";
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				rtName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rtName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				rtName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
		}
		return rtName;
	}

	/**
	 * Lowercases the type name and adds a suffix, giving podcast_event.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Requests a rebuild of the playlist from the track resource arrays. An expander with the
	 * path, manual expansion, the playback order, repeat OFF and the episode screen's class is
	 * built without tracks and published as the manager's current playlist before the EXPAND
	 * intent goes out with the four array ids, the file name and a save-after-expanding flag.
	 * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING status, stops the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast_1626919735_74e450dbaf_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Podcast_1626919735_74e450dbaf/podcast_playlist_148";
		playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf_Episode";
		Podcast_1626919735_74e450dbaf_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919735_74e450dbaf_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919735_74e450dbaf_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919735_74e450dbaf_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919735_74e450dbaf_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919735_74e450dbaf_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or hands the current playlist and cache service to the
	 * existing one, then scrolls to the saved row. Autoplay follows only when both playlist and
	 * service exist: a requested track plays when the service is stopped, or paused on a different
	 * list, and a pending first-track request does the same with index 0. For example, if the
	 * service is paused on this same list, nothing plays and the request is still dropped.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919735_74e450dbaf));
		} else {
			PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					playlistAdapter.setCacheProvider(audioCacheService);
				}
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Nothing to do
					return;
				}
				boolean playingList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Scrolls to the row saveListState stored under listIndex in this activity's own preferences,
	 * 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back, with
	 * the playlist's player state name and current index, in this activity's own preferences.
	 * onPause calls it, and so does the refresh action before expanding, so the list can return to
	 * the same row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a list matching ours, whether or not it is playing; prev and
	 * next then go through the service, and AudioServiceReceiver ignores broadcasts otherwise.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that there is no runtime grant to check,
	 * so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Starts a new reconciliation pass. AsyncTask.execute runs tasks one at a time on a shared
	 * background executor, so passes requested in quick succession queue rather than overlap.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists, its action view is expanded at once; otherwise the request is
	 * kept in progressActive for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Publishes the current playlist as the manager's current one, then asks the manager service
	 * to save it to this screen's file; the PLAYLIST_SAVED reply needs no handling here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.SAVE", null,
				this, Podcast_1626919735_74e450dbaf_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919735_74e450dbaf_playlist.json");
		Podcast_1626919735_74e450dbaf_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row, clearing any activities above an existing
	 * episode screen. The playlist is published to the manager first, and the launch goes through
	 * AdManager.showInterstitial with the intent wrapped in an IntentLauncher. Negative positions
	 * are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast_1626919735_74e450dbaf_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1626919735_74e450dbaf_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the per-track menu. Without a bound cache service only Share can appear. Remote
	 * tracks not yet downloaded get download, cancel and stream entries by cache state, plus
	 * pause, stop and rewind from the live player; local or downloaded tracks get play, pause,
	 * stop and rewind from the playlist's stored player state, and Delete when downloaded.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
						&& !audioCacheService.isDownloaded(audioItem.uri)) {
					// Track that can still be downloaded or streamed
					if (cacheActionsEnabled) {
						CacheItem.CacheState state;
						// Download entries need a state other than queued, downloading, downloaded
						// or playing, and Download-and-play is also withheld while streaming. For
						// example, a STOPPED item gets both entries, a STREAMING item only
						// Download.
						boolean canEnqueue = (audioCacheService != null &&
								(state = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING);
						if (canEnqueue) {
							if (audioCacheService.getState(audioItem.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(MENU_ITEM_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_ITEM_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancel = (audioCacheService != null &&
							audioCacheService.getState(audioItem.uri) ==
									CacheItem.CacheState.DOWNLOADING);
					if (canCancel) {
						menu.add(MENU_ITEM_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null &&
							(streamState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(MENU_ITEM_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					boolean isCurrentTrack = (audioService != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position));
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(MENU_ITEM_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears for the current track while playing or paused, with Rewind if
					// the player is past position 0; any other track gets Rewind only when the
					// cache holds a saved position above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_ITEM_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_ITEM_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(audioItem.uri) > 0) {
						menu.add(MENU_ITEM_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Track that is local or already downloaded
					boolean isCurrentTrack = (audioService != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position));
					// This branch reads the player state copied into the playlist instead of
					// querying the service: Play is offered unless the current track is Playing,
					// and Pause also covers Preparing.
					AudioService.PlaybackState playerState = playlist.playerState;
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_ITEM_ID_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playerState == AudioService.PlaybackState.Playing ||
								playerState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_ITEM_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_ITEM_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_ITEM_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(audioItem.uri) > 0) {
						menu.add(MENU_ITEM_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null &&
							audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(MENU_ITEM_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(MENU_ITEM_ID_BASE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919735_74e450dbaf_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker, passing "material", whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * ringtone request is still stored, the storage permission step runs with the stored code and
	 * position; if not, the stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemPosition != -1) {
					ensureStoragePermission(permissionRequestCode, permissionItemPosition);
				}
			} else {
				// We have no permission any more
				permissionRequestCode = -1;
				permissionItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play hands this playlist to the service and starts its current
	 * track, or index 0 without a playlist; pause and stop only send the matching action. Prev and
	 * next go through the service when it holds this list, otherwise they move the playlist's
	 * current index and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, with a null mode read as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1626919735_74e450dbaf");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				String message;
				Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getPlaybackOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches context menu choices: the item id is the track position, and -1 goes to the
	 * superclass. Track info stores the item and shows the progress dialog, whose preparation
	 * starts the lookup. Other groups switch on the action; every handled group returns true and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			if (groupId != MENU_ITEM_ID_BASE_TRACK_INFO) {
				switch (groupId) {
					case MENU_ITEM_ID_BASE_RINGTONE:
						if (ringtoneAllowed) {
							// Ringtone actions first need permission to write system settings and
							// then external storage permission; the two steps chain through
							// onActivityResult.
							if (canWriteSettings()) {
								ensureStoragePermission(MENU_ITEM_ID_BASE_RINGTONE, id);
							} else {
								requestWriteSettings(MENU_ITEM_ID_BASE_RINGTONE, id);
							}
						}
						break;
					case MENU_ITEM_ID_BASE_NOTIFICATION:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								ensureStoragePermission(MENU_ITEM_ID_BASE_NOTIFICATION, id);
							} else {
								requestWriteSettings(MENU_ITEM_ID_BASE_NOTIFICATION, id);
							}
						}
						break;
					case MENU_ITEM_ID_BASE_ALARM:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								ensureStoragePermission(MENU_ITEM_ID_BASE_ALARM, id);
							} else {
								requestWriteSettings(MENU_ITEM_ID_BASE_ALARM, id);
							}
						}
						break;
					case MENU_ITEM_ID_BASE_SHARE:
						if (shareEnabled) {
							Intent sendIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									// The item's description becomes the shared text; an empty one
									// falls back to listening_to with the app label.
									String text = describeItem(audioItem);

									if (text.length() == 0) {
										text = getString(R.string.listening_to,
												AppUtils.getLabel(this, playerLabel));
									}
									sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
							}
						}
						break;
					case MENU_ITEM_ID_DOWNLOAD_AND_PLAY: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// A fresh request code keeps this track's play PendingIntent from
								// matching an earlier one made for another track.
								int requestCode = IdGenerator.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
										id, audioItem.title, requestCode);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										// A bound cache service receives the URI and the
										// PendingIntent directly; otherwise the same URI, an
										// AUTOPLAY flag and the PendingIntent go to the service in
										// a DOWNLOAD intent.
										audioCacheService.downloadAndPlay(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Podcast", "Play", "Podcast_1626919735_74e450dbaf");
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case MENU_ITEM_ID_DOWNLOAD: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// Without a binding the download is sent as a DOWNLOAD intent with
								// AUTOPLAY false; a bound service is called directly.
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
									startService(downloadIntent);
								} else {
									audioCacheService.download(audioItem.uri, false);
								}
							}
						}
						break;
					}
					case MENU_ITEM_ID_CANCEL_DOWNLOAD: {
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
					// Stream and Play both start the track through playTrack.
					case MENU_ITEM_ID_STREAM:
					case MENU_ITEM_ID_PLAY:
						playTrack(id);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast_1626919735_74e450dbaf");
						break;
					case MENU_ITEM_ID_PAUSE: {
						if (audioService != null && playlist != null) {
							boolean playingList = playlist.matches(audioService.getPlaylist());
							// Pause and stop act only when the service holds this list and the
							// chosen row is its current track, so an entry from an older menu
							// cannot stop a different track.
							if (playingList && playlist.isCurrentIndex(id)) {
								audioService.playerType = 2;
								audioService.setCacheUpdatesEnabled(true);
								Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					}
					case MENU_ITEM_ID_STOP: {
						if (audioService != null && playlist != null) {
							boolean playingList = playlist.matches(audioService.getPlaylist());
							if (playingList && playlist.isCurrentIndex(id)) {
								audioService.playerType = 2;
								audioService.setCacheUpdatesEnabled(true);
								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					}
					case MENU_ITEM_ID_REWIND: {
						if (audioService != null && playlist != null) {
							boolean playingList = playlist.matches(audioService.getPlaylist());
							boolean rewound = false;
							// Rewinding the current track seeks the player to 0 and clears its
							// saved position; any other track only has its saved position reset,
							// which needs the cache service. The list is redrawn so rows show the
							// reset.
							if (playingList && playlist.isCurrentIndex(id)) {
								audioService.playerType = 2;
								audioService.setCacheUpdatesEnabled(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setSavedPosition(playlist.getUri(id), 0);
								}
								rewound = true;
							} else if (audioCacheService != null) {
								audioCacheService.setSavedPosition(playlist.getUri(id), 0);
								rewound = true;
							}
							if (rewound) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case MENU_ITEM_ID_DELETE: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								// Delete also falls back to an intent when the cache service is
								// not bound.
								if (audioCacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								} else {
									audioCacheService.delete(audioItem.uri);
								}
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and refresh state after recreation, reads the autoplay
	 * extra on a fresh start, then obtains the playlist. If the manager is already loading or
	 * expanding, its broadcast finishes the job. Otherwise an expandable playlist is loaded in the
	 * background from its file, while a fixed one is built at once from the track resource arrays
	 * and shown through refreshList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919735_74e450dbaf_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes don't alter the RecyclerView's own size, so it can skip re-measuring
		// itself on updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasDetailsDialog;

		if (savedInstanceState != null) {
			// hasDetailsDialog counts either a visible track-info dialog or a lookup that was
			// pending, and later cuts the allowed playlist age to 0.
			hasDetailsDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasDetailsDialog;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hasDetailsDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasDetailsDialog = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Podcast_1626919735_74e450dbaf_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919735_74e450dbaf_track_types, R.array.Podcast_1626919735_74e450dbaf_track_files);
			if (playlistExpandable) {
				// We'll load an *expandable* playlist. However if saved recently we don't need to refresh it, just load it.
				needRefresh = true;
				// With no dialog involved the saved file may be up to 86,400,000 ms old; with one,
				// 0 is passed.
				long allowedAge = (!showingTrackInfo && !hasDetailsDialog ? MAX_CACHED_PLAYLIST_AGE : 0L);
				loadPlaylistIfStale(allowedAge);
				// The event handler will do the rest after the playlist has been loaded
			} else {
				// No need to refresh, but need to create the playlist. We can do this synchronously,
				// as we'll be using a fixed set of tracks:
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Podcast_1626919735_74e450dbaf/podcast_playlist_148";
				playlistExpander = playlistExpander.addTracks(this, R.array.Podcast_1626919735_74e450dbaf_track_files, R.array.Podcast_1626919735_74e450dbaf_track_titles, R.array.Podcast_1626919735_74e450dbaf_track_descriptions, R.array.Podcast_1626919735_74e450dbaf_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
				playlistExpander.shuffleMode = getPlaybackOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf_Episode";
				playlist = playlistExpander.build();

				refreshList();
			}
		} else {
			// Will load or expand in the background.
			if (savedInstanceState == null) {
				// On a fresh start both flags come from the resources; after recreation they were
				// restored from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919735_74e450dbaf_track_types, R.array.Podcast_1626919735_74e450dbaf_track_files);
			}
			if (Podcast_1626919735_74e450dbaf_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The track-info dialog wraps an inflated view that onPrepareDialog fills; both OK and cancel
	 * clear showingTrackInfo so it is not reopened after recreation. The progress dialog's cancel
	 * stops a running lookup and drops its pending item and cached dialog, so a later request
	 * starts over.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = dialogBuilder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the toolbar or removed. Refresh is kept only when needRefresh, and a
	 * refresh animation requested before the menu existed is started here; the superclass variant
	 * then receives the inflater and the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference; the bindings themselves were
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Goto opens the episode screen for the current track only when the service holds this list,
	 * the same test onPrepareOptionsMenu uses to show the item. Refresh saves the list row,
	 * expands the playlist and logs the event. Share prefers the service's now-playing title,
	 * unless it equals the no_track string, plus the current item's URI; otherwise the playlist's
	 * current item is described, and an empty result falls back to listening_to with the app
	 * label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Intent gotoIntent = null;
				if (playlist != null && audioService != null) {
					boolean playingList = playlist.matches(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playingList && currentTrack != -1) {
						gotoIntent = new Intent(this, Podcast_1626919735_74e450dbaf_Episode.class);
						gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gotoIntent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1626919735_74e450dbaf_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (gotoIntent != null) {
					startActivity(gotoIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.preferences:
				// Go to preferences:
				Intent preferencesActivityIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesActivityIntent);

				handled = true;
				break;
			case R.id.refresh: //user clicked refresh button
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919735_74e450dbaf");

				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String toSend = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingTitle();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							toSend = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (toSend.length() > 0) toSend = toSend + " ";
						toSend = toSend + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					toSend = describeItem(playlist.getCurrentItem());
				}
				if (toSend.length() == 0) {
					toSend = getString(R.string.listening_to,
							AppUtils.getLabel(this, playerLabel));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(order, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(order, null);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause keeps the stored row current for restoreListScroll.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills the track-info dialog from the fields each time it is shown, or starts the lookup when
	 * the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null &&
								trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, divider and text together only when
					// its field is non-empty, and hides all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out;
								// before layout the view has no height to scroll through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// A cancelled request's task is cancelled with it, so its result never arrives.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams are probed with StreamInfoTask unless their URI equals
					// lastBadHtml; assets are read through AssetInfoTask; other items are fetched
					// by URI with FetchTask. The running task is stored so a cancel can stop it.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.DownloadListener2 host = new Podcast_1626919735_74e450dbaf$TrackInfoDownloadListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(host);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							// We know the URI can't be probed
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener host = new Podcast_1626919735_74e450dbaf$TrackInfoLoadedListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(host);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String baseFolder = playlist.folder;
								// Assets sit under the playlist folder when one is set: folder f
								// and URI a.mp3 give f/a.mp3, while a null or empty folder leaves
								// a.mp3.
								String assetPath = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + uri : uri;
								assetTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Podcast_1626919735_74e450dbaf$TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							FetchTask task = new FetchTask(host);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new Podcast_1626919735_74e450dbaf$TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service holds this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean playingList = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playingList && currentTrack != -1) {
					visible = true;
				}
			}

			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The callback carries only the request code, so the track position comes from the stored
	 * field. An empty grant array, as when the request is interrupted, counts as a denial, and the
	 * stored request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_ITEM_ID_BASE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_ITEM_ID_BASE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ITEM_ID_BASE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The request has been handled either way
		permissionRequestCode = -1;
		permissionItemPosition = -1;
	}

	/**
	 * For expandable playlists, a saved manager status of EXPANDED leads to a fresh expansion and
	 * SAVED to a load accepting files up to a day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// May need to refresh due to timeout
			AdManager.onActivityRestart();
			PlaylistManagerStatus status = Podcast_1626919735_74e450dbaf_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistIfStale(MAX_CACHED_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration-change retention; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state onCreate reads back. The description's scroll offset is taken from the live
	 * dialog only while it is showing; otherwise TrackInfoScrollY is not written and restores as
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the playback mode, binds the audio service without starting it, and both starts and
	 * binds the cache service, so the cache service keeps running after onStop unbinds. The
	 * starting flags prevent a second bind while one is in flight, and an already bound cache
	 * service just reloads its two cache files. Each receiver is registered only when absent,
	 * pairing with the unregistering in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!audioBound && !audioStarting) {
			audioStarting = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarting) {
			cacheStarting = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.loadGlobalCache("audio_cache.dat");
			audioCacheService.loadLocalCache("Podcast_1626919735_74e450dbaf_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task and releases both services. The adapter's cache provider is removed and the cache
	 * saved before the cache binding is dropped and the field cleared; then the receivers are
	 * unregistered, cached views dropped and the refresh animation stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast_1626919735_74e450dbaf_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioStarting = false;
		}
		PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheProvider(null);
		}
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the previous color is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
	 * with repeat OFF and the playback order, pass it to the service through updateServicePlaylist
	 * and redraw; LOADED also saves it back. NOT_LOADED falls back to expanding from resources,
	 * and an ERROR broadcast with ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tests the service against
				// the list this screen had: true when the service is bound and holds no list or a
				// matching one.
				boolean autoPlay = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast_1626919735_74e450dbaf_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					// The service is then given the new list directly, even where
					// updateServicePlaylist returned without handing it over.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Podcast_1626919735_74e450dbaf_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshList();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stopped whether or not a playlist came back.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with the cache service: status changes redraw it, deleting one of
	 * this playlist's tracks shows a toast, LOADED for either of this screen's cache files
	 * triggers a sync and redraw, and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int indexInPlaylist = playlist.indexOfUri(uri);
						if (indexInPlaylist != -1) {
							Toast.makeText(Podcast_1626919735_74e450dbaf.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Only the two files this screen loads count; cache files loaded for other screens
				// are ignored.
				if (filename != null && (
						filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1626919735_74e450dbaf_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast_1626919735_74e450dbaf.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts only while the service holds this list: state changes redraw rows,
	 * position updates move the seek bar and time text, and an error message replaces the track
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs on a worker thread. With the audio service present, each item's cache record is
		 * checked against its file, queued downloads are resubmitted, and playing or streaming
		 * marks are moved to the actual current track; without it only the file checks run. It
		 * returns whether anything changed and stops between items once cancelled.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once, so the loop keeps one service reference while onStop clears the field.
			final AudioCacheService audioCacheService = Podcast_1626919735_74e450dbaf.this.audioCacheService;
			boolean refreshRequired = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isDownloadingAllowed();
				if (audioService != null) {
					boolean playingList = playlist.matches(audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is used in place of
					// its current item.
					AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);

						if (audioCacheService.hasItem(uri)) {
							CacheItem cachedItem = audioCacheService.getItem(uri);
							// A record flagged downloaded whose file is missing, or whose storage
							// is unavailable, loses the flag. A record in DOWNLOADED state without
							// the flag gains it when the file is there and drops to NONE when it
							// is not.
							if (cachedItem.downloaded) {
								if (!(storageAvailable && isCachedFilePresent(audioCacheService, cachedItem.fileName))) {
									audioCacheService.setDownloaded(uri, false);
									refreshRequired = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && isCachedFilePresent(audioCacheService, cachedItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								refreshRequired = true;
							}
							CacheItem.CacheState itemState = cachedItem.state;
							// Queued remote, non-live items are resubmitted only while downloads
							// are allowed; playing or streaming marks on anything other than this
							// list's current track become STOPPED.
							if (downloadsAllowed && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(!playingList || !isCurrentItem)) {
								audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								refreshRequired = true;
							}
						}
						// The current track takes the player's state: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped player leaves the record as it
						// is.
						if (playingList && isCurrentItem) {
							CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								state = audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setState(uri, state);
							refreshRequired = true;
						}
					}
				} else {
					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (audioCacheService.hasItem(uri)) {
							CacheItem cachedItem = audioCacheService.getItem(uri);
							// Without the player only file presence matters; records needing no
							// change are skipped so they don't count toward a redraw.
							if (cachedItem.downloaded) {
								if (storageAvailable && isCachedFilePresent(audioCacheService, cachedItem.fileName)) {
									continue;
								}
								audioCacheService.setDownloaded(uri, false);
							} else {
								if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && isCachedFilePresent(audioCacheService, cachedItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							refreshRequired = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return refreshRequired;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Back on the main thread, the list is redrawn only when the pass changed something
			// and was not cancelled.
			if (!isCancelled() && result) {
				RecyclerView recyclerView = Podcast_1626919735_74e450dbaf.this.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
