/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls that drive an
 * AudioService bound in onStart and released in onStop. The playlist is built in place from
 * resource arrays, or for expandable lists is loaded or expanded by the
 * Audio483615_PlaylistManager service, whose local broadcasts deliver it to
 * PlaylistManagerReceiver, which installs it, syncs it to the audio service and redraws.
 * AudioServiceReceiver mirrors playback state into the seek bar, time texts and play/pause
 * buttons, but only while the service plays this list. Context-menu groups route to ringtone
 * setting behind a settings-then-storage permission chain, sharing, cache downloads and track-info
 * dialogs 3 (progress) and 2 (details). Shuffle and repeat modes persist in SharedPreferences and
 * are copied onto both the local and the service's playlist.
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

public class Audio483615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause. The framework
     * calls the retain hook after onStop on a configuration change, so it is true when that
     * teardown reaches onDestroy.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, kept only while refreshNeeded holds when the menu is built.
     * While it is null, showRefreshProgress cannot expand it and records the request in
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the menu item existed. onCreateOptionsMenu
     * replays it once the item is found, and it is saved across recreation so a running expansion
     * keeps its indicator.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the options menu. It becomes true for expandable
     * playlists and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 is up. It is saved across recreation, makes onCreate load the
     * playlist with zero maximum age, and gates the field filling in onPrepareDialog.
     */
    boolean showingTrackInfo;
    private static boolean showDefaults = true;
    /**
     * Shared checker used by isParentReachable for every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The list shown by the adapter. For expandable lists it stays null until PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED arrives, so each user of it checks for null first.
     */
    private Playlist playlist;
    private AdLoader pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Primary and accent tints for the control icons and texts. They keep these initial values
     * until applyColorTheme resolves colours from the toolbar theme or a swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Chooses between building the playlist in place and going through the playlist manager
     * service. When true, onStop saves the list file and onRestart re-reads the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist view refresh starts track 0 and then
     * clears it. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
     * binds only when both are false, which prevents a second bind before onServiceConnected runs,
     * and onStop clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Flipped on each tick of timeBlinker. It decides whether that tick shows or hides the current
     * time.
     */
    private boolean timeVisible = false;
    /**
     * Feature switches for the context menu. They gate both adding the entries and acting on them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    /**
     * Created on the thread that constructs the activity and used to post dialog work from the
     * track-info callbacks.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshPlaylistView acts first consumes it, so it fires
     * at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm, as mapped in setWithStoragePermission)
     * and track index kept across the permission dialogs and the system settings screen. -1 means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Index passed to AppUtils.getTitle for fallback share text. It starts at -1.
     */
    int selectedIndex = -1;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether to clear or refresh the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of info dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onPrepareDialog restores it through a posted scrollTo,
     * and new info resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved as a parcelable so a recreated activity
     * knows a lookup was running, and cleared once the lookup ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL compared in hasNewStatus. A live stream whose URL equals it skips the network lookup
     * and shows empty info. It is volatile and saved across recreation.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef. get() can come back null, which
            // is why the steps below re-check audioService.
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            // Brings the controls up to date first, so the playlist decisions below start from the
            // current service state.
            refreshPlaybackUi();
            // A list that was left paused resumes the blinking time display as soon as the UI
            // reconnects.
            if (audioService != null && isPlayingThisList()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // A service with no list, or an empty one, takes ours without starting playback. A
            // service holding an equal list is kept, and its instance replaces ours so the adapter
            // shows the service's current index and state. A service playing a different list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPendingStart(false);
                } else {
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;
                        audioService.trackIndex = 0;
                        audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                // The intent's auto-play index wins over refreshPending, and both are cleared here
                // so neither fires again on a later reconnect.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons follow the stored modes, so they are correct even before any playlist exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            // The cache service first selects its working file and then merges this activity's own
            // cache file into it; the merge runs after the selection.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483615_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any pendingLoad, so no load survives the loss of the cache
            // service.
            pendingLoad = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current timeVisible value and then inverts it, so successive
            // ticks alternate between visible and invisible. Nothing happens before the time view
            // has been looked up.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    public void onStart() {
        // The player type is refreshed on each start, so a preference changed elsewhere takes
        // effect when the user returns.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a repeated onStart before the connection
            // callback does not bind a second time.
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the START
            // action and player type 0 go along in the intent.
            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null and is unregistered and nulled
        // in onStop, so a start/stop cycle never leaves two registrations. They use the
        // LocalBroadcastManager set up in onCreate, so they only hear in-process broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = audioReceiver = new AudioServiceReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = ringtoneReceiver = new SetRingtoneReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = playlistReceiver = new PlaylistManagerReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
        // Runs even before the service connects; without a service it resets the controls to the
        // no-track state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are written back to their JSON file on every stop, unless the manager
        // is already saving.
        if (playlistExpandable && !Audio483615_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound, then clearing both flags, lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached title view makes the next refreshPlaybackUi reload the title from
        // the service. Dropping the seek bar stops progressUpdater from rescheduling itself while
        // stopped.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onStart, which always follows onCreate, registers the
        // receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483615_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only once and reused; updatePlayPauseVisibility relies on the
        // same caching.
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Used without a null check, so the layout from setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info lookup was running when the state was saved. Together with
        // showingTrackInfo it forces a zero-age load below.
        boolean restoringTrackInfo;
        // Restores exactly the keys written in onSaveInstanceState, including the odd
        // "LastBad7Html" key, which must stay identical on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view, so a rotation does not flash
            // the default title.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent i = getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreated activity does not
        // replay it.
        if (i != null && savedInstanceState == null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is already loading, no second request is sent; the result still arrives
        // through PlaylistManagerReceiver.
        boolean isLoading = Audio483615_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // Expandable lists keep the refresh action and are loaded from file with a maximum age
            // of 86400000 ms (24 × 60 × 60 × 1000, one day).
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483615_track_types, R.array.Audio483615_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000;
                // While track info is showing or being restored, the load is requested with zero
                // maximum age.
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built synchronously from the four resource arrays, with the
                // stored modes and this class as owner, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio483615/playlist_87";
                builder = builder.addTracks(this, R.array.Audio483615_track_files,
                        R.array.Audio483615_track_titles, R.array.Audio483615_track_descriptions, R.array.Audio483615_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh create; after recreation the restored
            // flags stand. A running expansion gets its progress indicator back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483615_track_types, R.array.Audio483615_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean isExpanding = Audio483615_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent activity is decided by the shared static checker with the
        // "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // When the base class signals a delayed ad load, the content ad is loaded again into the
        // same layout.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is running; on restore a missing key reads as null, so
        // restoringTrackInfo comes out false.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is left out and onCreate restores 0.
        if (showingTrackInfo) {
            View infoView = trackInfoView;
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is promoted to an always-visible action with its icon, or removed entirely when
        // showShareMenu is off.
        if (showShareMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for lists that need it. If progress was requested before
        // the menu existed, it is shown now that the item can be expanded.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens. It ticks the shuffle and repeat radio items matching the
        // current stored modes, and repeat_mode_off is the default for any unmatched mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the item URL for remote tracks. With no loaded track it
                // describes the local playlist's current item, and an empty result falls back to a
                // title from AppUtils.getTitle. For now-playing text "Song" and a remote URL u,
                // the text is listening_to("Song") + " " + u.
                String msgText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, text);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (msgText.length() > 0) {
                            msgText = msgText + " ";
                        }
                        msgText = msgText + item2.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        msgText = getListeningToText(item2);
                    }
                }
                if (msgText.length() == 0)
                    msgText = getString(R.string.listening_to, AppUtils.getTitle(this, selectedIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(intent);
                consumed = true;
            } break;
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // The shuffle items change the mode but leave consumed false, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion starts, so the refreshed list
                // can return to it.
                saveListPosition();
                expandPlaylist();
                consumed = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483615");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                // Stop goes to the service as its stop action through startService.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        if (consumed)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no track index and is left to the superclass. Otherwise the item id
        // is the track index that onCreateItemContextMenu gave the entry, and the group id chooses
        // the action.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1–3 set a ringtone, notification sound or alarm sound. Each first needs
            // write-settings access; without it, the settings screen is offered and
            // onActivityResult resumes with the saved type and track.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing a single row uses the same text rules as the menu share, built from that
                // row's item.
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String msgText = getListeningToText(item2);
                            if (msgText.length() == 0)
                                msgText = getString(R.string.listening_to, AppUtils.getTitle(this, selectedIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msgText);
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
            // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
            // actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        pendingTrack = item2;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play applies only to downloadable items that are not live streams. A
            // PLAY intent for this track is wrapped in a PendingIntent the cache service fires
            // after the download, along with a second PendingIntent that reloads the playlist
            // file.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.stream.isLive()) {
                        // Extras do not count when PendingIntents are matched, so each gets a
                        // fresh request code from IdGenerator. Without that, a second download
                        // could reuse an earlier track's play intent.
                        int requestId = IdGenerator.nextId();
                        Playlist localPlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", localPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio483615_PlaylistManager.loadIntent(this, "Audio483615_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Calls the cache service directly when it is connected, and otherwise
                            // starts it with an equivalent DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio483615");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with the same eligibility rules, but with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item2.url, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling requires a connected cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483615");
                break;
            // Pause and stop (16, 17) act only when the service holds this list and the row is its
            // current track; for any other row nothing is sent.
            case 16: {
                boolean pause = false;
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    Playlist newList = audioService.getPlaylist();
                    if (playlist.isSameAs(newList)) {
                        boolean isCurrent = playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            audioService.trackIndex = 0;
                            pause = true;
                            audioService.setPendingStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                }
                if (pause) {
                    startService(intent);
                }
            } break;
            case 17: {
                boolean stop = false;
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    Playlist newList = audioService.getPlaylist();
                    if (playlist.isSameAs(newList)) {
                        boolean isCurrent = playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            audioService.trackIndex = 0;
                            stop = true;
                            audioService.setPendingStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                }
                if (stop) {
                    startService(intent);
                }
            } break;
            // Restart-from-start: for the current track of the playing list it seeks to 0 and
            // clears the stored progress; for other rows it only clears the stored progress, which
            // needs the cache service. The rows are redrawn afterwards so progress indicators
            // update.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    Playlist newList = audioService.getPlaylist();
                    if (playlist.isSameAs(newList) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemKey(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemKey(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item2.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when a feature flag or
        // missing playlist meant nothing was done.
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483615");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries carry the track index as their item id, which onContextItemSelected uses to find
        // the track. The ringtone entry also needs telephony, and an item without data keeps a
        // generic header and has no info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and plays the list's current index, or
                // 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483615");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local playlist's current index moves and the rows are
                // redrawn.
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A swatch of -1 takes the primary colour from the toolbar theme, and any other value is used
     * as the primary colour. The accent is the theme's secondary colour, with the primary as its
     * fallback argument. Transport icons and time and title texts take the primary colour, while
     * the shuffle and repeat indicators take the accent; their later mode updates may re-tint
     * them.
     */
    private void applyColorTheme(int swatch) {
        if (swatch == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, theme));
            }
        } else {
            primaryColor = swatch;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, theme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. If
        // access was granted and a request is pending, the chain continues with the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable list, the manager's stored status decides the next step:
        // EXPANDED starts a new expansion and SAVED reloads the file with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus value = Audio483615_PlaylistManager.readStatus(this);
            if (value == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (value == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so refreshPlaylistView can restore it
        // after any reload.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int spot, int secondary) {
        // A spot colour of -1 leaves the controls' background unchanged. The secondary colour goes
        // to applyColorTheme, where -1 again means theme colours.
        if (spot != -1) {
            toolbarColor = spot;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(secondary);
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup and drops the service reference and pending item before the base
        // teardown, and stops the blinker so it no longer toggles the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind passed by setWithStoragePermission: 1 ringtone, 2
        // notification, 3 alarm. A denied or empty result does nothing more.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private String getListeningToText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty and appends the
        // URL for remote items. For title "Song", artist "A", no album and year "1999", it gives
        // "Song (A, 1999)". Without a title it falls back to the URL alone, and a null item gives
        // an empty text. The text always goes through the listening_to format.
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = title + " (";
                    if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasAlbum) {
                            itemText = itemText + ", " + album;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                } else {
                    itemText = title;
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    itemText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    private void setWithStoragePermission(int type, int trackIndex) {
        // The pending type and track are recorded first, so the rationale dialog and
        // onRequestPermissionsResult can finish the request later.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWritePermission) {
            // When Android advises a rationale, the dialog is shown first and its OK button makes
            // the request; otherwise the request is made directly. In both cases the ringtone kind
            // doubles as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msgText = getString(R.string.file_save_permission_request);
                showPermissionRationale(msgText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter because it runs after
                                // the dialog closes; the cancel paths below clear it.
                                ActivityCompat.requestPermissions(Audio483615.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            } break;
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With storage access already granted, the ringtone is set at once and the pending
            // request is cleared.
            switch (type) {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not connected or the name is empty. Otherwise it checks
        // the resolved cache path on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for this playlist with the state of the files and
     * playback, off the main thread. owner is read without a null check, so it must be set before
     * execute. The result reports whether any record changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483615 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a connected cache service; otherwise nothing changes.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean wifiOnly = NetworkState.isWifiOnly();
                if (owner.audioService != null) {
                    // When the service plays another list, an empty placeholder stands in for its
                    // current item, so no row of this list counts as playing.
                    boolean playingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current = (playingList ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean playingThis = item.isSameAs(current);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cache = owner.cacheService.getItem(url);
                                // A retained record stays retained only while connected and with
                                // its cached file present. A DOWNLOADED record is promoted to
                                // retained under the same test, or else reset to NONE.
                                if (cache.retained) {
                                    boolean valid = (connected && owner.isCachedFileAvailable(cache.fileName));
                                    if (!valid) {
                                        owner.cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean incomplete = !(connected && owner.isCachedFileAvailable(cache.fileName));
                                    if (incomplete)
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    else
                                        owner.cacheService.setRetained(url, true);
                                    changed = true;
                                }
                                // The state is read from the record fetched above, before this
                                // pass's updates. On wifi-only networks, queued downloadable
                                // non-live items are started. PLAYING or STREAMING records that
                                // are not this list's current item become STOPPED.
                                CacheItem.CacheState state = cache.state;
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        owner.cacheService.download(item.url, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingList || !playingThis) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of the playing list is marked STREAMING, PLAYING or
                            // PAUSED from the service state. When the service is neither playing
                            // nor paused, continue skips setting the changed flag.
                            if (playingList && playingThis) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                } else continue;
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Each continue skips the
                    // changed flag for records that needed no update.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cache = owner.cacheService.getItem(url);
                                if (cache.retained) {
                                    boolean valid = (connected && owner.isCachedFileAvailable(cache.fileName));
                                    if (!valid) {
                                        owner.cacheService.setRetained(url, false);
                                    } else continue;
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean incomplete = !(connected && owner.isCachedFileAvailable(cache.fileName));
                                    if (incomplete)
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    else
                                        owner.cacheService.setRetained(url, true);
                                } else continue;
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return Boolean.valueOf(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            // A cancelled task leaves the list alone; otherwise rows are redrawn only if a record
            // changed.
            if (!isCancelled()) {
                if (b.booleanValue()) {
                    RecyclerView rv = owner.recyclerView;
                    if (rv != null) {
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Get track info.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Indeterminate and cancellable. Cancelling stops the lookup and removes the dialog,
            // so the next showDialog(3) builds a fresh one.
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;
        } else if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The info view is kept in a field so onPrepareDialog can fill it each time and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog by OK or cancel clears showingTrackInfo, so the
                            // dialog is not treated as showing after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return alertDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are written only while showingTrackInfo is set. An empty title shows
        // track_has_no_title, and each empty section hides its heading, divider and text together.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo could be clamped by the old content height.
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            return;
        } else if (id == 3) {
            // Preparing the progress dialog starts the lookup for pendingTrack. Without an item,
            // an error runnable is posted, to run after showDialog has returned.
            final AudioItem item = pendingTrack;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio483615$TrackInfoErrorRunnable(this));
                }
                return;
            }
            // Live streams are queried only when their URL differs from lastBadHtml; otherwise
            // empty info (TrackInfo2.none()) is shown at once.
            if (item.stream.isLive()) {
                boolean hasNew = hasNewStatus(item.url);
                if (hasNew) {
                    pendingTrack = item;
                    Audio483615$TrackInfoDownloadListener listener = new Audio483615$TrackInfoDownloadListener(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.url});
                } else {
                    TrackInfo2 info = TrackInfo2.none();
                    showTrackInfo(item, info);
                }
            } else {
                // Assets are read through an AssetFileDescriptor by AssetInfoTask, and other items
                // are fetched by URL with RemoteInfoTask. Both report to the same listener.
                pendingTrack = item;
                TrackInfoListener listener = new Audio483615$TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder, if it has one. If the
                        // asset cannot be opened, the lookup state is cleared and the item's own
                        // info is shown.
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio483615$TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.url});
                }
            }
            return;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483615_activity_title);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        // The inflated layout must provide the ids looked up in onCreate, above all R.id.recycler,
        // which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    private void stopTimeBlink() {
        // Stopping also forces the time text visible, so a blink stopped mid-cycle cannot leave it
        // hidden. Nothing happens before the time view has been looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getAppPreferences() {
        // Holds the shuffle and repeat modes in a named file. The list position lives separately
        // in getPreferences, which is private to this activity.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when the preferences object is null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order as getRepeatMode: the stored mode, then the playlist, then the
        // service, then SEQUENTIAL.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        // valueOf turns the stored name back into a constant; setRepeatMode writes it with name(),
        // so the two sides round-trip.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isPlayingThisList() {
        // False without a service or a playlist. Otherwise Playlist.isSameAs decides whether the
        // service's list is this one.
        boolean isSame = false;
        if (audioService != null && playlist != null) {
            Playlist newList = audioService.getPlaylist();
            isSame = playlist.isSameAs(newList);
        }
        return isSame;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when
            // none is stored.
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible or the list is empty, the index is -1 and is stored as
            // 0. The playlist's playback state and current index are saved with it, and commit
            // writes synchronously.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install, so the check passes
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // says otherwise.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    private void showRefreshProgress() {
        // Expands the refresh item's action view when the menu item exists. Otherwise it leaves
        // progressPending true for onCreateOptionsMenu.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // Re-finds the seek bar on every call, because onStop nulls it. Layouts without one skip
        // the whole refresh.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = false;
            if (audioService != null)
                isPlaying = isPlayingThisList();
            // When the service is absent or playing another list, the controls reset to no track
            // at 0:00, blinking stops and the rows are redrawn.
            if (!isPlaying) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                String timeText;
                int position;
                int length;
                seekBar.setEnabled(true);
                // For a loaded track the seek bar's maximum is the duration, and a position or
                // duration of -1 shows as 0:00. The title is refreshed from the service only when
                // the view is not cached or the status is empty or no_track.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    length = audioService.getDuration();
                    if (length != -1) {
                        timeText = TimeFormatter.format(length);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Starts the once-a-second progressUpdater while playing; it re-posts itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
        } else {
            return;
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek the service only while it plays this list, but the time text
                // always follows the thumb.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisList()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Reached only in the playing-this-list branch, where audioService is non-null.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops once the seek bar has been dropped in onStop or the service is gone. It
            // re-posts itself only while playing, so a pause ends the loop.
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when playing and the service
        // holds this list.
        boolean playing = (isPlaying && isPlayingThisList());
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

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves first, so the adapter and any re-sent list agree on the
            // current row. The item comes from the adapter, so without an adapter or a valid index
            // nothing plays.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The service gets this list and a PLAY intent for the index. The cached title
                // view is dropped so the next refresh pulls the new title from the service.
                audioService.trackIndex = 0;
                audioService.setPendingStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // Binds when not yet bound, so the connection callback refreshes the UI; otherwise
                // the UI is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483615_PlaylistManager.class);
        // Passes the manager an empty playlist with the key, modes and owner to fill, via its
        // static slot, then sends EXPAND with the four resource-array ids and the file name. It
        // also asks for the result to be saved, and shows refresh progress until PLAYLIST_EXPANDED
        // or ERROR arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio483615/playlist_87";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist list = builder.build();
        Audio483615_PlaylistManager.setLoadedPlaylist(list);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483615_track_files);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483615_track_titles);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483615_track_descriptions);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483615_track_types);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483615_playlist.json");
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.SAVE", null, this, Audio483615_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483615_playlist.json");
        // The list is placed in the manager's slot before the SAVE request is sent.
        Audio483615_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The file name and maximum age go to the manager, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.action.LOAD", null, this, Audio483615_PlaylistManager.class);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483615_playlist.json");
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is created on the first call and afterwards only given the new list; then
        // the saved scroll position is restored.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483615);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending auto-play or refresh start plays only when the service is stopped, or
            // paused on another list, so active playback is not interrupted. The auto-play index
            // is consumed either way.
            if (autoPlayIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (refreshPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            else
                return;
            refreshPending = false;
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newList) {
        // The receivers set playlist to newList before calling this, so matches compares the
        // service's list with the new one. When they differ and the service's list is not the same
        // as the new one, the service is left alone because it plays another list.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.validateState();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // The service's current position is carried over. If the old list's index no
                    // longer points at the service's current item, the item is looked up in the
                    // new list by identity and then by URL. An index that is still -1 or invalid
                    // leaves the new list's index unchanged.
                    int trackIndex = oldList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newList.indexOfItem(current);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOfUrl(current.url);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local list, the icon and the preferences, and an empty
        // message suppresses the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
            // primary colour, and ALL_TRACKS the repeat icon in the primary colour.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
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
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Choosing SHUFFLE reshuffles the local list. The service's list is shuffled too, unless
        // hasSameOrder reports it already in the local list's order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newList = null;
        if (audioService != null) {
            newList = audioService.getPlaylist();
        }
        if (newList != null) {
            newList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!newList.hasSameOrder(playlist)) {
                        newList.shuffle();
                    }
                } else {
                    newList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            // SHUFFLE keeps the current drawable and only switches to the primary colour;
            // SEQUENTIAL restores the shuffle icon in the accent colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(int type) {
        String name;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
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

    private boolean hasNewStatus(String url) {
        // False for a null URL or for the URL stored in lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    private void requestSettingsPermission(int type, int trackIndex) {
        // The pending request is stored before the dialog. OK opens the system write-settings
        // screen for this package with request code 50, which onActivityResult handles.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        String msgText = getString(R.string.write_settings_permission_request);
        showPermissionRationale(msgText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent msgIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        msgIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(msgIntent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    } break;
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        // Checks, in order, mounted external storage, a playlist, a valid index and a non-live
        // item. Each failure shows its own toast. A valid request sends the item, playlist folder
        // and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.stream.isLive()) {
                        String msgText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // can be set on any device.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msgText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
        }
    }

    // The steps the track-info helpers (Audio483615$TrackInfoLoadedListener...) take around filling the fields, besides
    // hideRefreshProgress.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void applyTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones at their top. */
    void clearTrackInfoViews() {
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The lookup state is cleared at once, and the UI work is posted to the handler so it runs
        // on its thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the details open.
                    removeDialog(3);
                    TrackInfo2 normal = TrackInfo2.none();
                    final String shoutcastText;
                    // Stream statistics are used only when info is not the none() value, compared
                    // by reference. A song title is appended after a blank line, so "Radio" with
                    // song "Hit" gives "Radio", an empty line, then "Hit". The statistics text has
                    // five lines: status, current and unique listeners, peak, maximum and bitrate.
                    if (!(info == null || info == normal)) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        shoutcastText = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, statistics and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.url);
                }
            });
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showPermissionRationale(
            String messageText,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, so each caller switches on which.
        // Dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. listChanged stays true only when a service
                // exists and holds no list or one the same as ours, so a service busy with another
                // list is not handed this one.
                boolean listChanged = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    listChanged = false;
                }
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio483615_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written straight back to its file through the manager.
                    savePlaylistFile();
                    if (listChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // After installing the list, the controls are refreshed, and a list paused in
                    // the service blinks its time again.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisList()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file triggers a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a load, but there is no save, because the expansion was
                // already asked to save, and no playback refresh. Progress is hidden even when no
                // list arrived.
                boolean listChanged = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    listChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio483615_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (listChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status is parsed with valueOf, so it must name a PlaylistStatus
                    // constant. Only ERROR_EXPANDING changes the UI, by hiding the progress
                    // indicator.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

            // Every playback broadcast is ignored unless the service is playing this list, so
            // another list's playback never changes these controls.
            if (!isPlayingThisList())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf and must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button with the time reset to
                    // 0:00. Playing does a full refresh. Paused shows play and starts the blink.
                    // Stopped resets to 0:00 and clears the title unless it already shows
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the per-track indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position missing from the intent reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a title other than no_track is
                // cleared instead of replaced.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        switch (state) {
                            case Stopped:
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                                break;
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text, and a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
