/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService and an AudioCacheService. onCreate either
 * builds the playlist directly from resource arrays or asks Audio483732_PlaylistManager to load or
 * expand it; the manager answers by broadcast, and PlaylistManagerReceiver adopts the manager's
 * shared playlist and syncs it with the service. onStart binds the player service and registers
 * the local receivers, and onStop saves the playlist, unbinds and unregisters them, so the bind
 * and unbind calls must stay paired. Shuffle and repeat modes persist in a named preferences file,
 * and the activity's playlist is compared with the service's via matches() to decide whether
 * service broadcasts and controls apply here. Track info dialogs run background fetch tasks, and
 * setting a track as a ringtone, notification or alarm sound passes through two permission checks
 * before reaching SetRingtoneService.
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

public class Audio483732 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog/onPrepareDialog;
     * REQUEST_WRITE_SETTINGS is the request code for the system write-settings screen and is
     * matched again in onActivityResult.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
	 * progressWhenReady remembers a spinner request made before that menu item existed, so the
	 * spinner can be shown once the menu is created. Both survive recreation through the saved
	 * instance state.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand; it
	 * makes onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Inflated once in onCreateDialog for the track info dialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog; filled by setTrackInfo, written to
     * and read back from the saved state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

	/**
	 * True while the track info dialog is up; the dialog's OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; non-null means a fetch is in progress, and it is saved so
	 * a recreated activity still knows a fetch was requested.
	 */
	AudioItem pendingTrackInfo;
    /**
     * Running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL that hasNewHtml compares against; when a live stream's URL equals it, onPrepareDialog
     * shows empty info instead of starting a fetch. Declared volatile because it can be read and
     * written from more than one thread.
     */
    volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle, saved with the instance state and compared with the
	 * no-track placeholder to decide whether the title should be cleared or refreshed.
	 */
	private String statusText;
	/**
	 * Auto-play requests consumed once, either when the service connects or when refreshList runs;
	 * autoPlayTrack is -1 when there is no specific track and wins over autoPlayPending, which
	 * starts track 0.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * A single reused Toast so that quick successive mode changes replace the shown text rather
	 * than queue several toasts.
	 */
	private Toast statusToast = null;

	private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Playlist playlist;
    private AdLoader adLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

	/**
	 * Starting tint for the player controls until applyThemeColors replaces it with the toolbar
	 * theme's colors.
	 */
	private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Passed to AppUtils.getTitleText to build the share text when neither the service nor the
     * playlist gives a title; -1 is its starting value here.
     */
    int fallbackTitle = -1;
    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm sound, and
     * pendingSoundType holds the playlist position of the track to use; both are -1 when no
     * permission flow is pending and are reset to -1 when a flow ends.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * created the activity and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

	/**
	 * serviceBinding is set before bindService and serviceBound on connection; together they stop
	 * onStart from binding a second time while a bind is in flight.
	 */
	private boolean serviceBound = false, serviceBinding = false;
    private AudioService audioService;
	/**
	 * Receives the AudioService instance; on connection it decides whose playlist both sides use
	 * and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; get() may yield null, which is why
			// every later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			updateControls();
			isLoggingEnabled();
			// If the service is paused on this activity's playlist, the current time starts
			// blinking right away instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// The service's playlist wins only when it matches ours; an empty or missing service
			// playlist is replaced by ours, and a non-matching one is left alone so playback from
			// another screen continues.
			if (playlist != null && audioService != null) {
				Playlist p2 = audioService.getPlaylist();
				if (p2 != null && p2.size() != 0) {
					// Use the service's playlist if it is this activity's playlist
					if (playlist.matches(p2)) {
						// Adopting the service's instance lets the activity and the service share
						// one current index and playback state, and the adapter is pointed at the
						// same instance.
						playlist = p2;
						audioService.startPosition = 0;
						// isCacheSyncEnabled always returns false, so this turns the service's
						// auto-play off.
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p2);
						}
					}
				} else {
					// No playlist in the service, so give it ours
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

                // An explicit track from the start intent takes priority; otherwise
                // autoPlayPending starts the first track. Each request is cleared after use so a
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
			// Redraws the shuffle and repeat buttons, whose state can come from the service once
			// the service is known.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Binding for AudioCacheService; on connection it points the service at its two cache data
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // One cache file name shared with other screens and one specific to this screen are
            // both handed over before the cache is used.
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio483732_cache.dat");
            isCacheSyncEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect the ad loader reference is dropped along with the cache binding.
            adLoader = null;
            isCacheSyncEnabled();
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each blink tick applies the current flag and then flips it, so ticks alternate
            // between showing and hiding the current time until stopTitleBlink forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and current time while playback runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Service gone (onDestroy clears it): the loop ends without rescheduling.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // getCurrentPosition returns -1 when there is no known position; the time then
                // reads 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself only while the service is playing, so pausing or stopping
                // ends the polling; updateControls starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }
            isLoggingEnabled();
        }
    };

    /**
     * These four helpers return fixed values; isCacheSyncEnabled returning false is what turns
     * auto-play off where it is passed to setAutoPlay.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean isRefreshNeeded() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

	/**
	 * Builds the screen, restores saved state and starts getting the playlist: directly from
	 * resources when it cannot be expanded, otherwise through the playlist manager, whose answer
	 * arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio483732_activity_title);

        // The music controls are inflated from a ViewStub; with the inflated id set to NO_ID the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Button clicks
        if (playButton == null) {
            // Buttons are looked up lazily and kept in fields; updatePlayPauseButtons repeats the
            // same lazy lookup.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

		// The layout must contain the recycler view; it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoRequested;
		// Recreated activity: restore the track info text, the refresh state and the status title.
		// A saved pending track info item means a fetch was running, so it counts as a track info
		// request.
		if (savedInstanceState != null) {
			// The activity is being recreated. Use the previous state.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The status title is put back right away so the player bar does not flash the
			// placeholder before the service reports.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Refresh button
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}
		Intent startIntent = getIntent();
		// Only a fresh start reads the auto-play track from the intent; on recreation the intent
		// is unchanged and reading it again would restart that track.
		if (startIntent != null && savedInstanceState == null) {
            // Look for an intent extra saying which track to play
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh screen never auto-plays from the start of the list; only the intent's explicit
        // track can trigger playback.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and the result
        // comes through PlaylistManagerReceiver. On a fresh start the refresh item is shown only
        // for expandable playlists, and the spinner only for an expansion in progress.
        if (Audio483732_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio483732_track_types, R.array.Audio483732_track_files);
            }
            if (Audio483732_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Nothing in progress: a playlist that cannot be expanded is built here from the four
            // resource arrays, with the saved shuffle and repeat modes, and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483732_track_types, R.array.Audio483732_track_files);
            if (!playlistExpandable) {
                // Playlist is not expandable, so build it here.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same key and playlist id are used in expandPlaylist, and the id is the class
                // name.
                playlistBuilder.key = "Audio483732/playlist_129";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio483732_track_files,
                        R.array.Audio483732_track_titles,
                        R.array.Audio483732_track_descriptions,
                        R.array.Audio483732_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.playlistId = this.getClass().getName();
                playlist = playlistBuilder.build();
                // update the view
                refreshList();
            } else {
                // Expandable playlist: the refresh action is offered and the cached playlist file
                // is requested. Its allowed age is one day (24 × 60 × 60 × 1000 = 86,400,000 ms),
                // or 0 when track info was showing or being fetched before recreation.
                needRefreshAction = true;
                long allowedAge;
                if (!showingTrackInfo && !trackInfoRequested) {
                    allowedAge = 24 * 60 * 60 * 1000; // One day
                } else {
                    allowedAge = 0;
                }
                loadPlaylistFromCache(allowedAge);
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the content ad layout; onDelayedAdLoad repeats this call.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be null; then displayRotation keeps -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483732_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * Builds the options menu: share becomes an always-visible action or is removed, and the
	 * refresh item is kept only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the currently defined standard options menu resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled is initialised to true and no shown code changes it, so the share
        // item is normally promoted to an action with an icon.
        if (shareActionEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// Keeping a reference to the refresh item lets showRefreshSpinner and hideRefreshSpinner
		// expand or collapse its action view; a spinner requested before the menu existed is shown
		// now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current modes every time the menu opens, so the
	 * checks follow changes made with the on-screen buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sm = shuffleItem.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL is shown as shuffle on.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    MenuItem option = sm.findItem(R.id.shuffle_mode_on);
					if (option != null) {
						option.setChecked(true);
					}
				} else {
					MenuItem option = sm.findItem(R.id.shuffle_mode_off);
					if (option != null) {
						option.setChecked(true);
					}
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sm = repeatItem.getSubMenu();
			if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry so that a mode not listed in the switch still checks a
                // valid item.
                int modeItem = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						modeItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItem = R.id.repeat_mode_all;
						break;
				}
				MenuItem option = sm.findItem(modeItem);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles stop, refresh, go-to-current-track, mode changes and share; anything left unhandled
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle item selection.
		switch (item.getItemId()) {
			// Stop reaches the service through a start intent carrying its stop action, not a
			// direct method call.
			case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio483732.this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
				}
				break;
			// The scroll position is saved first because expanding replaces the adapter's playlist
			// and refreshList restores the scroll from the saved value.
			case R.id.refresh: {
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Refresh", "Audio483732");
                    handled = true;
                }
				break;
			// This screen always answers "go to current track" with a no-current-track message.
			case R.id.goto_current_track: {
					Toast.makeText(Audio483732.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
                break;
			// Both shuffle entries map to SHUFFLE or SEQUENTIAL; handled stays false here, so the
			// item is also passed to the superclass.
			case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                handled = false;
                }
				break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Repeat changes are applied only once a playlist exists; without one the item
                // falls through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (item.getItemId() == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    } else if (item.getItemId() == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                }
                break;

			case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not treated as a real title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message += getString(R.string.listening_to, title);
					}
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasSharableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
						message += item2.url;
                    }
				} else if (playlist != null) {
                    // getCurrentIndex returns -1 when no track is selected; then the message stays
                    // empty and the fallback below applies.
                    if (playlist.getCurrentIndex() != -1) {
						message = buildListeningText(playlist.getCurrentItem());
                    }
                }
				// Both earlier branches can leave the message empty, so the fallback title
				// guarantees some text is shared.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getTitleText(this, fallbackTitle));
				}
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
				}
                break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Returning from the system write-settings screen: the permission is checked again and, if now
	 * granted, the pending sound request moves on to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // User was sent to system settings to grant permission to write system settings.
            if (canWriteSettings()) {
                // Both pending values must be set; a recreated activity starts them at -1 and then
                // nothing happens.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    applySoundAfterPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // Permission still missing: the pending request is dropped.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Result of the storage permission request from applySoundAfterPermission; codes 1 to 3 select
	 * ringtone, notification or alarm, and pendingSoundType holds the track position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// An empty grantResults array, which happens when the request is interrupted, counts
			// as a refusal.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a later grant cannot reuse an
		// old position.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing "material" as its
     * second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Called with the toolbar's swatch color; -1 means no swatch and leaves the music controls
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        // The text color becomes the accent; if it is -1, the theme's foreground color is used
        // instead.
        applyThemeColors(textColor);
    }

    /**
     * Ads deferred by the base class are loaded into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes clicks from the player bar buttons. Play, pause and stop go to the service as
     * intents; previous and next go to the service only when it is playing this playlist,
     * otherwise they just move the local selection.
     */
    @Override
	public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service, replacing any other
                // playlist it had, and starts from the current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio483732.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483732");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio483732.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio483732.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Service playing another playlist (or none): the local cursor moves and the list
            // redraws to show the new selection, but nothing plays.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio483732.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Moves the selection back one track in the local playlist.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                // Send the next intent to the service
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio483732.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Advancing is marked MANUAL, which lets the playlist tell a user skip from
                // automatic advancing.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast describing the new one.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggle to shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Toggle to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Toggle to ALL
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Toggle OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Tapping a row plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's NO_POSITION value of -1, are ignored.
        if (position < 0) {
			return;
		}
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483732");
    }

	/**
	 * Builds a row's context menu: the group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected decodes. Long-pressing row 3 adds items with id 3 in those groups.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int position) {
		// Invalid positions produce an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; otherwise a generic header
				// is used.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, since hasTelephony is false only on devices
			// without a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the menu item: the item id is the playlist position and the group id picks the
     * action. Several branches only build an intent, which is started once at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 is not a playlist position, so the item goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is remembered and the progress dialog is shown; the fetch itself
        // starts in onPrepareDialog for that dialog.
        if (groupId == 6) {
            // Track info
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					pendingTrackInfo = item2;
					showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        } else {
            // Filled by the branches that talk to a service by intent; started after the switch if
            // set.
            Intent intent = null;
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Setting system sounds needs the write-settings permission first (checked
                        // only on Android 6.0 and later), then the storage permission inside
                        // applySoundAfterPermission.
                        if (canWriteSettings()) {
                            applySoundAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								String message = buildListeningText(item2);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppUtils.getTitleText(this, fallbackTitle));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
				// Download then play works only for remote tracks that are not live streams; the
				// pending intent built below is what plays the track once the download finishes.
				case 11: // download, then play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
							// A null pending intent means the play request could not be built,
							// which is reported as an audio service failure.
							PendingIntent pending = buildPlayPendingIntent(index, item2);
							if (pending != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with autoplay set starts the service and carries the same
								// pending intent.
								if (cacheService != null) {
									cacheService.downloadAndPlay(item2.url, false, true, pending);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pending);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio483732");
							} else {
								Toast.makeText(Audio483732.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only: a DOWNLOAD intent with autoplay off when the cache service is not
				// bound, or a direct call when it is.
				case 12: // download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							} else {
								cacheService.download(item2.url, false);
							}
						}
					}
					break;
				// Cancel needs a bound cache service; there is no intent fallback.
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.url);
						}
					}
					break;
				case 14:
				case 15: // play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio483732");
					break;
				// Pause and stop apply only when the row is the current track of a service
				// playlist that matches ours; auto-play is switched off first.
				case 16: // pause
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, Audio483732.this, audioService.getClass());
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, Audio483732.this, audioService.getClass());
					}
					break;
				// Resetting the position of the track that is playing also seeks the service to 0;
				// for other tracks only the cache service's saved position is reset. The list
				// redraws only if something changed.
				case 18: // reset playback position
					if (audioService != null && playlist != null) {
						boolean refreshView = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSavedPosition(playlist.getEntry(index), 0);
							}
							refreshView = true;
						} else if (cacheService != null) {
							// getEntry is used here instead of getItem because setSavedPosition
							// takes a playlist entry.
							cacheService.setSavedPosition(playlist.getEntry(index), 0);
							refreshView = true;
						}
						if (refreshView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the downloaded file directly when the cache service is bound, otherwise
				// via a DELETE intent.
				case 19: // delete downloaded file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
							} else {
								cacheService.deleteFile(item2.url);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
            }
            // Only branches that set an intent start a service here; the others already acted
            // directly.
            if (intent != null) {
				startService(intent);
			}
        }

        return true;
    }

    /**
     * True only when the service is bound and holds a playlist that matches this screen's;
     * broadcasts and controls depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Records that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, refresh and title state so onCreate can rebuild the screen after
     * recreation.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // for when rotation happens while getting track info
        if (pendingTrackInfo != null) {
            // Saved only while a fetch is pending; on recreation its presence makes onCreate treat
            // track info as requested.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh button
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	/**
	 * Saves the list scroll and selection each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current track in
     * the activity's own preferences; restoreListScroll reads the row back.
     */
    private void saveListState() {
        if (layoutManager == null) {
			return;
		}
        // NO_POSITION (no row fully visible, or an empty list) is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
        // getPreferences is private to this activity and separate from the file used by getPrefs
        // for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
			return;
		}
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putInt("listIndex", listIndex);
            if (playlist != null) {
                prefsEditor.putString("playerState", playlist.playbackState.name());
                prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before the activity goes
            // further.
            prefsEditor.commit();
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
			return;
		}
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
    }

    /**
     * The saved preference wins; the fallbacks (playlist, then service, then OFF) apply only when
     * loadRepeatMode returns null, which happens only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
	 * Missing key reads as SEQUENTIAL; a stored string that is not a constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Key written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

	/**
	 * Missing key reads as OFF; REPEAT_MODE is written by setRepeatMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, shared by every activity that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Undoes what onStart set up: saves an expandable playlist unless the manager is busy with it,
	 * cancels the cache task, unbinds the player service, unregisters the receivers and drops
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, since its own result will replace the
		// file.
		if (playlistExpandable && !Audio483732_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound avoids an IllegalArgumentException from unbindService; the
        // binding flag is cleared too so onStart can bind again.
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cleared so the next setTrackTitle or updateControls looks the views up again.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Binds the player service, registers the local receivers for service, ringtone and playlist
	 * manager broadcasts, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the player type user selected in settings
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the flags stop a second
		// bind while the first is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio483732.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has not already cleared it, which keeps
        // registration and unregistration paired.
        if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

        if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        // Until the service connects this shows the idle state (disabled seek bar, no-track
        // title); the connection callback calls it again.
        updateControls();
    }

	/**
	 * After a stop, an expandable playlist is refreshed based on the manager's last recorded
	 * status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
			AdManager.resume();
            PlaylistStatus status = Audio483732_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion, with spinner, and skips the cache load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // SAVED reloads the playlist file if it is at most one day old (1000 × 60 × 60 × 24 =
            // 86,400,000 ms).
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Supplies the layout that the base class sets as content.
     */
    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs; their contents and the fetch are set up in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo so it is not saved as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Indeterminate progress dialog shown while track info is fetched.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next request
                        // builds a fresh one; with no task running the dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Runs before a managed dialog is shown: fills the track info dialog from the stored fields,
	 * or starts the info fetch for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown together when its field has text
            // and hidden together when it is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
					// An empty or missing title shows the no-title string instead of a blank line.
					info.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}
                View h = trackInfoView.findViewById(R.id.artist_heading);
                View v = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
                    if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (info != null) {
						info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
						h.setVisibility(View.GONE);
					}
                    if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (info != null) {
						info.setVisibility(View.GONE);
					}
                }
                h = trackInfoView.findViewById(R.id.album_heading);
                v = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
                    if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (info != null) {
						info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
						h.setVisibility(View.GONE);
					}
                    if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (info != null) {
						info.setVisibility(View.GONE);
					}
                }
                h = trackInfoView.findViewById(R.id.year_heading);
                v = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
                    if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (info != null) {
						info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
						h.setVisibility(View.GONE);
					}
                    if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (info != null) {
						info.setVisibility(View.GONE);
					}
                }
                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                v = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
                    if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (info != null) {
						info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
						h.setVisibility(View.GONE);
					}
                    if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (info != null) {
						info.setVisibility(View.GONE);
					}
                }
                h = trackInfoView.findViewById(R.id.description_heading);
                v = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
                    if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the track info
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect. This restore happens only when a
                        // description is shown.
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (h != null) {
						h.setVisibility(View.GONE);
					}
                    if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (info != null) {
						info.setVisibility(View.GONE);
					}
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The fetch follows the track type: live streams use StreamInfoTask, assets
            // AssetTrackInfoTask, other tracks RemoteInfoTask. Each callback ends in
            // showTrackInfo.
            if (pendingTrackInfo != null) {
                final AudioItem item = pendingTrackInfo;
                if (item.trackType.isLiveStream()) {
                    // For a live stream whose URL equals lastBadHtml, empty info is shown at once
                    // and nothing is fetched.
                    boolean newHtml = hasNewHtml(item.url);
                    if (!newHtml) {
                        showTrackInfo(item, TrackInfo2.empty());
                    } else {
                        pendingTrackInfo = item;
                        // Create and run the callback to show the track info
                        TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
                            @Override
                            public void showTrackInfo(TrackInfo2 info) {
                                Audio483732.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {
                    pendingTrackInfo = item;
                    // Create and run the callback to show the track info
                    TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
                        @Override
                        public void showTrackInfo(TrackInfo2 info) {
                            Audio483732.this.showTrackInfo(item, info);
                        }
                    };
                    // Asset paths are relative to the playlist folder: folder "tracks" and url
                    // "a.mp3" open "tracks/a.mp3"; a null or empty folder uses the url alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        // Assets are in the playlist's folder
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        try {
                            // openFd throws IOException when the asset is missing; the pending
                            // fetch is then cleared and a toast names the item's URL.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String reason = getString(R.string.unable_to_read_asset_info, item.url);
                                        Toast.makeText(Audio483732.this, reason, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // No pending item (for example after cancellation) gives an error toast instead of
                // a fetch.
                if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String reason = getString(R.string.exception_in_thread, "getting track info");
							Toast.makeText(Audio483732.this, reason, Toast.LENGTH_LONG).show();
						}
					});
				}
            }
        }
    }

	/**
	 * Expands the refresh action view as a spinner; if the menu item does not exist yet, the
	 * request is stored and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshSpinner() {
        // If the action is not ready yet, show the spinner once the menu is created
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
        } else {
			progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears any pending request, so a menu
     * created later does not show it.
     */
    private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; any other URL counts as new and is
     * fetched.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns fetched info into dialog text: the item title with the song title added, and a block
     * of status, listener and bitrate lines; artist, album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String desc;
        // The comparison is by identity, so only the instance returned by TrackInfo2.empty()
        // counts as no info.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Title "Morning Show" with song "Tune" becomes "Morning Show", two line separators,
            // then "Tune"; an empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            // A status of 0 reads as offline and any other value as online.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listensText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
            desc = status + lineSeparator
                    + listensText + lineSeparator
                    + peakText + lineSeparator
                    + maxText + lineSeparator
                    + bitrateText;
        } else {
            trackInfoTitle = item.title;
            desc = "";
        }
        trackInfoShoutcast = desc;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks; clears the task references first, then swaps the progress
     * dialog for the info dialog through the handler, so the dialog work runs on the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // creates a new one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

	/**
	 * Cancels any fetch and stops the blink timer so neither runs against a destroyed activity;
	 * audioService is cleared so the polling runnable ends.
	 */
	@Override
	public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing this
     * screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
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
     * Builds the PendingIntent the cache service fires after a download: a PLAY intent for the
     * track index with playlist id, manager prefix, optional title and a nested PendingIntent that
     * can reload the playlist file.
     */
    private PendingIntent buildPlayPendingIntent(int playlistIndex, AudioItem item) {
        // Each PendingIntent gets a fresh request code, because intents that differ only in extras
        // would otherwise resolve to the same PendingIntent and overwrite each other's extras.
        int reqCode = IdGenerator.next();
        Playlist playlist = this.playlist;
        String title = item.title;
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlistIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483732_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        // The nested load intent lets the receiver of the play request rebuild the playlist from
        // the saved file.
        Intent loadIntent = Audio483732_PlaylistManager.getLoadIntent(this, "Audio483732_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        return PendingIntent.getService(Audio483732.this, reqCode, intent, 0);
    }

	// Class to handle broadcast messages sent by AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts about another playlist are ignored; only the playlist this screen shows
         * updates its controls.
         */
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
				return;
			}

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
					// Preparing shows the new title and the pause button early and resets the time
					// to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
						break;
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Stopping clears the title unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
                        }
						break;
                    }
					// Playing re-runs updateControls so the duration and seek polling are set up
					// for the new track.
					case Playing: {
						isRefreshNeeded();
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
					}
						break;
					// Paused shows play and starts the blinking time.
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
					}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their per-track state matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts move the seek bar between polls; a missing extra reads
					// as 0.
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					isLoggingEnabled();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; non-empty text is cleared to ""
				// while the service is stopped, unless the placeholder is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// Clear the text if the player is stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a missing message changes nothing.
                String errMsg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; onReceive only checks which of
     * the two arrived.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is computed before the playlist is replaced, so it compares the
            // service's playlist with the old one: the service gets the new list only if it had
            // none or was playing this screen's.
            if ("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or already has this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Get any shuffle state changes user may have set up before the service returned
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The saved modes are reapplied because the manager's playlist may have been built
                // before the user changed them.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio483732_PlaylistManager.getSharedPlaylist();
                if (playlist2 != null) {
                    // The shared playlist becomes this screen's playlist and is then synced with
                    // the service and saved to the file.
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the adapter with the new track list
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isRefreshNeeded();
                    updateControls();
                    isLoggingEnabled();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was unable to load from file
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as loading but does not save, because the
                // EXPAND request asked the manager to save after expanding; the spinner is hidden
                // even when no playlist came back.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Get any shuffle state changes user may have set up before the service returned
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio483732_PlaylistManager.getSharedPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncEnabled();
                }

				// Hide the spinner in case user is displaying it
                hideRefreshSpinner();
			} else if ("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // An unknown status string makes valueOf throw; only ERROR_EXPANDING has a
                    // visible effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateStr);
                    switch (playlistStatus) {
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

    /**
     * Hands a newly built playlist to the service while keeping the service's current track. When
     * the service has a playlist that is not the same object and does not match, the service is
     * left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.initialize() is called before comparing playlists.
                Playlist.initialize();
                // The comparison is with the playlist field, which callers have already set to
                // newPlaylist, so this branch runs when the service still holds an older instance.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Example: index 4 but playing item Y, and Y sits at 7 in the new
                    // list, gives index 7.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Don't use the current track if the service is not playing it
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the track by item first, then by URL
                            currentTrack = newPlaylist.indexOf(item);
                            // Searching by item first and then by URL finds the track even when
                            // the item objects differ.
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index still -1 after the search is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state so rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist; startPosition is reset to 0 each
            // time.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops blinking and forces the time visible so it is not left hidden halfway through a blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode buttons from the saved or current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Formats a millisecond position with TimeFormatter, as used for the seek bar labels.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the cache
     * service turns the path into a file path and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Rebuilds the player bar from the service: when it plays this screen's playlist the seek bar
     * is enabled, sized to the duration and polled; otherwise everything resets to the idle
     * no-track state.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when no title view is cached,
                    // no status exists, or the placeholder is shown, so a title set by a broadcast
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalDuration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    // Starts the one-second polling loop in progressRunnable while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags are acted on; they seek only while the service plays this
                // playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only move seek position if service is currently playing a track from the playlist
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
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
                return;
            }
            // Idle state: seek bar disabled and zeroed, play button shown, times reset,
            // placeholder title, blinking stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Selects a track and asks the service to play it with this screen's playlist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local selection moves even when nothing can play, so the list still highlights
            // the chosen track.
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter; a missing adapter or item, or a missing service,
        // stops before any playback request.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Ask service to play this track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off and the play intent carries the explicit track index.
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null; // force refresh of title view
            // If the service is not bound yet, the play intent is used for binding too, and the
            // connection callback refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shows the playlist in the list (creating the adapter the first time), restores the scroll
     * and then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created with this activity as its click, context menu and playlist
        // listener, plus the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483732));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListState.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // The explicit auto-play track is consumed here whether or not it plays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a paused service on this playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens and the flags stay as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String keyName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                keyName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                keyName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                keyName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return keyName;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
	 * Sets the sound if storage permission is granted, otherwise asks for it first.
	 *
	 * @param requestCode the request code
	 * @param type        the playlist position of the track
     */
    private void applySoundAfterPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        // Writing a sound file needs external storage permission; when a rationale is advised, a
        // confirm dialog comes first and its OK button sends the request with the stored request
        // code.
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // With no rationale needed the request goes straight out; the result returns in
            // onRequestPermissionsResult, which reads pendingSoundType for the position.
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRequest) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, still set when the dialog button
                                // is pressed.
                                ActivityCompat.requestPermissions(Audio483732.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                String permissionText = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(permissionText, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio483732.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: codes 1 to 3 map to ringtone, notification and alarm, and the
            // pending request is cleared once handled.
            switch (requestCode) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist file if it is no older than maxAge ms; the
     * answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistFromCache(long maxAge) {
        // ask the playlist manager to load the playlist
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.action.LOAD", null, Audio483732.this, Audio483732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483732_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result.
     * The shared playlist is first seeded with the key, id and current modes; the spinner shows
     * until PLAYLIST_EXPANDED or an error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483732_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio483732/playlist_129";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        // The manager reads this shared playlist while expanding, so it must be set before the
        // intent is sent.
        Audio483732_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483732_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483732_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483732_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483732_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483732_playlist.json");
        // The file name matches loadPlaylistFromCache, so a later load finds the saved expansion.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // Shares the current playlist (possibly null) with the manager and asks it to write it to
        // the same file used for loading.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483732.PlaylistManager.action.SAVE", null, this, Audio483732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483732_playlist.json");
        Audio483732_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text from an item: title, then any artist, album and year in brackets, then the
     * URL if it can be shared, all wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Title "Song" with artist "A" and year "1999" but no album gives "Song (A,
                // 1999)"; album and year alone give "Song (B, 1999)".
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                message = title;
                // The URL is appended after a space only for items that report a sharable URL.
                if (audioItem.hasSharableUrl()) {
					if (message.length() > 0) {
						message += " ";
                    }
					message += audioItem.url;
                }
            } else {
				// No title, so just use the URL
                String url = audioItem.url;
                // With no title the URL alone is used; with neither, the wrapped text has an empty
                // part.
                if (url != null && url.length() > 0) {
                    message = audioItem.url;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * service's playback; the activity field must be set before execute, and onPostExecute redraws
     * the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483732 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the activity's playlist; nothing is checked unless both a playlist and a bound
            // cache service exist.
            Playlist pl = activity.playlist;
            boolean listChanged = false;
            if (pl != null && activity.cacheService != null) {
                // Storage and download conditions are read once for the whole pass.
                boolean storageReady = NetworkState.isMediaAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Per-track playback states are updated only when the service plays this
                    // playlist; otherwise an empty item stands in for the current track and
                    // matches nothing.
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    listChanged = false;
                    // Stops early when cancelled, as onStop does.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A buffered entry whose file is gone, or whose storage is
                                // unavailable, stops counting as buffered.
                                if (cacheItem.buffered) {
                                    // Make sure file is still there
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
                                        // Clears the buffered flag; the row redraws at the end.
                                        activity.cacheService.setBuffered(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is marked buffered if its file exists,
                                    // otherwise reset to NONE.
                                    if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setBuffered(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // Reads the state captured before the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads of remote, non-live tracks start only when
                                // downloading is allowed.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    // A track marked playing or streaming that the service is not
                                    // playing is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(url, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    int len = activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Entries whose files match their state are skipped with continue;
                                // every other entry found in the cache is corrected and marks the
                                // list as changed.
                                if (cacheItem.buffered) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setBuffered(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setBuffered(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            // Returned as a Boolean to onPostExecute.
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the accent and secondary colors and tints the player bar: main controls and times use
     * the accent, shuffle and repeat use the secondary color.
     */
    private void applyThemeColors(int originalColor) {
        if (originalColor == -1) {
            // -1 means use the toolbar theme's foreground color; with no theme attribute (id 0)
            // the previous accent stays.
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context contextThemeWrapper = ThemeUtils.wrapTheme(this, themeId);
                originalColor = ThemeUtils.getForegroundColor(contextThemeWrapper);
                accentColor = originalColor;
            }
        } else {
			accentColor = originalColor;
        }
        // The secondary color starts equal to the accent and is then derived from the theme when
        // one exists.
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context contextThemeWrapper = ThemeUtils.wrapTheme(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(contextThemeWrapper, accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playTitleText = (TextView)findViewById(R.id.track_title);
        if (playTitleText != null) {
            playTitleText.setTextColor(accentColor);
        }
        TextView playTimeText = (TextView)findViewById(R.id.time_current);
        if (playTimeText != null) {
            playTimeText.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Mode buttons use the secondary color at rest; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the accent when a mode is on.
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playTimeText2 = (TextView)findViewById(R.id.time_total);
        if (playTimeText2 != null) {
            playTimeText2.setTextColor(accentColor);
        }
    }

    /**
     * Below Android 6.0 there is no separate write-settings permission, so this always returns
     * true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks the user before opening the system write-settings screen
     * for this package; the result comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        // Present a dialog before opening the system settings
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this app to change
                        // system settings.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any button other than OK drops the pending request.
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        String permissionText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(permissionText, clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons; the which argument tells OK from cancel. Dismissing with
     * back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null messages are ignored; the single toast is created once and its text replaced
     * on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

	/**
	 * Picks the repeat icon and tint: OFF uses the plain icon in the secondary color, ONE_TRACK
	 * the repeat-one icon in the accent, ALL_TRACKS the plain icon in the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                // The colorPrimary filter set here is replaced by the accent filter applied after
                // the switch.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applied after the switch for the three listed modes; the default case has already
            // tinted and returned.
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the button, saves it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The saved value is what getRepeatMode returns first, so it outlasts the service and the
        // activity.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE keeps the current icon and
     * only switches to the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * button, saves it under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local playlist right away.
                playlist.shuffle();
            }
        }
        Playlist p2 = null;
        if (audioService != null) {
            p2 = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its tracks differ from ours; when it has
        // the same tracks, it has already been shuffled in the step above.
        if (p2 != null) {
            p2.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean notSamePlaylist = playlist != null ? !p2.sameTracks(playlist) : true;
                if (notSamePlaylist) {
					p2.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Saved so getShuffleMode, which reads the preference first, reports the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the text as the status even when the title view is missing, so saved state and later
     * placeholder checks see it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Finds the current time view lazily and caches it.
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
     * Finds the total time view lazily and caches it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String result = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(result);
    }

    /**
	 * Hands the track at the given position to SetRingtoneService to be set
	 * as the given type of sound.
     */
    private void setAsSound(int position, int soundType) {
		// Checked in order: storage mounted, playlist present, valid position with an item, not a
		// live stream, and telephony when a ringtone is requested; each failure shows a toast and
		// stops.
		if (!isExternalStorageMounted()) {
            Toast.makeText(Audio483732.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio483732.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // Invalid positions leave the item null and fall into the error toast below.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no fixed file, so they are refused for every sound type.
        if (item.trackType.isLiveStream()) {
            String reason = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(Audio483732.this, reason, Toast.LENGTH_LONG).show();
        } else {
			// Notification and alarm sounds still work on devices without telephony; only
			// ringtones are refused there.
			if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // SetRingtoneService receives the item, the playlist folder and the sound type;
                // its outcome is broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
            }
        }
    }

}
