/*
 * Shows one fixed audio playlist in a RecyclerView, with play, pause, previous and next buttons,
 * shuffle and repeat toggles, a seek bar, a track-info dialog and per-row context actions for
 * ringtones, sharing and the download cache. The playlist is built straight from four resource
 * arrays, or, when it is expandable, comes from Audio609975_PlaylistManager, which loads, expands
 * and saves a JSON file and answers with local broadcasts handled by PlaylistManagerReceiver.
 * Playback runs in a bound AudioService: onStart binds it and registers the receivers,
 * onServiceConnected hands over the playlist and runs any pending auto-play, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat choices are stored in shared preferences and copied
 * onto both the activity's playlist and the service's.
 */
package com.mivorio.dev805483.app912635;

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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons and the adapter's row-click and
 * context-menu listener, so all user actions arrive in onClick, onItemClick, onCreateContextMenu
 * and onContextItemSelected.
 */
public class Audio609975 extends MivorioActivity implements
						 View.OnClickListener,
						 PlaylistAdapter.ItemClickListener,
						 PlaylistAdapter.ContextMenuListener,
						 PlaylistAdapter2.AdLoadListener,
						 PlaylistAdapter2.AdStateListener {

	/**
	 * Intent extra read in onCreate only on a fresh start; a value of zero or more is the playlist
	 * index to play once both the service and the playlist are ready, and -1 means no auto-play.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, its scroll position and the status line survive recreation.
	 */
	static final String LAST_BAD_7 = "LastBad7Html";
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String STATUS_TEXT = "StatusText";

	/**
	 * Event names passed to Analytics.track for track plays and for manual refreshes.
	 */
	private static final String EVENT_PLAYBACK = "Play";
	private static final String EVENT_REFRESH = "Refresh";

	/**
	 * One file name is given to the playlist manager for load, expand and save, so all three act
	 * on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio609975_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours; it is sent as the maximum age with a load request, while onCreate
	 * sends 0 instead when a track-info dialog was open or being fetched.
	 */
	private static final long DEFAULT_REFRESH_INTERVAL = 86400000L;

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed showDialog/removeDialog mechanism: onCreateDialog builds each dialog
	 * once and onPrepareDialog fills or starts it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	private static boolean enabledByDefault = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen may be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text; starts at -1.
	 */
	int appNameRes = -1;

	// request code for write permission request
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	/**
	 * Values 1 to 3 serve three roles: context-menu group ids, runtime permission request codes,
	 * and pendingType values; 50 is the activity request code for the write-settings screen.
	 */
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_STORAGE = 50;

	// ringtone types passed to SetRingtoneService
	private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * These are RingtoneManager constants, where TYPE_ALARM is 4, so request code 3 cannot be
	 * passed through as a type and is mapped by the switches in applySound and
	 * onRequestPermissionsResult.
	 */
	private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	// for permission request/results
	private int pendingType = -1;
	/**
	 * pendingType and pendingIndex hold the request code and playlist index while a permission
	 * dialog or the settings screen is open; -1 in either means nothing is pending, and every
	 * result path resets both.
	 */
	private int pendingIndex = -1;

	// extras for AudioService commands
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
	/**
	 * Extras attached to commands sent to AudioService; the track index tells it which playlist
	 * entry to start.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";

	/**
	 * Keys for the activity-private preferences written by saveListPosition; LIST_INDEX is read
	 * back by restoreListPosition, while FROM_NOTIFICATION is looked up on the starting intent.
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	private static final String FROM_NOTIFICATION = "fromNotification";
	private static final String LIST_INDEX = "listIndex";

	private int toolbarColor;
	/**
	 * Mirrors whatever setTrackTitle last showed, even when the view is missing; it is saved in
	 * the bundle and compared with the no_track string to decide when a real title may replace it.
	 */
	private String statusText;

	// service connections and receiver classes
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, onStop unregisters and nulls it, so the null check doubles as the
	 * registered flag.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; when non-null, cache commands are called on it directly, otherwise
	 * onContextItemSelected sends the same request as a service intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Inflated once by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog, kept in fields so onSaveInstanceState can store it and
	 * the dialog can be rebuilt after recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; while non-null it is saved in the bundle, and onCreate
	 * treats that as a reason to force a fresh load.
	 */
	AudioItem infoItem;
	/**
	 * The running info fetch; cancelled when the wait dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Saved and restored with the instance state; isNewLastBad compares item URIs against it.
	 */
	volatile String lastBad7Html;	// last html for non-playable file
	/**
	 * True when the playlist comes from the playlist manager instead of being built directly from
	 * resources; it decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset in onCreate; when true, the first track is started by whichever of refreshList or
	 * onServiceConnected finds both playlist and service ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is being retained across a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingForConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh action; the show and hide progress methods
	 * expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	// state when expanding playlist
	private static final String START_PROGRESS_WHEN_ACTION_READY =
		"StartProgressWhenActionReady";
	/**
	 * Bundle keys for the refresh-progress flag, the refresh-action flag and the expandable flag,
	 * so a refresh in progress keeps showing after rotation.
	 */
	private static final String NEED_REFRESH_ACTION =
		"NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE =
		"PlaylistIsExpandable";
	/**
	 * True when progress was requested before the refresh item existed; onCreateOptionsMenu
	 * replays the request once the menu is built.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; only expandable playlists get
	 * one.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own instance
	 * when both hold the same playlist, so the two then share current index and playback state.
	 */
	private Playlist playlist;
	private AdLoader adLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	// user control buttons
	private ImageButton playButton;
	/**
	 * Looked up lazily, because the music controls come from a ViewStub inflated in onCreate.
	 */
	private ImageButton pauseButton;

	PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Colours are ARGB; 0xdf is an alpha of 223 out of 255, about 87 percent opaque white.
	 * mainColor tints buttons and text, and indicatorColor tints shuffle and repeat when they are
	 * off.
	 */
	private int mainColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	// state when music service is (un)bound
	boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop; it stops onStart from binding a second
	 * time before onServiceConnected has run.
	 */
	private boolean bindPending = false;

	/**
	 * Feature switches: each decides whether its context-menu entry, or the share action in the
	 * toolbar, is offered.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// blinking now playing text/timer
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; showTrackInfo relies on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the starting intent; -1 once it has been played or when none was given.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the activity to AudioService. On connect it reconciles the two playlists and runs any
	 * pending auto-play; on disconnect only the bound flag is cleared and the service reference is
	 * kept.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(final ComponentName name,
							     final IBinder service) {

				// get service and set attached flag to true
				final ServiceBinder binder = (ServiceBinder) service;
				// The reference comes from the binder and may be null, which is why the steps
				// below check it again.
				audioService = (AudioService) binder.service.get();
				serviceBound = true;

				// The seek bar is updated before the playlists are reconciled, so if they differ
				// the controls first show the no-track state.
				updateSeekBar();

				if ((audioService != null) && hasActiveTrack()) {
					// A paused track stops the blinking so the elapsed time stays steadily
					// visible.
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}

				// set or update playlist
				if ((playlist != null) && (audioService != null)) {
					Playlist playlistFromService = audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply takes this one, starting
					// at index 0 without playing.
					if ((playlistFromService == null) || (playlistFromService.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
					} else if (playlist.sameAs(playlistFromService)) {
						// When both hold the same playlist, the service's instance is adopted so
						// current index and playback state are read from one shared object, and
						// the adapter is rebound to it; with different playlists each side keeps
						// its own.
						playlist = playlistFromService;
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistFromService);
						}
					}

					// play track based on intent
					if (autoPlayTrack >= 0) {
						// An explicit track from the intent wins over the pending start at 0; both
						// are cleared here so auto-play fires once.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Modes come from saved preferences first, so the indicators show the user's last
				// choice even if the service's playlist was started elsewhere.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				updateShuffleIndicator(shuffleMode);
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				updateRepeatIndicator(repeatMode);
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// The service reference is left in place; hasActiveTrack and the click handlers
				// still see the old object.
				serviceBound = false;
			}
		};

	/**
	 * Links the activity to AudioCacheService; on disconnect adLoader is dropped along with the
	 * bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(final ComponentName name,
							     final IBinder service) {
				// get service and set attached flag to true
				final ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.service.get();
				cacheBound = true;

				// The cache file is selected before the second file is merged into it; swapping
				// the calls would merge into whatever file was selected before.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio609975_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheBound = false;
				adLoader = null;
			}
		};

	// toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the elapsed-time label if blinkVisible is set and then flips the
			// flag, so successive ticks alternate visible and invisible; stopping the timer leaves
			// the label in its last state.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// run() method for updating seek position and text
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so pausing
			// or stopping ends the loop; a position of -1 means none, shown as 0:00, and the seek
			// bar clamps -1 to 0.
			if (audioService != null) {
				// update seek bar with current position
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; with isShowUrl the URI follows after a space; with no title only the
	 * URI is used. The result is always formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum =  ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Only the parts present go in the parentheses, comma separated; with none the
				// title stands alone.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				result = title;

				if (item.isShowUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets a sound once storage may be written. It records the pending type and index, then either
	 * shows a rationale dialog, asks for the permission directly with requestCode so
	 * onRequestPermissionsResult can map it back, or, when already granted, maps the code to a
	 * RingtoneManager type and clears the pending values.
	 */
	private void applySound(int requestCode, int index) {
		pendingType = requestCode;
		pendingIndex = index;

		final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showMessageDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingType still equals the requestCode stored above, so
									// the result arrives under the same code.
									ActivityCompat.requestPermissions(Audio609975.this,
											new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				setRingtone(index, TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				setRingtone(index, TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_ALARM:
				setRingtone(index, TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved file; the answer comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long refreshInterval) {
		final Intent load = new Intent("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.LOAD", null,
				this, Audio609975_PlaylistManager.class);
		load.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
		startService(load);
	}

	/**
	 * Called from the info tasks' callback; it clears the task and item at once so a later save
	 * does not restart the fetch, then posts the dialog work to the handler so it runs on the UI
	 * thread whatever thread called back.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// note that info can be null

		infoTask = null;
		infoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(DIALOG_TRACK_INFO_WAIT);

					String shoutcastText;
					// Compared by identity with the shared empty instance, which is treated the
					// same as null: only the item title is shown and the stream section stays
					// empty.
					if ((info != null) && (info != TrackInfo2.empty())) {
						final String NL = System.getProperty("line.separator");
						// A non-empty description is placed under the title after a blank line.
						trackInfoTitle = (info.getDescription().length() > 0)
							? item.title + NL + NL + info.getDescription() : item.title;
						// The stream details become one line each: online or offline, current and
						// unique listeners, peak, maximum and bitrate.
						shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ NL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ NL + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ NL + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ NL + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new info dialog always opens scrolled to the top; only a restored dialog
					// uses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL uses the dimmer indicatorColor and SHUFFLE the full mainColor; any other mode
	 * resets the icon with indicatorColor and returns before the shared tint step.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = mainColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, refreshes the
	 * indicator, stores the mode name under PLAYLIST_MODE with a synchronous commit, and shows the
	 * message only when it is non-empty; menu callers pass null for a silent change.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when it does not hold the same tracks as
				// the local one, which avoids a second shuffle when both refer to the object
				// adopted in onServiceConnected; with no local playlist it is always shuffled.
				if ((playlist != null) ? !audioPlaylist.hasSameTracks(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
	 * mainColor, ALL_TRACKS the plain icon in mainColor; the final tint replaces any filter set
	 * inside the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = mainColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = mainColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service first, then the local playlist, indicator,
	 * preference REPEAT_MODE and optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument, so OK and
	 * Cancel need different cases in each caller.
	 */
	private void showMessageDialog(final String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause and hides play only when status is true and the service is playing this
	 * activity's playlist; otherwise play is shown, so a track from another playlist never shows a
	 * pause button here.
	 */
	private void updatePlayPauseButtons(final boolean status) {
		final boolean playNotPause = status && hasActiveTrack();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playNotPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playNotPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI and for a URI equal to lastBad7Html, true for any other URI.
	 */
	private boolean isNewLastBad(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult checks the grant under REQUEST_WRITE_STORAGE and resumes with
	 * applySound.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		pendingType = requestCode;
		pendingIndex = index;
		showMessageDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.mivorio.dev805483.app912635");
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_WRITE_STORAGE);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	// hands a newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Runs only with both a service and a new playlist. When the service playlist is the same
		// list as the new one but does not match the current one, the current track carries over:
		// the service's index is kept if it still points at the playing item, otherwise the item
		// is looked up in the new list, first as an item and then by URI. Example: service plays
		// an item that sits at index 5 of the new list, so 5 becomes its current index.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						// A service playing some other playlist keeps it, and the new one is not
						// handed over.
						return;
					}
					int index = servicePlaylist.currentIndex();
					if ((index == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list's rows show the same playing or
				// paused state as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service that had no playlist at all also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the shared Toast is created on first use.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Colours the control bar. inMainColor -1 means derive mainColor from the contrast colour of
	 * the toolbar theme, left unchanged if no theme is set; note that opaque white, 0xffffffff, is
	 * also -1 and is read the same way. indicatorColor is a blend of the toolbar theme and
	 * mainColor, or mainColor itself without a theme.
	 */
	private void applyTheme(int inMainColor) {
		if (inMainColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(Audio609975.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				inMainColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				mainColor = inMainColor;
			}
		} else {
			mainColor = inMainColor;
		}
		indicatorColor = mainColor;
		int toolbarTheme = ThemeUtils.resolveAttr(Audio609975.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, toolbarTheme), mainColor);
		}
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(mainColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(mainColor);
		}
		final ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
		if (rewindIcon != null) {
			rewindIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView forwardIcon = (ImageView) findViewById(R.id.next);
		if (forwardIcon != null) {
			forwardIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(mainColor);
		}
	}

	/**
	 * Checks in order external storage, a playlist, a valid index, a non-live stream, and a phone
	 * for ringtones; each failure shows its own long toast. On success SetRingtoneService receives
	 * the item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (!audioItem.stream.isLive()) {
						// A device with no phone radio cannot use a ringtone but may still set
						// notification and alarm sounds.
						if (hasPhoneService() || (type != TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeTotalText(final String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Selects the index on the local playlist, then needs both an adapter row at that index and a
	 * service. The playlist is handed over and the play command sent with startService, so the
	 * service is started as well as bound; if it is not yet bound, the same intent is used to
	 * bind, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// recyclerView is set in onCreate, so this method must not run earlier.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = adapter.getItem(index);
		}
		if ((currentItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnReady(false);
			Intent play = new Intent(audioService.getPlayAction(), null,
						 this, audioService.getClass());
			play.putExtra(EXTRA_TRACK_INDEX, index);
			startService(play);

			// Nulling the cached view makes setTrackTitle look it up again.
			trackTitleView = null;

			// adjust state if not bound
			if (!serviceBound) {
				bindPending = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTimeCurrentText(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Always returns the string audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name, reusing the parameter to hold the string
	 * id; any other value, such as the request code 3, throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(ringtoneType);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * no_track checks stay correct.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a fresh playlist, with the current shuffle and repeat modes, as the manager's
	 * current playlist, then asks the manager to fill it from the four resource arrays and save it
	 * to PLAYLIST_FILENAME. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void expandPlaylist() {
		final Intent refresh = new Intent("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio609975_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same key as the playlist built in onCreate, so both paths produce the same stored
		// playlist.
		builder.key = "Audio609975/playlist_19";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio609975_PlaylistManager.setCurrentPlaylist(builder.build());
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio609975_track_files);
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio609975_track_titles);
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio609975_track_descriptions);
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio609975_track_types);
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refresh);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and rebinds it afterwards, then restores the saved scroll
	 * position. Auto-play runs only with both a playlist and a service: a track is started if the
	 * service is stopped, or paused on a different playlist, so one already playing here is not
	 * interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// link to list
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio609975));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// Without a playlist or service the auto-play values stay set for onServiceConnected to
		// act on.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The intent's track is consumed even when the service was busy and nothing was
				// started.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins; getSavedRepeatMode returns null only when there are no preferences, so
	 * the playlist, service and OFF fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * OFF is the default when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name, which cannot happen with values written by
	 * setRepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs == null) ? null
			: Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs == null) ? null
			: Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Reads LIST_INDEX from the activity-private preferences, defaulting to the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row along with the playlist's state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, as with an empty list or one row taller than the screen, gives
			// -1, stored as 0.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences details = getPreferences(MODE_PRIVATE);
			if (details != null) {
				SharedPreferences.Editor editor = details.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Used when playback stops; unlike updateSeekBar it leaves the total time and the enabled
	 * state alone.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrentText("0:00");
	}

	/**
	 * True only when the service is playing, or has loaded, a playlist that is the same as this
	 * activity's; controls and service broadcasts are ignored otherwise.
	 */
	private boolean hasActiveTrack() {
		return (audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier releases report true here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE disables the
		// ringtone action.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, its action view is expanded and the flag cleared; without it
	 * progressActive is set so onCreateOptionsMenu can replay the request, and the flag is saved
	 * in the bundle across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Clearing progressActive also cancels any replay still pending for a menu not yet built.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Refreshes every playback control from the service. The seek bar is looked up on each call
	 * because onStop nulls it. With no active track the bar is disabled and zeroed, no_track is
	 * shown and the list redrawn; otherwise maximum, position, both time labels and the play/pause
	 * buttons follow the service and the 1-second updater starts while it is playing.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if ((audioService == null) || !hasActiveTrack()) {
			seekBar.setEnabled(false);

			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrentText("0:00");
			setTimeTotalText("0:00");

			setTrackTitle(getString(R.string.no_track));
			startStatusBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service title replaces only a missing or no_track title, so an error or
			// now-playing text set by a broadcast is kept.
			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTitle());
			}
			int position = audioService.getPosition();
			String positionText;
			if (position != -1) {
				seekBar.setProgress(position);
				positionText = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				positionText = "0:00";
			}
			setTimeCurrentText(positionText);
			int duration = audioService.getDuration();
			String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setTimeTotalText(durationText);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// fromUser ignores the setProgress calls made by the updater and the
					// broadcasts, so only a real drag sends a seek, and only for this activity's
					// playlist.
					if (fromUser && (audioService != null)) {
						if (hasActiveTrack()) {
							audioService.seekTo(progress);
						}
						setTimeCurrentText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {}
			});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE command, since the
	 * command itself carries only the file name; the answer is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylistFile() {
		Intent refresh = new Intent("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.action.SAVE", null,
				this, Audio609975_PlaylistManager.class);
		refresh.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio609975_PlaylistManager.setCurrentPlaylist(playlist);
		startService(refresh);
	}

	/**
	 * Works only after timeCurrentView has been found, and starts with the label visible.
	 */
	private void startStatusBlink() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indices, such as a row without a position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.track("Audio", EVENT_PLAYBACK, "Audio609975");
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item id carries the playlist index; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}

		final AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio, matching the check in setRingtone.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio609975_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The decision comes from re-checking canWriteSettings, not from resultCode; on success
	 * applySound continues with the storage permission, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_STORAGE) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					applySound(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		// Play sends the local playlist's current index (0 without a playlist); prev and next go
		// to the service only for an active track, otherwise they just move the local index and
		// redraw the list without playing; shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles
		// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed over on every press, so play also switches a service that
				// was playing another list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent play = new Intent(audioService.getPlayAction(), null,
							       this, audioService.getClass());
				play.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
				play.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(play);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", EVENT_PLAYBACK, "Audio609975");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent pause = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent stop = new Intent(audioService.getStopAction(), null,
							       this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			if (hasActiveTrack()) {
				final Intent prev = new Intent(audioService.getPreviousAction(), null,
							       this, audioService.getClass());
				startService(prev);
			} else if (playlist != null) {
				playlist.playPrevious();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (hasActiveTrack()) {
				final Intent next = new Intent(audioService.getNextAction(), null,
							       this, audioService.getClass());
				startService(next);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			switch (getShuffleMode()) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the playlist index set by onCreateContextMenu and the group id is the
		// action. Groups 1 to 3 first pass the write-settings check, 4 shares, 6 opens the info
		// wait dialog, 11 to 13 and 19 work on the download cache, 14 and 15 play, 16 to 18 pause,
		// stop or restart the active row. Unknown groups and index -1 go to super; analytics fire
		// only when event was set.
		final int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			String text;
			String event = null;
			final int group = item.getGroupId();
			switch (group) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, index);
					} else {
						applySound(REQUEST_WRITE_STORAGE_RINGTONE, index);
					}
				}
				break;

			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
					} else {
						applySound(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
					}
				}
				break;

			case REQUEST_WRITE_STORAGE_ALARM:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, index);
					} else {
						applySound(REQUEST_WRITE_STORAGE_ALARM, index);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							text = buildNowPlayingText(audioItem);
							// Falls back to the app name whenever the built text is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only the wait dialog is opened here; onPrepareDialog starts the actual fetch for
			// infoItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						infoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.stream.isLive()) {

						// Fresh request codes from IdGenerator keep each PendingIntent distinct;
						// pending intents with matching intents and request codes would otherwise
						// be shared.
						int requestCode = IdGenerator.next();

						// play intent
						final Playlist playlistCopy = playlist;
						String title = audioItem.title;
						Intent playIntentService = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
								this, AudioService.class);
						playIntentService.putExtra(EXTRA_TRACK_INDEX, index);
						playIntentService.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlistCopy != null) {
							playIntentService.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
									playlistCopy.className);
						}
						playIntentService.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
								Audio609975_PlaylistManager.getPreferencesName());
						if ((title != null) && !title.isEmpty()) {
							playIntentService.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio609975_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The play command carries a pending intent for the manager's load
						// request, built with its own code.
						playIntentService.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntentService, 0);
						if (playIntentPending != null) {
							// A bound cache service is called directly; otherwise the download,
							// with the same auto-play pending intent, is sent to AudioCacheService
							// as a started-service command.
							if (cacheService != null) {
								cacheService.downloadWithOptions(audioItem.uri, false, true, playIntentPending);
							} else {
								Intent intentService = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intentService.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
								intentService.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								intentService.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(intentService);
							}
							event = EVENT_PLAYBACK;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.stream.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false);
						} else {
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				event = EVENT_PLAYBACK;
				break;

			case 16:
				// Pause and stop act only when the chosen row is the active item of the service's
				// playlist, which must be the same as this one.
				if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isActiveIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isActiveIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean updateAdapter = false;
					// The active row is rewound to 0 and its stored progress reset; any other row
					// only has its stored progress reset, and the list is redrawn in both cases.
					if (playlist.sameAs(audioService.getPlaylist()) && playlist.isActiveIndex(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getItemUri(index), 0);
						}
						updateAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getItemUri(index), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// chain to super class Activity
			default:
				return super.onContextItemSelected(item);
			}

			if (event != null) {
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", event, "Audio609975");
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609975_activity_title);

		// necessary to make controls view ready for findViewById()
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		// The ViewStub is inflated before any findViewById for the play, pause, seek and indicator
		// views, which only exist afterwards.
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id of its own root view.
			musicStub.setInflatedId(View.NO_ID);
			View musicLayout = musicStub.inflate();
			if (musicLayout == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row count changes do not change the RecyclerView's own size, so it skips a full layout
		// pass on adapter updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean getTrackInfo;
		// getTrackInfo becomes true when the info dialog was showing or a fetch was under way; it
		// makes the playlist load with a maximum age of 0.
		if (state != null) {
			getTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = getTrackInfo;
			lastBad7Html = state.getString(LAST_BAD_7);
			infoItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO);
			if (infoItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = state.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
			trackInfoYear = state.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = state.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			getTrackInfo = false;
		}

		// read from the Intent that started this activity
		final Intent intent = getIntent();
		// Only a fresh start reads the auto-play track, so rotation does not replay it.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		autoPlayPending = false;

		// If the manager is not loading already, this decides where the playlist comes from: an
		// expandable one is loaded from file and arrives by broadcast, any other is built at once
		// from the resource arrays and shown.
		if (!Audio609975_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609975_track_types, R.array.Audio609975_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile((showingTrackInfo || getTrackInfo) ? 0L : DEFAULT_REFRESH_INTERVAL);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio609975/playlist_19";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio609975_track_files,
						R.array.Audio609975_track_titles,
						R.array.Audio609975_track_descriptions,
						R.array.Audio609975_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A load is already running and its result will arrive by broadcast; a fresh start
			// recomputes the flags, a restore keeps the bundle's, and progress is shown while the
			// manager is expanding.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio609975_track_types, R.array.Audio609975_track_files);
			}
			if (Audio609975_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is read once here.
		Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			rotation = currentDisplay.getRotation();
		}

		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		// Managed dialogs are built once per id and reused until removeDialog, so only the fixed
		// layout and listeners are set here while content comes from onPrepareDialog.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_TRACK_INFO_WAIT:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling does anything only while a fetch is running; the dialog is then
					// removed so it is rebuilt next time.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						infoItem = null;
						removeDialog(DIALOG_TRACK_INFO_WAIT);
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

	@Override
	public boolean onCreateOptionsMenu(final Menu topMenu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, topMenu);
		// The share item is forced into the toolbar with its icon, or removed when showShareAction
		// is off.
		if (showShareAction) {
			final MenuItem shareItem = topMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			topMenu.removeItem(R.id.share);
		}

		// Only an expandable playlist keeps the refresh action; a progress request made before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = topMenu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			topMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, topMenu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped before the base class tears
		// down, and the blink timer is stopped so it no longer touches the view.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first because refreshList restores it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.track("Audio", EVENT_REFRESH, "Audio609975");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Each repeat choice needs a playlist; without one it is passed on to
			// super.onOptionsItemSelected.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String text = "";
			// The text comes from the service's current track if it has one, otherwise from the
			// local playlist's current item, and falls back to the app name.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isShowUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.currentIndex() != -1)) {
				text = buildNowPlayingText(playlist.currentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the shuffle items also reach super.onOptionsItemSelected
			// after the mode changes.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are saved each time the activity leaves the
		// foreground.
		saveListPosition();

		retainingForConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, artist, album, year, stream details and description, shows its heading,
		// divider and text only when its text is non-empty and hides all three otherwise; a
		// missing title shows track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistInfoText != null) {
						artistInfoText.setText(trackInfoArtist);
						artistInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistInfoText != null) {
						artistInfoText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumInfoText != null) {
						albumInfoText.setText(trackInfoAlbum);
						albumInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumInfoText != null) {
						albumInfoText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearInfoText != null) {
						yearInfoText.setText(trackInfoYear);
						yearInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearInfoText != null) {
						yearInfoText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastInfoText != null) {
						shoutcastInfoText.setText(trackInfoShoutcast);
						shoutcastInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastInfoText != null) {
						shoutcastInfoText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionInfoText != null) {
						descriptionInfoText.setText(trackInfoDescription);
						descriptionInfoText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the newly set text has been laid
						// out; scrolling at once would act on the old height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionInfoText != null) {
						descriptionInfoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_WAIT) {
			// Copied to a final local so the callbacks below keep the item even after infoItem is
			// cleared.
			final AudioItem requestedItem = infoItem;
			if (requestedItem != null) {
				// A live stream is queried with StreamInfoTask only when isNewLastBad is true;
				// otherwise the dialog opens at once with empty info.
				if (requestedItem.stream.isLive()) {
					if (isNewLastBad(requestedItem.uri)) {
						infoItem = requestedItem;
						final InfoCallback infoCallback = new InfoCallback() {
							@Override
							public void onInfoChanged(final TrackInfo2 info) {
								showTrackInfo(requestedItem, info);
							}
						};
						final StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
						infoTask = streamTask;
						streamTask.execute(new String[] {requestedItem.uri});
						return;
					}
					showTrackInfo(requestedItem, TrackInfo2.empty());
					return;
				}
				infoItem = requestedItem;
				final InfoCallback infoCallback = new InfoCallback() {
					@Override
					public void onInfoChanged(final TrackInfo2 info) {
						showTrackInfo(requestedItem, info);
					}
				};
				// Assets are read through a file descriptor; every other item goes to
				// RemoteInfoTask with its URI.
				if (requestedItem.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					infoTask = assetTask;
					try {
						String uri = requestedItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the URI alone.
						String assetUri = (folder != null) && !"".equals(folder) ? (folder + "/" + uri) : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUri)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						infoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(requestedItem, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				final RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
				infoTask = remoteTask;
				remoteTask.execute(new String[] {requestedItem.uri});
				return;
			}
			// No item to fetch; the removal is posted, so it happens after this prepare call and
			// the current showDialog finish.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_WAIT);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The checked radio items follow the saved modes, so the menu agrees with the
				// indicators.
				MenuItem subMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(repeatModeId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE_RINGTONE:
			// The request code picks the type and pendingIndex supplies the row; a denial or empty
			// result skips the change.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingIndex, TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_STORAGE_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingIndex, TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_STORAGE_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingIndex, TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending values are cleared after every result, including denials and codes handled by
		// super.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded: EXPANDED means expand again from resources,
		// SAVED means load from file with the daily maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio609975_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DEFAULT_REFRESH_INTERVAL);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retention; onPause clears it again.
		retainingForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);

		// infoItem is saved only while a fetch runs, so onCreate can force a fresh load.
		if (infoItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, infoItem);
		}

		state.putString(LAST_BAD_7, lastBad7Html);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if (!serviceBound && !bindPending) {
			// The START command binds without sending a play request; onServiceConnected does the
			// rest.
			bindPending = true;
			final Intent startService = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					this, AudioService.class);
			startService.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register broadcast receivers
		if (audioServiceReceiver == null) {
			// Receivers are created only when missing, so repeated onStart calls never register a
			// second copy.
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the service connects, so the controls first show no_track and are refreshed
		// again in onServiceConnected.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio609975_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding happens only when bound; both flags are cleared so the next onStart binds
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next update looks them up again in the current
		// layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int blendedColor, int mainColor) {
		// A blended colour of -1 leaves the control bar background as it is; applyTheme runs
		// either way.
		if (blendedColor != -1) {
			toolbarColor = blendedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(mainColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onStart and unregistered in onStop for the two SetRingtoneService
			// result actions.
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, because sameAs must compare with the
				// old list: the service is restarted on the new list if it has none or was playing
				// the old one.
				boolean restartPlaylist = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio609975_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved user modes override whatever modes were stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistFile();
					if (restartPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if ((audioService != null) && hasActiveTrack()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be loaded, so the playlist is rebuilt by expanding it from
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartPlaylist = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio609975_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev805483.app912635.Audio609975.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the progress; valueOf throws IllegalArgumentException
				// for a status name that is not a constant.
				String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			// Broadcasts are ignored while the service plays another playlist, so this screen's
			// controls are left alone.
			if (!hasActiveTrack()) {
				return;
			}

			// update the controls for the new playback state
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Enum.valueOf throws NullPointerException if the STATE extra is missing.
				// Preparing shows the title and pause button at 0:00, Stopped resets to the play
				// button and blanks the title, Playing refreshes everything, Paused stops the
				// blinking; the list is redrawn afterwards for every state.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					startStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrentText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();

					// clear the title unless it already shows the "no track" text
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						// Blanked instead of set to no_track, so the title line stays empty after
						// a stop.
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					startStatusBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
					break;
				default:
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// update the seek bar
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.format(position));
				}
			}

			// update the "now playing" text, which can be song title or the "no track" text
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a real text arriving while stopped is blanked
				// unless no_track is already shown.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null)
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			// update for track change
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

			// display error messages from the AudioService
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Errors replace the title line, so the next updateSeekBar keeps them until
				// playback changes it.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {

		Audio609975 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// haveFile can only be true with Wi-Fi, so without it every retained item loses
				// its retained flag and every downloaded one is reset to NONE.
				final boolean haveWifi = NetworkState.isWifiConnected();
				final boolean haveNet = NetworkState.isOnline();

				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					// With the service on another playlist, the empty item is used so no row
					// counts as active.
					final AudioItem compareItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {

							final String uri = item.uri;
							final boolean isActiveItem = item.isSameTrack(compareItem);

							// for cached items, check if status is different than what it should be
							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A retained item stays retained only while its file can be
								// confirmed.
								if (cacheItem.retained) {
									final boolean haveFile = haveWifi
									    && (activity.cacheService != null)
									    && (cacheItem.fileName != null)
									    && (cacheItem.fileName.length() > 0)
									    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
									if (!haveFile) {
										activity.cacheService.setRetained(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded but unretained item becomes retained if its
									// file exists, otherwise returns to NONE; either way it counts
									// as a change.
									final boolean haveFile = haveWifi
									    && (activity.cacheService != null)
									    && (cacheItem.fileName != null)
									    && (cacheItem.fileName.length() > 0)
									    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
									if (haveFile) {
										activity.cacheService.setRetained(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// queued item status can be changed if there is an internet connection
								final CacheItem.CacheState state = cacheItem.state;
								// With a network connection, queued cacheable non-live items are
								// sent to download again.
								if (haveNet && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.stream.isLive()) {
										activity.cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
									   || (state == CacheItem.CacheState.STREAMING)) {
									// A row still marked playing or streaming that is not the
									// service's current item is set to STOPPED.
									if (!samePlaylist || !isActiveItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// if the item is the currently selected item, update the playstate if necessary
							if (samePlaylist && isActiveItem) {
								// The active row takes its state from the service: streaming,
								// playing or paused; a stopped service leaves the row's state
								// unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// same as above, but for when no service is available
					final int size = activity.playlist.size();
					// Without a service only the file checks run; playback states are left as they
					// are.
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;

							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.retained) {
									final boolean haveFile = haveWifi
									    && (activity.cacheService != null)
									    && (cacheItem.fileName != null)
									    && (cacheItem.fileName.length() > 0)
									    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
									if (!haveFile) {
										activity.cacheService.setRetained(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean haveFile = haveWifi
									    && (activity.cacheService != null)
									    && (cacheItem.fileName != null)
									    && (cacheItem.fileName.length() > 0)
									    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
									if (haveFile) {
										activity.cacheService.setRetained(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object changed) {
			// changed is the boxed boolean returned by doInBackground.
			if (!isCancelled() && (Boolean) changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
