/*
 * An Android screen that lists the tracks of one playlist, controls playback through a bound audio
 * service, and keeps its controls in step with broadcasts from that service. The playlist is
 * either built at once from resource arrays or requested from a playlist manager service, and
 * PlaylistManagerReceiver installs the manager's result. updateAdapter then feeds the list, and
 * updateServicePlaylist hands the playlist to the player. onStart binds the player and registers
 * the local receivers, and onStop undoes both. The ringtone path goes from write-settings access
 * to storage permission, with pendingRequestCode and pendingItemIndex carrying the choice across
 * callbacks. Track details use dialog 3 for progress and dialog 2 for results.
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
 * Serves as click listener for the player buttons, as the adapter's row-click and context-menu
 * callback, and as an ad callback target, so the adapter is constructed with this activity in
 * those roles.
 */
public class Audio483687 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance of the screen; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder when the player connects and cleared in onDestroy. The binder's
	 * reference can yield null, so nearly every use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheConnection. Download, delete and position actions fall back to service
	 * intents while it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a background pass cannot outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog, plus its scroll offset. All of these go into the saved
	 * instance state so the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is saved as "GettingTrackInfo", and on restore
	 * a non-null value counts as a lookup still in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a live stream's uri: when they are equal, the stream lookup is
	 * skipped and empty info is shown. Being volatile, a write from any thread is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as the service connects or the adapter is refreshed. Each
	 * of those paths resets it so it fires once.
	 */
	private boolean playFirstPending;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar item whose action view shows refresh progress. It is null before the menu exists
	 * and when the refresh action has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before refreshItem existed. onCreateOptionsMenu replays it
	 * and the value survives recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
	 * that the manager expands.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared by ringtoneReceiverReset when the cache service disconnects.
	 */
	private AdLoader pendingCacheState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppUtils.getAppTitle when share text falls back to the app's title.
	 */
	int fallbackTitle = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list row of a ringtone request that is
	 * waiting on a permission step; -1 in either means nothing is pending. Every dialog dismissal,
	 * permission result and refused settings result resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Replaced in onStart from PodcastPreferences, so this initial value applies only before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a quick second message replaces the first instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default control colours used until applyThemeColors resolves colours from the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true on connection, while serviceBinding marks a bind already
	 * requested. onStart binds only when both are false, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInOptionsMenu = true;
	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * A no-argument Handler attaches to the looper of the thread that builds the activity, so work
	 * posted here, such as showing track-info dialogs, runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, with -1 for none. Whichever of
	 * playerConnection or updateAdapter runs first with a service available consumes it.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Receives the player service. On connect it refreshes the controls, resumes blinking if this
	 * playlist is paused, reconciles playlists with the service, and carries out any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The controls are refreshed before the playlist exchange below, so the seek bar and
			// title first reflect whatever the service already holds.
			refreshPlayerUi();
			if (audioService != null) {
				// A paused track of this playlist makes the current time blink, as the Paused
				// broadcast does.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply receives this screen's
					// playlist with a fresh start position and no auto-resume.
					if (p == null || p.size() == 0) { // empty playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else {
						// When both lists are the same playlist, the screen takes the service's
						// instance so the adapter and the player share its current index and
						// state.
						if (playlist.isSameAs(p)) {
							// adopt the service's playlist
							playlist = p;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					}
					// A requested auto-play index wins over playFirstPending. Both flags are reset
					// so reconnecting does not start playback again.
					int index = autoPlayIndex;
					if (index >= 0) {
						playTrack(index);
						autoPlayIndex = -1;
						playFirstPending = false;
					} else if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
			// The mode indicators are redrawn because getShuffleMode and getRepeatMode can fall
			// back to the service's modes once it is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service. On connect it selects "audio_cache.dat" and merges entries from
	 * this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio483687_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			ringtoneReceiverReset();
		}
	};

	@Override
	public final void onItemClick(int index) {
		// A negative index does not name a row, so nothing plays.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483687");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483687_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared checker with the
		// "material" key.
		return themeHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Used by setRingtoneOrSound: a sound can only be set while external storage reports
	 * MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Each tick toggles the current-time view's visibility. The timer is started for a paused
	 * track, and stopBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() { // blink the current time
			if (currentTimeView == null) {
				return;
			}
			currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
			blinkState = !blinkState;
		}
	});

	/**
	 * Builds share text from an item's fields and wraps the result in the listening_to string. For
	 * title "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)". When
	 * shouldShareUri is true, a space and the uri are added. With no title the inner text is the
	 * uri alone, and with a null item it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String s;
			s = item.title;
			if (s != null && s.length() > 0) {
				nowPlayingText = s;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, and the present ones are joined by ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = nowPlayingText + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				// The uri is appended only on the titled path; the untitled path already uses the
				// uri as the whole text.
				if (item.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				s = item.uri;
				if (s != null && s.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request first so onRequestPermissionsResult and the dialog buttons can pick it
	 * up. soundType doubles as the permission request code, which onRequestPermissionsResult maps
	 * back to a RingtoneManager type.
	 */
	private void ensureStorageAndSetSound(int soundType, int itemIndex) {
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;

		// Permission access to EXTERNAL STORAGE is required.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// With storage access already granted, the sound is set at once and the pending
			// request is cleared.
			switch (soundType) {
				case 1:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
			return;
		}

		// No explanation is necessary, simply request the permission.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Result callback is onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			return;
		}

		// Display explanation.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio483687.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio483687_activity_title);
		// Inflates the player-controls layout into the stub. NO_ID leaves the inflated root with
		// its own id, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often. Every button lookup is null-checked, so a layout without a control still
		// works.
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
		{
			ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}
		}
		{
			ImageButton nextButton = (ImageButton) findViewById(R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}
		}

		// shuffle and repeat indicator buttons
		{
			ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
			}
		}
		{
			ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the saved state shows the info dialog open or a lookup in flight. That
		// choice later sets the playlist load's maximum age to 0 instead of 24 hours.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The keys here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown again at once through setTrackTitle, which also keeps
			// statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// replay the launch request.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// If the manager is idle, the playlist is either requested from the manager (expandable)
		// or built here from resource arrays (fixed). If the manager is busy, the result arrives
		// later through PlaylistManagerReceiver, and refresh progress is shown while it is
		// expanding.
		if (!Audio483687_PlaylistManager.isBusy(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio483687_track_types, R.array.Audio483687_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 ms is used while track info is involved, otherwise 86,400,000
				// ms.
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L); // 86,400,000 = 24 hours
			} else { // playlist is fixed, create it now
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id and modes are used by expandPlaylist, so fixed and expanded builds
				// describe the same playlist identity.
				builder.id = "Audio483687/playlist_114";
				builder = builder.addTracks(this, R.array.Audio483687_track_files,
									R.array.Audio483687_track_titles,
									R.array.Audio483687_track_descriptions,
									R.array.Audio483687_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; on recreation the restored values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio483687_track_types, R.array.Audio483687_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio483687_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no custom toolbar colour, so the accent colour is taken from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a lookup is in progress, so onCreate can treat its presence
		// as a pending lookup.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise no
		// offset is written and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the playlist manager with a LOAD action, the playlist's JSON file name and the
	 * maximum age in milliseconds. PlaylistManagerReceiver handles the LOADED result, and the
	 * NOT_LOADED result by calling expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Use an intent to ask the PlaylistManager to load the desired playlist.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.action.LOAD", null, this, Audio483687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483687_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Gives the manager, through its static setter, an empty playlist with this screen's id, modes
	 * and class, then sends the resource ids of the track arrays and asks for the expanded list to
	 * be saved. The refresh progress shown here is hidden on PLAYLIST_EXPANDED, on
	 * ERROR_EXPANDING, or in onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483687_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio483687/playlist_114";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio483687_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483687_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483687_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483687_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483687_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483687_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Background pass that reconciles each playlist entry's cache record with the files on disk,
	 * the network and the player's state, and reports whether anything changed. All data is read
	 * through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio483687 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Connectivity and Wi-Fi are sampled once for the whole pass, not per item.
				boolean connected = NetworkState.isConnected();
				boolean onWifi = NetworkState.isOnWifi();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the item from AudioItem.empty() is
					// compared instead of the service's current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// isCancelled is checked on each pass of the loop, so the cancel issued in
					// onStop ends the walk early.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean currentTrack = item.isSameTrack(currentItem);
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// An entry stays available only while there is a connection and its
							// cached file exists; otherwise it is marked unavailable.
							if (cacheItem.available) {
								if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (connected && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setAvailable(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state tested here comes from the cacheItem fetched before the
							// updates above.
							CacheItem.CacheState state = cacheItem.state;
							// On Wi-Fi, queued entries start downloading, but only for
							// downloadable items that are not live streams.
							if (onWifi && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
												&& (!playingThisPlaylist || !currentTrack)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's entry takes its state from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (playingThisPlaylist && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else { // no service available, so only check currently saved items
					// Without the player only availability is reconciled, and entries that need no
					// change skip the changed flag through continue.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.available) {
								if (connected && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setAvailable(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (connected && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setAvailable(url, true);
								} else {
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. The list is redrawn only for a
			// finished, uncancelled pass that changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Clears pendingCacheState; cacheConnection calls it when the cache service disconnects.
	 */
	private void ringtoneReceiverReset() {
		pendingCacheState = null;
	}

	private boolean cachedFileExists(String fileName) {
		// False for a missing cache service or a null or empty name; otherwise the path the cache
		// service gives for the name is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Applies player broadcasts to the controls. Each broadcast is ignored unless the service is
	 * currently playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// ignore broadcast from other playlist
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the state extra to be the exact name of a PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Playing calls refreshPlayerUi, which also restarts the once-a-second progress
				// updates, then shows pause and stops the blink.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Stopped resets the seek bar and time. The title is cleared unless it is unset or
				// already shows the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// don't empty preset title
					} else {
						setTrackTitle("");
					}
					break;
				// Preparing shows the service's now-playing text and the pause button before
				// playback actually begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// The rows are redrawn after any state change so per-row play indicators follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only when the seek bar is already cached;
				// refreshPlayerUi is what looks it up.
				if (seekBar != null) {
					// post seekbar position
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// post current time
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text. While the player is stopped, other text is
				// blanked unless the title is unset or already the no-track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else { // show title or blank but preserve "No Track"
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// don't empty preset title
						} else {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results: it installs a loaded or expanded playlist, starts an
	 * expansion when loading failed, and hides refresh progress when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced. A service with no
				// playlist also counts as playing this one.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The current modes are captured first so they override whatever the loaded
				// playlist carried.
				Playlist.RepeatMode replaceRepeatMode = getRepeatMode();
				Playlist.ShuffleMode replaceShuffleMode = getShuffleMode();
				Playlist replacement = Audio483687_PlaylistManager.getPlaylist();
				if (replacement != null) {
					playlist = replacement;
					playlist.repeatMode = replaceRepeatMode;
					playlist.shuffleMode = replaceShuffleMode;
					// updateServicePlaylist runs before the adapter swap, so the player's current
					// track is copied into the new list before the rows show it.
					updateServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// save for session if changed during updateAdapter
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing stored to load, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode replaceRepeatMode = getRepeatMode();
				Playlist.ShuffleMode replaceShuffleMode = getShuffleMode();
				Playlist replacement = Audio483687_PlaylistManager.getPlaylist();
				if (replacement != null) {
					playlist = replacement;
					playlist.repeatMode = replaceRepeatMode;
					playlist.shuffleMode = replaceShuffleMode;
					updateServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf needs the status extra to name a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect: it hides the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track when both lists match.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Both callers assign playlist before calling, so here the field and newPlaylist are the
		// same object.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The comparison state is reset before matches is called.
				Playlist.resetComparison();
				// When the lists don't match but the service's list is the same playlist, its
				// current track is carried over. A different playlist returns early, leaving the
				// service untouched.
				if (!servicePlaylist.matches(playlist)) { // some attributes may be ignored in the comparison
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// these are the same playlist; copy current playback item
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// either no item is current on service, or the index does not point to the correct item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// find previous still-current item in new playlist
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only an index that is valid in the new list is applied, so -1 leaves the new
					// list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service already holds a playlist,
				// matched or not.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The lookup task is cancelled and references are dropped. Stopping the blink keeps its
		// runnable from touching views after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are written on every pause, so restoreListPosition
		// can return to the same rows.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		// The player type is re-read from preferences on every start.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens only when the service is neither bound nor being bound, so repeated
		// starts do not stack bindings.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so each start and stop pair registers once.
		if (audioServiceReceiver == null) { // setup receiver for service event
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) { // setup receiver for playlist manager events
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The controls are refreshed now, and again when the connection completes.
		refreshPlayerUi();
	}

	private static String getAnalyticsEvent() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setTrackTitle(String title) {
		// statusText keeps the text even when the title view is missing, because it is saved with
		// the instance state and compared against the no-track text elsewhere.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The view is looked up on first use and cached. onStop and playTrack null the cached title
	 * and seek bar to force a fresh lookup.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void stopBlink() {
		// Does nothing until the current-time view has been found. Otherwise it stops the timer
		// and leaves the time visible, whatever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio483687_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The player is unbound and both binding flags reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private String getSoundTypeName(int soundType) {
		// Maps a RingtoneManager type to its display name; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu resource file.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its own icon, or removed altogether.
		if (shareInOptionsMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A progress request made
		// before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				// An unknown repeat mode falls through to OFF.
				default:
				case OFF: id = R.id.repeat_mode_off; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle item selection.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh: {
			// The list position is saved before the expansion replaces the rows, so updateAdapter
			// can scroll back to it.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio483687");
			handled = true;
			break;
		}
		// shuffle mode
		case R.id.shuffle_mode_off:
			// The shuffle cases leave handled false, so the superclass also sees the selection.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // no toast after menu update
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // no toast after menu update
			break;
		// repeat mode
		case R.id.repeat_mode_off:
			// The repeat entries act only when a playlist exists; otherwise the selection goes on
			// to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null); // no toast after menu update
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // no toast after menu update
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // no toast after menu update
				handled = true;
			}
			break;
		case R.id.goto_current_track: {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.share: {
			// Share text comes from the player's current track, else from the playlist's current
			// item, else from the app's title.
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				// use current track data
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.shouldShareUri()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + current.uri;
				}
			} else if (playlist == null || playlist.getCurrentIndex() == -1) {
				// no current track, use app data
			} else { // not playing, but there is a current track
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, fallbackTitle));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean canWriteSettings() {
		// Before Android M no separate permission is needed to write system settings.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}

	private void setRingtoneOrSound(int index, int soundType) {
		// Checks, in order: mounted storage, a playlist, a valid row, a track that is not a live
		// stream, and telephony for ringtones. Each failure shows a toast and returns. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the sound type.
		String message;
		if (isExternalStorageMounted()) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem item = null;
				if (p.isValidIndex(index)) {
					item = p.getItem(index);
				}
				if (item == null) {
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (item.type.isLiveStream()) { // live streams can't be used for ringtones
					message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				boolean hasTelephony = hasTelephony();
				if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
					message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", p.folder);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If access
		// was granted, the stored request continues into the storage-permission step; if not, it
		// is dropped.
		if (requestCode == 50) { // write settings request
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					ensureStorageAndSetSound(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device counts as having telephony when the TelephonyManager is unavailable or reports
		// any phone type other than NONE.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// *************************************************************************
	// CONTEXT MENU
	// *************************************************************************

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int m = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (m == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		Intent intent = null;
		int groupId = item.getGroupId();
		boolean playingThisPlaylist;
		switch (groupId) {
		// Sound groups first need system write-settings access and then storage permission. Each
		// one still checks its enabled flag.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetSound(1, m);
				} else {
					requestWriteSettings(1, m);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetSound(2, m);
				} else {
					requestWriteSettings(2, m);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetSound(3, m);
				} else {
					requestWriteSettings(3, m);
				}
			}
			break;
		case 4: // share track
			if (shareEnabled) {
				if (playlist != null) {
					audioItem = playlist.getItem(m);
					if (audioItem != null) {
						String shareText = buildNowPlayingText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, fallbackTitle));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // track info
			if (playlist != null) {
				audioItem = playlist.getItem(m);
				if (audioItem != null) {
					// The item is stored before dialog 3 opens, because onPrepareDialog takes it
					// from pendingItem to start the lookup.
					pendingItem = audioItem;
					showDialog(3); // progress dialog while getting track info
				}
			}
			break;
		case 11: // download, then play
			if (playlist != null) {
				audioItem = playlist.getItem(m);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Separate request codes for the play and load PendingIntents keep the
					// platform from treating them as one intent and overwriting the first.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", m);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483687_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
					}
					Intent loadIntent = Audio483687_PlaylistManager.createLoadIntent(this, "Audio483687_playlist.json");
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlayIntent != null) {
						// With the cache service bound, the download is requested directly with
						// the play intent attached. Otherwise a DOWNLOAD intent carries the uri,
						// the autoplay flag and the PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(serviceIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio483687");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // start download for offline playback
			if (playlist != null) {
				audioItem = playlist.getItem(m);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.download(audioItem.uri, false);
					}
				}
			}
			break;
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(m);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(m);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio483687");
			break;
		case 16: // pause
			if (audioService != null && playlist != null) {
				playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing; other rows break out with no effect.
				if (!playingThisPlaylist || !playlist.isCurrentIndex(m)) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null) {
				playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (!playingThisPlaylist || !playlist.isCurrentIndex(m)) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18: // restart track from the beginning
			if (audioService != null && playlist != null) {
				playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean changed = false;
				// The current track of the playing list is sought to 0. The stored position is
				// reset to 0 either way when the cache service is available.
				if (playingThisPlaylist && playlist.isCurrentIndex(m)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPosition(playlist.getItemKey(m), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getItemKey(m), 0);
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
		case 19: // delete
			if (playlist != null) {
				audioItem = playlist.getItem(m);
				if (audioItem != null) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.delete(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void requestWriteSettings(int soundId, int pendingItemIndex) {
		// Stores the request, then explains why access is needed. OK opens the system
		// write-settings screen for this package with request code 50, and every other outcome
		// drops the request.
		pendingRequestCode = soundId;
		this.pendingItemIndex = pendingItemIndex;

		// Display explanation.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
					startActivityForResult(intent, 50);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
					Audio483687.this.pendingRequestCode = -1;
					Audio483687.this.pendingItemIndex = -1;
					return;
				default:
					Audio483687.this.pendingRequestCode = -1;
					Audio483687.this.pendingItemIndex = -1;
					return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio483687.this.pendingRequestCode = -1;
				Audio483687.this.pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483687.PlaylistManager.action.SAVE", null, this, Audio483687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483687_playlist.json");
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// starts the service.
		Audio483687_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private Playlist.ShuffleMode getStoredShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		// The stored name must match a constant; SEQUENTIAL is used when nothing is stored.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins; without one the mode comes from the playlist, then the
		// service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file holds the modes, while getPreferences holds this screen's list
		// position.
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the saved first row, or to row 0 if none is stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is stored, with NO_POSITION (for example an empty list)
		// stored as 0. commit writes to disk before returning.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service holds a playlist that isSameAs this screen's playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created on first use and afterwards given the new playlist, so the
			// RecyclerView keeps the same adapter.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483687));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Since && binds tighter than ||, playback starts when the service is stopped, or
				// when it is paused on a different playlist. A track paused in this playlist is
				// left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				// The auto-play request is consumed even when it did not play, so a later refresh
				// cannot fire it.
				autoPlayIndex = -1;
			} else {
				if (!playFirstPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The screen's list is reshuffled on every switch to SHUFFLE. The service's list is
			// reshuffled only when its order differs from the screen's, so a shared instance is
			// not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The chosen mode is stored in preferences, where getShuffleMode looks first.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the playlist, the indicator and preferences, in that
		// order.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the playlist, but the item is taken from the adapter. Nothing is
			// sent without both an item and a bound service.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// Use an intent to start playing and to update the track index.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(intent);
			// The title view is nulled so the next refresh looks it up again.
			titleView = null;
			// Without a binding, the play intent is also used to bind, and the connection callback
			// refreshes the controls.
			if (!serviceBound) {
				// wait for the service connection
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Initialises or refreshes the player display using the current service and playlist.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up on every refresh and is enabled only while the service plays
		// this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView != null) {
						// A title already set is kept; it is replaced only when it is unset or is
						// the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// don't empty preset title
						} else {
							setTrackTitle(audioService.getNowPlayingText());
						}
					} else {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText;
					// A position of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself each second for as long as the service
						// keeps playing.
						seekBar.postDelayed(progressUpdater, 1000); // update every second
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every refresh. Only user drags seek, and only on
				// this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no player, or another playlist playing, every control is reset to its idle
				// values.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPauseButton) {
		boolean playing = false;
		// Pause is shown only when requested and this playlist is the one playing; otherwise play
		// is shown.
		if (showPauseButton) {
			if (isPlayingCurrentPlaylist()) {
				playing = true;
			}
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

	/**
	 * Moves the seek bar and time once, then reposts itself one second later while the service
	 * keeps playing. It stops as soon as the service pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); // update every second
				}
			}
		}
	};

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL draws the tint colour, SHUFFLE the accent colour, and any other mode
			// resets the icon to the tint colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			// OFF uses the plain icon in the tint colour, ONE_TRACK the single-track icon and
			// ALL_TRACKS the plain icon, both in the accent colour.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showRefreshProgress() {
		// Expands the refresh item's action view when the item exists; otherwise
		// progressStartPending records the request for onCreateOptionsMenu.
		boolean pendingStart = true;
		if (refreshItem != null) {
			pendingStart = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressStartPending = pendingStart;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	private void applyThemeColors(int toolbarCustomColor) {
		// -1 takes the accent from the toolbar theme's text colour. The tint is then the theme's
		// secondary text colour, falling back to the accent.
		if (toolbarCustomColor == -1) {
			int id = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
			if (id != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, id));
			}
		} else {
			accentColor = toolbarCustomColor;
		}
		tintColor = accentColor;
		int id = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
		if (id != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, id), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarCustomColor, int toolbarThemeColor) {
		// A custom colour also paints the controls' background. The theme colour is then passed to
		// applyThemeColors, where -1 again means use the theme.
		if (toolbarCustomColor != -1) {
			toolbarColor = toolbarCustomColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarThemeColor);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play sends the playlist's current index, or 0 when there is no playlist.
		if (id == R.id.play) { // play or resume current track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483687");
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
			// Previous and next go to the service while this playlist plays; otherwise they only
			// move the playlist's cursor and redraw the rows.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch (repeatMode) {
			case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
			case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
			case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
			default:
				break;
			}
		}
	}

	private boolean isNewHtml(String html) {
		// False for a null uri or one equal to lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The request state is cleared first, then the dialog work is posted to the UI thread, so
		// this can be called from a task's callback.
		pendingItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					String title = "";
					// Info counts as missing when it is null or is the TrackInfo2.empty() object
					// itself; then only the item's title is shown.
					if (info == null || info == TrackInfo2.empty()) {
						title = item.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line.
						// The stream figures fill the stream section one line each.
						title = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so those dialog sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; the which argument tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dismissing the info dialog with OK or by cancelling clears showingTrackInfo, so it is
		// not reopened after recreation.
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: { // getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running lookup and drops the item.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// Each section shows its heading, divider and text only when its field is non-empty,
			// and hides all three otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3: { // getting track info
			final AudioItem underlyingItem = pendingItem;
			// Without an item there is nothing to fetch, so the dialog is removed, with a toast,
			// through a post instead of during its own preparation.
			if (underlyingItem == null) {
				if (handler != null) {
					// Without an item there is nothing to fetch.
					handler.post(new Audio483687$TrackInfoErrorRunnable(this));
				}
				break;
			}
			// A live stream is fetched only if its uri differs from lastBadHtml; otherwise the
			// dialog shows the item with empty info.
			if (underlyingItem.type.isLiveStream()) {
				if (isNewHtml(underlyingItem.uri)) {
					pendingItem = underlyingItem; // kept for orientation changes
					TrackInfoDownloader.DownloadListener2 taskListener = new Audio483687$TrackInfoDownloadListener(this, underlyingItem);
					StreamInfoTask streamTask = new StreamInfoTask(taskListener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{underlyingItem.uri});
				} else {
					showTrackInfo(underlyingItem, TrackInfo2.empty());
				}
			} else {
				pendingItem = underlyingItem; // kept for orientation changes
				TrackInfoListener taskListener = new Audio483687$TrackInfoLoadedListener(this, underlyingItem);
				// An asset's path is prefixed with the playlist folder when one is set. For
				// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
				if (underlyingItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(taskListener);
					trackInfoTask = assetTask;
					try {
						String uri = underlyingItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(uri);
						assetTask.execute(new AssetFileDescriptor[]{descriptor});
					} catch (IOException e) {
						// On failure the task and the item are dropped and the item is shown with
						// its own title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio483687$TrackInfoFallbackRunnable(this, underlyingItem));
						}
						return;
					}
				} else {
					// Items that are neither live streams nor assets are fetched by uri through
					// RemoteInfoTask.
					RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{underlyingItem.uri});
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react here: an EXPANDED status triggers a new expansion, and a
		// SAVED status reloads with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio483687_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// The steps the track-info classes (Audio483687$TrackInfoDownloadListener...) take around filling the fields.

	void onTrackInfo(AudioItem item, TrackInfo2 info) {
		// Called when a lookup finishes; showTrackInfo moves the display work onto the UI thread.
		showTrackInfo(item, info);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void updateTrackInfoText() {
		removeDialog(2);
	}

	/** The info dialog opens at its top. */
	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
}
