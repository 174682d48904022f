/*
 * Runs an audio playlist screen. It builds the playlist in one of two ways: directly from resource
 * arrays, or, for expandable lists, through the Audio483603_PlaylistManager service, whose
 * PLAYLIST_* broadcasts hand the finished list back. The list is shown through a PlaylistAdapter,
 * and playback is driven by binding to AudioService in onStart and sending it action intents.
 * Player state flows back through local broadcasts that AudioServiceReceiver applies to the seek
 * bar, time labels, title and play/pause buttons. The fields playlist, audioService and the
 * track-info fields are shared by the connection callback, the receivers and the UI handlers.
 * Track context-menu choices lead to a permission chain for setting sounds, to sharing, to cache
 * commands, or to a track-info dialog filled by an asynchronous loader.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.annotation.ColorInt;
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

/**
 * Receives row taps and context-menu requests from PlaylistAdapter and ad callbacks declared by
 * PlaylistAdapter2. Button taps from the music controls arrive through onClick. Most state lives
 * in instance fields that the service connection, the broadcast receivers and the UI handlers read
 * and replace.
 */
public class Audio483603 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
				PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	private static boolean isFirstRun = true;
	/**
	 * True when Playlist.isExpandable reports that the resource track lists need expanding. In
	 * that case the list comes from Audio483603_PlaylistManager instead of being built in
	 * onCreate, onStop saves it, and onRestart may reload or re-expand it. It is saved under
	 * "PlaylistIsExpandable" because onCreate skips the check on a later creation while the
	 * manager is busy.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * The list shown in the RecyclerView. It can be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's list when a load or expansion finishes, so methods
	 * that need one list across several steps copy it into a local first.
	 */
	private Playlist playlist;
	/**
	 * serviceBound turns true only in onServiceConnected. bindingInProgress is set before
	 * bindService so that a second onStart before the connection arrives does not bind again.
	 * onStop resets both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the options menu created refreshMenuItem;
	 * onCreateOptionsMenu then calls showRefreshSpinner again. It is saved so a spinner survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it true only for expandable
	 * playlists, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private final Handler mainHandler = new Handler();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view isn't found. Several
	 * handlers compare it with the no_track string to decide whether the title may be overwritten
	 * or blanked.
	 */
	private String statusText;
	/**
	 * Track-info dialog fields, filled by fillTrackInfo or by the loader listener and read by
	 * onPrepareDialog. A null or empty value hides that section. All of them are saved and
	 * restored so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while the track-info dialog should be open. Its OK button or a cancel clears it. It is
	 * saved so that onCreate can pass a zero max age to the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info lookup, kept so that cancelling the progress dialog or onDestroy can cancel
	 * it. It goes back to null when a result arrives or the lookup fails.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Track whose info is being looked up. The progress dialog's onPrepareDialog reads it to
	 * choose a loader, and while it is non-null onSaveInstanceState stores it under
	 * "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL of a live stream whose info query failed with code -3 or -1. isNewHtml compares against
	 * it so that stream is not queried again. It is volatile so that a write from the stream
	 * loader's listener is seen by other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Single Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;
	/**
	 * Asks for the first track to be played once the service is bound. onCreate clears it, and
	 * onServiceConnected and refreshList consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the framework asks for a retained non-configuration instance, and false in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
	 * -1 means none. onServiceConnected plays it once a playlist and a service exist. refreshList
	 * plays it only when the player is stopped, or paused on another list. Both reset it to -1, so
	 * it is played at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display, recorded when the activity is created.
	 */
	private int displayRotation = -1;
	/**
	 * Resource id handed to AppUtils.getAppName for the fallback share text; it stays -1 as set
	 * here.
	 */
	int artResId = -1;
	private int controlsBackgroundColor;
	/**
	 * Gates for the context-menu sound and share entries. onContextItemSelected checks them again,
	 * so a disabled choice does nothing even if it reaches the handler.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Whether onCreateOptionsMenu keeps the share action.
	 */
	private boolean shareMenuAllowed = true;
	/**
	 * Cache sync task. onStop cancels it so its per-track loop stops early.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Keys for the per-activity preferences written by saveListPosition.
	 */
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_AUDIO_INDEX = "currentTrack";
	/**
	 * Keys in the shared mode preferences from getModePreferences, read back by
	 * getSavedShuffleMode and getSavedRepeatMode.
	 */
	private static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Extra that carries the PendingIntent which AudioCacheService receives for starting playback
	 * along with a download request.
	 */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT";
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * accentColor tints play, pause, previous, next, the title, the time labels and an active mode
	 * indicator. tintColor colors inactive mode indicators. applyThemeColors replaces both.
	 */
	@ColorInt private int accentColor = 0xdfffffff;
	@ColorInt private int tintColor = 0xdfffffff;
	/**
	 * Binding callback for AudioService. The binder carries a reference whose get may yield null,
	 * so audioService can be null even while serviceBound is true; the code below checks it before
	 * use.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder playerServiceBinder = (ServiceBinder) service;
			audioService = (AudioService) playerServiceBinder.serviceReference.get();
			serviceBound = true;
			// Refresh the controls now that the service state can be read.
			updateSeekBarAndLabels();
			if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				// Playing but currently paused; make currently playing track blink
				startBlinking();
			}
			// Reconcile the two lists. A non-empty service list that matches ours replaces the
			// local one, so the activity and the service share one instance. An empty or missing
			// service list is replaced by ours. A non-matching service list is left alone, and the
			// local list stays on screen.
			if ((playlist != null) && (audioService != null)) {
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					final Playlist localList = playlist;
					if (localList.matches(serviceList)) {
						// Service already has this playlist; use its copy
						playlist = serviceList;
						// Handing over a list clears the retry count and stops the service from
						// resuming on its own.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						// The adapter is switched to the service's instance too, so the rows read
						// the same list the service advances.
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A specific track from the intent wins over the generic first-track request. Each
				// request is consumed here so that refreshList won't play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat icons may change now, because getShuffleMode and getRepeatMode
			// can fall back to the service.
			updateModeIndicators();
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Rebuilds the seek bar, time labels, title and play/pause buttons from the service. When the
	 * service holds a list matching ours, the bar is enabled. For a loaded track it is scaled to
	 * the track's duration, in the same units getCurrentPosition uses. Otherwise everything resets
	 * to 0:00 and the title to no_track. The seek bar is looked up again on each call because
	 * onStop drops the cached one.
	 */
	private void updateSeekBarAndLabels() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Rewrite the title only when nothing has been shown yet or it still says
					// no_track, so a status or error text set by a broadcast survives. playTrack
					// nulls trackTitleView to force this rewrite.
					if ((trackTitleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						final String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so show the start instead.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentTimeString = TimeFormatter.format(currentPosition);
						setCurrentTime(currentTimeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					String totalTimeString;
					if (duration != -1) {
						totalTimeString = TimeFormatter.format(duration);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTime(totalTimeString);
					// progressUpdater reposts itself every second while the player is playing;
					// this call starts that chain.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags are forwarded. The service seeks only when it holds our list,
				// but the label follows the thumb whenever a service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// audioService is non-null here because the enclosing branch required it.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// No service, or a service holding a different list: show an idle player and
				// re-bind all rows so that none keeps a playing look.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter otherAdapter = recyclerView.getAdapter();
				if (otherAdapter != null) {
					otherAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Moves the seek bar and current-time label to the service position once per second. It
	 * reposts itself only while isPlaying is true, so pausing or stopping ends the chain until
	 * updateSeekBarAndLabels starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Shows one of play and pause when both buttons exist. Pause appears only when the caller
	 * reports that playback is running and the service holds our list. For example, a service
	 * playing another list leaves the play button visible here. The buttons are looked up lazily
	 * and skipped if missing from the layout.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Each BlinkTimer tick flips the current-time label between visible and invisible; this marks
	 * a paused track.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the label.
	 */
	private boolean titleBlinkVisible = false;
	// Stops the blinking and leaves the current time visible
	private void startTitleBlink() {
		// Called for each non-paused state so that the label isn't left invisible halfway through
		// a blink.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Starts the blink that marks paused playback.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	/**
	 * True when the service holds a list matching ours, in any playback state including paused or
	 * stopped. False without a service or without a local list. Most UI decisions in this class
	 * depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			return playlist.matches(serviceList);
		}
		return false;
	}
	/**
	 * Builds the share line for a track. With a title, any album, artist and year follow in
	 * parentheses in that order, separated by commas. For example, title "Song", artist "Band" and
	 * year "1999" give "Song (Band, 1999)", and no extras give just "Song". Without a title the
	 * URI is used instead. A shoutcast item with a title gets its URI appended after a space. The
	 * result is wrapped by the listening_to string, even when the item is null.
	 */
	private String buildListeningText(final AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasExtraInfo = hasAlbum || hasArtist || hasYear;
				if (hasExtraInfo) {
					listeningTo = title + " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasArtist) {
						listeningTo += artist;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				} else {
					listeningTo = title;
				}
				// If a shoutcast address is present, append it after a space character
				if (audioItem.isShoutcast()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					listeningTo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}
	/**
	 * Shared checker used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navigationChecker;
	static {
		navigationChecker = new MivorioActivity.ParentChecker();
	}
	/**
	 * Connection callback for AudioCacheService. It stores the service and gives it the two cache
	 * file names to use: a shared one and one for this activity. On disconnect the service
	 * reference stays, but the bound flag and the active download are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder playerServiceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) playerServiceBinder.serviceReference.get();
			cacheBound = true;
			// Setup the cache files used by this activity
			audioCacheService.setSharedCacheFileName("audio_cache.dat");
			audioCacheService.setCacheFileName("Audio483603_cache.dat");
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			activeCacheDownload = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AdLoader activeCacheDownload;
	/**
	 * Sound choice code (1 ringtone, 2 notification, 3 alarm) and track position that wait on a
	 * permission step; -1 means nothing is pending. They carry the request through the rationale
	 * dialog, the system settings screen and the permission callback. They are reset when the user
	 * declines or the request finishes.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Sets up the screen and picks how the playlist is obtained. The controls are inflated and
	 * wired first, then saved state is restored. The playlist is then either requested from
	 * Audio483603_PlaylistManager for expandable lists, built directly from resource arrays, or
	 * left to a manager job already running, whose broadcast will deliver it.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio483603_activity_title);
		// Inflate the music controls into their placeholder
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout gives its root, instead of taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedContent = musicControlsStub.inflate();
			if (inflatedContent == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		listLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(listLayoutManager);
		final boolean firstRun = savedInstanceState == null;
		boolean savedTrackInfo = false;
		if (!firstRun) {
			// A saved open dialog or an unfinished lookup means the track info must be restored.
			// This makes the load below pass a max age of 0 instead of one day.
			savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedTrackInfo;
			// The key spelling must match the one in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				savedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Present only if it was saved while the dialog showed; otherwise 0, the top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Show the last status right away, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// Intent extras are read only on first creation, so a recreated activity doesn't start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, for example after a rotation, no
		// second request is sent; its broadcast will deliver the list.
		final boolean isPlaylistBusy = Audio483603_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio483603_track_types, R.array.Audio483603_track_files);
			if (playlistExpandable) {
				// Expandable lists get the refresh action.
				needRefreshAction = true;
				// Reload at most once a day, unless track info is being restored
				loadPlaylistIfStale(!showingTrackInfo && !savedTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed list is built here from the file, title, description and type arrays,
				// with the stored shuffle and repeat modes. It uses the same key as
				// expandPlaylist.
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.key = "Audio483603/playlist_78";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio483603_track_files, R.array.Audio483603_track_titles, R.array.Audio483603_track_descriptions, R.array.Audio483603_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// Attaches the adapter and may start a pending autoplay.
				refreshList();
			}
		} else {
			if (firstRun) {
				// Already loading or expanding
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio483603_track_types, R.array.Audio483603_track_files);
			}
			if (Audio483603_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		/*
		 * Create an ad for this Activity, if applicable
		 */
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's title color.
		applyThemeColors(-1);
	}
	/**
	 * Apply colors to the music controls; with -1 the color is taken from the toolbar theme
	 */
	private void applyThemeColors(@ColorInt int color) {
		// As an int, -1 is also opaque white, so that color takes the theme path too. If the
		// toolbar theme attribute is 0 and no color was passed, accentColor keeps its previous
		// value.
		if (color == -1) {
			int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				color = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, currentTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		// tintColor is derived from the accent through the toolbar theme; without a theme it
		// equals the accent.
		int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, currentTheme), accentColor);
		}
		// Play, pause, previous, next, the title and both time labels get the accent. The shuffle
		// and repeat indicators get the tint, which updateShuffleIndicator and
		// updateRepeatIndicator later replace per mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	/**
	 * Storage step for setting a sound. soundType here is the choice code 1, 2 or 3, not a
	 * RingtoneManager type. Without storage permission, it either shows a rationale dialog whose
	 * OK button requests the permission, or requests it directly. Either way the request code is
	 * that choice code, which onRequestPermissionsResult maps to a sound type. With the permission
	 * already granted, it calls setAsSound at once and clears the pending state.
	 */
	private void ensureStoragePermission(final int soundType, final int trackIndex) {
		// A permission is needed for saving to the external storage
		pendingPermissionRequest = soundType;
		pendingPermissionIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String askAgain = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio483603.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				};
				showConfirmDialog(askAgain, listener, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(final DialogInterface arg0) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				// The request code equals the choice code, and the pending fields stay set for
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
				return;
			}
		} else {
			// Map the choice code to a RingtoneManager type; any other code does nothing but still
			// clears the pending state.
			switch (soundType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}
	/**
	 * Reports whether the device has a phone radio; a missing TelephonyManager is treated as
	 * having one.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}
	/**
	 * Settings step for setting a sound, reached only when canWriteSettings is false. It explains
	 * the need, and OK opens the system screen where the user can let this app modify system
	 * settings. The result returns to onActivityResult with UPDATE_WRITE_SETTINGS_REQUEST_CODE,
	 * which continues with ensureStoragePermission using the stored pending fields.
	 */
	private void ensureWriteSettingsPermission(final int soundType, final int trackIndex) {
		// Permission is needed to change system settings
		pendingPermissionRequest = soundType;
		pendingPermissionIndex = trackIndex;
		final String askAgain = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
				@TargetApi(Build.VERSION_CODES.M)
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system settings screen where writing settings can be allowed
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI points the settings screen at this app.
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, UPDATE_WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			};
		showConfirmDialog(askAgain, listener, new DialogInterface.OnCancelListener() {
			@Override public void onCancel(final DialogInterface arg0) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}
	/**
	 * These request codes equal the choice codes 1, 2 and 3, which is why ensureStoragePermission
	 * can pass a choice code straight to requestPermissions.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Sets the selected track as the given sound type for the device, or shows a toast message why it can't.
	 * @param trackIndex Track in current playlist to set as sound
	 * @param soundType RingtoneManager ringtone type to set the sound as
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		// Checks run in this order: external storage mounted, playlist present, index valid, track
		// not live, and for ringtones a phone radio. The first failure shows a toast. Otherwise
		// SetRingtoneService does the work with the item, the playlist's folder and the type.
		if (!isExternalStorageMounted()) {
			final String attention = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(Audio483603.this, attention, Toast.LENGTH_LONG).show();
			return;
		}
		final Playlist localList = playlist;
		if (localList != null) {
			AudioItem selectedItem = null;
			if (localList.isValidIndex(trackIndex)) {
				selectedItem = localList.getItem(trackIndex);
			}
			if (selectedItem != null) {
				// Live tracks are refused.
				if (selectedItem.type.isLive()) {
					final String attention = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
					Toast.makeText(Audio483603.this, attention, Toast.LENGTH_LONG).show();
				} else if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(Audio483603.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", localList.folder);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				final String attention = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(Audio483603.this, attention, Toast.LENGTH_LONG).show();
			}
		} else {
			final String attention = getString(R.string.error_no_playlist);
			Toast.makeText(Audio483603.this, attention, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Get description for a ringtone type.
	 * @param soundType RingtoneManager ringtone type constant.
	 * @return Display name of the ringtone type.
	 */
	private String getSoundTypeName(final int soundType) {
		// Throws for any other type; every caller in this class passes one of the three types.
		final int attributeId;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			attributeId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			attributeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			attributeId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(attributeId);
	}
	/**
	 * Pops up a confirmation dialog.
	 * @param message The confirmation message to display
	 * @param clickListener The listener to call if the user taps the positive button or the negative button
	 * @param cancelListener The listener to call if the dialog is cancelled
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to the same listener, which tells them apart by its which argument.
		// Dismissing the dialog with back goes to the cancel listener instead.
		new AlertDialog.Builder(Audio483603.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Show the given text in a toast widget, which is recycled for all toasts shown.
	 * @param message Message for the new toast
	 */
	private void showToast(final String message) {
		// Null or empty messages are ignored. The one Toast is reused, so quick repeated mode
		// changes update its text rather than creating a new toast each time.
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
	 * Managed dialog ids: the info dialog itself, and the progress dialog shown while info is
	 * fetched.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_DATA_DIALOG = 3;
	/**
	 * Builds each managed dialog once; the Activity keeps it until removeDialog, and
	 * onPrepareDialog refreshes it on each showDialog. The info dialog's view is kept in
	 * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its fields and
	 * scroll position.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int item) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case TRACK_INFO_DATA_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog so the next
			// request builds a new one. Without a running loader, nothing happens here.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface d) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;
						removeDialog(TRACK_INFO_DATA_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Background pass that brings the cache service's per-track states in line with the files on
	 * storage and with what the player is doing. It returns true when anything changed, so
	 * onPostExecute can re-bind the rows. The activity field must be set before execute, because
	 * it is read without a null check. With a player service it also requeues downloads and sets
	 * playing states; without one, only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio483603 activity;
		@Override protected final Object doInBackground(final Object[] args) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				final boolean storageReady = NetworkState.isStorageReady();
				final boolean connected = NetworkState.isConnected();
				if (activity.audioService != null) {
					final boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// Each playing-state use of isCurrentTrack below is paired with
					// playlistIsPlaying, so the empty item only matters when the service holds
					// another list, where the outcome doesn't depend on it.
					final AudioItem currentTrack = (playlistIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// Stops early once cancelled, which onStop does.
					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								CacheItem.CacheState cacheState;
								// A track marked cached whose file is gone, or whose storage isn't
								// ready, is unmarked.
								if (cacheItem.cached) {
									// Uncache the item if its file is gone
									boolean fileAvailable = false;
									if (storageReady) {
										if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											final File cacheFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
											if (cacheFile.exists()) {
												fileAvailable = true;
											}
										}
									}
									if (!fileAvailable) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else {
									cacheState = cacheItem.state;
									// A finished download not yet marked cached is promoted if its
									// file exists, or else reset to NONE. For example, state
									// DOWNLOADED with the file present ends as cached, and changed
									// becomes true.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileAvailable = false;
										if (storageReady) {
											if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												final File cacheFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
												if (cacheFile.exists()) {
													fileAvailable = true;
												}
											}
										}
										if (fileAvailable) {
											activity.audioCacheService.setCached(uri, true);
										} else {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// Queue downloads again for queued tracks
								cacheState = cacheItem.state;
								// Queued remote, non-live downloads are handed to the service
								// again while a network is connected.
								if ((connected) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isRemote()) && (!audioItem.type.isLive())) {
										activity.audioCacheService.queueDownload(audioItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if ((!playlistIsPlaying) || (!isCurrentTrack)) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Update cache state for current track if it's playing in this list
							if ((playlistIsPlaying) && (isCurrentTrack)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No player service: only the file checks run, with no queue or playback
					// states.
					final int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								CacheItem.CacheState cacheState;
								if (cacheItem.cached) {
									// Uncache the item if its file is gone
									boolean fileAvailable = false;
									if (storageReady) {
										if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											final File cacheFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
											if (cacheFile.exists()) {
												fileAvailable = true;
											}
										}
									}
									if (!fileAvailable) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else {
									cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileAvailable = false;
										if (storageReady) {
											if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												final File cacheFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
												if (cacheFile.exists()) {
													fileAvailable = true;
												}
											}
										}
										if (fileAvailable) {
											activity.audioCacheService.setCached(uri, true);
										} else {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}
		/**
		 * Re-bind all rows only when something changed and the task wasn't cancelled.
		 */
		@Override protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			if ((!isCancelled()) && (changed)) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override protected final void onCancelled() {
		}
	}
	/**
	 * Vertical scroll of the info dialog's text. It is saved while the dialog shows and applied by
	 * onPrepareDialog, and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * For the info dialog, copies the track-info fields into the kept view. The title falls back
	 * to track_has_no_title. Artist, album, year, shoutcast and description each show their
	 * heading, rule and text together only when the field is non-empty. For the progress dialog,
	 * it starts the lookup for pendingTrackItem with a stream, asset or remote loader.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case SHOW_TRACK_INFO_DIALOG:
			// Skipped unless the dialog is wanted and its view exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out and
							// the content height is known.
							scrollView.post(new Runnable() {
								@Override public void run() {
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
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
		case TRACK_INFO_DATA_DIALOG:
			// Start loading the info for the selected track
			final AudioItem currentTrack = pendingTrackItem;
			// With no pending track, an error runnable is posted instead.
			if (currentTrack != null) {
				// Live streams are queried through StreamInfoTask unless their URL last failed. In
				// that case the dialog shows just the playlist data with an empty TrackInfo2.
				if (currentTrack.type.isLive()) {
					if (isNewHtml(currentTrack.uri)) {
						// Kept set while the query runs, so a recreation saves it.
						pendingTrackItem = currentTrack;
						// onError stores the url in lastBadHtml for codes -3 and -1, so repeated
						// requests for that stream skip the query and show only the playlist data.
						final StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
							@Override public void onStreamInfo(final TrackInfo2 info) {
								showTrackInfo(currentTrack, info);
							}
							@Override public void onError(final String html, final int resultCode2) {
								// Don't query this stream again
								if (resultCode2 == -3 || resultCode2 == -1) {
									lastBadHtml = html;
								}
							}
						};
						// Stored so the cancel handler and onDestroy can stop it. Returning leaves
						// the progress dialog up until showTrackInfo removes it.
						final StreamInfoTask streamLoader = new StreamInfoTask(streamListener);
						trackInfoLoader = streamLoader;
						streamLoader.execute(new String[]{ currentTrack.uri });
						return;
					}
					showTrackInfo(currentTrack, TrackInfo2.empty());
					return;
				}
				// Files and remote tracks report through a TrackInfoLoadListener built for this
				// track.
				pendingTrackItem = currentTrack;
				final TrackInfoListener infoListener = new TrackInfoLoadListener(this, currentTrack);
				if (currentTrack.isAsset()) {
					final AssetInfoTask assetLoader = new AssetInfoTask(infoListener);
					trackInfoLoader = assetLoader;
					try {
						// Assets are opened under the playlist's folder when it has one: folder
						// "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty folder uses
						// the URI alone.
						final String localPathType = (playlist != null) ? playlist.folder : null;
						String file = currentTrack.uri;
						if ((localPathType != null) && (!"".equals(localPathType))) {
							file = localPathType + "/" + file;
						}
						assetLoader.execute(new AssetFileDescriptor[]{ getAssets().openFd(file) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoLoader = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new ShowTrackInfoRunnable(this, currentTrack));
						}
						return;
					}
				}
				// Any other track is fetched by its URI.
				final RemoteInfoTask remoteLoader = new RemoteInfoTask(infoListener);
				trackInfoLoader = remoteLoader;
				remoteLoader.execute(new String[]{ currentTrack.uri });
				return;
			}
			if (mainHandler != null) {
				mainHandler.post(new ShowTrackInfoErrorRunnable(this));
			}
			break;
		}
	}
	/**
	 * Context-menu group ids; the item id of each entry carries the track position.
	 */
	private static final int RINGTONE_CHOICE = 1;
	private static final int NOTIFICATION_CHOICE = 2;
	private static final int ALARM_CHOICE = 3;
	private static final int SHARE_CHOICE = 4;
	private static final int SHOW_ASSET_INFO_CHOICE = 6;
	private static final int DOWNLOAD_AND_PLAY_TRACK_CHOICE = 11;
	private static final int ADD_TO_CACHE_CHOICE = 12;
	private static final int CANCEL_DOWNLOAD_CHOICE = 13;
	private static final int STREAM_AND_PLAY_TRACK_CHOICE = 14;
	private static final int CACHE_AND_PLAY_TRACK_CHOICE = 15;
	private static final int PAUSE_TRACK_CHOICE = 16;
	private static final int STOP_TRACK_CHOICE = 17;
	private static final int RESET_TRACK_CHOICE = 18;
	private static final int REMOVE_FROM_CACHE_CHOICE = 19;
	/**
	 * Called from the context menu system when one of the track options is selected.
	 * @param item A menu item representing a choice for the user
	 * @return true if the choice was handled
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackContextMenu uses the track position as the item id, so contentId indexes
		// the playlist; -1 goes to the superclass.
		final int contentId = item.getItemId();
		if (contentId != -1) {
			boolean markDirty = false;
			int requestCode = -1;
			// A recognised group returns true even when its gate flag stopped it, so the choice
			// counts as handled.
			final int choice = item.getGroupId();
			switch (choice) {
			case RINGTONE_CHOICE:
				if (!ringtoneAllowed) {
					break;
				}
				// Setting a sound takes up to three steps: the system-settings permission, the
				// storage permission, then setAsSound. Each step continues from its callback using
				// the pending fields.
				requestCode = RINGTONE_PERMISSION_REQUEST_CODE;
				if (!canWriteSettings()) {
					ensureWriteSettingsPermission(requestCode, contentId);
				} else {
					ensureStoragePermission(requestCode, contentId);
				}
				break;
			case NOTIFICATION_CHOICE:
				if (!notificationAllowed) {
					break;
				}
				requestCode = NOTIFICATION_PERMISSION_REQUEST_CODE;
				if (!canWriteSettings()) {
					ensureWriteSettingsPermission(requestCode, contentId);
				} else {
					ensureStoragePermission(requestCode, contentId);
				}
				break;
			case ALARM_CHOICE:
				if (!alarmAllowed) {
					break;
				}
				requestCode = ALARM_PERMISSION_REQUEST_CODE;
				if (!canWriteSettings()) {
					ensureWriteSettingsPermission(requestCode, contentId);
				} else {
					ensureStoragePermission(requestCode, contentId);
				}
				break;
			// Shares a text line for the chosen track through an ACTION_SEND text intent.
			case SHARE_CHOICE:
				if (shareAllowed) {
					Intent shareIntent = null;
					final Playlist localList = playlist;
					if (localList != null) {
						final AudioItem currentItem = localList.getItem(contentId);
						if (currentItem != null) {
							final String listeningTo = buildListeningText(currentItem);
							final String tellFriends = listeningTo.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, artResId)) : listeningTo;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, tellFriends);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case SHOW_ASSET_INFO_CHOICE:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(contentId);
					if (currentItem != null) {
						// showDialog builds or reuses the progress dialog, and its onPrepareDialog
						// starts the lookup for this item.
						pendingTrackItem = currentItem;
						showDialog(TRACK_INFO_DATA_DIALOG);
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_TRACK_CHOICE:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(contentId);
					if ((currentItem != null) && (currentItem.isRemote()) && (!currentItem.type.isLive())) {
						// Builds an AudioService PLAY intent for this track, carrying its playlist
						// id, the manager prefix, the title and a service PendingIntent that
						// reloads the playlist file. That intent is wrapped as a PendingIntent and
						// handed to the cache service with the download request. Fresh request
						// codes from IdGenerator keep these PendingIntents apart, since
						// PendingIntents that differ only in extras are otherwise treated as the
						// same.
						int autoPlayRequestCode = IdGenerator.nextId();
						final Playlist localList = playlist;
						final String trackTitle = currentItem.title;
						final Intent playTrackIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, Audio483603.this, AudioService.class);
						playTrackIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", contentId);
						playTrackIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						if (localList != null) {
							playTrackIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", localList.id);
						}
						playTrackIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483603_PlaylistManager.getPrefix());
						if ((trackTitle != null) && (!trackTitle.isEmpty())) {
							playTrackIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
						}
						final Intent loadIntent = Audio483603_PlaylistManager.createLoadIntent(Audio483603.this, "Audio483603_playlist.json");
						playTrackIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio483603.this, IdGenerator.nextId(), loadIntent, 0));
						final PendingIntent onDemandIntent = PendingIntent.getService(Audio483603.this, autoPlayRequestCode, playTrackIntent, 0);
						if (onDemandIntent != null) {
							// Call the service directly when it is connected; otherwise a DOWNLOAD
							// intent starts it with the same data and autoplay set.
							if (audioCacheService != null) {
								audioCacheService.downloadAndPlay(currentItem.uri, false, true, onDemandIntent);
							} else {
								final Intent addToListIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								addToListIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
								addToListIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								addToListIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onDemandIntent);
								startService(addToListIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio483603");
						} else {
							Toast.makeText(Audio483603.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ADD_TO_CACHE_CHOICE:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(contentId);
					if ((currentItem != null) && (currentItem.isRemote()) && (!currentItem.type.isLive())) {
						// Same route as above without autoplay: an intent when the service is not
						// connected, a direct queue call when it is.
						if (audioCacheService == null) {
							final Intent addToListIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							addToListIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
							addToListIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(addToListIntent);
						} else {
							audioCacheService.queueDownload(currentItem.uri, false);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_CHOICE:
				// Needs a connected cache service; otherwise nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem currentItem = playlist.getItem(contentId);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			// Both play choices start the track the same way.
			case STREAM_AND_PLAY_TRACK_CHOICE:
			case CACHE_AND_PLAY_TRACK_CHOICE:
				playTrack(contentId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483603");
				break;
			case PAUSE_TRACK_CHOICE:
				if (audioService != null) {
					// Acts only if the row is the current track of our list and the service holds
					// that list; choosing it on another row does nothing.
					boolean fromListPlaying = (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(contentId));
					if (fromListPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseService);
					}
				}
				break;
			case STOP_TRACK_CHOICE:
				if (audioService != null) {
					boolean fromListPlaying = (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(contentId));
					if (fromListPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopService);
					}
				}
				break;
			// Rewinds the chosen track. The player seeks to 0 if it is the current track of our
			// list, and the cache service's saved position is zeroed whenever that service is
			// connected. Rows are re-bound only if something changed.
			case RESET_TRACK_CHOICE:
				if ((audioService != null) && (playlist != null)) {
					boolean fromListPlaying = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(contentId));
					if (fromListPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getTrackKey(contentId), 0);
						}
						markDirty = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.getTrackKey(contentId), 0);
						markDirty = true;
					}
					if (markDirty) {
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case REMOVE_FROM_CACHE_CHOICE:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(contentId);
					if (currentItem != null) {
						// Deletes the cached file directly when the service is connected,
						// otherwise through a DELETE intent.
						if (audioCacheService == null) {
							final Intent removeFromCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeFromCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
							startService(removeFromCacheIntent);
						} else {
							audioCacheService.deleteCachedFile(currentItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Applies player broadcasts to the controls, but only while the service holds our list, so
	 * another list's playback doesn't touch this screen. The state extra must be a PlaybackState
	 * name, because valueOf throws otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			// Ignore any notification of state/track/etc. change, if it isn't
			// this playlist that is playing
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String playbackStateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
				// Preparing: new title, pause button shown, blink stopped, progress back to 0.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped: reset the progress and show play; a title other than no_track is
				// blanked.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTitleBlink();
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				// Playing: full refresh, which also restarts the per-second updater.
				case Playing:
					updateSeekBarAndLabels();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
				// Paused: show play and blink the time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Re-bind the rows so their playing marks follow the new state.
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// While the player is stopped, a non-empty text is blanked unless the title still
				// says no_track; an empty text becomes no_track. For example, "Song" arriving
				// while stopped, with the title showing "Song", leaves the title empty.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(intentAction)) {
				// An error message replaces the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * A receiver that processes messages from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's list while keeping the user's modes, hand
		 * it to the service and redraw; LOADED also saves it and refreshes the controls.
		 * NOT_LOADED falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING
		 * only hides the spinner.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// wasPlaying stays true unless there is no service, or the service holds a
				// different non-null list. A service with no list counts as playing this one.
				boolean wasPlaying = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
					wasPlaying = false;
				}
				// Read before the list is replaced, so the fallback inside getRepeatMode and
				// getShuffleMode still sees the old list.
				final Playlist.RepeatMode oldMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffle = getShuffleMode();
				final Playlist serviceList = Audio483603_PlaylistManager.getPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					// Keep the repeat and shuffle modes chosen by the user
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;
					// Carries the service's selection over and hands the list to the service where
					// syncServicePlaylist allows; the wasPlaying block below sets it again.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBarAndLabels();
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						// Playing but currently paused; make currently playing track blink
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean wasPlaying = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
					wasPlaying = false;
				}
				final Playlist.RepeatMode oldMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffle = getShuffleMode();
				final Playlist serviceList = Audio483603_PlaylistManager.getPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					// Keep the repeat and shuffle modes chosen by the user
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Hidden even when the manager had no list.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for a name that isn't a PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Hands the given playlist to the player service, keeping the selected track if the service is playing a matching list.
	 */
	private void syncServicePlaylist(final Playlist newList) {
		// If the service's list is not the activity's own instance and doesn't match newList,
		// nothing is handed over. If it matches, the service's selection is carried over. The
		// service's current index is used if it still points at the service's current item;
		// otherwise the item is looked up in newList, and failing that by URI. Example: the
		// service plays item X at index 3 of the old list and the expanded list has X at 5, so
		// newList's current index becomes 5. The playback state is copied whenever the service had
		// a list.
		if ((audioService != null) && (newList != null)) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.validateState();
				if (!oldPlaylist.isIdentical(playlist)) {
					if (!oldPlaylist.matches(newList)) {
						return;
					}
					int selected = oldPlaylist.getCurrentIndex();
					if ((selected == -1) || (!AudioItem.sameTrack(oldPlaylist.getItem(selected), audioService.getCurrentItem()))) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							selected = newList.indexOf(current);
							if (selected == -1) {
								selected = newList.indexOfUri(current.uri);
							}
						} else {
							// With no current item, -1 fails isValidIndex, so newList keeps its
							// index.
							selected = -1;
						}
					}
					if (newList.isValidIndex(selected)) {
						newList.setCurrentIndex(selected);
					}
				}
				newList.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}
	/**
	 * Sends the LOAD action for the playlist file with a maximum age; 86400000 ms, as passed
	 * elsewhere, is one day. PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		Intent earlyIntent = new Intent("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.action.LOAD", null, this, Audio483603_PlaylistManager.class);
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483603_playlist.json");
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(earlyIntent);
	}
	/**
	 * Fills the dialog fields for a live stream. With stream info, the title gets the song title
	 * after a blank line. The shoutcast section then lists online status, where any non-zero
	 * streamStatus counts as online, followed by current and unique listeners, peak, maximum and
	 * bitrate, one per line. info is compared by reference with TrackInfo2.empty(). Artist, album
	 * and year are blanked so those sections hide; the description comes from the playlist item.
	 */
	private void fillTrackInfo(final AudioItem currentTrack, final TrackInfo2 info) {
		String shoutcastInfo;
		if ((info != null) && (info != TrackInfo2.empty())) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = currentTrack.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = currentTrack.title;
			}
			shoutcastInfo = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = currentTrack.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = currentTrack.description;
	}
	/**
	 * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
	 * info dialog. The info dialog isn't removed first, so a kept one is reused and refilled by
	 * onPrepareDialog.
	 */
	private void showTrackInfo(final AudioItem currentTrack, final TrackInfo2 info) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			Runnable updater = new Runnable() {
				@Override public void run() {
					removeDialog(TRACK_INFO_DATA_DIALOG);
					fillTrackInfo(currentTrack, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewHtml(currentTrack.uri);
				}
			};
			mainHandler.post(updater);
		}
	}
	/**
	 * Layout that the base class installs.
	 */
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Handles the control buttons. Play hands our list to the service and starts its current
	 * index, or 0 without a list. Previous and next go to the service when it holds our list;
	 * otherwise they only move the local list's cursor and re-bind the rows. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio483603.this, audioService.getClass());
					final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio483603");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pause = new Intent(audioService.getPauseAction(), null, Audio483603.this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stop = new Intent(audioService.getStopAction(), null, Audio483603.this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					final Intent previous = new Intent(audioService.getPreviousAction(), null, Audio483603.this, audioService.getClass());
					startService(previous);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio483603.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent next = new Intent(audioService.getNextAction(), null, Audio483603.this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio483603.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					final Playlist.RepeatMode oneTrackRepeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(oneTrackRepeat, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					final Playlist.RepeatMode allRepeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(allRepeat, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					final Playlist.RepeatMode noRepeat = Playlist.RepeatMode.OFF;
					setRepeatMode(noRepeat, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Reload the content ad when the base class signals a delayed load.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	// The steps the track-info helpers (TrackInfoLoadListener...) take around filling the fields.
	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void dismissSecondaryControlsLater() {
		trackInfoLoader = null;
		pendingTrackItem = null;
	}
	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void enableCurrentTrackInfoControls() {
		removeDialog(SHOW_TRACK_INFO_DIALOG);
	}
	/** The info dialog opens at its top. */
	void showAudioStatus() {
		trackInfoScrollY = 0;
	}
	/**
	 * False for a null URL or the URL that last failed, so the caller falls back to playlist data.
	 */
	private boolean isNewHtml(final String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}
	/**
	 * Attaches a PlaylistAdapter on first use, with this activity as click and context-menu
	 * listener, or gives the existing adapter the current list; then it scrolls to the saved
	 * position. With a service, a pending autoplay runs only if the player is stopped or paused on
	 * another list, so playback in progress isn't interrupted. The request is dropped after this
	 * check either way: autoPlayTrack 2 with the player paused on this list is cleared without
	 * playing.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if (listAdapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483603));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null) {
				if (audioService != null) {
					boolean waitingAutoPlayReady = autoPlayPending;
					if (autoPlayTrack >= 0) {
						boolean playerReadyToAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist())));
						if (playerReadyToAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
					} else if (waitingAutoPlayReady) {
						boolean playerReadyToAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist())));
						if (playerReadyToAutoPlay) {
							playTrack(0);
						}
					} else {
						// Nothing is pending, so autoPlayPending is left alone.
						return;
					}
					autoPlayPending = false;
				}
			}
		}
	}
	/**
	 * Saves the scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	@Override protected void onUserLeaveHint() {
	}
	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being recreated for a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override public void onResume() {
		super.onResume();
	}
	@Override protected void onRestart() {
		super.onRestart();
		// Back on an expandable list: resets the ad state, restarts an expansion when the manager
		// reports EXPANDED, or requests a load with a one-day max age when its status is SAVED.
		if (playlistExpandable) {
			AdManager.resetAdState();
			final PlaylistStatus status = Audio483603_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate. The scroll position is stored only while the
		// dialog shows.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// If we are showing the track info dialog, remember its scroll position
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putString("StatusText", statusText);
	}
	@Override public void onStart() {
		super.onStart();
		// Binds to AudioService with its START action, and the connection callback finishes the
		// setup. Receivers are registered through LocalBroadcastManager and removed in onStop,
		// which also nulls them so that they are registered again here. The final refresh uses
		// whatever service reference is known, and onServiceConnected refreshes again.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to service
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			final Intent bindIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio483603.this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter musicFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			musicFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			musicFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			musicFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			musicFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			musicFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, musicFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		updateSeekBarAndLabels();
	}
	@Override public void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is busy, cancels the cache task, unbinds,
		// unregisters the receivers and drops cached views. The next onStart then looks the views
		// up again, and updateSeekBarAndLabels rewrites the title.
		if (playlistExpandable) {
			if (!Audio483603_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	@Override public void onDestroy() {
		// Cancels any running lookup and stops the blink timer before the activity goes.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Returning from the system screen for allowing to write settings
		if (requestCode == UPDATE_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	private static final int UPDATE_WRITE_SETTINGS_REQUEST_CODE = 50;
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Continues a sound choice after the storage request. Codes 1 to 3 map to ringtone,
		// notification and alarm, and setAsSound runs only if the first result was granted. The
		// pending fields are cleared afterwards for every code, including codes passed to the
		// superclass.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST_CODE:
			// If request was granted, continue to the user's chosen file write choice
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PERMISSION_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_PERMISSION_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Switch to a new shuffle mode, show it in the indicator and remember it.
	 * @param newMode Switch to this new mode
	 * @param announcement Show this message
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String announcement) {
		// Switching to SHUFFLE reorders our list. The service's list is reshuffled only when
		// sameOrder reports its order differs from ours, or whenever we have no list. The mode is
		// stored with commit, which writes synchronously, so getShuffleMode reads it back at once.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist live = (audioService != null) ? audioService.getPlaylist() : null;
		if (live != null) {
			live.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!live.sameOrder(playlist)) {
						live.shuffle();
					}
				} else {
					live.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsFileEditor = prefs.edit();
			if (prefsFileEditor != null) {
				prefsFileEditor.putString(SAVED_PLAYLIST_MODE, newMode.name());
				prefsFileEditor.commit();
			}
		}
		if ((announcement != null) && (announcement.length() > 0)) {
			showToast(announcement);
		}
	}
	private void updateShuffleIndicator(final Playlist.ShuffleMode newMode) {
		final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// Shuffle on keeps the current drawable and applies the accent; sequential or any
			// other value restores the shuffle icon with the tint.
			switch (newMode) {
			case SHUFFLE:
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	private void updateModeIndicators() {
		// Refreshes both indicators from the stored modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	private void expandPlaylist() {
		// Starts an expansion. The manager is first given a list built with only key, source,
		// modes and owner class set. The EXPAND intent then names the resource arrays and the
		// file, and asks the manager to save after expanding. The answer arrives as a
		// PLAYLIST_EXPANDED or ERROR broadcast.
		Intent earlyIntent = new Intent("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483603_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Audio483603/playlist_78";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio483603_PlaylistManager.setPlaylist(playlistBuilder.build());
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483603_track_files);
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483603_track_titles);
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483603_track_descriptions);
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483603_track_types);
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483603_playlist.json");
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(earlyIntent);
		showRefreshSpinner();
	}
	/**
	 * Switch to a new repeat mode, show it in the indicator and remember it.
	 * @param newMode Switch to this new repeat mode
	 * @param announcement Show this message
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String announcement) {
		// Applies the mode to the service and the local list, shows it, stores it and optionally
		// announces it; options-menu picks pass null to skip the toast.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsFileEditor = prefs.edit();
			if (prefsFileEditor != null) {
				prefsFileEditor.putString(SAVED_REPEAT_MODE, newMode.name());
				prefsFileEditor.commit();
			}
		}
		if ((announcement != null) && (announcement.length() > 0)) {
			showToast(announcement);
		}
	}
	private void updateRepeatIndicator(final Playlist.RepeatMode newMode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF and any other value show the plain repeat icon with the tint. ONE_TRACK shows
			// the repeat-one icon and ALL_TRACKS the plain icon, both ending with the accent.
			switch (newMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(Audio483603.this, R.attr.colorPrimary));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	private void savePlaylist() {
		Intent earlyIntent = new Intent("com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.action.SAVE", null, this, Audio483603_PlaylistManager.class);
		earlyIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483603_playlist.json");
		// The static hand-over happens before startService, so the list is already set when the
		// manager handles SAVE.
		Audio483603_PlaylistManager.setPlaylist(playlist);
		startService(earlyIntent);
	}
	private void playTrack(int trackIndex) {
		// Selects and starts a track. The local cursor moves first, and the item is then checked
		// through the adapter, so an index outside the adapter only moves the cursor. With a
		// service, the list is handed over and a PLAY intent is sent, and trackTitleView is
		// cleared so the refresh rewrites the title. If the service isn't bound yet, the same
		// intent is used to bind, and onServiceConnected refreshes the controls.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (listAdapter != null) ? listAdapter.getItem(trackIndex) : null;
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarAndLabels();
		}
	}
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	private SharedPreferences getModePreferences() {
		// Shared private preferences holding the shuffle and repeat modes, separate from the
		// per-activity file used for the list position.
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}
	// Save current view position
	private void saveListPosition() {
		if (listLayoutManager != null) {
			// First fully visible row; NO_POSITION becomes 0.
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsFileEditor = prefs.edit();
				if (prefsFileEditor != null) {
					prefsFileEditor.putInt(SAVED_LIST_INDEX, listIndex);
					if (playlist != null) {
						// The playlist's state name and current index are stored too when a list
						// exists.
						prefsFileEditor.putString(SAVED_PLAYER_STATE, playlist.state.name());
						prefsFileEditor.putInt(SAVED_AUDIO_INDEX, playlist.getCurrentIndex());
					}
					prefsFileEditor.commit();
				}
			}
		}
	}
	// Restore whatever view position we saved last time
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the saved row, or to the top if none was saved.
			final int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}
	private Playlist.ShuffleMode getShuffleMode() {
		// Try pref first - the latest explicitly-set value
		Playlist.ShuffleMode result = getSavedShuffleMode();
		// As fallback, default to existing value based on current state
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}
	private Playlist.RepeatMode getRepeatMode() {
		// Try pref first - the latest explicitly-set value
		Playlist.RepeatMode result = getSavedRepeatMode();
		// As fallback, default to existing value based on current state
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			// A stored name that isn't a ShuffleMode makes valueOf throw.
			result = Playlist.ShuffleMode.valueOf(prefs.getString(SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			// A stored name that isn't a RepeatMode makes valueOf throw.
			result = Playlist.RepeatMode.valueOf(prefs.getString(SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}
	private void showRefreshSpinner() {
		// Expands the refresh action view as a spinner. If the menu item doesn't exist yet, it
		// records the request so onCreateOptionsMenu shows the spinner later.
		boolean restartWhenReady = true;
		if (refreshMenuItem != null) {
			restartWhenReady = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = restartWhenReady;
	}
	private void hideRefreshSpinner() {
		// Collapses the spinner and cancels any recorded request.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	private void resetSeekBar() {
		// Progress and current time go back to the start; the total time stays as it was.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void setTotalTime(String totalTime) {
		// The label is cached on first lookup, and a missing view is skipped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is recorded before the view lookup, so the text is kept even without a view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	@Override public void onTrackClicked(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483603");
	}
	/**
	 * Fills the context menu for a track of the list.
	 * @param menu The context menu to fill with choices
	 * @param position The position of the item selected
	 */
	@Override public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Each entry carries the track position as its item id and its choice code as its group
		// id, which onContextItemSelected reads back. The info entry needs a real item, and the
		// ringtone entry also needs a phone radio.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(SHOW_ASSET_INFO_CHOICE, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneAllowed) && (hasPhoneService())) {
				menu.add(RINGTONE_CHOICE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_CHOICE, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_CHOICE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_CHOICE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	@Override protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A -1 background leaves the controls unchanged. The title color, or -1 for the theme's
		// color, recolors them through applyThemeColors.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(titleColor);
	}
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483603_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Stop and share are handled here, and the repeat picks only when a list exists. The
		// shuffle picks apply their mode but return false, so the superclass also sees them. Share
		// prefers the service's now-playing text while a track is loaded, adding a shoutcast URI;
		// otherwise it uses the current item of our list, and failing that the app name.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio483603.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				final Playlist.RepeatMode allRepeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(allRepeat, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				final Playlist.RepeatMode oneTrackRepeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(oneTrackRepeat, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				final Playlist.RepeatMode noRepeat = Playlist.RepeatMode.OFF;
				setRepeatMode(noRepeat, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio483603.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before the expansion rebuilds the list.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio483603");
			handled = true;
			break;
		case R.id.share:
			String listeningTo = "";
			if ((audioService != null) && (audioService.isTrackLoaded())) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
					listeningTo = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isShoutcast())) {
					if (listeningTo.length() > 0) {
						listeningTo = listeningTo + " ";
					}
					listeningTo = listeningTo + currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}
			String tellFriends = listeningTo.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, artResId)) : listeningTo;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, tellFriends);
			startActivity(shareIntent);
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share shows as an action with its icon when allowed. The refresh item is kept only when
		// needRefreshAction is set, and a spinner requested before the menu existed is shown now.
		// The base class also gets the inflater and true.
		if (!shareMenuAllowed) {
			menu.removeItem(R.id.share);
		} else {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the current modes. Any mode other than SEQUENTIAL
		// checks shuffle on, and any repeat mode other than ALL_TRACKS or ONE_TRACK checks repeat
		// off.
		final MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.shuffle_mode_on;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				final MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				final MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
