/*
 * Shows one fixed set of audio tracks as a list with playback controls, and drives a bound
 * AudioService from it. The playlist either comes straight from resource arrays or arrives later
 * through Audio609984_PlaylistManager broadcasts; when the service already holds a playlist with
 * the same id, both sides share that one instance. Service state flows back through local
 * broadcasts to AudioServiceReceiver, which is registered between onStart and onStop. Track info
 * runs from the context menu through pendingTrackItem, showDialog(3) and a background task whose
 * listener posts dialog 2. Setting a sound passes a write-settings check and then a storage
 * permission before SetRingtoneService is started.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio609984 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker across recreations;
	 * isParentReachable asks it with the key "material" instead of building a new checker each
	 * time.
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as pendingRequestCode
	 * values. requestRingtoneWithPermission and onRequestPermissionsResult each map them to
	 * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, so the two switches must stay in step. Code
	 * 50 is used only for the write-settings screen and comes back through onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Read only when share text falls back to the app's display name, in onOptionsItemSelected and
	 * in the share context action; nothing in this class assigns another value.
	 */
	int defaultImageRes = -1;

	/**
	 * The playlist the list shows and the buttons act on. onServiceConnected may replace it with
	 * the service's instance and PlaylistManagerReceiver with the manager's, so a reference taken
	 * before either swap can stop matching this field. It is null until the resource build in
	 * onCreate or the first manager broadcast, and most methods check for that.
	 */
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;

	/**
	 * Records that the refresh spinner was requested while refreshMenuItem did not exist yet.
	 * onCreateOptionsMenu starts the spinner when it finds this set, and stopRefreshSpinner clears
	 * it. It is saved across recreation, so an expand that outlives the activity keeps its
	 * spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false. It is set only for expandable playlists and is saved, so a screen recreated while
	 * the manager is busy reuses the saved value.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track list comes from the manager's expand action rather than straight from
	 * the resource arrays. onRestart reloads or re-expands the list, and onStop saves it, only
	 * when this is set.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;

	/**
	 * True while dialog 2 holds filled fields. onPrepareDialog fills the view only when it is set,
	 * and the OK button and cancel clear it. onSaveInstanceState saves it, so onCreate can pick a
	 * cache age of 0 while info is showing.
	 */
	boolean trackInfoReady;

	/**
	 * The three receivers are created and registered in onStart, then unregistered and set to null
	 * in onStop. A non-null field therefore always means a registered receiver, and onStart never
	 * registers one twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound is set in onServiceConnected and cleared by onServiceDisconnected and onStop.
	 * serviceBindPending is set whenever a bind is requested and is cleared only in onStop,
	 * together with serviceBound, so one start never issues two binds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Taken from the binder's reference in onServiceConnected and cleared in onDestroy. The bind
	 * finishes asynchronously after onStart, so code that uses it checks it for null, either
	 * directly or through isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set only in cacheConnection. While it is null, the download and delete actions start
	 * AudioCacheService with an intent instead, cancelling a download and resetting a position
	 * skip the cache step, and CacheSyncTask changes nothing.
	 */
	private AudioCacheService cacheService;
	private CacheListener cacheListener;

	/**
	 * Cancelled with interruption and dropped in onStop. Its background loop checks isCancelled
	 * before every row, and a cancelled run never redraws the list.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView trackList;

	/**
	 * These views are looked up lazily and cached. onStop nulls titleView and seekBar, and
	 * playTrackAt nulls titleView, so the next setter or updatePlayerUi finds them again in the
	 * current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Null before onCreateOptionsMenu runs and whenever there is no refresh action. In that state
	 * startRefreshSpinner only records the request in startProgressWhenReady, and
	 * stopRefreshSpinner only clears that flag.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 marks no pending ringtone request; both values are reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionItem = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * primaryColor tints play, pause, previous and next, the title and time texts, and an active
	 * shuffle or repeat icon; secondaryColor tints those two icons when they are inactive.
	 * applyThemeColors overwrites both in onCreate, and updateShuffleIcon and updateRepeatIcon
	 * read whatever values they hold.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Inflated once in onCreateDialog(2) and filled in onPrepareDialog; onSaveInstanceState reads
	 * the offset of its ScrollView. It is replaced whenever dialog 2 is removed and created again.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's ScrollView. It is saved while dialog 2 shows, restored
	 * in onCreate and applied by a posted scrollTo in onPrepareDialog. Every new lookup result
	 * sets it to 0, so a new track opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. The listener classes, the fallback runnable and onTrackInfoLoaded
	 * fill them, and onSaveInstanceState and onCreate carry them across recreation.
	 * onPrepareDialog hides any row whose value is null or empty, except the title, which falls
	 * back to a no-title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoPath;

	/**
	 * The item whose info is being fetched. The context menu sets it before showDialog(3); a
	 * result, a cancel, a failed asset open and onDestroy clear it. It is saved only while set,
	 * and a restored value makes onCreate load the playlist with a cache age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. Cancelling dialog 3 and onDestroy cancel it with interruption, and
	 * every result path sets it to null, through endTrackInfoLookup or onTrackInfoLoaded.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the download listener for result codes -3 and -1, and saved across recreation.
	 * volatile makes a write from a callback thread visible to the main thread, where
	 * isDifferentFromLastBad compares it with a stream's path before another query starts.
	 */
	volatile String failedTrackId;

	/**
	 * Used by both the bind in onStart and the one in playTrackAt. Its callbacks run on the main
	 * thread, so they can touch views and fields without synchronising.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Binding finishes here. If the service has no playlist or an empty one, it gets this
			// activity's playlist. If it already holds one with the same id, the activity adopts
			// the service's instance instead, so both work on one object and one current index.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The flag is set before updatePlayerUi, so the controls can treat the service as
			// bound. serviceBindPending stays true until onStop, which keeps onStart from
			// requesting a second bind.
			serviceBound = true;

			updatePlayerUi();

			// A service that is already paused on this playlist starts the blinking here. The
			// Paused broadcast that normally starts it may have been sent while this activity was
			// stopped and its receiver unregistered.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Without a playlist yet, as while the manager is still loading, the service is left
			// untouched. Any auto-play request stays set until refreshTrackList runs with the
			// loaded list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumeOnStart(false);
				} else {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setResumeOnStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A requested track index takes precedence over a plain auto-play, which starts at
				// track 0. Both are consumed so they fire only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The icons are refreshed after the playlist swap because getShuffleMode and
			// getRepeatMode can fall back to the playlist or the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, and onStop then
			// skips unbindService because the flag is false.
			serviceBound = false;
		}
	};
	/**
	 * Asks for track 0 once both a playlist and the service exist. onServiceConnected and
	 * refreshTrackList consume it, and in both a requested autoPlayTrack takes precedence over it.
	 */
	private boolean pendingAutoPlay;

	/**
	 * The cache files are named as soon as the cache service binds. A disconnect drops the
	 * listener along with the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Audio609984_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Together with ringtoneEnabled and notificationEnabled below, these flags choose which
	 * options populateTrackMenuForItem adds and whether onContextItemSelected acts on a chosen
	 * option. shareActionEnabled decides whether the toolbar share item stays in the options menu.
	 */
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;

	private boolean shareActionEnabled = true;

	// Makes the current time flash while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Flipped on each tick, so the view alternates between shown and hidden. stopBlinkAndShowTime
	 * forces the view visible without resetting this flag, so the next blink run may start on
	 * either phase.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from the info task
	 * paths, such as the fallback and error runnables, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms while the service is playing and stops after a pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				// The raw position goes to the seek bar in both branches, so -1 is passed on
				// unchanged. Only the text switches to "0:00", because TimeFormatter is never
				// given -1.
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Reposting through the seek bar ends by itself after onStop, which nulls
					// seekBar so the next run skips this branch. A paused or stopped service also
					// ends the chain, because isPlaying is then false.
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	private int displayRotation = -1;

	private int toolbarColor;

	/**
	 * -1 means no track was requested through the launch intent.
	 */
	private int autoPlayTrack = -1;

	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	/**
	 * The last text passed to setTrackTitle, kept even when no view exists. The Stopped handling,
	 * the now-playing text handling and updatePlayerUi compare it with the no-track string. It is
	 * saved under StatusText and reapplied in onCreate.
	 */
	private String currentTrackTitle;

	/**
	 * A row tap from the adapter. Negative positions are ignored, so a position of -1 never
	 * reaches the playlist. Any other position goes through playTrackAt, which also handles a
	 * service that is not bound yet.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609984");
	}

	/**
	 * The playlist's current index moves even if the later checks return early, so the list shows
	 * the selection before playback starts.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is read from the adapter rather than from the playlist field, so without an
		// adapter nothing plays even though the index above has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null || audioService == null) {
			return;
		}

		// The service is always handed this playlist, so tapping a row switches it away from any
		// other screen's playlist. Retries start from zero, and resume-on-start is turned off for
		// this explicit request.
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setResumeOnStart(false);

		// The same intent serves startService and, while the service is not yet bound, bindService
		// below. It carries the row as TRACK_INDEX and uses the service's own play action and
		// class.
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);

		// The service is started as well as bound, so playback can continue after this activity
		// unbinds in onStop.
		startService(intent);

		// Clearing the cached view makes the next setTrackTitle look the title view up again.
		titleView = null;

		// If the service is not bound yet, the UI is updated later in onServiceConnected.
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			return;
		}

		updatePlayerUi();
	}

	/**
	 * Each option carries the position as its item id. The group ids are read back in
	 * onContextItemSelected.
	 */
	@Override
	public void populateTrackMenuForItem(ContextMenu menu, int position) {
		// A missing playlist or an out-of-range position adds nothing, so the menu opens without a
		// header or options.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Group ids encode the action and item ids the row: 6 is track info, 1 ringtone, 2
			// notification sound, 3 alarm sound and 4 share. Info is offered only when the
			// playlist returns an item for the row.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone option is offered only on devices with telephony.
		if (ringtoneEnabled && isCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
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
	 * Registered from onStart to onStop. A load answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expand. The expand answers with
	 * PLAYLIST_EXPANDED, or with ERROR, whose status may stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This must be decided before the playlist field is replaced. Afterwards hasSameId
				// would compare the service against the new playlist rather than the one it was
				// given.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameId(playlist));

				// The modes are read before the swap so that the user's shuffle and repeat choices
				// carry over to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist is read through the manager's static accessor rather than from the
				// intent. A null return leaves the current playlist, the list and the service
				// untouched.
				Playlist newPlaylist = Audio609984_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist field already holds the new list here, so syncServicePlaylist
					// compares the service's list with it and may hand it over. A service holding
					// another id keeps its own list and index.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back to the file. The expanded branch below
					// does not do this, because the expand request already asks the manager to
					// save after expanding.
					savePlaylistFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// After the swap the service may now count as playing this playlist, so the
					// controls are refreshed, and a paused service starts the blinking as in
					// onServiceConnected.
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable cached playlist was loaded, so the list is rebuilt from the track
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameId(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio609984_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager returns no playlist.
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only the ERROR action reaches this branch; SAVED needs no handling. The status
				// extra must be a PlaylistStatus name, because valueOf throws on any other string.
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered only between onStart and onStop, so broadcasts sent while the activity is stopped
	 * are missed; onStart's updatePlayerUi brings the controls up to date instead. Each branch
	 * writes views directly, which works because LocalBroadcastManager delivers on the main
	 * thread.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than this activity's are ignored, so another audio
			// screen's playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name. valueOf throws on null or on an
				// unknown string.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(playbackState);

				// Paused shows the play button and starts the blinking. Playing and Preparing show
				// the pause button and stop it. Stopped resets the bar, both buttons and the time.
				// Unknown states only redraw the list below.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinkAndShowTime();
						break;

					// On Preparing the title is taken from the service's now-playing text, and the
					// bar and time restart at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkAndShowTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The cached seek bar can be null after onStop, so it is looked up again
						// before being reset to 0.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkAndShowTime();

						// Only reset if it isn't already set to the message
						if (currentTrackTitle != null
								&& !currentTrackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws all rows, so any row content that depends on the
				// playlist's state is rebuilt.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same unit as the bar's maximum, which
					// updatePlayerUi sets from getDuration; a missing extra gives 0.
					int position = intent.getIntExtra(
							"com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the no-track message. While stopped, any other text is
				// blanked, matching the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& currentTrackTitle != null
						&& !currentTrackTitle.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and becomes currentTrackTitle; a missing
				// message leaves the title as it was.
				String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Both the timer and the view must exist; otherwise the visibility is left as it is.
	 */
	private void stopBlinkAndShowTime() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when both exist and the service's playlist has this playlist's id.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * -1 means no color was found, and the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	/**
	 * A title color of -1 falls back to the toolbar theme's text color. The secondary color, used
	 * for the shuffle and repeat icons, is derived from the primary color.
	 */
	private void applyThemeColors(int titleTextColor) {
		// onCreate passes -1, so the toolbar theme's text colour is used until
		// onToolbarSwatchReady supplies a title colour. A theme id of 0 leaves primaryColor at its
		// previous value.
		if (titleTextColor == -1) {
			int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
			}
		} else {
			primaryColor = titleTextColor;
		}
		secondaryColor = primaryColor;

		// If the toolbar theme resolves to 0, secondaryColor stays equal to primaryColor, so
		// active and inactive shuffle and repeat icons get the same tint.
		int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeResourceId), primaryColor);
		}

		// Each view is looked up on every call and skipped when missing, so a call before the
		// controls are inflated only updates the two colour fields.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView songTitle = (TextView) findViewById(R.id.track_title);
		if (songTitle != null) {
			songTitle.setTextColor(primaryColor);
		}

		TextView songTime = (TextView) findViewById(R.id.time_current);
		if (songTime != null) {
			songTime.setTextColor(primaryColor);
		}

		ImageView btnPrev = (ImageView) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView btnNext = (ImageView) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView songTotal = (TextView) findViewById(R.id.time_total);
		if (songTotal != null) {
			songTotal.setTextColor(primaryColor);
		}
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio609984_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues the pending ringtone request only if
		// the permission was granted. Otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionItem != -1) {
					// requestRingtoneWithPermission stores the pair again and continues with the
					// storage permission step, so one menu choice can pass through both system
					// screens.
					requestRingtoneWithPermission(pendingRequestCode, pendingPermissionItem);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Clicks come from the buttons registered in onCreate. An id that matches none does
		// nothing, and play, pause and stop need a bound service.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService == null) {
					return;
				}
				// Play always hands the service this playlist, so pressing it switches the service
				// to this list even if another screen's list was loaded, and retries restart from
				// zero.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Playback resumes at the playlist's current index, or at 0 without a playlist.
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609984");

			} else if (id == R.id.pause) {
				if (audioService == null) {
					return;
				}

				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (id == R.id.stop) {
				if (audioService == null) {
					return;
				}

				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (id == R.id.prev) {
				// When this playlist is not playing, previous and next only move the local
				// selection.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one tap turns it off; turning it
				// on reshuffles the lists in setShuffleMode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
	}

	/**
	 * Returns null only when getPrefs returns null, which is the single case where getRepeatMode
	 * falls back to the playlist or the service.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws if the stored name is not a RepeatMode, and the default name is used
			// when nothing is stored.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIOACTIVITY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same pattern as loadSavedRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
	 * default; an unknown stored name makes valueOf throw an IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(AUDIOACTIVITY_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * A saved preference always wins. The playlist, then the service, then OFF are used only when
	 * no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
	 * Mode keys for the named file from getPrefs. The three list keys below belong to the activity
	 * preferences that saveListState writes and restoreListScroll reads.
	 */
	private static final String AUDIOACTIVITY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String AUDIOACTIVITY_REPEAT_MODE = "REPEAT_MODE";

	private static final String AUDIOACTIVITY_CURRENT_TRACK = "currentTrack";
	private static final String AUDIOACTIVITY_PLAYER_STATE = "playerState";
	private static final String AUDIOACTIVITY_LIST_INDEX = "listIndex";

	/**
	 * Shuffle and repeat modes live in this named file. List position and track state go to the
	 * activity's own preferences in saveListState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev805483.app912635.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The mode is pushed to the service and the playlist and committed to the preferences, so
	 * getRepeatMode, which prefers the stored value, returns it next time. The options menu passes
	 * null text and so shows no toast; the repeat button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(AUDIOACTIVITY_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so the mode is stored before any reload reads it.
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A playlist is shuffled when SHUFFLE is chosen. The service's playlist is shuffled separately
	 * only if it is a different instance, so a shared instance is shuffled once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The activity's own playlist has already been shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				// Without an activity playlist the condition is always true, so the service's list
				// is shuffled here.
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(AUDIOACTIVITY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * SHUFFLE only tints the current drawable with primaryColor. SEQUENTIAL and any other value
	 * reset the shuffle drawable and tint it with secondaryColor. A missing button makes this a
	 * no-op.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}

		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = primaryColor;
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable and
	 * differ only in tint: secondaryColor for OFF and primaryColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage == null) {
			return;
		}

		int color;
		switch (repeatMode) {
		case OFF:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ONE_TRACK:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = primaryColor;
			break;
		case ALL_TRACKS:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			color = primaryColor;
			break;
		default:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A playing state is shown only when the service is on this playlist; otherwise the play
	 * button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			playing = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The text is stored in currentTrackTitle even when no title view is found, so it can still be
	 * saved and compared later.
	 */
	private void setTrackTitle(String title) {
		currentTrackTitle = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Bundle keys used by onSaveInstanceState and onCreate. Some hold fields other than their
	 * names suggest: TrackInfoYear holds the genre, TrackInfoShoutcast the comment,
	 * TrackInfoDescription the path and LastBad7Html failedTrackId. Both methods must therefore
	 * use the same pairing.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	/**
	 * The first step of setting a sound on API 23 and above. The request and item are kept so that
	 * onActivityResult can continue after the system settings screen returns.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int item_position) {
		pendingRequestCode = requestCode;
		pendingPermissionItem = item_position;

		// Only the positive button leaves the pending pair set, for onActivityResult to use. The
		// negative button and any other value clear it, just as cancelling does.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
					// The system settings screen returns through onActivityResult with
					// REQUEST_WRITE_SETTINGS, where canWriteSettings decides whether the stored
					// request continues.
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by which. Back or a touch outside goes
	 * to cancelListener, so every way of closing the dialog either continues or clears the pending
	 * request.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the three receivers with it, and before onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609984_activity_title);

		// With NO_ID the inflated view keeps the id from its own layout instead of taking the
		// stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control uses this activity as its click listener, and onClick dispatches on the
		// view id, so an id added here also needs a branch there.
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView, since it is used without a null check here
		// and in several later methods.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// This local flag starts false and is forced true by a restored pending item, while the
		// field keeps only the saved dialog flag. The cache age below checks both, so either one
		// selects age 0.
		boolean trackInfoReady = false;

		// This restores track info state and flags after recreation. A pending info request forces
		// trackInfoReady on, so the playlist is reloaded without a cache age limit.
		if (savedInstanceState != null) {
			trackInfoReady = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.trackInfoReady = trackInfoReady;
			this.failedTrackId = savedInstanceState
					.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				trackInfoReady = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);
			this.trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);
			this.trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			this.trackInfoGenre = savedInstanceState
					.getString(TRACK_INFO_YEAR_KEY);
			this.trackInfoComment = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);
			this.trackInfoPath = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y_KEY, 0);
			this.currentTrackTitle = savedInstanceState
					.getString(STATUS_TEXT_KEY);
			// The saved title is shown at once, before the service binds; updatePlayerUi may
			// replace it later.
			if (this.currentTrackTitle != null) {
				setTrackTitle(this.currentTrackTitle);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The requested track is read only on a fresh start, so recreation does not play it
			// again. refreshTrackList or onServiceConnected consumes it once both the playlist and
			// the service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is loading or expanding, no second request is made; its broadcast
		// delivers the playlist.
		if (!Audio609984_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio609984_track_types,
					R.array.Audio609984_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away when track info is being shown, otherwise accept a day-old cache
				long maxCachedPlaylistAgeMs = !this.trackInfoReady && !trackInfoReady
						? 24 * 60 * 60 * 1000L : 0L;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a cached playlist up to one day old is
				// accepted.
				loadPlaylistCache(maxCachedPlaylistAgeMs);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays
				// and needs no cache file.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio609984/playlist_24";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audio609984_track_files,
						R.array.Audio609984_track_titles,
						R.array.Audio609984_track_descriptions,
						R.array.Audio609984_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from the saved preferences, so a list rebuilt from resources
				// keeps the user's shuffle and repeat choices.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				// Unlike the expandable path, which waits for a manager broadcast, this list
				// appears at once.
				refreshTrackList();
			}
		} else {
			// After recreation these flags come from the saved state, so they are computed only on
			// a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio609984_track_types,
						R.array.Audio609984_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expand gets its spinner back. Since the menu does not exist yet, this is
			// recorded in startProgressWhenReady until onCreateOptionsMenu builds the refresh
			// item. A load in progress shows no spinner.
			if (Audio609984_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and dialog 3 shows progress while the info task runs. As managed
	 * dialogs, each is created here once until removeDialog. onPrepareDialog runs on every
	 * showDialog, so the fields are applied there rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its rows and ScrollView.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// This screen's lines hold the genre and the track's path where others hold year and
			// description.
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
			((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_location);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing and cancelling clear the flag, so the dialog is not
							// restored after recreation.
							trackInfoReady = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoReady = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(
					this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the task and drops the pending item. removeDialog
							// then makes the next showDialog(3) build a fresh dialog.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown as an action with its own icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is started here.
		if (needRefreshAction) {
			// refreshMenuItem is taken from each newly built menu, so a spinner requested before
			// the menu existed can start now.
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
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled, so its listener cannot show a dialog on a destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Clearing the reference makes callbacks that check audioService, such as progressRunnable
		// and the receivers, do nothing after destruction.
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * handled stays false for the shuffle items, and for the repeat items when there is no
	 * playlist, so super.onOptionsItemSelected also receives them. Stop counts as handled even
	 * without a service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast toast = Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;

		// The service's now-playing text is shared when there is one, with the path added for
		// remote items. Otherwise the current playlist item is described. The app's display name
		// is the last fallback.
		case R.id.share:
			// Share the current item
			String listeningTo = "";
			// Example: with now-playing text T and a remote current item at path P, the text
			// becomes the listening_to string for T, then a space, then P. Now-playing text equal
			// to the no-track string adds nothing, leaving only P.
			if (audioService != null && audioService.hasTrack()) {
				String status = audioService.getNowPlayingText();
				if (status != null && status.length() > 0
						&& !status.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, status);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.path;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = describeItem(playlist.getCurrentItem());
			}

			if (listeningTo.length() == 0) {
				String name = AppUtils.getDisplayName(this, defaultImageRes);
				listeningTo = getString(R.string.listening_to, name);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

			startActivity(sendIntent);

			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshTrackList can restore it when the
			// expanded list arrives.
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio609984");

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position, current index and play state are committed on every pause, and
		// refreshTrackList later scrolls back to the stored row.
		saveListState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Without trackInfoReady or a view, the dialog keeps whatever it showed before.
			if (trackInfoReady && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title shows the no-title string instead of hiding the row,
					// so the title row is always visible.
					tv.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// The five rows below follow one pattern. A null or empty value hides the heading,
				// divider and text together; otherwise the text is set and all three are shown, so
				// a dialog reused for another track never keeps a stale row.
				View boldLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}

				boldLabel = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// The year views show the genre, as relabelled in onCreateDialog.
				boldLabel = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoGenre == null || trackInfoGenre.length() == 0) {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoGenre);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// The shoutcast views show trackInfoComment. onTrackInfoLoaded fills it with
				// stream statistics and the listener classes leave it empty, so this row is hidden
				// for asset and remote items.
				boldLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoComment == null
						|| trackInfoComment.length() == 0) {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoComment);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// The description views show the path. Only this row applies trackInfoScrollY, so
				// without a path the saved offset is not restored.
				boldLabel = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoPath == null
						|| trackInfoPath.length() == 0) {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (boldLabel != null) {
						boldLabel.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoPath);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text has been laid out;
							// otherwise the saved offset could be clamped.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Opening dialog 3 starts the info fetch for pendingTrackItem. The result arrives in
			// the listener classes Audio609984$TrackInfoDownloadListener and $TrackInfoLoadedListener, which swap this dialog for dialog 2.
			final AudioItem audioItem = this.pendingTrackItem;
			// A null item means nothing is waiting, so the error runnable closes this dialog and
			// shows a toast instead of starting a task.
			if (audioItem != null) {
				// Live streams use StreamInfoTask on the path, assets use AssetInfoTask on a file
				// descriptor, and all other items use RemoteInfoTask on the path. Each task is
				// stored in trackInfoTask so that cancelling dialog 3 can stop it.
				if (audioItem.type.isLiveStream()) {
					// Streams that failed before are not queried again
					if (isDifferentFromLastBad(audioItem.path)) {
						this.pendingTrackItem = audioItem;

						MetadataTask.DownloadListener2 streamListener = new Audio609984$TrackInfoDownloadListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.path);
						return;
					}
					// A stream whose path equals failedTrackId, or is null, gets
					// StreamInfo.empty() instead of a query, so dialog 2 shows only the title and
					// path.
					onTrackInfoLoaded(audioItem, StreamInfo.empty());
					return;
				}

				this.pendingTrackItem = audioItem;

				TrackInfoListener listener = new Audio609984$TrackInfoLoadedListener(this, audioItem);

				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String path = audioItem.path;
						// Asset paths are relative to the playlist folder when one is set.
						// Example: folder "a" and path "b.mp3" give "a/b.mp3".
						String folderPath = playlist != null ? playlist.folder : null;
						if (folderPath != null && !"".equals(folderPath)) {
							path = folderPath + "/" + path;
						}
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor. The catch below then ends the lookup and posts the fallback
						// dialog.
						assetInfoTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						pendingTrackItem = null;
						// Posted, so it runs after the dialog being prepared has been shown.
						if (handler != null) {
							handler.post(new Audio609984$TrackInfoFallbackRunnable(this, audioItem));
						}
					}
					return;
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(audioItem.path);
			} else {
				// Posted like the fallback, so dialog 3 is removed after it has been shown rather
				// than while it is still being prepared.
				if (handler != null) {
					handler.post(new Audio609984$TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * A null path never counts as different, so a stream with a null path is never queried.
	 */
	private boolean isDifferentFromLastBad(String info) {
		return info != null && !info.equals(this.failedTrackId);
	}

	/**
	 * The cache service must be bound, and an empty path always counts as missing.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * Called from the info task's listener. Clearing the task and pending item first lets a new
	 * request start. The UI work is posted to the main thread's handler.
	 */
	private void onTrackInfoLoaded(final AudioItem audioItem,
			final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Audio609984.this.removeDialog(3);

					// Any info other than the empty one builds the statistics text. The empty
					// info, as from the failed-stream path, leaves just the item title and an
					// empty comment.
					if (info != null && info != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");

						// Example: item title "A" and stream song "B" give "A", a blank line, then
						// "B".
						trackInfoTitle = info.getSongTitle().length() > 0
								? audioItem.title + eol + eol + info.getSongTitle()
								: audioItem.title;

						StringBuilder builder = new StringBuilder();

						// A non-zero status is shown as online, and zero as offline.
						builder.append(getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						builder.append(eol);

						// The current-listeners line takes two numbers, the current and the unique
						// listener counts, in that order.
						builder.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
						builder.append(eol);

						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(eol);

						builder.append(getString(R.string.metadata_max_listeners,
								info.maxListeners));
						builder.append(eol);

						builder.append(getString(R.string.metadata_bitrate, info.bitrate));

						trackInfoComment = builder.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoComment = "";
					}

					// Stream info carries no artist, album or genre, so those rows are hidden in
					// dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoGenre = "";
					trackInfoPath = audioItem.path;

					trackInfoScrollY = 0;
					trackInfoReady = true;
					// Unlike the listener classes, this path does not remove dialog 2 first, so an
					// existing dialog and view are reused and onPrepareDialog refills them from
					// these fields.
					showDialog(2);

					isDifferentFromLastBad(audioItem.path);
				}
			});
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the current
	 * track and play state. commit writes synchronously before the activity can be stopped.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == -1) {
			firstPosition = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(AUDIOACTIVITY_LIST_INDEX, firstPosition);

				if (this.playlist != null) {
					editor.putString(AUDIOACTIVITY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(AUDIOACTIVITY_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the row saveListState stored, or to row 0 when none is stored; it runs after each
	 * adapter update in refreshTrackList.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(AUDIOACTIVITY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Runs before each menu display, so the checked shuffle and repeat items follow changes made
	 * with the buttons. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check selected item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem check = submenu.findItem(itemId);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem check = submenu.findItem(itemId);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestRingtoneWithPermission. A grant sets the sound for
	 * pendingPermissionItem, which must still hold the row stored there. An empty grantResults
	 * sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionItem,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionItem,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionItem,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending request is cleared for every result, granted or not, so a stale item is
		// never reused.
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expanded playlist is expanded again, and a saved one is reloaded from a cache up to
		// one day old.
		if (playlistExpandable) {
			AdManager.resumeSession();

			PlaylistStatus status = Audio609984_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxCachedPlaylistAgeMs = 24 * 60 * 60 * 1000L;
				loadPlaylistCache(maxCachedPlaylistAgeMs);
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
		// This is set while the activity is recreated for a configuration change and cleared again
		// in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingTrackItem is saved only while a lookup runs. onCreate treats its presence as a
		// pending request and forces the zero cache age.
		if (this.pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, this.failedTrackId);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoReady);

		// The scroll offset is read only while dialog 2 is shown; otherwise the last stored value
		// is kept.
		if (this.trackInfoReady && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoGenre);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoComment);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY,
				this.trackInfoPath);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY,
				startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, this.currentTrackTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindPending stops a second bind between this request and onServiceConnected.
		// onStop clears both flags.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent intent = new Intent(
					"com.mivorio.dev805483.app912635.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop. The null checks
		// prevent double registration.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The controls are brought up to date on every start, because broadcasts sent while the
		// activity was stopped were not received. Before the bind completes, this shows the
		// no-track state when the seek bar exists.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding one.
		if (playlistExpandable
				&& !Audio609984_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The background sync stops at its next row check, since its loop tests isCancelled before
		// each row.
		if (this.cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding does not stop playback started with startService, as in playTrackAt and the
		// buttons; the started service keeps running after this screen stops.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		// startProgressWhenReady is cleared as well, so a rebuilt menu does not restart the
		// spinner by itself; onRestart starts it again if it expands the list.
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Example: title "Song", album "A", artist "B" gives "Song (A, B)". A remote item appends its
	 * path. An item without a title uses only its path.
	 */
	private String describeItem(AudioItem audioItem) {
		String status = "";
		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// Examples with title "Song": album "A" alone gives "Song (A)"; artist "B" and
				// year "Y" give "Song (B, Y)"; album "A" and year "Y" give "Song (A, Y)". The
				// result is always wrapped in the listening_to string.
				if (hasAlbum || hasArtist || hasYear) {
					status = title + " (";
					if (hasAlbum) {
						status += album;
						if (hasArtist) {
							status += ", " + artist;
						}
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasArtist) {
						status += artist;
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}
					status += ")";
				} else {
					status = title;
				}

				if (audioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.path;
				}
			} else {
				// An item without a title is described only by its path. With neither, the
				// listening_to string gets an empty argument.
				String path = audioItem.path;
				if (path != null && path.length() > 0) {
					status = audioItem.path;
				}
			}
		}

		return getString(R.string.listening_to, status);
	}

	/**
	 * Runs only after the write-settings check. It stores the request and item, then asks for
	 * storage permission if needed. With the permission already granted it sets the sound at once
	 * and clears the pending pair.
	 */
	private void requestRingtoneWithPermission(int requestCode, int item_position) {
		pendingRequestCode = requestCode;
		pendingPermissionItem = item_position;
		// Without the storage permission, either a rationale dialog or the system request follows,
		// and the result arrives in onRequestPermissionsResult under the same code. The pending
		// pair is kept until then.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode is read when the button is pressed. A cancel or
							// negative click in the meantime turns it into -1.
							ActivityCompat
									.requestPermissions(
											Audio609984.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {

			// With the permission already granted, the code is mapped straight to a
			// RingtoneManager type. An unknown code sets nothing but still clears the pair.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setRingtoneFromItem(item_position,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem(item_position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setRingtoneFromItem(item_position,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingPermissionItem = -1;
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * The checks run in this order: external storage, playlist, valid item, not a live stream, and
	 * no ringtone on a device without telephony. Each failure shows a toast and sets nothing.
	 */
	private void setRingtoneFromItem(int item_position, int ringtoneTypeInt) {
		if (!isExternalStorageMounted()) {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneTypeInt));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(item_position) ? playlist
				.getItem(item_position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			String toastMessage = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneTypeInt));
			Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		// A ringtone is refused on devices without telephony, while notification and alarm sounds
		// are still allowed.
		if (!isCellularPhone() && ringtoneTypeInt == RingtoneManager.TYPE_RINGTONE) {
			Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the type.
		// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions while this
		// screen is started.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeInt);
		startService(intent);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone, so the ringtone option stays
		// available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no write-settings permission, so writing is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id selects the action. The group
		// ids 1 to 4 and 6 must match those added in populateTrackMenuForItem.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// The item is stored before showDialog(3) because onPrepareDialog reads it from the field
		// to start the task. A row with no item does nothing.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					this.pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 1: // ringtone
			// Each sound option checks write-settings first. Without it, the user passes through
			// requestWriteSettingsPermission and onActivityResult before reaching the storage
			// permission step in requestRingtoneWithPermission.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(REQUEST_SET_RINGTONE, menuItemIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE,
							menuItemIndex);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
				} else {
					requestWriteSettingsPermission(
							REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, menuItemIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND,
							menuItemIndex);
				}
			}
			break;
		case 4: // share
			if (shareContextEnabled) {
				Intent intent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				} else {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem == null) {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					} else {
						String listeningTo = describeItem(audioItem);
						if (listeningTo.length() == 0) {
							String name = AppUtils.getDisplayName(this, defaultImageRes);
							listeningTo = getString(R.string.listening_to, name);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					}
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11: // download, then play
			if (playlist == null) {
				break;
			}

			// Only downloadable items that are not live streams are downloaded; for other rows the
			// case ends quietly, without a toast.
			AudioItem openAudioItem = playlist.getItem(menuItemIndex);
			if (openAudioItem == null || !openAudioItem.isDownloadable() || openAudioItem.type.isLiveStream()) {
				break;
			}

			// A fresh request code keeps this PendingIntent from being matched to an earlier one
			// for a different track. PendingIntents with the same request code and an equal intent
			// are reused.
			int requestCode = IdGenerator.nextId();

			Playlist playlistDefinition = this.playlist;
			String trackTitle = openAudioItem.title;

			Intent playIntent = new Intent(
					"com.mivorio.dev805483.app912635.audio.action.PLAY", null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
					menuItemIndex);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			if (playlistDefinition != null) {
				playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
						playlistDefinition.id);
			}
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
					Audio609984_PlaylistManager.getActionPrefix());
			if (trackTitle != null && !trackTitle.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
			}
			// The load intent travels with the play intent so the service can reload this playlist
			// from its file when the download finishes.
			Intent loadIntent = Audio609984_PlaylistManager.createLoadIntent(this, "Audio609984_playlist.json");
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (pendingIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}

			// When the cache service is not bound, the download is requested by starting the
			// service with the same data.
			if (this.cacheService != null) {
				cacheService.downloadWithOptions(openAudioItem.path, false, true, pendingIntent);
			} else {
				Intent cacheIntent = new Intent(
						"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
						openAudioItem.path);
				cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(cacheIntent);
			}

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio609984");
			break;

		case 12: // download only
			if (playlist == null) {
				break;
			}

			// Same checks as the download-and-play case, but no play intent is built and AUTOPLAY
			// is false.
			AudioItem cacheAudioItem = playlist.getItem(menuItemIndex);
			if (cacheAudioItem == null || !cacheAudioItem.isDownloadable() || cacheAudioItem.type.isLiveStream()) {
				break;
			}

			if (cacheService == null) {
				Intent cacheIntent = new Intent(
						"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
						cacheAudioItem.path);
				cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(cacheIntent);
			} else {
				cacheService.download(cacheAudioItem.path, false);
			}
			break;

		// Cancelling needs the bound cache service; unlike download and delete, there is no intent
		// fallback.
		case 13: // cancel download
			if (playlist == null || cacheService == null) {
				break;
			}

			AudioItem cacheCancelAudioItem = playlist.getItem(menuItemIndex);
			if (cacheCancelAudioItem == null) {
				break;
			}

			cacheService.cancelDownload(cacheCancelAudioItem.path);
			break;

		case 14:
		case 15: // play
			playTrackAt(menuItemIndex);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio609984");
			break;

		case 16: // pause
			if (audioService != null && playlist != null) {
				// Pause, stop and reset act on the service only for the row that is currently
				// playing from this playlist.
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.retryCount = 0;
					audioService.setResumeOnStart(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null) {
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.retryCount = 0;
					audioService.setResumeOnStart(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Works on any row. The playing row of this playlist is also moved to 0 in the service,
		// while other rows only have their stored position cleared, and only when the cache
		// service is bound.
		case 18: // reset playback position
			if (audioService != null && playlist != null) {
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.retryCount = 0;
					audioService.setResumeOnStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getItemPath(menuItemIndex), 0);
					}

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (cacheService != null) {
					cacheService.setPlaybackPosition(playlist.getItemPath(menuItemIndex), 0);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // delete downloaded file
			if (playlist == null) {
				break;
			}

			AudioItem cacheDeleteAudioItem = playlist.getItem(menuItemIndex);
			if (cacheDeleteAudioItem == null) {
				break;
			}

			// When the cache service is not bound, deletion is requested by starting the service
			// with an intent.
			if (cacheService == null) {
				Intent deleteIntent = new Intent(
						"com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
						cacheDeleteAudioItem.path);
				startService(deleteIntent);
			} else {
				cacheService.deleteFile(cacheDeleteAudioItem.path);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Hands newPlaylist to the service, keeping the service's current track where it can. If the
	 * service holds a different playlist id, the method returns early and the service keeps its
	 * own playlist. With no service or a null newPlaylist it does nothing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isShared();
			// Both callers assign the new playlist to the field first, so this compares the
			// service's list with newPlaylist itself.
			if (!servicePlaylist.isEqualTo((Object) playlist)) {
				if (!servicePlaylist.hasSameId(newPlaylist)) {
					return;
				}
				// Carry the service's current track over to the new playlist
				int servicePosition = servicePlaylist.getCurrentIndex();
				// Example: the service is at index 5, but item 5 is no longer the playing item.
				// The playing item is looked up in the new list with indexOf, then by path, and if
				// it is found at 3 the new playlist's index becomes 3.
				if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition),
						audioService.getCurrentItem())) {
					AudioItem serviceAudioItem = audioService.getCurrentItem();
					if (serviceAudioItem != null) {
						servicePosition = newPlaylist.indexOf(serviceAudioItem);
						if (servicePosition == -1) {
							servicePosition = newPlaylist.indexOfPath(serviceAudioItem.path);
						}
					} else {
						servicePosition = -1;
					}
				}
				// An index of -1, or one past the end of the new list, leaves the new playlist's
				// own current index as it is.
				if (newPlaylist.isValidIndex(servicePosition)) {
					newPlaylist.setCurrentIndex(servicePosition);
				}
			}
			// The play state is copied even when the playlists are equal, so the list rows show
			// the service's state.
			newPlaylist.playerState = audioService.getPlaybackState();
		}

		// The service ends up holding newPlaylist when it had no playlist, or when its list
		// equalled the new one or shared its id.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * A placeholder playlist with the current modes is set on the manager before the expand
	 * starts. The manager is asked to save the expanded result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio609984_PlaylistManager.class);
		// The placeholder carries only the name, source, modes and owner; the tracks come from the
		// resource arrays named in the extras below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio609984/playlist_24";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio609984_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio609984_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio609984_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio609984_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio609984_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio609984_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.SAVE", null,
				this, Audio609984_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio609984_playlist.json");
		// The playlist to save is handed over through the manager's static setter, not through the
		// intent.
		Audio609984_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * onCreate passes 0 while track info is shown and 86,400,000 ms otherwise, and onRestart
	 * always passes the latter. The outcome comes back as the manager broadcasts handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistCache(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.LOAD", null,
				this, Audio609984_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609984_playlist.json");
		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The adapter is created once with the current playlist. Later calls only hand it the new
	 * playlist, then scroll to the row saveListState stored. A missing trackList makes this a
	 * no-op.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio609984));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		// If the service is not bound yet, autoPlayTrack and pendingAutoPlay are left set so that
		// onServiceConnected can act on them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playSelection = !playlist.hasSameId(audioService.getPlaylist());
				// The && binds tighter than the ||: this plays when the service is stopped, or
				// when it is paused on some other playlist. It never interrupts playback that is
				// already running.
				if (audioService.isStopped() || audioService.isPaused() && playSelection) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playSelection = !playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && playSelection) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * If the menu does not exist yet, the flag is kept so that onCreateOptionsMenu starts the
	 * spinner.
	 */
	private void startRefreshSpinner() {
		boolean await = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			await = false;
		}
		startProgressWhenReady = await;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * With no service, or with another playlist playing, the controls are reset to the no-track
	 * state and the seek bar is disabled.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call, which refreshes the reference onStop cleared.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Either case leaves the seek bar disabled, so it cannot seek while another screen's
			// playlist is playing.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkAndShowTime();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Without a track, the bar stays enabled at 0, and the title and times are left as
				// they were.
				if (audioService.hasTrack()) {
					// The seek bar's range is the track duration, so progress values are positions
					// in the same unit that TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it reads as the no-track
					// message. Text already received from broadcasts is kept.
					if (titleView == null || currentTrackTitle == null
							|| currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					position = audioService.getDuration();
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						// Progress updates begin one second later and repost themselves while
						// playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every call. It reads audioService
				// when the user drags, so a cleared reference stops seeking.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek. Setting progress from code never sends a seek back
						// to the service.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Brings the cache state of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		Audio609984 activity;

		/**
		 * Runs off the main thread and calls the cache service directly; the list is redrawn only
		 * in onPostExecute, and only when the returned flag is true.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Storage and download policy are read once per run, so all rows are judged by the
				// same state.
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops at the next row once the task is cancelled, leaving later
					// rows unchecked.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.path;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								// The cache says the file is available, but storage is gone or the
								// file is missing, so the item is marked unavailable.
								if (cacheItem.fileAvailable) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.cacheService.setFileAvailable(path, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.cacheService.setFileAvailable(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads are restarted only when the policy allows
								// downloading. Live streams and items that are not downloadable
								// are never started.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.path, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									activity.cacheService.setStatus(path, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item's cache status mirrors the player: STREAMING,
							// PLAYING or PAUSED. When the player is none of these, the status is
							// left alone.
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.Status.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.Status.PAUSED;
								}
								service.setStatus(path, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only file availability and DOWNLOADED entries are
					// reconciled; play states are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.path;
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.fileAvailable) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setFileAvailable(path, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.cacheService.setFileAvailable(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// True means at least one cache entry changed, and the list is redrawn.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never touches the list, even if the background work finished.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The steps this screen's track-info classes take around filling the fields.

	static void showTrackInfo(Audio609984 screen, AudioItem item, DownloadResult info) {
		screen.onTrackInfoLoaded(item, info);
	}

	/** Ends the lookup: no task or item is left waiting. */
	static void endTrackInfoLookup(Audio609984 screen) {
		screen.trackInfoTask = null;
		screen.pendingTrackItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	static void dropTrackInfoDialog(Audio609984 screen) {
		screen.removeDialog(2);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio609984 screen) {
		screen.trackInfoScrollY = 0;
	}
}
