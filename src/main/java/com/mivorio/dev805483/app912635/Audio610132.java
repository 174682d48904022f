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
import android.content.res.AssetManager;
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
 * Activity that acts as the click listener for the transport buttons and as the item-click and
 * context-menu listener for PlaylistAdapter rows, and that takes part in ad loading through the
 * AdEvents interfaces.
 */
public class Audio610132 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener,
               AdEvents.AdLoader,
               AdEvents.AdStateListener
{

    private static boolean sEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether a parent screen can
     * be reached, using the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Playlist shown in the list. Several paths replace it: onCreate, onServiceConnected (which
     * adopts the service's matching instance), and the playlist manager broadcasts. Other code
     * compares it with the service's playlist through matches() rather than by identity.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint for the transport buttons and time labels. The constructor gives it a starting value,
     * and applyThemeColors replaces it from the toolbar theme or from a supplied colour.
     */
    private int accentColor;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from the theme and the accent, and it equals the accent when the theme attribute is
     * missing.
     */
    private int inactiveColor;

    /**
     * When true, the next service connection or refreshList call starts track 0 once and then
     * clears the flag; autoPlayTrack takes priority when both are set.
     */
    private boolean autoStartPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means nothing to
     * auto-play. onServiceConnected or refreshList uses it once and then resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Resource passed to AppUtils.getAppName to build share text when no track text is available;
     * -1 by default.
     */
    int shareFallbackRes;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set while a bindService call is outstanding or a binding exists, so onStart does not bind
     * twice; onStop clears it together with serviceBound.
     */
    private boolean bindPending;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrack uses it to decide whether to bind or just refresh the UI.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheListener pendingCacheCallback;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text put into the title view. It is saved and restored with the instance state, and it
     * is compared against the no_track string to decide whether the service's title may overwrite
     * it.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Pending sound request kind (1 ringtone, 2 notification, 3 alarm), also used as the
     * permission request code; -1 means nothing pending.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist position of the pending ringtone/notification/alarm request, kept across the
     * permission dialogs and results; -1 means none.
     */
    private int pendingSoundType;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Flags that decide which context-menu entries are offered and acted on; the constructor sets
     * all five to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * Whether the track resources must be expanded by the playlist manager rather than built
     * directly. It controls saving in onStop and reloading in onRestart, and it is saved and
     * restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists and
     * survives recreation through the saved instance state.
     */
    private boolean refreshNeeded;

    /**
     * Refresh item found in onCreateOptionsMenu, or null when refresh is not offered; its action
     * view is expanded while the playlist manager is working.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it and showRefreshAction clears it.
     */
    private boolean progressWhenReady;

    private boolean retainingInstance;

    private int toolbarColor;

    // Blinks the current time while paused.
    private final Handler handler = new Handler();
    /**
     * Visibility to apply on the next blink tick; each tick flips it, so successive ticks
     * alternate between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Timer whose runnable toggles the current-time label. startBlink is called when playback is
     * paused on this playlist, stopBlink is called through resetTitleBlink, and onDestroy stops
     * it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio610132.this.currentTimeView != null) {
                Audio610132.this.currentTimeView.setVisibility(
                        Audio610132.this.titleBlinkVisible ?
                                View.VISIBLE :
                                View.INVISIBLE);
                Audio610132.this.titleBlinkVisible = !Audio610132.this.titleBlinkVisible;
            }
        }
    });


    /**
     * Display rotation read in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's playlist and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result can be null, which the
            // checks below allow for.
            Audio610132.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio610132.this.serviceBound = true;
            // Refreshed before the playlists are reconciled, so controls show the service's
            // current state as soon as the binding exists.
            Audio610132.this.refreshPlaybackUi();
            if (Audio610132.this.audioService != null) {
                // Restores the blinking time display when the service is already paused on this
                // playlist, for example after the activity is recreated.
                if (Audio610132.this.isPlayingCurrentPlaylist())
                {
                    if (Audio610132.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio610132.this.blinkTask != null) {
                            Audio610132.this.blinkTask.startBlink();
                        }
                    }
                }
            }
            if (Audio610132.this.playlist != null) {
                if (Audio610132.this.audioService != null) {
                    Playlist servicePlaylist = Audio610132.this.audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that matches, the activity
                    // adopts the service's instance so both share one object and one current
                    // index. If the service's playlist is empty or missing, the activity's
                    // playlist is pushed to it. A non-matching service playlist is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (Audio610132.this.playlist.matches(servicePlaylist))
                        {
                            Audio610132.this.playlist = servicePlaylist;
                            Audio610132.this.audioService.startIndex = 0;
                            Audio610132.this.audioService.setStartPaused(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio610132.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio610132.this.audioService.setPlaylist(Audio610132.this.playlist);
                        Audio610132.this.audioService.startIndex = 0;
                        Audio610132.this.audioService.setStartPaused(false);
                    }
                    // Each auto-play request is used once. An explicit track index wins over a
                    // plain start-at-zero request, and both flags are cleared after a track is
                    // started.
                    if (Audio610132.this.autoPlayTrack >= 0) {
                        Audio610132.this.playTrack(Audio610132.this.autoPlayTrack);
                        Audio610132.this.autoPlayTrack = -1;
                        Audio610132.this.autoStartPending = false;
                    } else if (Audio610132.this.autoStartPending) {
                        Audio610132.this.playTrack(0);
                        Audio610132.this.autoStartPending = false;
                    }
                }
            }
            // Indicators are redrawn from the stored modes now that a service exists to fall back
            // on.
            Audio610132.this.updateShuffleIcon(Audio610132.this.getShuffleMode());
            Audio610132.this.updateRepeatIcon(Audio610132.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio610132.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache data file and merges in
     * this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio610132.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio610132.this.cacheServiceBound = true;
            Audio610132.this.cacheService.selectFile("audio_cache.dat");
            Audio610132.this.cacheService.loadAndMerge("Audio610132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The pending cache callback is dropped with the connection, since it can no longer be
            // answered.
            Audio610132.this.cacheServiceBound = false;
            Audio610132.this.pendingCacheCallback = null;
        }
    };
    /**
     * Ticks the seek bar and time label from the service's position. It reschedules itself after
     * 1000 ms only while the service reports playing, so it stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio610132.this.audioService != null) {
                if (Audio610132.this.seekBar != null) {
                    int position = Audio610132.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still given -1 and
                    // the label shows "0:00".
                    if (position != -1) {
                        Audio610132.this.seekBar.setProgress(position);
                        Audio610132.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio610132.this.seekBar.setProgress(position);
                        Audio610132.this.setCurrentTime("0:00");
                    }
                    // Update every second.
                    if (Audio610132.this.audioService.isPlaying()) {
                        Audio610132.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public Audio610132() {
        super();
        // Defaults: stream player type, nothing pending (-1), all menu options on, no auto-play
        // track.
        playerType = PlayerType.STREAM;
        pendingSoundType = -1;
        pendingPermissionRequest = -1;
        shareFallbackRes = -1;
        toast = null;
        // Starting tint, used until applyThemeColors picks one from the theme.
        accentColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindPending = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;

        autoPlayTrack = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610132_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of a parent screen is checked through the shared static checker.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is obtained first because onStart registers receivers with
        // it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up action bar.
        setToolbarTitle(R.string.Audio610132_activity_title);

        // Inflates the music controls into the stub. NO_ID lets the inflated root keep the id from
        // its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields so updatePlayPauseButtons can toggle
        // their visibility without looking them up again; all transport buttons report to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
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
        // Setup list view.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because recyclerView is later dereferenced
        // without null checks in playTrack, refreshPlaybackUi and the receivers.
        recycler.setHasFixedSize(true);
        recyclerView = recycler;
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean displayTrackInfo = false;
        // Restores the keys written by onSaveInstanceState. A parcelled pendingTrackInfoItem means
        // a track-info fetch was running, so it counts as showing track info.
        if (savedInstanceState != null) {
            displayTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = displayTrackInfo;

            // The stored key keeps its exact spelling, which onSaveInstanceState must match.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                displayTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreating the activity does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // Three start paths. If the manager has no playlist and the resources are expandable, the
        // playlist is loaded asynchronously. If it has none and they are not expandable, the
        // playlist is built synchronously from the resources. If the manager already has a
        // playlist, only the flags are recomputed, progress is shown while the manager is busy,
        // and the playlist field is not set here.
        if (!Audio610132_PlaylistManager.hasPlaylist(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio610132_track_types,
                    R.array.Audio610132_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                boolean allowOldPlaylist = !showingTrackInfo && !displayTrackInfo;
                // 86400000 ms is 24 hours; returning from the track-info dialog passes 0 instead.
                loadPlaylist(allowOldPlaylist ? 86400000L : 0L); // Allow old playlist when just started, not if returning from track info.
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key that expandPlaylist gives its builder, so both builds describe the same
                // playlist.
                builder.key = "Audio610132/playlist_52";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio610132_track_files,
                        R.array.Audio610132_track_titles,
                        R.array.Audio610132_track_descriptions,
                        R.array.Audio610132_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences first, so a rebuilt playlist keeps the user's
                // shuffle and repeat choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter for the freshly built playlist and handles any pending
                // auto-play.
                refreshList();
            }
        }
        else
        {
            // On recreation the restored flags stand; they are recomputed from the resources only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio610132_track_types,
                        R.array.Audio610132_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio610132_PlaylistManager.isBusy(this))
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Second step of setting a sound: type 1, 2 or 3 selects ringtone, notification or alarm, and
     * position is the playlist index. With storage permission already granted it acts at once and
     * clears the pending request. Otherwise it shows a rationale dialog or requests the permission
     * directly, using the type as the request code, so onRequestPermissionsResult can finish the
     * job. Example: type 2, position 5, already granted, leads to setSoundFromMenu(5,
     * TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingSoundType = position;
        switch (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            case PackageManager.PERMISSION_GRANTED:
                switch (pendingPermissionRequest)
                {
                    case 1:
                        setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_ALARM);
                        break;
                }
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
                break;
            default:
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showPermissionDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int option)
                                {
                                    switch (option)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The request code is read when the button is pressed,
                                            // so it is whichever type is pending at that moment.
                                            ActivityCompat.requestPermissions(
                                                    Audio610132.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionRequest);
                                            break;
                                        // Declining or cancelling drops the pending request so a
                                        // later permission result does not act on it.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    pendingPermissionRequest = -1;
                                    pendingSoundType = -1;
                                }
                            }
                    );
                }
                else
                {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingPermissionRequest);
                }
                break;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver, and the second of these starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.LOAD",
                null,
                this,
                Audio610132_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio610132_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Chooses the accent and inactive tints and applies them to the controls. With -1 the accent
     * comes from the toolbar theme attribute when one is set, and otherwise stays as before. Any
     * other value is used as the accent directly. The inactive tint is derived from the theme and
     * the accent, or equals the accent when no theme attribute exists.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            if (ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme) != 0)
            {
                accentColor = ThemeUtils.getThemeAccent(ThemeUtils.getThemeFromRes(this, ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)));
            }
        }
        else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        if (ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme) != 0)
        {
            inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemeFromRes(this, ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)), accentColor);
        }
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
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * True while the track-info dialog is showing or being restored; it is saved with the instance
     * state and makes onCreate pass a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Looks up the label lazily and caches it, so the call works before the controls stub has been
     * found.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText as well as showing it, so the title survives recreation and
     * can be compared against the no_track placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing adapter. It then restores the scroll position and uses
     * any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio610132));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null)
        {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.matches(servicePlaylist);
                    // Auto-play goes ahead only when the service reports isActive(), or when it is
                    // paused on a different playlist. If it is paused on a matching playlist the
                    // request is dropped, so a paused session is not restarted. Example:
                    // autoPlayTrack 3 with the service paused on this playlist plays nothing and
                    // resets autoPlayTrack to -1.
                    if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.matches(servicePlaylist);
                    if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the index stored by saveListPosition in this activity's private preferences, or
     * to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state name and current track. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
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
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the index as current, then, only when the adapter has that row and the service is
     * connected, hands over the playlist and sends a play intent for the index. Clearing titleView
     * makes refreshPlaybackUi look the view up again and take the title from the service. If no
     * binding exists yet, one is made; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrent(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartPaused(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                // startService is sent before bindService so the service keeps running on its own
                // even after the activity unbinds in onStop.
                startService(intent);
                titleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Rebuilds the seek bar, time labels, title and play/pause state from the service. If the
     * service does not hold this playlist, everything resets to the "no track" state and the list
     * is redrawn so no row stays highlighted.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The maximum uses the same units as getPosition, so the position values below
                    // map straight onto the bar.
                    seekBar.setMax(duration);
                    // The service's title is used only when no title view is cached yet or the
                    // title is still empty or the placeholder, so text from a NOW_PLAYING
                    // broadcast is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Update every second.
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater stops rescheduling
                        // itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. The service seeks only when it holds this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Unused.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Unused.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is staged in the manager's static slot before the SAVE intent is sent, because
     * the manager service reads it from there rather than from the intent.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.SAVE",
                null,
                this,
                Audio610132_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio610132_playlist.json");
        Audio610132_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True when the service is connected and holds a playlist that matches this one, whatever its
     * playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops blinking and forces the time label visible, so it is not left hidden halfway through a
     * blink.
     */
    private void resetTitleBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stopBlink();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears progress and shows "0:00"; it looks up the seek bar if onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from the activity's and does not match the new one,
        // the method returns early and the service keeps its own list. Otherwise the new list's
        // current index is aligned with the track the service is on. The service's index is used
        // when it still points at the service's current item. Otherwise the item is searched for
        // in the new list, first by item and then by uri. Example: service index -1 with the
        // current track found at 7 gives newPlaylist.setCurrent(7).
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.clearPending();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when the new list accepts it, so a track missing
                    // from the new list leaves its current index unchanged.
                    if (newPlaylist.hasItem(index))
                    {
                        newPlaylist.setCurrent(index);
                    }
                }
                // Copies the service's playback state so the adapter can show the right row state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * path the service gives; CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when the service reports playing and
     * holds this playlist, so playback of some other playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
     * Stored preference first, then the local playlist, then the service, then OFF. loadRepeatMode
     * returns a value whenever preferences exist, so the fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode option = loadRepeatMode();
        if (option == null)
        {
            if (playlist != null)
            {
                option = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                option = audioService.getRepeatMode();
            }
            else
            {
                option = Playlist.RepeatMode.OFF;
            }
        }
        return option;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode option = loadShuffleMode();
        if (option == null)
        {
            if (playlist != null)
            {
                option = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                option = audioService.getShuffleMode();
            }
            else
            {
                option = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return option;
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev805483.app912635.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode option = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; a missing key falls back to OFF.
            option = Playlist.RepeatMode.valueOf(prefs.getString(
                    key,
                    Playlist.RepeatMode.OFF.name()));
        }
        return option;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode option = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            // As with repeat mode, a missing key gives SEQUENTIAL and an unknown stored name makes
            // valueOf throw.
            option = Playlist.ShuffleMode.valueOf(prefs.getString(
                    key,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return option;
    }
    /**
     * Reuses a single Toast so each new message replaces the text of the previous one; null or
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First step when settings cannot be written yet: it records the pending request and asks the
     * user to open the system write-settings screen. The result comes back in onActivityResult
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingSoundType = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this package so the system screen opens on
                                // this app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant passed to
     * onClick; back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Request code for the write-settings screen; it differs from the permission request codes 1
     * to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, write access is checked again. If it was granted and a
        // request is still pending, the flow moves on to the storage-permission step, which may
        // prompt again; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingSoundType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Last step: the checks run in order for mounted storage, a playlist, an item at the position,
     * a non-live source, and telephony when setting a ringtone. Each failure shows its own toast.
     * On success SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setSoundFromMenu(int menuPosition, int ringtoneType) {

        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.hasItem(menuPosition))
                {
                    item = playlist.getItem(menuPosition);
                }
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an empty playlist with the same key, source, modes and owner, without calling
     * withResources, and stages it in the manager. It then passes the resource array ids, file
     * name and save flag so the manager service can fill the playlist. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and refresh progress is shown until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio610132_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio610132/playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio610132_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610132_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610132_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610132_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610132_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio610132_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows the progress once the item is created.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the deferred request, so a later
     * menu creation does not show stale progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist and hand
     * it to the service, NOT_LOADED starts an expansion from resources, and ERROR hides refresh
     * progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced below: the service takes the
                // new list only if it had no playlist or its playlist matched the old one, so a
                // service playing another list is not switched over.
                boolean matchesServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610132_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager after it has been
                    // aligned with the service.
                    savePlaylistFile();
                    if (matchesServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls, and restarts the blink when the service is paused on
                    // this playlist.
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.startBlink();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for LOADED, except that savePlaylistFile is not called here;
                // the expand intent carried the save-after-expanding flag. Refresh progress is
                // hidden even when no playlist came back.
                boolean matchesServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610132_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (matchesServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the service's local broadcasts to keep the controls current. Every broadcast is
     * ignored unless the service holds a playlist that matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrent = isPlayingCurrentPlaylist();
            if (!isPlayingCurrent) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While a track prepares, the pause button already shows and progress resets,
                    // so the controls look like playback has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // On stop the title is blanked unless it already shows the "no track"
                    // placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused: the play button shows and the time label starts blinking until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.startBlink();
                        }
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so the row highlight follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the placeholder. A real text is blanked while the
                // service is stopped and the title is not already the placeholder, so a stopped
                // player does not show stale now-playing text.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev805483.app912635.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback fills
            // audioService later, so the refresh below may still show the "no track" state.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio610132_PlaylistManager.isSaved(this))
            {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground;
        // restoreListPosition reads it back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument variant with the inflater used above.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Fix shuffle and repeat mode menus.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleOptionItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleOptionItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatOptionItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatOptionItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatOptionItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatOptionItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatOptionItem != null) {
                    repeatOptionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
            // Share text comes from the service's current track (title plus uri when shareable),
            // then from the playlist's current item, then from a generic text with the app name.
            // Example: service title "Intro" with a non-shareable item gives listening_to
            // formatted with "Intro".
            case R.id.share:
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += item1.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.currentIndex() != -1) {
                        messageText = buildListeningText(playlist.currentItem());
                    }
                }
                if (messageText.length() == 0) {
                    messageText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, shareFallbackRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio610132");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and appends the uri when the
     * item is shareable. Example: title T, no album, artist R, year Y gives "T (R, Y)". An empty
     * title uses the uri alone, whether or not the item is shareable. The result is always wrapped
     * in the listening_to format.
     */
    private String buildListeningText(AudioItem trackItem) {
        String text = "";
        String trackTitle = "";
        String album = "";
        String artist = "";
        String year = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (trackItem == null) {
            text = "";
        } else {
            trackTitle = trackItem.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                String shareTitle = trackItem.uri;
                if (shareTitle != null && shareTitle.length() > 0) {
                    text = trackItem.uri;
                }
            } else {
                album = trackItem.album;
                artist = trackItem.artist;
                year = trackItem.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                text = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (trackItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing and its view exists;
        // otherwise the last stored offset is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onItemClick(int index)
    {
        if (index < 0) {
            return;
        }
        playTrack(index);
        // Log the click.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio610132");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.hasItem(index))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; a missing item gets a generic
                // header.
                menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && (hasTelephony())) {
                menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one chain: write-settings access first,
                // then storage permission, then setSoundFromMenu.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(itemIndex);
                        if (item1 != null) {
                            String messageText = buildListeningText(item1);
                            if (messageText.length() == 0) {
                                messageText = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, shareFallbackRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // fetch.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(itemIndex);
                    if (item1 != null)
                    {
                        pendingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track, then play it.
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(itemIndex);
                    if (item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                        // Separate request codes keep successive PendingIntents apart, because
                        // PendingIntent identity ignores extras and flag 0 would otherwise return
                        // an existing one with the old track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610132_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio610132_PlaylistManager.getLoadIntent(this, "Audio610132_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise an equivalent DOWNLOAD intent is sent so the service
                            // starts itself.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio610132");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no autoplay; the same direct-call or intent fallback as above.
            case 12:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(itemIndex);
                    if (item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item1.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (this.playlist != null && cacheService != null) {
                    AudioItem item1 = this.playlist.getItem(itemIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio610132");
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind: the current track in the service is seeked to 0, and any cached resume
                // position for the row is reset. The list is redrawn only if something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(this.playlist.getItemUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(this.playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(itemIndex);
                    if (item1 != null) {
                        // Deletes the cached copy, directly through the bound service or by a
                        // DELETE intent when not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(item1.uri);
                        }
                    }
                }
                break;
            default:
                selected = false;
                break;
        }
        return selected || super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio610132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int highContrast) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(highContrast);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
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
     * Item whose track info is being fetched. It is parcelled across recreation so that preparing
     * dialog 3 again restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called by the info tasks' listeners. The work is posted to the handler so the fields and
     * dialogs are changed on its thread. It clears the pending fetch, closes the progress dialog
     * and fills the track-info fields before showing dialog 2.
     */
    private void showTrackInfo(final AudioItem param, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String line = System.getProperty("line.separator");
                    // The empty info is recognised by identity with TrackInfo2.empty(); anything
                    // else fills the listener and bitrate block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        // A non-empty description is appended to the item title after a blank
                        // line.
                        trackInfoTitle = trackInfo.getDescription().length() > 0 ? param.title + line + line + trackInfo.getDescription() : param.title;
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = param.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = param.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(param.uri);
                }
            });
        }
    }

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Volatile because isNewHtml may read it on another thread than the one that writes it.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Either way of closing ends the showing state, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running fetch is cancelled; the pending item is dropped with it
                        // so recreation does not restart it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio610132.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView text;
                heading = null;
                line = null;
                text = null;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the "no title" string instead of a blank line.
                    String textToSet = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(textToSet);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the text has been
                            // laid out.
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id == 3)
            {
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem what = pendingTrackInfoItem;
                    // Live streams are queried with StreamInfoTask unless the uri equals
                    // lastBadHtml, in which case the dialog goes straight to empty info.
                    if (what.source.isLive())
                    {
                        // Live stream.
                        if (isNewHtml(what.uri)) {
                            pendingTrackInfoItem = what;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(what, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{what.uri});
                        } else {
                            showTrackInfo(what, TrackInfo2.empty());
                        }
                    }
                    else if (what.isAsset())
                    {
                        // Asset.
                        pendingTrackInfoItem = what;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(what, info);
                            }
                        };
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            AssetManager assetManager = getAssets();
                            String filename = what.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = assetManager.openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ie)
                        {
                            ie.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote file.
                        pendingTrackInfoItem = what;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(what, info);
                            }
                        };
                        // Any other item is treated as a remote file and fetched by uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{what.uri});
                    }
                }
                else
                {
                    // Nothing to fetch, so the progress dialog is removed in a posted runnable
                    // that runs after onPrepareDialog returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio610132");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the
                // change with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        // Turn repeat on.
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off.
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Sequential (and any unlisted mode) shows the shuffle icon in the inactive tint; shuffle
     * switches the tint to the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the inactive tint, ALL_TRACKS uses the repeat icon in the
     * accent, and ONE_TRACK swaps in the repeat-one icon in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                default:
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.getThemeColor(
                                    this,
                                    R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local and service playlists, reshuffling when switching to SHUFFLE. It
     * stores the mode under PLAYLIST_MODE for loadShuffleMode and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when it is not sameAs the local one. When
                // onServiceConnected has made both fields refer to the service's instance, this
                // keeps that one list from being shuffled a second time.
                if (playlist != null ? !servicePlaylist.sameAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode first, then the local playlist. The mode is stored under
     * REPEAT_MODE for loadRepeatMode, and the message is shown when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Background pass that reconciles the cache entry of each playlist item with the files on disk
     * and the service's playback state, and reports whether anything changed. The activity field
     * must be set before execute, because doInBackground dereferences it. The loops check
     * isCancelled on each item, so cancel(true) in onStop ends the pass between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio610132 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = NetworkState.isCacheEnabled();
                boolean doQueuedDownloads = NetworkState.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item.
                    AudioItem item = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(item);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Retained entries lose retention when caching is off or the file
                                // is gone. Downloaded, non-retained entries become retained if the
                                // file exists and caching is on, and are reset to NONE otherwise.
                                if (cacheItem.retained) {
                                    if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when queued downloads are
                                // allowed and the item is cacheable and not live. Rows marked
                                // PLAYING or STREAMING that are no longer the service's current
                                // track are set to STOPPED.
                                if (doQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state the row is
                            // skipped without a status write.
                            if (isServicePlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the retention and downloaded-file checks run; no
                    // playback states are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
