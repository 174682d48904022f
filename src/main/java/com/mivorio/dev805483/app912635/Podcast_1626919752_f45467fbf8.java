/*
 * Shows the podcast's episodes in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks downloads and saved positions for each
 * episode uri. The playlist is built from resource arrays or, when those make it expandable,
 * requested from the playlist manager service, whose broadcasts replace it and pass it on to the
 * audio service. onStart binds both services and registers four local receivers, and onStop saves,
 * cancels the cache check, unbinds and unregisters. Context menu actions, the ringtone permission
 * flow and the track info dialog all work on a track index into the shared playlist.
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

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;
import com.mivorio.dev805483.app912635.CacheItem.CacheState;
import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistSource;
import com.mivorio.dev805483.app912635.Playlist.RepeatMode;
import com.mivorio.dev805483.app912635.Playlist.ShuffleMode;
import com.mivorio.dev805483.app912635.Playlist.SkipReason;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list adapter calls back into onItemClick and onTrackContextMenu with a row's position, and
 * that position is used as an index into the playlist field throughout.
 */
public class Podcast_1626919752_f45467fbf8 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.AdLoadListener,
		PlaylistAdapter2.AdStateListener {

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// constants
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
	 * info dialog, and the indeterminate progress dialog whose preparation starts the info fetch.
	 */
	private static final int DIALOG_FETCH_TRACK_INFO = 3;

	/**
	 * Extras put on play intents for the audio service: the index of the track to play, and the id
	 * of the playlist it belongs to.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID";

	// dialog keys, to restore view state
	private static final String DIALOG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys: the getting key stores the parcelled item whose info fetch was under way, so
	 * onCreate can tell the progress dialog will come back; the status key stores the text shown
	 * in the title view.
	 */
	private static final String DIALOG_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String DIALOG_STATUS_TEXT_KEY = "StatusText";

	// AudioServiceReceiver intents and extras
	private static final String ACTION_AUDIO_STATE_CHANGED = "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED";
	/**
	 * Actions the AudioServiceReceiver registers for in onStart; it ignores all of them unless the
	 * service holds this activity's playlist.
	 */
	private static final String ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_AUDIO_POSITION_CHANGED = "com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED";
	private static final String ACTION_AUDIO_TRACK_CHANGED = "com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev805483.app912635.broadcast.ERROR";

	/**
	 * Extras read from the service broadcasts; only the error message and the seek position change
	 * what is shown.
	 */
	private static final String EXTRA_AUDIO_ERROR_MESSAGE = "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE";
	private static final String EXTRA_AUDIO_STATE = "com.mivorio.dev805483.app912635.extra.STATE";
	private static final String EXTRA_AUDIO_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
	private static final String EXTRA_AUDIO_SEEK_POSITION = "com.mivorio.dev805483.app912635.extra.SEEK_POSITION";

	// context menu groups
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * These values are menu group ids; each context menu entry's item id is the track index, so
	 * onContextItemSelected reads the action from the group and the track from the item id.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// intents for PlayerService
	private static final String ACTION_PLAY = "com.mivorio.dev805483.app912635.audio.action.PLAY";

	// abbreviated date, used for the year of a track
	private static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;

	/**
	 * Ringtone types sent to SetRingtoneService and named by getRingtoneTypeName. They differ from
	 * the REQUEST_ codes below: REQUEST_SET_ALARM is 3 but maps to type 4.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * These request codes also serve as permission request codes, so onRequestPermissionsResult
	 * can tell which ringtone type the user wanted.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; 50 keeps it
	 * apart from the three ringtone request codes.
	 */
	private static final int REQUEST_SETTINGS_SCREEN = 50;

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// fields
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static boolean downloadActionsEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity and the string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// title bar
	private String statusText;

	// audio service methods
	private AudioService audioService;
	/**
	 * Each receiver field is filled and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound is set by the connection callback; Started is set as soon as bindService is called, so
	 * onStart skips a second bind while the first is still connecting. onStop resets both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// used with lbm to broadcast intents within the app
	private LocalBroadcastManager localBroadcastManager;

	// the task that checks the validity of the audio cache
	private CacheRefreshTask cacheTask;
	/**
	 * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills its
	 * rows and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's text, restored after recreation and reset to 0 whenever
	 * new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog rows, kept in fields and saved in onSaveInstanceState so a
	 * recreated dialog shows the same values. setTrackInfoFields clears artist, album and year, so
	 * those rows are hidden for info it fills.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// holds the item we're currently getting track info for, null if no task running
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and a
	 * finished fetch clears it through showTrackInfo or removeRecentShoutcastTrack.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri before fetching: a match skips the network fetch and shows
	 * empty info. Saved and restored under its own bundle key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need expansion by the playlist manager; it decides whether
	 * onCreate loads through the manager, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once the audio service connects or the track list is set up;
	 * onCreate starts it false.
	 */
	private boolean autoPlayOnServiceReady;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdLoader cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatch;
	int swatchColor = -1;

	// track and ringtone type waiting for a permission to be granted
	private int permissionRequestCode = -1;
	/**
	 * -1 in both means no ringtone request is waiting. They are set before any permission prompt
	 * and cleared on denial, on cancel, or once the request runs.
	 */
	private int permissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by setRepeatMode and setShuffleMode and reused afterwards, with its
	 * text replaced each time.
	 */
	private Toast toast = null;
	private int defaultColor = -536870913;
	private int defaultAlternateColor = -536870913;
	/**
	 * Same pattern as the cache flags: Started marks a bind in progress, Bound a live connection,
	 * and onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it, such as
	 * showTrackInfo's, run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation, read at the end of onCreate.
	 */
	private int lastRotation = -1;

	// track to play once the audio service is available
	private int pendingAutoPlayTrack = -1;

	/**
	 * Connection to the audio service. The playlist exchange runs only when both the service and
	 * this activity's playlist exist; the options menu is refreshed in every case.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; a null result from it skips the
			// playlist exchange below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that is the same playlist replaces this activity's
				// copy, so the list, its current index and the adapter all share the service's
				// object. A different non-empty list is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistDirty(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An absent or empty service playlist is given this activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistDirty(true);
				}
				// Cache entries can now be checked against the track the service is playing.
				startCacheRefreshTask();
				// An index from the launching intent takes precedence over plain auto play of
				// track 0; either request is consumed so it plays only once.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayOnServiceReady = false;
				} else if (autoPlayOnServiceReady) {
					playTrack(0);
					autoPlayOnServiceReady = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			audioServiceBound = false;
		}
	};

	// audio cache methods
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Both cache files are set on each connection, and again in onStart when the service
			// is already bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService
					.setGlobalCacheFile("audio_cache.dat");
			audioCacheService
					.setCacheFile("Podcast_1626919752_f45467fbf8_cache.dat");

			// Only a service that holds this activity's playlist is marked dirty.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistDirty(true);
			}

			// The adapter reads each row's cache state through the service as its AdLoader.
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAdLoader(audioCacheService);
			}

			// With the cache connected, downloaded flags and play states can be reconciled.
			startCacheRefreshTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// The adapter's loader is cleared along with the snapshot, matching what onStop does
			// before unbinding.
			audioCacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAdLoader((AdLoader) null);
			}
		}
	};

	// BlinkTimer blinks the current time
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time's visibility: the flag starts false, so the first tick
			// hides the text and sets the flag, and the next shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Shows the service's position on the seek bar and time text, then reposts itself one second
	 * later while the service is playing; once playback stops it stops reposting, so it must be
	 * posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeInMs = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar is still given -1 but the text
					// shows 0:00.
					if (timeInMs != -1) {
						seekBar.setProgress(timeInMs);
						setCurrentTimeText(TimeFormatter.formatMillis(timeInMs));
					} else {
						seekBar.setProgress(timeInMs);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The id is the request code. A PendingIntent with the same request code, action, component
	 * and data counts as the same one, and with flag 0 the existing extras are kept, so callers
	 * pass a fresh IdGenerator id to keep each track's index and title.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int id) {
		return PendingIntent.getService(context, id, createPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds the play command for the audio service: track index, player type 2, the playlist id
	 * when known, the manager's action prefix, an optional title, and a pending intent that starts
	 * the manager's load of this podcast's playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		intent.putExtra(EXTRA_AUDIO_PLAYER_TYPE, 2);
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1626919752_f45467fbf8_PlaylistManager.getActionPrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
		}
		// The load intent gets its own IdGenerator id as request code, so it does not match
		// earlier pending intents.
		Intent loadIntent = Podcast_1626919752_f45467fbf8_PlaylistManager.loadIntent(context, "Podcast_1626919752_f45467fbf8_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Descriptive text of what is playing.
	 * @param item the AudioItem
	 * @return a string
	 */
	private String describeTrack(AudioItem item) {
		// Stays empty when the item is null or has neither title nor uri; listening_to is still
		// formatted with it.
		String trackData = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Metadata goes in parentheses after the title, in album, artist, year order,
				// skipping missing parts. For title Pilot, no album, artist Host and no year, the
				// text is "Pilot (Host)" followed by a space and the uri.
				if (haveAlbum || haveArtist || haveYear) {
					if (haveAlbum) {
						title += " (" + album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							// The year string is parsed to a date and shown in the abbreviated
							// format of DATE_FORMAT_FLAGS.
							Date date = DateParser.parse(year);
							CharSequence yearString = DateUtils.formatDateTime(this,
									date.getTime(), DATE_FORMAT_FLAGS);
							title += ", " + yearString;
						}
					} else if (haveArtist) {
						title += " (" + artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							CharSequence yearString = DateUtils.formatDateTime(this,
									date.getTime(), DATE_FORMAT_FLAGS);
							title += ", " + yearString;
						}
					} else {
						title += " (";
						Date date = DateParser.parse(year);
						CharSequence yearString = DateUtils.formatDateTime(this,
								date.getTime(), DATE_FORMAT_FLAGS);
						title += yearString;
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				// The uri ends the description even when a title is present.
				title += item.uri;
				trackData = title;
			} else {
				// Without a title the description is the uri alone.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackData = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackData);
	}

	/**
	 * Remembers the request in the permission fields so the callbacks can finish it, then either
	 * starts the ringtone job at once or asks for storage write permission and returns.
	 */
	private void setRingtoneAfterPermission(int ringtoneRequest, int trackIndex) {
		permissionRequestCode = ringtoneRequest;
		permissionTrackIndex = trackIndex;

		// verify the app has permission to write to the external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the message dialog comes first; OK
			// requests the permission with the stored code, while Cancel, the back key or any
			// other button clears the waiting request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast_1626919752_f45467fbf8.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				// The code requested on OK is permissionRequestCode as read at that moment, so it
				// must still hold a REQUEST_ value then.
				showPermissionRationale(message, positiveClickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneRequest);
			}
			// Leaves the request waiting; onRequestPermissionsResult finishes it with the stored
			// track index.
			return;
		}

		// permission is granted, call setAsRingtone as appropriate
		switch (ringtoneRequest) {
		case REQUEST_SET_RINGTONE:
			setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
			break;

		case REQUEST_SET_NOTIFICATION:
			setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
			break;

		case REQUEST_SET_ALARM:
			setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
			break;

		default:
			break;
		}

		// Cleared so a later return from the settings screen cannot run the same request again.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this podcast's saved playlist file, passing
	 * maxAgeMillisecs on; PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
	 * onCreate passes one day, or 0 when the info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.action.LOAD",
				null, this, Podcast_1626919752_f45467fbf8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919752_f45467fbf8_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Ends a fetch: task and item are cleared first, so cancelling the progress dialog no longer
	 * cancels anything, and the dialog work is posted because the fetch calls this off the UI
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		// we must post so this runs on the UI thread. This is triggered
		// by the async task that actually fetches the info.
		if (handler != null) {
			// On the UI thread the progress dialog is removed, fields filled, scroll reset and the
			// info dialog opened; showingTrackInfo makes onPrepareDialog fill it and
			// onSaveInstanceState keep it.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_FETCH_TRACK_INFO);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
	// they call.

	void handleStreamInfo(AudioItem item, TrackInfo2 info) {
		// Goes through showTrackInfo's posting path, so it can be called from the fetch's thread.
		showTrackInfo(item, info);
	}

	// The task and item are cleared, so the progress dialog's cancel listener no longer cancels
	// anything.
	void removeRecentShoutcastTrack() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	void showShoutcastTrack() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	// The info dialog opens at its top.
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the service and this list, stores its name under REPEAT_MODE in a
	 * private preferences file, and shows the title as a toast unless it is null or empty, as it
	 * is from the options menu.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String title) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefsRepeat = this.getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefsRepeat != null) {
			SharedPreferences.Editor editor = prefsRepeat.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the preference before returning.
				editor.commit();
			}
		}

		if (title != null && title.length() > 0) {
			if (title != null && title.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(title);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty title changes the mode without a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String title) {
		// shuffle() is called every time SHUFFLE is set, including when it already was; SEQUENTIAL
		// only changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's list is handled only when it is a different object, so a list shared since
		// onServiceConnected is not shuffled twice.
		if (servicePlaylist != null && servicePlaylist != playlist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				servicePlaylist.shuffle();
			}
		}
		if (title != null && title.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(title);
				toast.show();
			}
		}
	}

	/**
	 * Fills the dialog fields from the item and fetched info. The title gets the stream title
	 * under a blank line when there is one; the shoutcast text lists status, listeners, peak, max
	 * and bitrate on five lines.
	 */
	private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// empty() is compared by reference, so only that exact instance counts as no info; any
		// other info object fills the stream block.
		if (info != null && info != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online, zero as offline.
			String statusString = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcast = statusString + newLine
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.totalListeners)) + newLine
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the item, not from the fetched info.
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers the back key.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * False for a missing service or an empty file name; otherwise whether the file exists at the
	 * path the cache service gives for that name.
	 */
	private boolean isCacheFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml, so while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From Android M writing ringtone settings needs the user's consent in a system screen. The
	 * dialog's OK opens that screen for this package with REQUEST_SETTINGS_SCREEN, and
	 * onActivityResult continues the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
					startActivityForResult(intent, REQUEST_SETTINGS_SCREEN);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showPermissionRationale(message, positiveClickListener, cancelListener);
	}

	// hands the updated playlist to the audio service, keeping the current track if it is the same list
	private void updateServicePlaylist(Playlist updatedPlaylist) {
		// Nothing happens without a service or list; with a service that has no playlist yet, the
		// list is handed over without any index carry-over.
		if (audioService != null && updatedPlaylist != null) {
			Playlist mediaServiceList = audioService.getPlaylist();
			if (mediaServiceList != null) {
				Playlist.isDebugEnabled();
				// When the service already holds this exact list object, the index is left alone
				// and only the state and hand-off below apply.
				if (!mediaServiceList.isSameAs((Object) playlist)) {
					// A service playing a different playlist keeps it, and this list is not handed
					// over.
					if (!mediaServiceList.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					// same lists, so keep the current track position
					int songPosition = mediaServiceList.getCurrentIndex();
					if (songPosition == -1 || !AudioItem.areEqual(mediaServiceList.getItem(songPosition),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							songPosition = updatedPlaylist.indexOf(item);
							if (songPosition == -1) {
								songPosition = updatedPlaylist.indexOfUri(item.uri);
							}
						} else {
							songPosition = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own current index.
					if (updatedPlaylist.isValidIndex(songPosition)) {
						updatedPlaylist.setCurrentIndex(songPosition);
					}
				}
				// The new list takes over the service's playback state, which the context menu
				// later reads from the playlist.
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is kept for onSaveInstanceState; the view is looked up again after playTrack or
	 * onStop drops it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Sets the current index, then plays only when the adapter has an item at that position and
	 * the service is connected; otherwise only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The row item comes from the adapter, so setupTrackList must have run for anything to
		// play.
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(position);
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistDirty(true);

			String intentAction = audioService.getPlayAction();
			Intent intent = new Intent(intentAction, null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			if (audioCacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO; a negative value adds no seek
				// extra.
				int curpos = audioCacheService.getPosition(selectedItem.uri);
				if (curpos >= 0) {
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", curpos);
				}
			}

			startService(intent);

			titleView = null;
			// If the connection was lost, the play intent is bound again; Started marks that bind
			// until onServiceConnected sets Bound.
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has a phone radio; the
	 * first failed check shows a toast and stops.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A notification or alarm sound is allowed on a device without a radio; only
					// the ringtone type is refused.
					if (!hasPhoneRadio() && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's folder and the type go to SetRingtoneService;
					// SetRingtoneReceiver is registered for its result actions.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException, so request codes must not be passed here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;

		case RINGTONE_TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resourceId);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	// launch an expansion of the playlist in the playlist manager
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1626919752_f45467fbf8_PlaylistManager.class);
		// A new playlist carrying this podcast's id, order settings and episode item class is put
		// in the manager's static slot before the service starts; the intent then names the four
		// resource arrays.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.playlistId = "Podcast_1626919752_f45467fbf8/podcast_playlist_153";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8_Episode";
		Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919752_f45467fbf8_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919752_f45467fbf8_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919752_f45467fbf8_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919752_f45467fbf8_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919752_f45467fbf8_playlist.json");
		// Asks the manager to save the list once expanded, under the same file name used by load
		// and save.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later swaps in the current playlist and cache
	 * service, restores the scroll position, then handles a waiting auto play once both playlist
	 * and service exist.
	 */
	private void setupTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast_1626919752_f45467fbf8));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setAdLoader(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different list; a service paused on this list keeps its place.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentTracklist) {
					playTrack(pendingAutoPlayTrack);
				}
				// The waiting index is used up even when nothing was played.
				pendingAutoPlayTrack = -1;
			} else {
				// Without an auto play request the flag is already false, so returning early
				// changes nothing.
				if (!autoPlayOnServiceReady) {
					return;
				}
				boolean isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentTracklist) {
					playTrack(0);
				}
			}
			autoPlayOnServiceReady = false;
		}
	}

	/**
	 * Returns SEQUENTIAL; playlists built here and by the receivers start in order, and the
	 * shuffle toggle uses it when there is no playlist.
	 */
	private ShuffleMode getPlayOrder() {
		ShuffleMode newOrder = ShuffleMode.SEQUENTIAL;
		if (newOrder == null) {
			if (playlist != null) {
				newOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				newOrder = audioService.getShuffleMode();
			} else {
				newOrder = ShuffleMode.SEQUENTIAL;
			}
		}
		return newOrder;
	}

	/**
	 * Scroll back to the remembered position of the list
	 */
	private void restoreListPosition() {
		// getPreferences(MODE_PRIVATE) is this activity's private preference file. Without a saved value the
		// list scrolls to position 0.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * The view is looked up once and reused until onStop drops the field's cache of other views.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Remember the position of the scrolling list
	 */
	private void saveListPosition() {
		// Saves the first fully visible row, or 0 when none is fully visible, with the list's
		// playback state name and current index. Called from onPause and before a refresh.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int track = playlist.getCurrentIndex();
						editor.putInt("currentTrack", track);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M the app may write settings without asking, so this is true there.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Each call starts a new task and the field keeps only the latest, which onStop cancels; tasks
	 * run one at a time on AsyncTask's default executor.
	 */
	private void startCacheRefreshTask() {
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Check if the app is running on device with phone radio.
	 * @return boolean
	 */
	private boolean hasPhoneRadio() {
		// A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE makes this
		// false.
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Check if the external storage is available.
	 * @return boolean
	 */
	private static boolean isExternalStorageMounted() {
		// Read-only or absent storage counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present its action view expands now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean startSpinner;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startSpinner = false;
		} else {
			startSpinner = true;
		}
		startProgressWhenReady = startSpinner;
	}

	/**
	 * Also drops any remembered start request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// save playlist to our playlist service
	private void savePlaylistToManager() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.action.SAVE",
				null, this, Podcast_1626919752_f45467fbf8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919752_f45467fbf8_playlist.json");
		// The list goes to the manager's static slot before the save intent is sent.
		Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row; negative positions are ignored. The playlist
	 * travels through the manager's static slot, the intent carries only the index, and
	 * AdManager.launch performs the start.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1626919752_f45467fbf8_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(playlist);

		// start activity
		Context context = this;
		AdManager.launch(this, new IntentLauncher(context, intent));
	}

	/**
	 * Builds a track's menu with the track as each entry's item id. Without the cache service only
	 * share is offered. Remote downloadable tracks not yet downloaded get download, cancel and
	 * stream entries from the cache state; other tracks get play, and delete when downloaded.
	 * Pause, stop and rewind depend on whether this is the service's current track.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isCurrentTrack = true;
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					String uri = item.uri;
					if (downloadActionsEnabled) {
						boolean showDownloadAction;
						CacheState cacheState;
						// Download is offered unless the uri is queued, downloading, downloaded or
						// playing; download-and-play is also hidden while it streams.
						if (audioCacheService != null && (cacheState = audioCacheService.getState(uri)) != CacheState.QUEUED
								&& cacheState != CacheState.DOWNLOADING
								&& cacheState != CacheState.DOWNLOADED
								&& cacheState != CacheState.PLAYING) {
							showDownloadAction = true;
						} else {
							showDownloadAction = false;
						}
						if (showDownloadAction) {
							if (audioCacheService.getState(uri) != CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, track, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, track, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getState(uri) == CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, track, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheState cacheState;
					// Stream is offered unless the uri is already streaming, downloading,
					// downloaded or playing.
					if (audioCacheService != null && (cacheState = audioCacheService.getState(uri)) != CacheState.STREAMING
							&& cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED
							&& cacheState != CacheState.PLAYING) {
						menu.add(CONTEXT_MENU_STREAM, track, 0, R.string.audio_context_menu_stream);
					}

					// The current track is the list's current index while the service holds this
					// list; this also guarantees audioService is non-null below.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(track)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, track, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, track, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// file downloaded or stream, can only play
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(track)) {
						isCurrentTrack = false;
					}

					// This branch reads the state from the playlist object, while the other branch
					// asks the service.
					PlaybackState playbackState = playlist.playbackState;
					if (!isCurrentTrack || playbackState != PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, track, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, track, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, track, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for a file the cache reports as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(CONTEXT_MENU_DELETE, track, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919752_f45467fbf8_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: with permission granted and a request waiting, it
	 * continues through setRingtoneAfterPermission, which checks storage permission next;
	 * otherwise the waiting request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS_SCREEN) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setRingtoneAfterPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play sends the list's current index (0 without a list); prev and
	 * next go through the service when it holds this list, and otherwise only move the list's
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_AUDIO_PLAYER_TYPE, 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1626919752_f45467fbf8");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(SkipReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows which is now
				// on.
				if (((playlist != null) ? playlist.shuffleMode : getPlayOrder()) == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
				// list counts as OFF.
				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index set in onTrackContextMenu and the group id is the action; an
	 * id of -1 is not one of these entries and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackToPlay = item.getItemId();
		if (trackToPlay == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Showing the progress dialog makes onPrepareDialog start the fetch for trackInfoItem.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackToPlay);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_FETCH_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case CONTEXT_MENU_SET_RINGTONE:
			// Ringtone actions need write-settings access first and then storage permission; each
			// step keeps the track index in the permission fields while waiting.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(REQUEST_SET_RINGTONE, trackToPlay);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackToPlay);
				}
			}
			break;

		case CONTEXT_MENU_SET_NOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(REQUEST_SET_NOTIFICATION, trackToPlay);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackToPlay);
				}
			}
			break;

		case CONTEXT_MENU_SET_ALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(REQUEST_SET_ALARM, trackToPlay);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, trackToPlay);
				}
			}
			break;

		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackToPlay);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackToPlay);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A fresh id gives this track its own pending intent; see
					// createPlayPendingIntent.
					int id = IdGenerator.nextId();
					PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackToPlay, audioItem.title, id);
					if (pendingIntent != null) {
						// A bound cache service downloads directly; otherwise it is started with a
						// DOWNLOAD intent carrying the uri, the autoplay flag and the play intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							// the cache is not running, so start it up and send it a download command
							Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast_1626919752_f45467fbf8");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackToPlay);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri, false);
					} else {
						// the cache is not running, so start it up and send it a download command
						Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackToPlay);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case CONTEXT_MENU_STREAM:
		case CONTEXT_MENU_PLAY:
			// Stream and Play both go through playTrack.
			playTrack(trackToPlay);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Play", "Podcast_1626919752_f45467fbf8");
			break;

		case CONTEXT_MENU_PAUSE:
			// Pause and stop act only on the service's current track of this list.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackToPlay)) {
				audioService.playerType = 2;
				audioService.setPlaylistDirty(true);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackToPlay)) {
				audioService.playerType = 2;
				audioService.setPlaylistDirty(true);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case CONTEXT_MENU_REWIND:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// The current track seeks the player to 0 and clears its saved position; another
				// track only has its saved position cleared. Rows are redrawn when either
				// happened.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackToPlay)) {
					audioService.playerType = 2;
					audioService.setPlaylistDirty(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(trackToPlay), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getUri(trackToPlay), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem userItem = playlist.getItem(trackToPlay);
				if (userItem != null) {
					// Deletes through the bound cache service, or starts it with a DELETE intent;
					// the receiver toasts on the DELETED broadcast for uris in this list.
					if (audioCacheService != null) {
						audioCacheService.delete(userItem.uri);
					} else {
						// the cache is not running, so start it up and send it a delete command
						Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", userItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list view, restores the info dialog and menu state from a saved bundle, takes an
	 * auto play index from the first launch intent, then gets the playlist: built from resources
	 * at once, or requested from the manager when expandable. While the manager is already busy
	 * nothing new is requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919752_f45467fbf8_activity_title);

		// recyclerView is set here and read from then on by playTrack, the receivers, the
		// connections and onStop.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// true when a track info dialog is shown or being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// The info dialog counts as pending if it was showing or if a fetch for an item was
			// under way.
			trackInfoPending = savedInstanceState.getBoolean(DIALOG_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(DIALOG_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(DIALOG_STATUS_TEXT_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh launch, so a recreated activity does not replay the auto play.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnServiceReady = false;

		// While the manager is loading or expanding, no new request is made here.
		if (!Podcast_1626919752_f45467fbf8_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1626919752_f45467fbf8_track_types,
					R.array.Podcast_1626919752_f45467fbf8_track_files);

			if (playlistExpandable) {
				// 86400000 ms is 24 × 60 × 60 × 1000; 0 is passed instead when the info dialog is
				// being restored.
				needRefreshAction = true;
				// a fresh start accepts a playlist up to a day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A list that needs no expansion is built directly from the four resource arrays
				// and shown without waiting for any broadcast.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.playlistId = "Podcast_1626919752_f45467fbf8/podcast_playlist_153";
				PlaylistBuilder loadedBuilder = builder.addTracksFromResources(
						this,
						R.array.Podcast_1626919752_f45467fbf8_track_files,
						R.array.Podcast_1626919752_f45467fbf8_track_titles,
						R.array.Podcast_1626919752_f45467fbf8_track_descriptions,
						R.array.Podcast_1626919752_f45467fbf8_track_types);
				loadedBuilder.source = PlaylistSource.MANUAL;
				loadedBuilder.shuffleMode = getPlayOrder();
				loadedBuilder.repeatMode = RepeatMode.OFF;
				loadedBuilder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8_Episode";
				playlist = loadedBuilder.build();
				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed; after recreation they came from the
				// bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1626919752_f45467fbf8_track_types,
						R.array.Podcast_1626919752_f45467fbf8_track_files);
			}

			// An expansion already under way shows the spinner, which the EXPANDED broadcast
			// stops.
			if (Podcast_1626919752_f45467fbf8_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// create our adLayout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// set lastRotation so we don't get artificial restart due to rotation at startup
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel so
	 * it is not restored later; the progress dialog's cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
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

		case DIALOG_FETCH_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Only a running fetch is cancelled; the progress dialog is then removed so
					// the next showDialog builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_FETCH_TRACK_INFO);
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
	 * With showShareAction the share item always shows as an action, otherwise it is removed; the
	 * refresh item is kept only with needRefreshAction, and a spinner requested earlier starts
	 * once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Any running info fetch is cancelled and the service reference dropped before the activity is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that open a screen set intent and start it after the switch. Unhandled items,
	 * including the two shuffle items, also go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selectionHandled = false;
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Go to current opens the episode screen only when the service holds this list and it
			// has a current index; otherwise a toast says there is none.
			if (playlist != null && audioService != null) {
				boolean isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentTracklist && currentTrack != -1) {
					intent = new Intent(this, Podcast_1626919752_f45467fbf8_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(playlist);
				}
			}
			if (intent == null) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			selectionHandled = true;
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			selectionHandled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919752_f45467fbf8");
			selectionHandled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				selectionHandled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				selectionHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				selectionHandled = true;
			}
			break;

		case R.id.share:
			String description = "";
			// Share text prefers the service's now-playing text plus the current item's uri, then
			// a description of the list's current item, then listening_to with the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}

			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			selectionHandled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			selectionHandled = true;
			break;

		default:
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}

		return selectionHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the fields, showing each row's heading, line and text only when
	 * its value is non-empty; preparing the progress dialog starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// fill in dialog boxes, but hide any rows that don't have data
		if (id == DIALOG_TRACK_INFO) {
			// A dialog prepared while showingTrackInfo is false keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				// title
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading;
				View line;

				// artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						// must post this so we can scroll it after setting the text view
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_FETCH_TRACK_INFO) {
			// Live streams with a new uri fetch stream info over the network, while a stream
			// matching lastBadHtml shows empty info at once. Assets are read through a file
			// descriptor and other items fetched from their uri.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						// save this client as the gettingTrackInfo client
						trackInfoItem = item;
						StreamInfoTask.DownloadListener2 infoHandler = new Podcast_1626919752_f45467fbf8$TrackInfoDownloadListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
						return;
					}
					// Empty info still goes through showTrackInfo, so the dialog opens for the
					// stream.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				// save this client as the gettingTrackInfo client
				trackInfoItem = item;
				TrackInfoListener infoHandler = new Podcast_1626919752_f45467fbf8$TrackInfoLoadedListener(this, item);
				// Assets are opened under the playlist's folder: folder audio and uri ep1.mp3 give
				// audio/ep1.mp3, and a null or empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
					trackInfoTask = assetInfoTask;
					try {
						String trackFilename = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + trackFilename : trackFilename;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and the dialog
						// shows the item's own title and description.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Podcast_1626919752_f45467fbf8$TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are fetched with RemoteInfoTask
				// from their uri.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoHandler);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
				return;
			}

			// With no item to fetch, the progress dialog is closed and a toast says so. The removal
			// is posted, so it does not run while the dialog is still being prepared.
			if (handler != null) {
				handler.post(new Podcast_1626919752_f45467fbf8$TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Go to current is visible only when the service holds this list and it has a current index,
	 * the same check onOptionsItemSelected makes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem attributionMenuItem = menu.findItem(R.id.goto_current_track);
		if (attributionMenuItem != null) {
			boolean enableAttributions = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentTracklist && currentTrack != -1) {
					enableAttributions = true;
				}
			}
			attributionMenuItem.setVisible(enableAttributions);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request using the stored track index, with the request code
	 * giving the ringtone type. An empty result array, as on cancel, does nothing. The waiting
	 * request is cleared in every case, unrelated codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case REQUEST_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
			}
			break;
		}

		case REQUEST_SET_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		}

		case REQUEST_SET_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Back from the background, an expandable list is refreshed: expanded again when the manager
	 * reports EXPANDED, reloaded with a one-day limit when it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast_1626919752_f45467fbf8_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // one day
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state, the fetch item while one is pending, and the menu and status
	 * values that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a fetch is pending; the restored managed progress dialog
		// is prepared again and refetches for it.
		if (trackInfoItem != null) {
			outState.putParcelable(DIALOG_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean(DIALOG_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise nothing is
		// stored and onCreate uses 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(DIALOG_STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four
	 * receivers with LocalBroadcastManager, which delivers only this app's broadcasts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped while bound or while a bind is still connecting.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_AUDIO_PLAYER_TYPE, 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// startService keeps the cache service running after unbind, while the bind gives direct
		// calls; BIND_IMPORTANT marks it as important to this client.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			// bind so we can talk
			bindService(startIntent, audioCacheConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (audioCacheBound && audioCacheService != null) {
			// An existing connection gets the cache files set again, as on first connect.
			audioCacheService.setGlobalCacheFile("audio_cache.dat");
			audioCacheService.setCacheFile("Podcast_1626919752_f45467fbf8_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_POSITION_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_TRACK_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Tears down in order: saves an expandable list when the manager is idle, cancels the cache
	 * check, unbinds the audio service, detaches the adapter's loader, saves the cache, unbinds it
	 * and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// No save is started while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast_1626919752_f45467fbf8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToManager();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAdLoader((AdLoader) null);
		}

		// The cache is saved before the unbind below sets audioCacheService to null.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again the next time they are needed.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Sets the swatch color when the toolbar is done with its fadein logic.
	 * @param color
	 * @param backgroundColor
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int backgroundColor) {
		// -1 is ignored, keeping the previous swatch.
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts between onStart and
	 * onStop.
	 */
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
	 * LOADED and EXPANDED replace the playlist, reset its modes and hand it to the service;
	 * NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the old one. It decides only whether the service receives the new list below;
				// nothing starts playing.
				boolean autoPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode playOrder = RepeatMode.OFF;          // use player controls for repeat
				ShuffleMode shufflePlayOrder = getPlayOrder();  // use player controls for shuffle
				Playlist updatedPlaylist = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
				// A missing loaded list leaves the current one in place.
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = playOrder;
					playlist.shuffleMode = shufflePlayOrder;
					updateServicePlaylist(playlist);

					setupTrackList();
					// The loaded list is saved back through the manager; the EXPANDED branch does
					// not save here.
					savePlaylistToManager();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// now that we have a playlist we need to show the menu item.
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// No saved list was loaded, so the resources are expanded instead.
			if ("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// not found, so try expanding it
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode playOrder = RepeatMode.OFF;          // use player controls for repeat
				ShuffleMode shufflePlayOrder = getPlayOrder();  // use player controls for shuffle
				Playlist updatedPlaylist = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = playOrder;
					playlist.shuffleMode = shufflePlayOrder;
					updateServicePlaylist(playlist);

					setupTrackList();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// now that we have a playlist we need to show the menu items.
					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no list was delivered.
				stopRefreshSpinner();
				return;
			}
			// Only ERROR is acted on; PLAYLIST_SAVED and others do nothing.
			if (!"com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Keeps rows in step with the cache: status changes and reloads redraw them, a deleted file
	 * from this list shows a toast, and errors show their message.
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
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast_1626919752_f45467fbf8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				// Only a load of the global cache file or this podcast's file rechecks states and
				// redraws; other files are ignored.
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1626919752_f45467fbf8_cache.dat"))) {
					startCacheRefreshTask();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				// A null or empty message shows nothing.
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1626919752_f45467fbf8.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// audio service receiver responds to events from the main service
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts on the audio service's broadcasts only while it holds this list: state changes
		 * redraw rows, position updates move the seek bar and time, and errors show in the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_AUDIO_STATE);
				int playerTypeValue = intent.getIntExtra(EXTRA_AUDIO_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_AUDIO_POSITION_CHANGED.equals(action)) {
				// The bar and time move only while the seek bar view exists; onStop sets it to
				// null.
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_AUDIO_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if (ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
			} else if (ACTION_AUDIO_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_AUDIO_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_AUDIO_ERROR_MESSAGE);
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Checks the audio cache against the playlist and the audio service state.
	 */
	final class CacheRefreshTask extends AsyncTask {

		/**
		 * Each instance runs once; startCacheRefreshTask makes a new one every time.
		 */
		public CacheRefreshTask() {
		}

		/**
		 * Reconciles each cache entry with the disk and, when the service is known, with what it
		 * is playing. Returns whether any entry changed, which onPostExecute uses to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] arg0) {
			// The local copy is unaffected if onStop sets the field to null while the loop runs.
			AudioCacheService audioCacheService = Podcast_1626919752_f45467fbf8.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// The two NetworkState answers gate the file checks and re-queueing below.
				boolean basicCacheDownLoadsEnabled = NetworkState.canUseCache();
				boolean downloadOnQueue = NetworkState.canDownloadQueued();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is the item each
					// track is compared with in isSameItem.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// isCancelled is checked each pass so onStop can end the loop early.
					for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameItem(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								// A downloaded entry whose file is gone, or whose cache use is
								// off, loses its flag; an entry in DOWNLOADED state without the
								// flag gains it if the file exists, or returns to NONE.
								if (item.downloaded) {
									if (!(basicCacheDownLoadsEnabled && isCacheFilePresent(audioCacheService, item.fileName))) {
										// file was in cache but has been deleted.
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									if (basicCacheDownLoadsEnabled && isCacheFilePresent(audioCacheService, item.fileName)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setState(uri, CacheState.NONE);
									}
									changed = true;
								}

								CacheState state = item.state;
								// Queued entries are queued again when queued downloads are
								// allowed, unless the track is a live stream or not downloadable.
								if (downloadOnQueue && state == CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										audioCacheService.queueDownload(trackItem.uri, false);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is set to STOPPED.
									audioCacheService.setState(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped service leaves it as it
							// is.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheState.STREAMING;
									} else {
										cacheState = CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheState = CacheState.PAUSED;
								}
								audioCacheService.setState(uri, cacheState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the disk check runs, with the same rules as
					// above.
					int trackCount = playlist.size();
					for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								if (item.downloaded) {
									if (basicCacheDownLoadsEnabled && isCacheFilePresent(audioCacheService, item.fileName)) {
										continue;
									}
									// file was in cache but has been deleted.
									audioCacheService.setDownloaded(uri, false);
								} else {
									if (item.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (basicCacheDownLoadsEnabled && isCacheFilePresent(audioCacheService, item.fileName)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setState(uri, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object withChanges) {
			Boolean changed = (Boolean) withChanges;
			// Rows are redrawn only if the task was not cancelled and something changed.
			if (!this.isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
