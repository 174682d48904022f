/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and keeps that list and the controls in step with a bound AudioService. The activity
 * learns of changes through local broadcasts. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio483665_PlaylistManager, whose result
 * arrives in PlaylistManagerReceiver. onStart binds the player and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so most paths check audioService for
 * null. Context-menu actions set sounds, share, drive the cache service and fetch track info
 * through progress dialog 3 into details dialog 2.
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
 * Besides being the screen, the activity is the adapter's click, context-menu and ad callback
 * target. The adapter is built in refreshPlaylistView with this instance passed for each listener
 * role.
 */
public class Audio483665 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Passed to AppUtils.getAppTitle to build the fallback share text when no track text is
     * available.
     */
    int sourceId = -1;
    /**
     * Holds the text last given to setTrackTitle, even when no title view exists yet. It is saved
     * in instance state, and several paths compare it with the no_track string to decide whether
     * to replace or blank the title.
     */
    private String statusText;
    // Request code and track index waiting for a permission
    private int pendingRequest = -1;
    /**
     * Holds the track index; the line above holds the request code. -1 means nothing is pending.
     * Both are reset together whenever the request completes, is declined or the dialog is
     * cancelled.
     */
    private int pendingType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a rapid series of mode changes replaces the visible text instead of
     * queuing one toast per change.
     */
    private Toast toast = null;
    /**
     * Each receiver is non-null only between onStart and onStop. onStart registers it only when
     * null, which prevents a second registration of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onPrepareDialog restores it after the
     * description text is set, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. showTrackInfo and the info listeners fill
     * them, and they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. When it is restored as
     * true, onCreate asks for the saved playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is stored as a parcelable on save, so a recreated
     * activity knows a lookup was running and onCreate also uses a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream URI equal to this value skips the stream-status fetch and shows empty info
     * instead (see isNewHtml). It survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. This decides whether the
     * playlist comes from the manager service and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next moment both service and playlist are present plays track 0 (see
     * onServiceConnected and refreshPlaylistView), and the flag is then cleared.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean firstLaunch = true;
    /**
     * Static, so a single checker instance serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until the menu is built or when refreshNeeded removed it,
     * which is why startRefreshSpinner can only record the request in that case.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * the value is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder's reference, and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdController cacheEntry;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Colour for play, pause, prev and next icons and the time texts. applyThemeColor overwrites
     * it from the toolbar theme or a supplied swatch accent.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators when the mode is off. applyThemeColor derives
     * it from the accent.
     */
    private int tintColor = 0xdfffffff;
    private int swatchColor;
    /**
     * These flags guard binding. onStart binds only when neither serviceBound nor
     * bindingInProgress is set, and onStop unbinds only when serviceBound is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindingInProgress = false;
    /**
     * These four toggles gate the context-menu and options-menu entries for each sound type and
     * for sharing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick; true means the next tick shows the time.
     */
    private boolean blinkVisible = false;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Handlers
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed by whichever
     * of onServiceConnected and refreshPlaylistView first has both the service and a playlist, and
     * is then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. That reference can resolve to null, so
            // later steps test audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar, times and play/pause buttons are refreshed first, so they match the
            // service's state before any auto-play below.
            updateSeekBar();
            if (audioService != null) {
                // If the service is paused on this activity's playlist, the time display starts
                // blinking at once, without waiting for a state broadcast.
                if (isPlayingQueue()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // The reconciliation below needs both a local playlist and the service. Either may
            // still be missing at this point while the manager is loading.
            if (playlist != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                // Hand our playlist to the service if it has none
                if (serviceQueue == null || serviceQueue.size() == 0) {
                    // Resetting resumePosition and disabling resume makes the next play start at
                    // the beginning of the track instead of a remembered offset.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    // Adopt the service's queue when it matches ours
                    if (playlist.isSameAs(serviceQueue)) {
                        // Switching to the service's own instance means index changes the service
                        // makes are seen directly by the adapter, which is given the same object.
                        playlist = serviceQueue;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                }
                // A requested auto-play track wins over pendingRefresh. Both markers are cleared
                // so the track is started only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preference first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference is dropped in onDestroy.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it first selects its cache file and then loads and merges
     * this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483665_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheEntry = null;
        }
    };
    /**
     * While playback is paused, the current-time text is shown and hidden on alternate ticks.
     * stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // When blinkVisible is true, this tick shows the text. The flag is then flipped so the
            // next tick hides it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time to the service position, and re-posts itself every 1000
     * ms only while the service reports playing. As soon as playback stops, the chain ends by
     * itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // A local copy is taken because onStop sets the seekBar field to null.
                SeekBar bar = seekBar;
                if (bar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 still goes to setProgress, where SeekBar clamps it to its
                    // minimum, but the text reads "0:00" instead of a formatted time.
                    if (pos != -1) {
                        bar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        bar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and the list, restores saved state, and then chooses how the playlist is
     * obtained: loaded by the manager, built here from resources, or left to a manager operation
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483665_activity_title);

        // The controls layout is inflated from a stub. If inflation yields no view, the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updateControlsVisibility toggles them often.
        // The other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed-size list lets the RecyclerView skip relayout of itself when the adapter's
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Setup state
        boolean getTrackInfo = false;
        // Each key read here must match the key written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was in progress, which makes the saved-playlist
            // load below use a zero age limit.
            getTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, so a rotation does not flash the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so recreating the activity does not start
        // the auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is not already loading or expanding, expandability decides the path.
        // Otherwise that operation's broadcast will supply the playlist.
        if (!Audio483665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483665_track_types, R.array.Audio483665_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist if it is less than one day old
                long maxAge = showingTrackInfo || getTrackInfo ? 0L : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, or one day. The limit travels in the LOAD
                // intent, and PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers it, the latter
                // triggering an expand.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built here from the file, title, description and
                // type arrays, so the list is ready without any service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio483665/playlist_106";
                builder = builder.addTracks(this, R.array.Audio483665_track_files, R.array.Audio483665_track_titles, R.array.Audio483665_track_descriptions, R.array.Audio483665_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The owner id is this activity's class name. expandPlaylist sets the same value,
                // so both paths produce playlists with the same owner.
                String ownerId = getClass().getName();
                builder.ownerId = ownerId;
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch, expandability is recomputed and the refresh action enabled for
            // it. On recreation, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483665_track_types, R.array.Audio483665_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now. It is deferred until the
            // menu exists if necessary.
            if (Audio483665_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Content ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 asks applyThemeColor to take the accent from the toolbar theme instead of a swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The grant is re-checked through canWriteSettings instead of relying on resultCode.
            // On success, the stored request and track continue to setSoundWithPermission.
            // Otherwise both are reset.
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1)
                    setSoundWithPermission(pendingRequest, pendingType);
            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pause is shown while playing and play otherwise. The flag is forced false unless the service
     * is playing this activity's playlist, so another queue playing shows the play button here.
     */
    private void updateControlsVisibility(boolean show) {
        show = show && isPlayingQueue();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches a new adapter on first use, or swaps the playlist into the existing one. It then
     * restores the scroll position and starts any auto-play or pending track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483665));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by saveListPosition is reapplied after each adapter change.
        restoreListPosition();
        // Auto play after refresh
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceQueue = audioService.getPlaylist();
                boolean newQueue = playlist.isSameAs(serviceQueue);
                // This parses as isStopped() || (isPaused() && !newQueue), where newQueue is true
                // when the playlists match. For example, a service paused on this same playlist is
                // left alone, but one paused on a different playlist, or stopped, starts the
                // requested track.
                if (audioService.isStopped() || audioService.isPaused() && !newQueue)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                Playlist serviceQueue = audioService.getPlaylist();
                boolean newQueue = playlist.isSameAs(serviceQueue);
                if (audioService.isStopped() || audioService.isPaused() && !newQueue)
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadRepeatPref falls back to OFF when the key is missing, the playlist, the service
     * and the final OFF default are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode: the stored PLAYLIST_MODE value, defaulting to SEQUENTIAL, decides,
     * and the fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences(MODE_PRIVATE) is the activity's private file, separate from the shared file used for
        // repeat and shuffle modes.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }
    }

    /**
     * Stores the first fully visible row, so restoreListPosition can scroll back to it. The
     * playlist's state and current index are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list; 0 is stored instead.
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu item, it records the
     * request for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item, so a later menu build does not
     * start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop sets the field to null. It then
     * either mirrors the service when it plays this playlist or resets everything to the idle "no
     * track" state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                // The maximum is the track duration in the same units as getPosition, so progress
                // maps directly to a seek position.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced from the service only when no title view is cached yet
                    // or the status is null or the no_track text. A title set by a broadcast
                    // stays.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    // The duration is read again for the total-time text; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.formatTime(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; it replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek the service, and only while it plays this playlist. The
                    // time text follows the thumb in either case.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                });
                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlsVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows lose any now-playing marking.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist object itself is handed over through the manager's static setter before the
     * service starts. The SAVE intent carries only the target file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.action.SAVE", null, this,
                Audio483665_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483665_playlist.json");
        Audio483665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink timer and forces the time visible, so it is not left hidden on an off tick.
     * Nothing happens if the time view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483665");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share line as the title followed by album, artist and year in parentheses, with a
     * shareable link appended. For example, title "Song", album "A", no artist and year "1999"
     * give "Song (A, 1999)", and artist "B" alone gives "Song (B)".
     */
    private String describeTrack(AudioItem item) {
        String progress = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text += year;
                        }
                    } else {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    text += ")";
                }
                if (item.isShareableLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                progress = text;
            } else {
                text = item.uri;
                if (text != null && text.length() > 0)
                    progress = item.uri;
            }
        }
        return getString(R.string.listening_to, progress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483665");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingQueue()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingQueue()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks the advance as user-initiated for the playlist's next logic.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int idx = menuItem.getItemId();
        if (idx == -1)
            return super.onContextItemSelected(menuItem);
        Intent intent;
        switch (menuItem.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Sound actions first need the write-settings grant. Without it, a dialog
                    // sends the user to the system screen and onActivityResult continues the same
                    // request.
                    if (canWriteSettings())
                        setSoundWithPermission(1, idx);
                    else
                        showWriteSettingsDialog(1, idx);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, idx);
                    else
                        showWriteSettingsDialog(2, idx);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, idx);
                    else
                        showWriteSettingsDialog(3, idx);
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        String msg = "";
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            msg = describeTrack(item);
                            // If the description is empty, the app's title fills the share text.
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppUtils.getAppTitle(this, sourceId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null) {
                        // Only the item is stored here. Showing dialog 3 runs onPrepareDialog,
                        // which starts the fetch for this item.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    // Download-then-play applies to cacheable items that are not live streams.
                    // When the download finishes, a PendingIntent that starts AudioService at this
                    // index, with a nested PendingIntent to reload the playlist file, is handed to
                    // the cache service.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Otherwise, PendingIntents
                        // for equal intents would share one record and the later extras would be
                        // lost.
                        int serviceId = IdGenerator.nextId();
                        Playlist current = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (current != null)
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483665_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        Intent loadIntent = Audio483665_PlaylistManager.createLoadIntent(this,
                                "Audio483665_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        pendingIntent = PendingIntent.getService(this,
                                serviceId, playIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly when available. Otherwise
                            // a DOWNLOAD intent carries the same URI, the autoplay flag and the
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio483665");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    // Download only, with no autoplay, under the same cacheable and
                    // non-live-stream conditions.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18: {
                // Resets the saved progress of a track. If it is the current track of the
                // service's matching queue, playback also seeks to 0 and resume is disabled.
                // Either way, the cache service's progress for the URI is set to 0 and the list is
                // redrawn.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean newQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(idx);
                    if (newQueue) {
                        changed = true;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getItemUri(idx), 0);
                    } else if (audioCacheService != null) {
                        changed = true;
                        audioCacheService.setProgress2(playlist.getItemUri(idx), 0);
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(idx);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483665");
                break;
            }
            case 16: {
                // Pause and stop act only when the chosen row is the current track of the queue
                // the service is playing.
                boolean newQueue = false;
                if (audioService != null && playlist != null) {
                    newQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(idx);
                }
                if (newQueue) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                boolean newQueue = false;
                if (audioService != null && playlist != null) {
                    newQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(idx);
                }
                if (newQueue) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the view belongs to the dialog, not the
                // activity layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next lookup builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        infoTask = null;
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list reopens at
                // the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio483665");
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items from the options menu change the mode only when a playlist exists
                // and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String msg = "";
                // Share text prefers the service's now-playing text and current item link while it
                // is prepared. It falls back to the playlist's current item and finally to the app
                // title.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, text);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareableLink()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    msg = describeTrack(item);
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getAppTitle(this, sourceId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog dlg) {
        super.onPrepareDialog(dialog, dlg);
        if (dialog == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleString;
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleString = trackInfoTitle;
                    } else {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleString);
                }
                // The heading, line and text views of a section are shown or hidden together.
                View detailHeading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (detailText != null) {
                        detailText.setText(trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (detailText != null)
                        detailText.setVisibility(View.GONE);
                }
                // The album, year, shoutcast and description sections below follow the same
                // pattern as the artist section.
                detailHeading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (detailText != null) {
                        detailText.setText(trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (detailText != null)
                        detailText.setVisibility(View.GONE);
                }
                detailHeading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (detailText != null) {
                        detailText.setText(trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (detailText != null)
                        detailText.setVisibility(View.GONE);
                }
                detailHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (detailText != null) {
                        detailText.setText(trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (detailText != null)
                        detailText.setVisibility(View.GONE);
                }
                detailHeading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (detailText != null) {
                        detailText.setText(trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position after the text has been set
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (detailHeading != null)
                        detailHeading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (detailText != null)
                        detailText.setVisibility(View.GONE);
                }
            }
        } else if (dialog == 3) {
            // Starts the fetch that suits the item: stream status for live streams, asset metadata
            // for bundled files, remote metadata otherwise. A null item dismisses the
            // progress dialog with a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener callback = new Audio483665$TrackInfoDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio483665$TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        String filename;
                        try {
                            filename = item.uri;
                            // The playlist's folder prefixes the asset name. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3", while an empty folder
                            // leaves the URI as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending state and
                            // shows the item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The fallback is posted to the handler, so it runs after
                                // onPrepareDialog has returned.
                                handler.post(new Audio483665$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // A null pending item posts the error runnable, which dismisses the progress
                // dialog with a toast.
                handler.post(new Audio483665$TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL: {
                        id = R.id.shuffle_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio483665_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // At this point the service may still be connecting, so the controls show the idle state
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio483665_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs in the background over every playlist item and reconciles the cache service's records
     * with the files on disk and with the player's state. doInBackground dereferences activity
     * without a check, so the field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483665 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Reconciles the cache state of every playlist item with the files on disk
            // and, when the player is connected, with the playback state.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When obeyNetworkState is false, every fileExists test below is false. Retained
                // items then lose retention, and downloaded items are reset to NONE.
                boolean obeyNetworkState = NetworkState.isCacheAvailable();
                boolean downloadQueuedFiles = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean newQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no row
                    // matches as playing.
                    AudioItem playingItem = newQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String checkFilename = item.uri;
                            boolean trackIsPlaying = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isInCache(checkFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(checkFilename);
                                // A retained entry whose file is gone loses its retained mark.
                                if (cacheItem.retained) { // Retained
                                    boolean fileExists = obeyNetworkState && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setRetained(checkFilename, false);
                                        changed = true;
                                    }
                                } else { // Non-retained
                                    // A downloaded, non-retained entry is marked retained if its
                                    // file exists and reset to NONE if it does not; both count as
                                    // a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = obeyNetworkState && activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setRetained(checkFilename, true);
                                        } else {
                                            activity.audioCacheService.setStatus(checkFilename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are started again when downloads are allowed.
                                if (downloadQueuedFiles && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!(trackIsPlaying && newQueue)) {
                                        activity.audioCacheService.setStatus(checkFilename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (trackIsPlaying && newQueue) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(checkFilename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(checkFilename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(checkFilename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run and play marks are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String checkFilename = item.uri;
                            if (activity.audioCacheService.isInCache(checkFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(checkFilename);
                                if (cacheItem.retained) { // Retained
                                    boolean fileExists = obeyNetworkState && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setRetained(checkFilename, false);
                                        changed = true;
                                    }
                                } else { // Non-retained
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = obeyNetworkState && activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setRetained(checkFilename, true);
                                        } else {
                                            activity.audioCacheService.setStatus(checkFilename, CacheItem.CacheState.NONE);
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

        @Override
        protected void onPostExecute(Object o) {
            // The list is redrawn only when a change was made and the task was not cancelled.
            Boolean changed = (Boolean) o;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. After a load or expand, the manager's playlist replaces
         * the local one and keeps the current shuffle and repeat modes. A failed load starts an
         * expand, and an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            boolean newQueue = false;
            String action = arg1.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or is playing the old local one. In that case the new playlist is
                // pushed to the service.
                newQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio483665_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved again straight away.
                    savePlaylist();
                    if (newQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingQueue()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                newQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio483665_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (newQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = arg1.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: // Turn off the refresh spinner
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's broadcasts, ignoring all of them unless the
         * service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            if (!isPlayingQueue())
                return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = arg1.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                arg1.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlsVisibility(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlsVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updateControlsVisibility(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControlsVisibility(false);
                        if (blinker != null) {
                            // Pausing starts the blinking time, and the other states stop it.
                            blinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = arg1.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = arg1.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a title that is not
                // no_track is blanked instead of updated.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String msg = arg1.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getSoundTypeName(int type) {
        // Accepts only the RingtoneManager type values 1, 2 and 4, and throws
        // IllegalArgumentException for anything else, including a request code passed by mistake.
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Sets the playlist's current index first, so the service receives the playlist already
     * pointing at the track. Nothing is sent when the adapter has no item at that index or the
     * service is not connected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // When unbound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls. When bound, the refresh happens here.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the request and track, then checks storage-write permission. If it is missing, the
     * permission is requested with the request code (1 to 3), after a rationale dialog when
     * Android asks for one. If it is granted, the sound is set at once.
     */
    private void setSoundWithPermission(int request, int type) {
        pendingRequest = request;
        pendingType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio483665.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequest = -1;
                                        pendingType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Request 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
            switch (request) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, modes and owner, then sends
     * the resource ids to expand from. The target file name and SAVE_AFTER_EXPANDING ask the
     * manager to save the result, and PLAYLIST_EXPANDED reports it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio483665_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio483665/playlist_106";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        String ownerId = getClass().getName();
        builder.ownerId = ownerId;
        Playlist p = builder.build();
        Audio483665_PlaylistManager.setCurrentPlaylist(p);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483665_track_files);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483665_track_titles);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483665_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483665_track_types);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483665_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given number of
     * milliseconds.
     */
    private void loadPlaylistWithMaxAge(long l) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483665.PlaylistManager.action.LOAD", null, this,
                Audio483665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483665_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    private boolean hasTelephony() {
        // Returns true when no TelephonyManager is available; only a reported phone type of NONE
        // counts as no telephony.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant to check, so the answer is
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package
     * with request code 50. onActivityResult continues from there, and cancel or decline clears
     * the pending pair.
     */
    private void showWriteSettingsDialog(final int request, final int type) {
        pendingRequest = request;
        pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a track that is not
     * a live stream and, for ringtones, telephony. Each failed check shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Shuffles the local playlist when switching to SHUFFLE, then the service's queue unless
        // it is the same instance, so a shared object is not shuffled twice. The mode is then
        // stored in preferences and the indicator updated.
        Playlist p = playlist;

        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                p.shuffle();
        }
        Playlist serviceQueue = null;
        if (audioService != null)
            serviceQueue = audioService.getPlaylist();
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            if (serviceQueue.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (p != null ? !serviceQueue.isSameInstance(p) : true))
                serviceQueue.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The new repeat mode goes to the service, the local playlist and the preferences, so
        // getRepeatMode returns it from then on.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolours the indicator with the accent and keeps its current drawable.
            // The other modes reset the drawable and use the tint colour.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain icon in the
            // accent colour, and OFF uses the tint colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The current-time view is looked up once and cached; updates are dropped while it does not
     * exist.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setTrackTitle(String title) {
        // The status text is recorded before the view lookup, so it is kept and saved even if the
        // view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showToast(String msg) {
        // Empty messages are ignored, and a single Toast is reused for all messages.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Central test for whether the service is playing this activity's playlist. Controls,
     * broadcasts and navigation all branch on it.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isNewHtml(String html) {
        // A null URI counts as not new, and so does one equal to lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ? true : false;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 takes the accent from the toolbar theme's primary colour; without such a theme, the
     * accent keeps its previous value. Any other value becomes the accent. The tint is then
     * derived from the theme, and both colours are applied to the controls.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = defaultColor;
            }
        } else {
            // If a new default color is supplied, then it becomes the accent color
            accentColor = defaultColor;
        }
        // The tint starts equal to the accent and changes only when a toolbar theme exists.
        tintColor = accentColor;
        int toolbarTint = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTint != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTint), accentColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Pushes a new playlist to the service. If the service's queue matches it, the new playlist
     * keeps the service's current track and player state. If the service holds some other queue,
     * nothing is pushed.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.checkConsistency();
                // When the service's queue is still equal to the local playlist, no index is
                // carried over; only the player state is copied.
                if (!serviceQueue.isEqualTo(playlist)) {
                    if (!serviceQueue.isSameAs(newPlaylist))
                        return;
                    // Find the service's current track in the new playlist
                    int trackIndex = serviceQueue.getCurrentIndex();
                    // The service's stored index is trusted only if it names its current item. For
                    // example, an index of 3 whose item differs triggers a search of the new
                    // playlist for the item, then for its URI, and an index still -1 or out of
                    // range is not applied.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
     * info fields and shows dialog 2. Non-empty stream info adds its stream title after a blank
     * line and builds the status block; empty info leaves the status blank.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String status;
                String newline = System.getProperty("line.separator");
                // TrackInfo2.empty() is compared by identity, so only that exact object counts as
                // no info.
                if (info != null && info != TrackInfo2.empty()) {
                    String text;
                    if (info.getStreamTitle().length() > 0) {
                        text = item.title + newline + newline + info.getStreamTitle();
                    } else {
                        text = item.title;
                    }
                    trackInfoTitle = text;
                    // A non-zero status selects the online text and zero the offline text. The
                    // listener, peak, maximum and bitrate lines follow, each ending with the
                    // platform line separator except the last.
                    status = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    status += newline;
                    status += getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + newline;
                    status += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                    status += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                    status += getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    status = "";
                }
                trackInfoShoutcast = status;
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

    void showTrackInfo(AudioItem item, DownloadResult result) {
        // The result must be a TrackInfo2 at runtime; otherwise the cast throws
        // ClassCastException.
        showTrackInfo(item, (TrackInfo2) result);
    }

    // The steps the track-info classes (Audio483665$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void hideLoadingIndicator() {
        infoTask = null;
        pendingItem = null;
    }

    /** The info dialog opens at its top. */
    void clearTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews() {
        removeDialog(2);
    }
}
