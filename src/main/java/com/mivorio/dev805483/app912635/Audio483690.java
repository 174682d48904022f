/*
 * Shows one playlist of audio tracks and drives a bound AudioService for playback, reflecting the
 * service's state in the play and pause buttons, seek bar, time labels, title and list rows. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio483690_PlaylistManager, whose results arrive as local broadcasts and are then handed over
 * to the audio service. onStart binds the service and registers the broadcast receivers, and
 * onStop saves, unbinds and unregisters them. Each row's context menu leads to a track-info lookup
 * shown through two managed dialogs, to setting the track as a system sound after two permission
 * steps, to sharing, and to cache actions on AudioCacheService.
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
import com.mivorio.dev805483.app912635.AudioService.PlaybackState;

/**
 * Receives clicks for its own transport buttons, plus the row-click, track-menu and action
 * callbacks that PlaylistAdapter and PlaylistAdapter2 call back into.
 */
public class Audio483690 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener,
		PlaylistAdapter2.ActionCallbackOne,
		PlaylistAdapter2.ActionCallbackTwo {
    /**
     * Only ever passed to AppUtils.getAppName to build the fallback share text; nothing in this
     * class assigns it after construction.
     */
    int appNameRes = -1;

    private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * DIALOG_TRACK_INFO shows the finished info.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a lookup: onPrepareDialog launches the
	 * background task each time the dialog is prepared.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult recognises the return by this value.
	 */
	private static final int REQ_CODE_REQUEST_SETTING = 50;

	// Request codes used for the storage permission, one per kind of sound.
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Each value is mapped to a RingtoneManager type in setSoundWithStoragePermission and again in
	 * onRequestPermissionsResult, so both switches must change together; any other request code is
	 * passed on to the superclass there.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;

	/**
	 * Background colour for the inflated music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Builds the share line for one item: the title, with whichever of artist, album and year are
	 * non-empty in parentheses, plus the uri when shouldShareUri is true, all inserted into the
	 * listening_to string. For example, title "Song", artist "A", no album and year "1999" gives
	 * "Song (A, 1999)". A null item leaves the inserted text empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				// A field counts as present only when it is non-null and non-empty, so an empty
				// string is treated like a missing value.
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);

				// Parentheses are added only when at least one detail exists, so a bare title
				// stays "Song" and never becomes "Song ()".
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (haveYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				result = trackTitle;

				// The uri follows the title after one space; the length check cannot fail here
				// because the title is non-empty.
				if (item.shouldShareUri()) {
					String shoutcast = item.uri;
					if (result.length() > 0) {
						result += " ";
					}
					result += shoutcast;
				}
			} else {
				// Without a title the uri alone is used, and an empty or null uri leaves the
				// inserted text empty.
				String shoutcast = item.uri;
				if (shoutcast != null && shoutcast.length() > 0) {
					result = item.uri;
				}
			}
		}

		// The result always passes through the listening_to format, even when the inserted text is
		// empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Created in onCreate; restoreListPosition and saveListPosition work through layoutManager.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only in onCreateOptionsMenu and only while needRefreshAction is true; it is null before
	 * the menu exists, which is why startRefreshAnimation may have to defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Marks a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
	 * once the item is found. It is kept in the instance state so the request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set whenever the playlist
	 * comes from the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be visible; its OK button and cancel clear it, and it is
	 * saved so that a recreated activity keeps the shorter playlist age.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. When the service already holds the same playlist, this field is
	 * replaced by the service's instance so both share one cursor and state.
	 */
	private Playlist playlist;

	private AdController adController;

	/**
	 * The three receivers are created and registered in onStart only when null and are
	 * unregistered and nulled in onStop, which keeps each registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Taken from the binder's serviceRef when the connection arrives; onServiceDisconnected leaves
	 * it set and only onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection; while it is null, the cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;

	/**
	 * Cancelled and dropped in onStop so its results are not applied after the activity stops.
	 */
	private Audio483690.CacheSyncTask cacheSyncTask;

	/**
	 * The root of the info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Hold one set-sound request across the permission prompts and the settings screen. -1 means
	 * that nothing is pending, and every outcome resets both values.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a new message replaces the text of the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Defaults until applyToolbarColor, called at the end of onCreate, derives both from the
	 * toolbar theme; primaryColor marks active controls and secondaryColor inactive indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * bindInProgress stops onStart from binding a second time while the first connection callback
	 * is still pending; onStop resets it only when a connection had completed.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindInProgress = false;

	/**
	 * Control which context-menu entries and toolbar actions appear; the handlers check them again
	 * before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * True when the playlist comes from Audio483690_PlaylistManager rather than being built in
	 * onCreate; onStop, onRestart and the refresh action only touch the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once, either when the service connects or in refreshAdapter,
	 * and then the flag is cleared.
	 */
	private boolean playFirstPending;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean activityRetained;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
	 * either on service connection or in refreshAdapter, and is read only on a fresh create.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Views looked up lazily; onStop nulls titleView and seekBar so they are found again after a
	 * restart. statusText keeps the last title text even when no view exists, and it is saved in
	 * the instance state.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so posting to it moves
	 * work from background callbacks onto the UI thread.
	 */
	private final Handler handler = new Handler();
	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible; stopBlink makes it visible
			// again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Records the request, then either runs it at once when WRITE_EXTERNAL_STORAGE is already
	 * granted or asks for the permission, using the RINGTONE_TYPE_ value as the request code so
	 * that onRequestPermissionsResult knows which sound to set. When a rationale should be shown,
	 * a confirm dialog comes first, and declining or cancelling it drops the request.
	 */
	private  void setSoundWithStoragePermission(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the parameter; the field
										// still holds the same value unless another request has
										// replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio483690.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// An unknown type matches no case and the request is simply cleared below.
			switch (ringtoneType) {
				case RINGTONE_TYPE_RINGTONE:
					startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RINGTONE_TYPE_ALARM:
					startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request has been handled synchronously, so nothing stays pending.
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}


	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Stays null if the binder's reference is empty; every use below checks for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Draws the controls first so the seek bar and title reflect the service before any
			// autoplay below changes it.
			refreshPlaybackUi();
			if (audioService != null) {
				// The time label blinks only when the service is paused on this activity's own
				// playlist.
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service playlist counts as none, so a freshly started service is
					// given the activity's list.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						//  If no playlist from audio service then set activity playlist in it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePending(false);
					} else {
						//  If the audio service already holds this playlist then use its instance in our activity.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Adopting the service's instance means the cursor and state the
							// service changes during playback are the ones the list rows read; the
							// adapter is pointed at it for the same reason.
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// autoPlayTrack takes precedence over playFirstPending; both are consumed here
					// so refreshAdapter does not play again. For example, AutoPlayTrack 3 from the
					// intent plays track 3, and the field returns to -1.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstPending = false;
					} else if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
			// The indicators are redrawn with the saved modes now that the service can supply them
			// as a fallback.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// cacheBound is set before use; selectFile is called before loadAndMerge, in that
			// order.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio483690_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// A lost cache connection also drops adController.
			adController = null;
		}
	};

	/**
	 * Both buttons share one listener, so callers switch on the button constant; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The pause button is shown only when the caller reports playing and the service holds this
	 * activity's playlist; for example, playing=true while the service plays another playlist
	 * still shows the play button. Missing buttons are looked up once and skipped if absent.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Runs once a second while the service is playing. It reads the position, moves the seek bar
	 * and time label, and reposts itself only while isPlaying is true, so pausing ends the loop.
	 * Because onStop nulls seekBar, a run after stopping does nothing and does not repost.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the field once so the whole run works with one service reference.
			final AudioService svc = audioService;
			if (svc == null) {
				return;
			}
			if (seekBar != null) {
				final int updatedPosition = svc.getPosition();
				// -1 means the service has no position; the bar gets -1 and the label shows
				// "0:00".
				if (updatedPosition != -1) {
					seekBar.setProgress(updatedPosition);
					setCurrentTime(TimeFormatter.format(updatedPosition));
				} else {
					seekBar.setProgress(updatedPosition);
					setCurrentTime("0:00");
				}
				if (svc.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio483690_activity_title);

		{
			// Inflates the music controls into the stub. NO_ID keeps the inflated root's own id
			// from its layout, which is the id that onToolbarSwatchReady later looks up.
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio483690.this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info lookup was in progress at save time; it makes the playlist load
		// below use an age of 0 instead of 86400000 ms (24 hours).
		boolean needStartTrackInfoTask = false;
		if (savedInstanceState != null) {
			// Restores the values that onSaveInstanceState wrote, using the same keys; a restored
			// infoItem means a lookup was running.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorMessage = savedInstanceState.getString("LastBad7Html");
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				needStartTrackInfoTask = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title is shown again at once, without waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh create, so recreating the activity after rotation
		// does not autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so nothing in onCreate arranges a play-first.
		playFirstPending = false;
		// The activity creates or requests the playlist only when the manager is not already
		// loading or expanding one. Otherwise the result arrives through PlaylistManagerReceiver,
		// which onStart registers.
		if (!Audio483690_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio483690_track_types,
					R.array.Audio483690_track_files);
			// An expandable playlist is requested from the manager, which answers with
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a playlist that is not expandable is built
			// here from the track arrays.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !needStartTrackInfoTask)
						? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
				pex.name = "Audio483690/playlist_115";
				Playlist.PlaylistExpander withTracks = pex.addTracks(this,
						R.array.Audio483690_track_files,
						R.array.Audio483690_track_titles,
						R.array.Audio483690_track_descriptions,
						R.array.Audio483690_track_types);
				// Uses the same name, mode settings and owner as expandPlaylist, with the saved
				// shuffle and repeat modes.
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshAdapter();
			}
		} else {
			// On a restore, the saved expandable and refresh flags are kept; only a fresh create
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio483690_track_types,
						R.array.Audio483690_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is restarted for an expansion that is already running; it is stopped
			// when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
			if (Audio483690_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Audio483690.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reread on each start so a preference change takes effect without recreating the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
		// it is not running, and the connection callback finishes the setup.
		if (!serviceBound && !bindInProgress) {
			bindInProgress = true;
			Intent startService = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					Audio483690.this, AudioService.class);
			startService.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for service state, now-playing text, position, track-change and error
		// broadcasts; AudioServiceReceiver ignores them unless the service holds this playlist.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Results of SetRingtoneService started by startSetSound.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Load, expand, save and error results from the playlist manager; onCreate, onRestart and
		// the refresh action all depend on this receiver to receive the playlist.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// audioService is cleared only in onDestroy, so after a restart this draws from the
		// reference kept from the earlier binding until the new connection arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
        super.onStop();
		// An expandable playlist is written back through the manager unless it is already saving
		// or expanding, so a save does not overlap a running job.
		if (playlistExpandable && !Audio483690_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToService();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only after a completed connection and then allows onStart to bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindInProgress = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling seekBar ends the progressUpdater loop, and both views are looked up again on the
		// next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onDestroy() {
		// Stops a running track-info lookup and forgets the item so nothing is delivered to a
		// destroyed activity; the blink timer is stopped for the same reason.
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
    protected void onRestart() {
        super.onRestart();

		// After returning to the activity, the manager's saved status decides the next step:
		// EXPANDED expands again, SAVED reloads with an age limit of 86400000 ms (24 hours), and
		// any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio483690_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences; a missing
     * value scrolls to 0.
     */
    private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is passing retained state to a configuration change; onPause
		// clears the mark again.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onPause() {
        super.onPause();

		// Saved on every pause so that restoreListPosition can return to the same row.
		saveListPosition();

		activityRetained = false;
    }

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), along
	 * with the playlist's player state name and current index. commit writes synchronously before
	 * the method returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// A non-null infoItem is saved so onCreate can see that a lookup was in progress.
		if (infoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorMessage);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Tells only whether the service holds the same playlist, not whether it is playing; the
	 * service and playlist must both be present.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True for a non-null value that differs from lastErrorMessage; onPrepareDialog uses it to
	 * decide whether a live stream is queried again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastErrorMessage);
	}

	/**
	 * Records the request and asks for confirmation before opening the system write-settings page
	 * for this package. The return goes to onActivityResult under REQ_CODE_REQUEST_SETTING, and
	 * declining or cancelling drops the request.
	 */
	private void requestWriteSettings(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the RINGTONE_TYPE_ value passed to requestPermissions, and the item
		// comes from pendingItemIndex. An empty grantResults, from an interrupted request, sets
		// nothing.
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including those forwarded to the superclass.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On returning from the settings page the permission is checked again rather than trusting
		// resultCode; when granted, the storage step follows and may prompt again.
		if (requestCode == REQ_CODE_REQUEST_SETTING) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setSoundWithStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null or empty text is ignored.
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

	// A color of -1 means: take the title color from the toolbar theme.
	private void applyToolbarColor(int color) {
		// The theme's title colour is used only when the toolbar theme attribute resolves;
		// otherwise primaryColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTitleColor(ThemeUtils.wrapTheme(this, theme));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor starts equal to primaryColor and is only changed when the theme resolves;
		// the shuffle and repeat buttons get it, and all other controls get primaryColor.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), primaryColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// -1 leaves the controls' background unchanged; titleColor is passed on as is, where -1
		// again means take it from the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	private static String getEventName() {
		// "Audio".toLowerCase() gives "audio", so this returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid and the item is not a live stream, and, for a ringtone, that isCellular is true; any
	 * failed check shows a long toast. Otherwise it starts SetRingtoneService with the item, the
	 * playlist folder and the type, and the result comes back to SetRingtoneReceiver. For example,
	 * choosing a ringtone on a device whose phone type is NONE shows the wifi toast and starts
	 * nothing.
	 */
	private void startSetSound(int itemIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								Audio483690.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else {
						boolean justSetIt = true;
						if (!isCellular() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
							Toast.makeText(Audio483690.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							justSetIt = false;
						}
						if (justSetIt) {
							Intent setIt = new Intent(this, SetRingtoneService.class);
							setIt.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
							setIt.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIt.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setIt);
						}
					}
				} else {
					Toast.makeText(
							Audio483690.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(
						Audio483690.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					Audio483690.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only points it at the current playlist,
	 * then restores the list position. With the service bound, a pending autoPlayTrack or
	 * play-first starts only if the service is stopped, or paused on a different playlist, so a
	 * paused track of this same list is not restarted.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							Audio483690.this.playlist,
							R.layout.audio_list_row_audio483690));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(Audio483690.this.playlist);
			}
		}
		restoreListPosition();

        if (playlist != null && audioService != null) {
	        if (autoPlayTrack >= 0) {
	        	boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
		            playTrack(autoPlayTrack);
				}
		        // Consumed even when nothing was played, so a later refresh does not autoplay.
		        autoPlayTrack = -1;
			} else if (!playFirstPending) {
	        	// With nothing pending, the method ends here.
	        	return;
			} else {
	        	boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
		            playTrack(0);
				}
            }
			playFirstPending = false;
        }
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only runs when the service is bound. A service with no playlist simply receives
		// newPlaylist, without any state being copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebug();
				// Compares against the playlist field; PlaylistManagerReceiver has already set
				// that field to newPlaylist before calling here.
				boolean matchingPlaylist = servicePlaylist.isEqualTo(playlist);
				if (!matchingPlaylist) {
					// A different playlist in the service is left alone and the new one is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at it is the service's
					// current item; otherwise that item is searched in newPlaylist first by item
					// and then by uri. For example, an item playing at index 4 of the old list and
					// found at index 6 of the new list makes newPlaylist's cursor 6.
					if (servicePlaylistTrack == -1
							||
							! AudioItem.isSameItem(servicePlaylist.getItem(servicePlaylistTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							servicePlaylistTrack = newPlaylist.indexOf(audioItem);
							if (servicePlaylistTrack == -1) {
								servicePlaylistTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							servicePlaylistTrack = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves newPlaylist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
						newPlaylist.setCurrentIndex(servicePlaylistTrack);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
		if (playlist != null) {
			// The activity's playlist is reordered at once when shuffle is turned on; switching
			// back to SEQUENTIAL only changes the mode value.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled again only when isEquivalent returns false,
				// so an instance shared with the activity, or one matching it, is not shuffled a
				// second time.
				boolean playlistsEquivalent = (playlist != null)
						? servicePlaylist.isEquivalent(playlist)
						: false;
				if (!playlistsEquivalent) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Saved under PLAYLIST_MODE, where getSavedShuffleMode reads it back; the toast is shown
		// only for non-empty text, and the menu items pass null.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
		// Applied to the service, the playlist, the indicator and the saved value, so all four
		// agree afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getSavedRepeatMode turns back with valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the plain icon tinted secondaryColor, and SHUFFLE keeps the icon tinted
		// primaryColor, so the active mode stands out.
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
		// primaryColor, and ALL_TRACKS the repeat icon in primaryColor.
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		// Asks the manager to build the playlist from the track resource arrays and save it
		// afterwards to Audio483690_playlist.json; the result arrives as PLAYLIST_EXPANDED or an
		// ERROR broadcast.
		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio483690_PlaylistManager.class);
		Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
		pex.name = "Audio483690/playlist_115";
		pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pex.shuffleMode = getShuffleMode();
		pex.repeatMode = getRepeatMode();
		pex.ownerClassName = getClass().getName();
		// The named but trackless playlist is stored in the manager's static slot before the
		// service is started, so the manager can find it when it handles the intent.
		Audio483690_PlaylistManager.setCurrentPlaylist(pex.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483690_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483690_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483690_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483690_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483690_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Stopped by PlaylistManagerReceiver on EXPANDED or ERROR_EXPANDING, or by onStop.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read Audio483690_playlist.json if it is no older than
	 * maxPlaylistAgeMillis. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist; callers pass 86400000 ms (24 hours), or 0 when track info was open.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.action.LOAD",
				null,
				this,
				Audio483690_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483690_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * Writes the current playlist to Audio483690_playlist.json through the manager; the playlist
	 * is placed in the manager's static slot before the service is started.
	 */
	private void savePlaylistToService() {
		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.action.SAVE",
				null,
				this,
				Audio483690_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483690_playlist.json");
		Audio483690_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins. The fallbacks to the playlist, then the service, then OFF apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		// A missing key gives OFF; a stored string that is not a constant name makes valueOf throw
		// IllegalArgumentException.
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isCellular() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE, for example a
		// tablet without a radio, gives false, which hides the ringtone option.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item, the request is kept in startProgressWhenReady and onCreateOptionsMenu
	 * starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops any deferred request, so a later menu creation does not start the spinner.
		startProgressWhenReady = false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483690");
	}

	/**
	 * Each context item is added with one of these as its group id and the track position as its
	 * item id; onContextItemSelected dispatches on the group and acts on that position.
	 */
	private static final int AUDIO_MENU_GROUP_RINGTONE_SOUND = 1;
	private static final int AUDIO_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_MENU_GROUP_ALARM_SOUND = 3;
	private static final int AUDIO_MENU_GROUP_SHARE = 4;
	private static final int AUDIO_MENU_GROUP_STATION_INFO = 6;
	private static final int AUDIO_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_MENU_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_MENU_GROUP_PLAY = 14;
	private static final int AUDIO_MENU_GROUP_STREAM = 15;
	private static final int AUDIO_MENU_GROUP_PAUSE = 16;
	private static final int AUDIO_MENU_GROUP_STOP = 17;
	private static final int AUDIO_MENU_GROUP_RESTART = 18;
	private static final int AUDIO_MENU_GROUP_DELETE_CACHE = 19;

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
		// An invalid position adds nothing, not even a header.
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						AUDIO_MENU_GROUP_STATION_INFO,
						itemPosition,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires isCellular, the same condition startSetSound
			// checks.
			if (showRingtoneOption && isCellular()) {
				menu.add(
						AUDIO_MENU_GROUP_RINGTONE_SOUND,
						itemPosition,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(
						AUDIO_MENU_GROUP_NOTIFICATION_SOUND,
						itemPosition,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(
						AUDIO_MENU_GROUP_ALARM_SOUND,
						itemPosition,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(
						AUDIO_MENU_GROUP_SHARE,
						itemPosition,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position; -1 marks items that belong to the superclass.
		int itemPosition = item.getItemId();
		if (itemPosition == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case AUDIO_MENU_GROUP_STATION_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemPosition);
					if (trackItem != null) {
						// The item is stored for onPrepareDialog, which starts the lookup when the
						// progress dialog is shown.
						infoItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case AUDIO_MENU_GROUP_RINGTONE_SOUND:
				if (showRingtoneOption) {
					// Each sound type needs the write-settings permission first and then storage
					// access; requestWriteSettings continues through onActivityResult.
					if (canWriteSettings()) {
						setSoundWithStoragePermission(RINGTONE_TYPE_RINGTONE, itemPosition);
					} else {
						requestWriteSettings(RINGTONE_TYPE_RINGTONE, itemPosition);
					}
				}
				break;
			case AUDIO_MENU_GROUP_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(RINGTONE_TYPE_NOTIFICATION, itemPosition);
					} else {
						requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, itemPosition);
					}
				}
				break;
			case AUDIO_MENU_GROUP_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(RINGTONE_TYPE_ALARM, itemPosition);
					} else {
						requestWriteSettings(RINGTONE_TYPE_ALARM, itemPosition);
					}
				}
				break;
			case AUDIO_MENU_GROUP_SHARE:
				if (showShareOption) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemPosition);
						if (audioItem != null) {
							// getNowPlayingText formats the row's own item, not the track the
							// service is playing.
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
			case AUDIO_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemPosition);
					// Only remote, non-live items can be downloaded.
					if (cacheItem != null && cacheItem.isRemote() && !cacheItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodeGenerator,
						// because PendingIntents that differ only in their extras would otherwise
						// be treated as one and reuse old extras.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = cacheItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev805483.app912635.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemPosition);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
								Audio483690_PlaylistManager.getIntentPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
						}
						// Gives the service a way to reload this playlist from its file before
						// playing the given track index.
						Intent loadIntent = Audio483690_PlaylistManager.createLoadIntent(this, "Audio483690_playlist.json");
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise
							// AudioCacheService is started with the DOWNLOAD action and the
							// autoplay PendingIntent, which it fires once the download is done.
							if (cacheService != null) {
								cacheService.downloadAndPlay(cacheItem.uri, false, true, autoplayIntent);
							} else {
								Intent caching = new Intent(
										"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								caching.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.uri);
								caching.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								caching.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(caching);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio483690");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case AUDIO_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemPosition);
					if (cacheItem != null && cacheItem.isRemote() && !cacheItem.trackType.isLiveStream()) {
						// Same fallback as above, without autoplay.
						if (cacheService == null) {
							Intent caching = new Intent(
									"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							caching.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.uri);
							caching.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(caching);
						} else {
							cacheService.download(cacheItem.uri, false);
						}
					}
				}
				break;
			case AUDIO_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it, nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem cacheItem = playlist.getItem(itemPosition);
					if (cacheItem != null) {
						cacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			case AUDIO_MENU_GROUP_PLAY:
			case AUDIO_MENU_GROUP_STREAM:
				playTrack(itemPosition);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483690");
				break;
			case AUDIO_MENU_GROUP_PAUSE:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds; other rows are ignored.
				if (audioService != null
						&&
						playlist != null
						&&
						(
							playlist.isSamePlaylist(audioService.getPlaylist())
							&&
							playlist.isCurrentIndex(itemPosition)
						)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					Intent pause =  new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pause);
				}
				break;
			case AUDIO_MENU_GROUP_STOP:
				if (audioService != null
						&&
						playlist != null
						&&
						(
							playlist.isSamePlaylist(audioService.getPlaylist())
							&&
							playlist.isCurrentIndex(itemPosition)
						)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					Intent stop =  new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stop);
				}
				break;
			case AUDIO_MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback seeks to 0 and the saved position is reset;
					// for any other row, only the saved position is reset, which needs the cache
					// service. The list is redrawn when anything changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setSavedPosition(playlist.getItemKey(itemPosition), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setSavedPosition(playlist.getItemKey(itemPosition), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case AUDIO_MENU_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemPosition);
					if (cacheItem != null) {
						// Deleting goes straight to a bound cache service or through a DELETE
						// intent otherwise.
						if (cacheService == null) {
							Intent uncaching = new Intent(
									"com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							uncaching.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.uri);
							startService(uncaching);
						} else {
							cacheService.delete(cacheItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is always shown as an action with its icon; otherwise it is removed from
		// the inflated menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager-backed playlists, and a spinner deferred by
		// startRefreshAnimation starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the superclass's three-argument overload with this inflater and the value true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item matching the current mode each time the menu opens: SEQUENTIAL
		// checks "off" and any other mode checks "on".
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem selectedMenuItem = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					selectedMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				MenuItem selectedMenuItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts from the "off" item; ONE_TRACK and ALL_TRACKS switch to their own items.
				int repeatModeOptionId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeOptionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeOptionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				selectedMenuItem = repeatModeSubMenu.findItem(repeatModeOptionId);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				// Hands the service this playlist and plays its current index, or 0 without a
				// playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent =  new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio483690");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pause);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stop);
				}
				break;
			case R.id.prev:
				// While the service holds this playlist, the service moves to the previous track;
				// otherwise only the local cursor moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					Intent previous = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(previous);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio483690.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent next = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(next);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio483690.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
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
				}
				break;
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

        switch(menuItem.getItemId()) {
			case R.id.share: {
				String text = "";
				// A prepared service supplies the title, skipping the no_track placeholder, plus
				// the uri when shouldShareUri is true; without one, the playlist's current item is
				// formatted instead, and the app name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingTitle();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent =  new Intent(audioService.getStopAction(),
							null, Audio483690.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The list position is saved first so it can be restored once the expanded
				// playlist arrives and refreshAdapter runs.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio483690");
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				// handled stays false here, so the superclass is also given the item after the
				// mode is set.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items change the mode only when a playlist exists; otherwise they are
				// passed to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}
			default:
				handled = false;
				break;
		}

        // The superclass is consulted only for items not handled here.
        return (handled || super.onOptionsItemSelected(menuItem));
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The layout is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both ways of closing the dialog clear the flag, so a
										// recreated activity does not reopen it.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling stops the lookup, clears the item and removes the dialog, so the next
				// showDialog builds and prepares it again.
				progressDlg.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									infoItem = null;
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Text for the info dialog, kept in fields and saved in the instance state so a recreated
	 * activity can show it again.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item being looked up; non-null means a lookup is running, and it is saved under
	 * GettingTrackInfo.
	 */
	AudioItem infoItem;
	/**
	 * The running lookup task; onDestroy and cancelling the progress dialog cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Read by isNewHtml, and saved and restored with the instance state; volatile makes each write
	 * visible to other threads.
	 */
	volatile String lastErrorMessage;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Runs each time the info dialog is shown, because managed dialogs are reused; every
			// section is filled from the current fields.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleTextToSet;
					// An empty title shows the track_has_no_title text instead.
					if (trackTitle != null && trackTitle.length() > 0) {
						titleTextToSet = trackTitle;
					} else {
						titleTextToSet = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(titleTextToSet);
				}

				View artistLayout = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The heading, divider and text of a section are shown together only when the
				// field is non-empty; for example, an empty trackArtist hides all three.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistLayout != null) {
						artistLayout.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLayout != null) {
						artistLayout.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumLayout = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumLayout != null) {
						albumLayout.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLayout != null) {
						albumLayout.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearLayout = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearLayout != null) {
						yearLayout.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLayout != null) {
						yearLayout.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastLayout != null) {
						shoutcastLayout.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLayout != null) {
						shoutcastLayout.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionLayout = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionLayout != null) {
						descriptionLayout.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The saved offset is restored only when a description is shown; posting
						// delays scrollTo until after the pending layout pass, when the content
						// height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLayout != null) {
						descriptionLayout.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Picks the info source. Live streams use MetadataTask unless the uri equals
			// lastErrorMessage; assets use AssetInfoTask; everything else uses FetchTask.
			final AudioItem item = infoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// The uri is passed to MetadataTask, and the listener receives the activity
					// and the item for reporting back.
					if (isNewHtml(item.uri)) {
						infoItem = item;
						MetadataTask.DownloadListener2 listener = new Audio483690$TrackInfoDownloadListener(this, item);
						MetadataTask metadataTask = new MetadataTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					} else {
						// This path skips the network and shows the dialog with just the title and
						// description.
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					infoItem = item;
					// Both the asset and the fetch task report through this one listener.
					TrackInfoListener listener = new Audio483690$TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							// The asset name is prefixed with the playlist folder when that folder
							// is non-empty; for example, folder "f" and uri "a.mp3" open
							// "f/a.mp3".
							String assetFileName = item.uri;
							String podcastFolder = (playlist != null) ? playlist.folder : null;
							if (podcastFolder != null && !"".equals(podcastFolder)) {
								assetFileName = podcastFolder + "/" + assetFileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and a
							// fallback runnable is posted for the item instead.
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new Audio483690$TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FetchTask fetchTask = new FetchTask(listener);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					// Removal, with a toast, is posted, so it runs after the current showDialog
					// call has returned.
					handler.post(new Audio483690$TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clearing the lookup state first means a save that happens before the posted work runs no
		// longer records a lookup.
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			// The dialog work is posted to the main-thread handler, so task listeners may call
			// this from any thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// builds a fresh one.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String artistText = "";
					String albumText = "";
					String yearText = "";
					String shoutcastText = "";
					String titleText = "";
					// With a real result, the title gains the current song after a blank line, and
					// trackShoutcast lists the online or offline status, the current and unique
					// listeners, the peak and maximum listeners and the bitrate on separate lines;
					// otherwise only the item title is used.
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							titleText = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							titleText = item.title;
						}
						shoutcastText = getString(
								result.streamStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineSeparator +
								getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_bitrate,
										result.bitrate);
					} else {
						titleText = item.title;
					}

					// Album, artist and year are always empty from this path, so onPrepareDialog
					// hides their sections.
					trackTitle = titleText;
					trackAlbum = albumText;
					trackArtist = artistText;
					trackYear = yearText;
					trackShoutcast = shoutcastText;
					trackDescription = item.description;
					// A new result opens at the top, and showingTrackInfo lets it reappear after
					// recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void playTrack(int newIndex) {
		if (playlist != null) {
			// The cursor moves even when the service is absent, so the list shows the selection.
			playlist.setCurrentIndex(newIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter, or for an index it has no item for,
		// nothing is sent to the service.
		AudioItem currentItem = (adapter != null) ? adapter.getItem(newIndex) : null;
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent intent =  new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", newIndex);
			// The play request is sent as an intent; titleView is cleared so the next title update
			// looks the view up again.
			startService(intent);
            titleView = null;

			// Without a connection, the same intent is used to bind, and the connection callback
			// refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindInProgress = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTotalTime(String t) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(t);
		}
	}

	private void setCurrentTime(String t) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(t);
		}
	}

	private void setTrackTitle(String t) {
		// statusText is kept even when the view is missing, so the title survives in the saved
		// state.
		statusText = t;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(t);
		}
	}

	private void stopBlink() {
		// Does nothing until both the timer and the label exist; otherwise it leaves the label
		// visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again because onStop cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service holds this playlist; otherwise everything
			// is reset to "0:00" and the no_track title, and the rows are redrawn.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// The bar's maximum is the track duration, so progress is measured in the same
				// units as getPosition.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current text only when there is none or it is
					// the no_track placeholder, so a title from a broadcast is not overwritten.
					if (titleView == null
							||
							statusText == null
							||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));

					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows as "0:00".
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
							// Only user drags seek, and only while the service holds this
							// playlist; the label follows the drag either way.
							if (fromUser) {
								if (audioService != null) {
									if (isCurrentPlaylistPlaying()) {
										audioService.seekTo(i);
									}
									setCurrentTime(TimeFormatter.format(i));
								}
							}
						}
					});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483690_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The currentPlaylistIsPlaying check runs before the playlist field is replaced, since
			// it compares the service's playlist with the old one; a service with no playlist also
			// counts.
			if ("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean currentPlaylistIsPlaying = (audioService != null)
						? (
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
						  ) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio483690_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded list takes the saved modes rather than the ones stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track is moved into the new list before the adapter
					// shows it.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Written back so the file holds the modes just applied.
					savePlaylistToService();

					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A service paused on this playlist starts the time label blinking again.
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old file triggers a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as PLAYLIST_LOADED, except that there is no save, because the
				// expand request already asked the manager to save, and there is no playback
				// refresh; the spinner stops.
				boolean currentPlaylistIsPlaying = (audioService != null)
						? (
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
				) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio483690_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.Audio483690.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String newStateValue = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// The state extra must be an exact PlaybackState name; valueOf throws otherwise.
				PlaybackState newState = PlaybackState.valueOf(newStateValue);
				switch (newState) {
					// Preparing shows the new title and the pause button and resets the time to
					// "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingTitle());
						}
						setPlayPauseVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopBlink();
						// Stopping blanks the title unless it is already the no_track placeholder.
						if (statusText != null
								&&
								! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full refresh sets the duration and restarts the progress loop.
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so each one shows its track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped, new
				// text is blanked unless the current title is that placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						PlaybackState currentState = audioService.getState();
						if (currentState == PlaybackState.Stopped) {
							if (statusText != null
									&&
									! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
        }
    }

	// Brings the cache entries of the playlist in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the activity's
		 * playlist, services and list through it.
		 */
		Audio483690 activity;

		@Override
		protected Object doInBackground(Object[] strings) {
			// Walks every playlist item known to the cache and reports whether any entry was
			// changed; isCancelled is checked on each iteration so cancelling in onStop ends the
			// walk early.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean readyToStream = StorageUtils.isStorageReady();
				boolean readyToQueue = StorageUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// Without this playlist in the service, AudioItem.empty() stands for the
					// current item, so no row counts as the current track.
					boolean currentPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (currentPlaylistIsPlaying)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistLength = activity.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
						AudioItem byTrackIndex = activity.playlist.getItem(i);
						if (byTrackIndex != null) {
							String from = byTrackIndex.uri;
							boolean currentTrack = (byTrackIndex.matches(currentItem));
							if (activity.cacheService.contains(from)) {
								CacheItem item = activity.cacheService.getItem(from);
								if (item.cached) {
									boolean fileExists = false;
									// The file is checked only when storage is ready and a file
									// name exists; otherwise fileExists stays false and a cached
									// entry is marked uncached.
									if (readyToStream && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.cacheService.setCached(from, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (readyToStream && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.cacheService.setCached(from, true);
									} else {
										activity.cacheService.setState(from, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued entries are downloaded only when downloads are allowed,
								// and only for remote, non-live items.
								if (readyToQueue && state == CacheItem.CacheState.QUEUED) {
									if (byTrackIndex.isRemote() && !byTrackIndex.trackType.isLiveStream()) {
										activity.cacheService.download(byTrackIndex.uri, false);
									}
								} else if (
										state == CacheItem.CacheState.PLAYING
												||
										state == CacheItem.CacheState.STREAMING) {
									// An entry marked PLAYING or STREAMING that is not the
									// service's current track is reset to STOPPED.
									if (
											! currentPlaylistIsPlaying
													||
											! currentTrack) {
										activity.cacheService.setState(from, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (currentPlaylistIsPlaying && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(from, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(from, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(from, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run.
					int playlistLength = activity.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
						AudioItem byTrackIndex = activity.playlist.getItem(i);
						if (byTrackIndex != null) {
							String from = byTrackIndex.uri;
							if (activity.cacheService.contains(from)) {
								CacheItem item = activity.cacheService.getItem(from);
								if (item.cached) {
									boolean fileExists = false;
									if (readyToStream && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.cacheService.setCached(from, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (readyToStream && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.cacheService.setCached(from, true);
									} else {
										activity.cacheService.setState(from, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object o) {
			// The Boolean from doInBackground is unboxed; the rows are redrawn only when something
			// changed and the task was not cancelled.
			boolean changed = (Boolean)o;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// The steps the track-info classes (Audio483690$TrackInfoDownloadListener...) take around filling the fields.

	static void showTrackInfo(Audio483690 audio, AudioItem item, DownloadResult result) {
		// Forwards to the instance method, which clears the lookup state and posts the dialog work
		// to the main-thread handler.
		audio.showTrackInfo(item, result);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void endTrackInfoLookup(Audio483690 audio) {
		// Both fields are cleared together: onSaveInstanceState stores infoItem, and onDestroy
		// cancels infoTask.
		audio.infoTask = null;
		audio.infoItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	static void dropTrackInfoDialog(Audio483690 audio) {
		// removeDialog also dismisses the dialog if it is showing, and the next showDialog creates
		// and prepares it again.
		audio.removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio483690 audio) {
		// onPrepareDialog posts a scrollTo with this value once the description is shown.
		audio.trackInfoScrollY = 0;
	}
}
