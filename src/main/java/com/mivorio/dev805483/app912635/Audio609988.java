/*
 * Runs an audio player screen that shows one playlist in a RecyclerView and drives playback
 * through a bound AudioService. It also offers per-track actions: track info, sharing, setting a
 * ringtone, notification or alarm sound, and cache downloads. The playlist is either built at once
 * from four resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio609988_PlaylistManager, which hands the result over through a static slot and a local
 * broadcast. The fields playlist and audioService are read by most methods and checked for null,
 * because the service connects asynchronously and an expandable playlist arrives later. onStart
 * binds the service and registers three local receivers; onStop saves the playlist, unbinds and
 * unregisters, and the two stay paired so registrations and bindings are not duplicated.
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
 * Acts as click listener for the transport buttons, as row click and context-menu listener for
 * PlaylistAdapter, and as ad callback target; refreshList builds the adapter with this activity
 * passed as its first three arguments.
 */
public class Audio609988 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {
    /**
     * Cached button references, found lazily in onCreate and updatePlayPauseButtons, where exactly
     * one of the two is made visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both start as white with 0xDF alpha; applyThemeColors replaces them from the toolbar theme
     * or swatch, primary tinting active controls and secondary tinting inactive shuffle and repeat
     * states.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only when
     * it is set, and playTrack binds again when it is clear.
     */
    private boolean serviceConnected = false;
    /**
     * These four flags gate the context-menu entries added in onCreateItemContextMenu and the
     * matching cases in onContextItemSelected; all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu to either force the share entry into the toolbar with its icon
     * or remove it from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Taken from the binder in playerConnection and dropped in onDestroy; null before the first
     * connection, which is why callers check it before use.
     */
    private AudioService audioService;
    private static boolean autoStartEnabled = true;
    /**
     * True when the track arrays must go through Audio609988_PlaylistManager; the playlist then
     * stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it, and onStop
     * and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When set while both playlist and service exist, refreshList or onServiceConnected starts
     * track 0 and clears it again; onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set when bindService is called so a second onStart before the connection arrives does not
     * bind twice; onStop resets it only after a completed connection.
     */
    private boolean serviceBinding = false;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator while the
     * playlist expands; null before the menu is built or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
     * for the given key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; onServiceConnected may swap in the service's own instance
     * when both are the same playlist, so later changes through either reference affect the same
     * object.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog (id 2) should be shown; its OK and cancel handlers clear
     * it, and it is saved so a restart keeps the dialog and its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Remembers a request to show refresh progress made before refreshItem existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable and saved
     * across restarts.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks there keep registration one-to-one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * LocalBroadcastManager delivers only within this process; all three receivers are registered
     * and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Passed to AppUtils.getLibraryName to build fallback share text when no track description is
     * available.
     */
    int currentIndex = -1;

    /**
     * Carry the permission step's request code and the chosen track index across the settings
     * screen and permission dialogs; -1 in either means no pending request, and declining or
     * cancelling a dialog resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private int toolbarColor;
    /**
     * One Toast is reused so a new status message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread; lookup callbacks post through it so dialogs
     * are removed and shown on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Compared against a stream URI in hasStatusChanged to decide whether a new stream lookup is
     * needed, and kept across restarts under its bundle key.
     */
    volatile String lastErrorHtml;
    /**
     * Flipped by each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The text shown in dialog 2; each lookup fills these before showDialog(2), and they are saved
     * and restored so a recreated dialog shows the same content at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup, if any; the progress dialog's cancel handler and onDestroy cancel it,
     * and a finished lookup clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; saved as a parcelable so after recreation onCreate
     * counts the activity as restarted and onPrepareDialog for dialog 3 can look it up again.
     */
    AudioItem trackInfoItem;
    /**
     * Set when the framework asks for retained non-configuration state and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by refreshList or onServiceConnected, whichever finds playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service connection state and the background reconciliation task; onStop cancels
     * cacheTask.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheUpdateTask cacheTask;
    private AdLoader cacheRequest;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the current-time label's visibility, making it blink while playback is
     * paused; startBlink and stopTitleBlink drive it and onDestroy stops it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily, so ticks before setCurrentTime has first run change
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Fixed build-time switches
    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returning false here makes onServiceConnected pass false to setResumePlayback.
     */
    private static boolean isCacheAudioEnabled() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the music_controls stub and the control ids looked
        // up in onCreate; recycler is used without a null check.
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed as it stands to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from the string array resource on every call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609988_activity_title);
    }

    /**
     * Builds the screen in a fixed order: controls, list, restored state, then the playlist,
     * because the playlist step may call refreshList, which needs recyclerView and layoutManager
     * already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609988_activity_title);

        // Inflates the music controls into the stub; with the inflated id set to View.NO_ID the
        // inflated root keeps the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hides the stub if inflation produced no view.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped; each one present routes its clicks to
        // onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it avoid relaying
        // itself out on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows the info dialog or holds a pending lookup item; it later
        // picks a maximum read age of 0 instead of 86400000 ms (24 hours) for the playlist load.
        boolean activityRestarted;
        if (savedInstanceState != null) {
            activityRestarted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = activityRestarted;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup item alone is enough to count as a restart.
            if (trackInfoItem != null) activityRestarted = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved now-playing title back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            activityRestarted = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts with no refresh playback pending.
        refreshPending = false;

        // When the playlist manager is idle, this instance decides how to obtain the playlist;
        // when it is busy, the result is awaited through PlaylistManagerReceiver.
        if (!Audio609988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609988_track_types, R.array.Audio609988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no saved state loads with a maximum age of
                // 86400000; a restore with the info dialog showing passes 0. needRefreshAction
                // keeps the refresh entry in the menu.
                loadPlaylist(!showingTrackInfo && !activityRestarted ? 86400000L : 0L);
            } else {
                // Plain arrays become a playlist at once, with the fixed id
                // "Audio609988/playlist_26" and this class name as uid, the same values
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio609988/playlist_26";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio609988_track_files,
                        R.array.Audio609988_track_titles, R.array.Audio609988_track_descriptions,
                        R.array.Audio609988_track_types);
                // Modes come from getShuffleMode and getRepeatMode, which prefer the stored
                // preferences.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.uid = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after a restart they already came from
            // the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio609988_track_types,
                        R.array.Audio609988_track_files);
            }
            // If the manager is expanding, the refresh progress is shown now or deferred until the
            // menu exists.
            if (Audio609988_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places a content ad in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch color is known yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * while info is fetched; other ids go to the superclass. removeDialog discards an instance so
     * the next showDialog builds it anew.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Inflated on every creation and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a lookup is running; removing dialog 3 lets the next
                        // request build it again and start a fresh lookup in onPrepareDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read back in onCreate.
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending, so on restore a missing key reads back as null.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view is
        // found.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Texts are saved even when empty or null, so a restored dialog shows the same fields.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists involve the manager; the status it last recorded decides what
        // happens on return.
        if (playlistExpandable) {
            AdManager.resetAdState();
            // EXPANDED starts expansion from the resource arrays again and skips loading; SAVED
            // reloads the saved file with a 24-hour maximum age; any other status leaves the
            // current playlist in place.
            PlaylistStatus playlistStatus = Audio609988_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the lookup and service references before the
        // superclass tears the activity down; the blink timer is stopped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Inflates audio_list_options_menu, then keeps or removes the share and refresh entries
     * according to the flags; the superclass's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, the first point where showRefreshAction can expand it, so
        // a deferred progress request is replayed at once.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the sub-menu entries matching the effective modes each time the menu opens, so they
     * follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            SubMenu submenu = miShuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int sm = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                miShuffle = submenu.findItem(sm);
                if (miShuffle != null) {
                    miShuffle.setChecked(true);
                }
            }
        }

        miShuffle = menu.findItem(R.id.repeat_mode);
        if (miShuffle != null) {
            SubMenu submenu = miShuffle.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int rm;
                // ALL_TRACKS and ONE_TRACK map to their own entries; OFF and any other value check
                // the "off" entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        rm = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        rm = R.id.repeat_mode_single;
                        break;
                    default:
                        rm = R.id.repeat_mode_off;
                }
                miShuffle = submenu.findItem(rm);
                if (miShuffle != null) {
                    miShuffle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconnects what onStop tore down, ending with updateSeekBar so the controls show a state
     * before the service connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while connected or while a bind is already pending; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra is 0, the same value the play intents in onClick and context
            // group 11 carry.
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // One filter collects all five service broadcasts; AudioServiceReceiver drops them unless
        // the service plays this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With audioService still null, as on the first start, this shows the disabled "no track"
        // state until the connection arrives.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position is saved on every pause so restoreListPosition can return to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio609988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A reconciliation still running is cancelled; its onPostExecute checks isCancelled before
        // touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after a completed connection; both flags are cleared so the next onStart
        // binds again.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // Receivers are set to null after unregistering so onStart's null checks register them
        // afresh.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are found again; progressUpdater stops rescheduling
        // once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears a deferred request.
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the controls' background is left alone; the
     * text color goes to applyThemeColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns true for items handled here; items left with handled false are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so after the mode is applied the superclass also receives
                // the shuffle selection.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the superclass gets
                // them and the mode stays unchanged.
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a prepared track, else from the
                // playlist's current item, else from the library name. Example: now-playing text
                // "Song" with a web-URL item gives listening_to("Song"), a space, then the URL.
                String text, name;
                text = "";
                // The no_track placeholder is not shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else {
                    // Without a prepared service, the local playlist's current item is described
                    // if one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                // Fallback when neither source produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getLibraryName(this, currentIndex));
                }

                // A plain-text ACTION_SEND intent lets the user choose the app that shares it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // The stop command is built from the service's own stop action and class.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio609988");
                break;
            // In this class the entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Writing system settings needs an explicit grant from Android 6.0 (API 23); earlier versions
     * count it as granted.
     */
    private boolean canWriteSettings() {
        boolean rc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        } else {
            rc = true;
        }

        return rc;
    }

    /**
     * Stores the request before asking, because the answer comes back later in onActivityResult
     * under request code 50.
     */
    private void requestSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants write-settings access to
                        // this package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    // Declining, or any other button, clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        // Backing out of the dialog clears the pending request as well.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On return from the settings screen the grant is checked again; if it now holds and a request
     * is pending, the flow moves on to the storage permission step, otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both parts must be set; a cleared request is not resumed.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to set types 1, 2 and 4, the same mapping used when the
     * permission is already held; pendingRingtoneType holds the track index chosen in the context
     * menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = pendingRingtoneType;
                    setRingtone(ringtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = pendingRingtoneType;
                    setRingtone(ringtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = pendingRingtoneType;
                    setRingtone(ringtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Positive and negative buttons share one listener that switches on the button pressed; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    @SuppressWarnings("deprecation")
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dlg.show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise play shows. Example: the service playing another playlist leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null URI never counts as changed; any non-null URI that differs from lastErrorHtml does.
     */
    private boolean hasStatusChanged(String newStatus) {
        return newStatus != null && !newStatus.equals(lastErrorHtml);
    }

    /**
     * Needs a bound cache service and a non-empty path, then maps the path through the service and
     * checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder reports an order
            // different from the local playlist, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the change to disk before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) showToast(statusMessage);
    }

    /**
     * Repeat mode goes to the service first, then to the local playlist, the indicator and the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) showToast(statusMessage);
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon tinted secondary; SHUFFLE keeps the current icon
     * and tints it primary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ibShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ibShuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends
     * tinted secondary and the other two primary, the final setColorFilter deciding the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ibShuffleIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibShuffleIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibShuffleIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibShuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ibShuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the effective modes, so the icons follow stored preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * With -1 the primary color becomes the toolbar theme's primary text color, and if that theme
     * does not resolve the previous primary stays; any other value becomes primary directly.
     * Secondary starts equal to primary and is derived from the theme's secondary text color when
     * the theme resolves.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                backgroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, baseTheme));
                primaryColor = backgroundColor;
            }
        } else {
            primaryColor = backgroundColor;
        }

        secondaryColor = primaryColor;
        int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, baseTheme), primaryColor);
        }

        // Transport buttons, title and time labels take the primary color; shuffle and repeat take
        // secondary until updateModeIndicators tints them by mode.
        ImageView ivButton = (ImageView) findViewById(R.id.play);
        if (ivButton != null) {
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivButton = (ImageView) findViewById(R.id.pause);
        if (ivButton != null) {
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvLabel = (TextView) findViewById(R.id.track_title);
        if (tvLabel != null) {
            tvLabel.setTextColor(primaryColor);
        }
        tvLabel = (TextView) findViewById(R.id.time_current);
        if (tvLabel != null) {
            tvLabel.setTextColor(primaryColor);
        }

        ivButton = (ImageView) findViewById(R.id.prev);
        if (ivButton != null) {
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivButton = (ImageView) findViewById(R.id.next);
        if (ivButton != null) {
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivButton != null) {
            ivButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivButton != null) {
            ivButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tvLabel = (TextView) findViewById(R.id.time_total);
        if (tvLabel != null) {
            tvLabel.setTextColor(primaryColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio609988");
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds the URI for web items, and
     * uses the URI alone when there is no title. Example: title "T", empty album, artist "Ar",
     * year "1999" gives "T (Ar, 1999)"; the result is then wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String name = "";
        if ((audioItem != null) && audioItem.title != null && audioItem.title.length() > 0) {
            name = audioItem.title;
            String albumName = audioItem.album;
            String artistName = audioItem.artist;
            String yearName = audioItem.year;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasYear = yearName != null && yearName.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                name += " (";
                if (hasAlbum) {
                    name += albumName;
                    if (hasArtist) {
                        name += ", " + artistName;
                    }
                    if (hasYear) {
                        name += ", " + yearName;
                    }
                } else if (hasArtist) {
                    name += artistName;
                    if (hasYear) {
                        name += ", " + yearName;
                    }
                } else if (hasYear) {
                    name += yearName;
                }
                name += ")";
            }
            // Web items get their URI appended after a space.
            if (audioItem.isWebUrl()) {
                if (name.length() > 0) name += " ";
                name += audioItem.uri;
            }
        } else {
            // An untitled item falls back to its URI, or to an empty name when it has none.
            if ((audioItem != null) && (audioItem.uri != null) && audioItem.uri.length() > 0) {
                name = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * The track index becomes each entry's item id and the group id selects the action;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int info) {
        if (playlist != null && playlist.isValidIndex(info)) {
            AudioItem ai = playlist.getItem(info);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Track info is offered only when the item exists.
                menu.add(6, info, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; playback commands go to the service as intents built
     * from its own action strings and class.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes this playlist before the play intent so the index refers to
                // it, and its error counter is reset; TRACK_INDEX is the current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609988");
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
            // When the service plays this playlist the command goes to it; otherwise only the
            // local current index moves and the list is redrawn to show the new selection.
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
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

    /**
     * Runs on every showDialog: for dialog 2 it copies the track info fields into the view, and
     * for dialog 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows track_has_no_title.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider line and a text view, shown
                    // or hidden together depending on whether its text is non-empty.
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog lays out its text; it is restored only when a description
                            // is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Each showing of dialog 3 starts a lookup for trackInfoItem. Streams go through
                // StreamInfoTask, assets through AssetInfoTask, and everything else through
                // RemoteInfoTask. With no item, the dialog removes itself with a toast.
                final AudioItem ai = trackInfoItem;
                if (ai != null) {
                    if (ai.type.isStream()) {
                        // A stream is looked up only when its URI differs from lastErrorHtml;
                        // otherwise showTrackInfo fills the dialog with TrackInfo2.empty().
                        if (hasStatusChanged(ai.uri)) {
                            trackInfoItem = ai;
                            StreamInfoTask.DownloadListener2 listener = new StreamInfoListener(this, ai);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            // Stored so the progress dialog's cancel handler can cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = ai;
                        TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                            @Override
                            public void taskStarting(TrackInfoTask task) {
                            }

                            @Override
                            public void taskFinished(TrackInfoTask task, final TrackInfo result) {
                                // A finished lookup clears both references at once, before the
                                // posted dialog swap runs.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress dialog is removed before info dialog 2
                                            // is shown. The title is the item's own
                                            // (TrackInfoLoadListener.3.java), and a null result
                                            // leaves album, artist and year empty.
                                            removeDialog(3);
                                            trackInfoTitle = ai.title;
                                            // A null result falls back to empty strings, and the
                                            // shoutcast section is blanked for non-stream items.
                                            trackInfoAlbum = result != null ? result.album : "";
                                            trackInfoArtist = result != null ? result.artist : "";
                                            trackInfoYear = result != null ? result.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            // A new result starts scrolled to the top.
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            // A cancelled lookup removes the progress dialog and drops the item,
                            // without showing dialog 2.
                            @Override
                            public void taskCancelled(TrackInfoTask task) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoItem = null;
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are read through a file descriptor; any other non-stream
                        // item goes to RemoteInfoTask with its URI.
                        if (ai.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = ai.uri;
                                String prefix = playlist != null ? playlist.assetFolder : null;
                                // Example: assetFolder "audio" and uri "a.mp3" give "audio/a.mp3";
                                // a null or empty folder leaves "a.mp3".
                                String path = prefix != null && !"".equals(prefix) ? prefix + "/" + filePath : filePath;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The catch closes the progress dialog and shows the
                                // item's own title and description.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task never started, so the references are cleared here
                                // rather than in a callback.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // As ShowTrackInfoRunnable.7.java.
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            trackInfoTitle = ai.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // Posted rather than removed directly, so the removal runs after the show of
                    // dialog 3 that is in progress has finished. A toast tells the failure.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio609988.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * For real stream info the title gets the current song after a blank line and the shoutcast
     * text holds five status lines; for null or the empty marker only the item title is used and
     * the status is blank. Example: title "Radio" and song "Tune" give "Radio", two line
     * separators, then "Tune". Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String statusHtml;
        // The empty marker is compared by reference with what TrackInfo2.empty() returns.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; the listener counts and bitrate go into their own
            // string resources.
            statusHtml = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusHtml = "";
        }
        trackInfoShoutcast = statusHtml;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem itemRead, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(itemRead, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasStatusChanged(itemRead.uri);
                }
            });
        }
    }

    /**
     * Cases return true after running even when a guard skips the action; groups not listed go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the selected track in the playlist; -1 marks a sub-menu.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;

        // Groups 1, 2, 3, 4 and 6 match the ones given to menu.add in onCreateItemContextMenu.
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone, notification and alarm entries pass the track index as the second
            // argument; without write-settings access the settings screen is requested first and
            // the flow resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the describeItem text; a missing item or playlist is reported by toast
                // instead.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getLibraryName(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Downloads a cacheable non-stream track and plays it when done: a PendingIntent
            // carries a PLAY intent for this track and playlist, plus a nested PendingIntent that
            // loads the saved playlist file through the manager.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId(),
                        // so intents with the same action do not replace each other's extras.
                        int playIntentId = IdGenerator.nextId();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609988_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio609988_PlaylistManager.createLoadIntent(this, "Audio609988_playlist.json");
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio609988");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, by direct call when bound, else by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the track directly.
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609988");
                break;
            // Pause and stop act only when the track is the current one of the service's playlist
            // and that playlist is this one; resume playback is turned off before the command.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is reset; for
            // other tracks only the stored progress is reset, which needs a bound cache service.
            // The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, by direct call when bound, else by a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Stores the request, then asks for WRITE_EXTERNAL_STORAGE, first showing an explanation
     * dialog when the system advises one; if the permission is already held the sound is set at
     * once and the pending request cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with the stored request code, so onRequestPermissionsResult
                                // maps it to a set type as below.
                                ActivityCompat.requestPermissions(Audio609988.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request code 3 maps to set type 4; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, 1);
                    break;
                case 2:
                    setRingtone(ringtoneType, 2);
                    break;
                case 3:
                    setRingtone(ringtoneType, 4);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException, so callers must
     * pass a mapped set type.
     */
    private String getSetTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for set type 1 a phone radio, each failure with its own toast; on success
     * SetRingtoneService gets the item, asset folder and set type. Example: a stream item with set
     * type 4 gives the live-stream toast naming the alarm sound.
     */
    private void setRingtone(int which, int setType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeName(setType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || setType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(setType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Time and title labels are found lazily; onStop clears the title and seek bar references so
     * they are found again.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view cannot be found.
     */
    private void setTrackTitle(String timeString) {
        statusText = timeString;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(timeString);
        }
    }

    /**
     * Puts the bar at 0 and the current-time label at "0:00".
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

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops only when the label is known, then forces it visible so a blink that ended mid-cycle
     * cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound service, a playlist, and the service holding the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected; if the service holds a different playlist from the new one, the service is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // If the service still holds a playlist matching the local one, the index work is
                // skipped and only the playback state is copied.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service playlist's index is used only when its item equals the service's
                    // current item; otherwise the current item is found in the new list with
                    // indexOf, then indexOfUri. Example: a current item with URI "b" at index 3 of
                    // the new list gives 3.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The playlist goes into the manager's static slot before startService, then the SAVE command
     * names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.action.SAVE", null,
                this, Audio609988_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609988_playlist.json");
        Audio609988_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the named file subject to the given maximum age;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, NOT_LOADED falling
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxReadAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.action.LOAD",
                null, this, Audio609988_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609988_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxReadAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without tracks but with the fixed id, uid and
     * current modes, passes the four array resource ids and asks for a save afterwards; the
     * progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609988_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio609988/playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.uid = getClass().getName();
        Audio609988_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609988_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609988_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609988_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609988_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609988_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Uses this activity's private preferences, separate from the mode preferences in getPrefs;
     * the default index is 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex",0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no such row) as 0, plus the playlist's player
     * state and current track.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index==-1){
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
    }

    /**
     * Finds the seek bar again and shows one of two states: live progress when the service plays
     * this playlist, or a disabled bar with "0:00" labels and the no_track title otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared the bar stays enabled at 0 and the labels are left
                // as they are.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // current title is missing or the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String currentTrackTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTrackTitle);
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTimeLabel;
                    // A position of -1 shows as 0 and "0:00"; the duration follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeLabel = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeLabel = "0:00";
                    }
                    setCurrentTime(currentTimeLabel);
                    position = audioService.getDuration();
                    String totalTimeLabel;
                    if (position != -1) {
                        totalTimeLabel = TimeFormatter.formatTime(position);
                    } else {
                        totalTimeLabel = "0:00";

                    }
                    setTotalTime(totalTimeLabel);
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater takes over the updates one second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the label follows the thumb either way.
                                if (fromTouch && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.formatTime(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing; it stops when playback
     * stops, when onStop has cleared seekBar, or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * The current index moves first even if playback cannot start; playing needs an adapter row at
     * that index and a service reference. Clearing trackTitleView makes the next updateSeekBar
     * take the title from the service; without a connection the service is bound again and
     * onServiceConnected runs updateSeekBar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if there is one and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, restores the scroll position,
     * then runs a pending auto-play or refresh playback.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609988));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        boolean loadedAndPlaying;
        if (playlist != null && audioService != null) {
            // The track plays only when the service is stopped, or paused on a different playlist.
            // Example: autoPlayTrack 2 while the service is paused on this same playlist does not
            // restart playback, and the request is still consumed.
            if (autoPlayTrack >= 0) {
                loadedAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !loadedAndPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                loadedAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !loadedAndPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference comes first; loadShufflePref already defaults to SEQUENTIAL, so the
     * playlist, service and default branches apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Builds "audio_event" from a fixed string.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * One private named file holds both the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * On connect it takes the service from the binder's serviceRef, refreshes the controls, blinks
     * for paused playback of this playlist, reconciles playlists, runs a pending play request and
     * updates the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            updateSeekBar();
            isLoggingEnabled();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds the same non-empty playlist, the local field switches to
                // the service's instance and the adapter shows it; a missing or empty service
                // playlist receives the local one instead, and a different non-empty one is left
                // in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(isCacheAudioEnabled());
                        isCacheAudioEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(isCacheAudioEnabled());
                }
                isCacheAudioEnabled();
                // Auto-play takes precedence over a pending refresh, and each is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * The cache file is selected before the per-screen cache data is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio609988_cache.dat");
            isCacheAudioEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
            isCacheAudioEnabled();
        }
    };

    /**
     * Runs in the background to bring cache entries in line with the playlist and current
     * playback, returning whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The owning activity, read for its playlist and both services.
         */
        Audio609988 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if(activity.playlist!=null && activity.audioCacheService!=null) {
                // useCache gates keeping stored files; autoQueue gates starting queued downloads.
                boolean useCache = NetworkState.isCacheUsable();
                boolean autoQueue = NetworkState.canDownload();
                if(activity.audioService != null) {
                    boolean isPlayingLoadedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.none() stands in as the current
                    // item so no row matches it.
                    AudioItem ai = isPlayingLoadedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked each step, so onStop's cancel ends the loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item!=null) {
                            String audioUri = item.uri;
                            boolean currentItem = item.isSameAs(ai);
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(audioUri);
                                // A retained entry loses the mark when the cache is unusable or
                                // its file is gone; a downloaded one becomes retained if its file
                                // is present and otherwise resets to NONE. Example: a DOWNLOADED
                                // entry whose file was deleted becomes NONE and marks the list as
                                // changed.
                                if (ci.retained) {
                                    if (!(useCache && activity.isCachedFileAvailable(ci.filePath))) {
                                        activity.audioCacheService.setRetained(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canKeep = useCache && activity.isCachedFileAvailable(ci.filePath);
                                        if (canKeep) activity.audioCacheService.setRetained(audioUri, true);
                                        else activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued cacheable non-stream items start downloading only when
                                // autoQueue allows; PLAYING or STREAMING marks on tracks that are
                                // not the current playback become STOPPED.
                                if(autoQueue && cacheState==CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isPlayingLoadedPlaylist || !currentItem)) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingLoadedPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(audioUri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the retained and downloaded rules apply; playback
                    // states are not touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item!=null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(audioUri);
                                if (ci.retained) {
                                    boolean canUse = useCache && activity.isCachedFileAvailable(ci.filePath);
                                    if (!canUse) {
                                        activity.audioCacheService.setRetained(audioUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = useCache && activity.isCachedFileAvailable(ci.filePath);
                                    if (canKeep)
                                        activity.audioCacheService.setRetained(audioUri, true);
                                    else
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist!=null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is doInBackground's Boolean; the list is redrawn only when it changed, the
         * task was not cancelled and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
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
     * Turns playlist manager results into screen state: loaded or expanded playlists replace the
     * local one, a missing file triggers expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Parses as "no service, or the service has a playlist that is not this one", so
                // the service gets the new list when it has none or holds the same playlist as the
                // old local one; this is decided before playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609988_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshList so the new list already has the service's
                    // current track when the adapter redraws.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saves the loaded list back with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    shouldRefreshSeekBar();
                    updateSeekBar();
                    isLoggingEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheAudioEnabled();
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except no save is requested, since expandPlaylist already
                // asks the manager to save after expanding; the refresh progress is hidden
                // afterwards.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609988_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    isCacheAudioEnabled();
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Applies service broadcasts to the controls only while the service plays this playlist; other
     * broadcasts are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingLoadedPlaylist = isPlayingThisPlaylist();

            if (!isPlayingLoadedPlaylist) return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause and a reset time; Stopped resets the bar and blanks
                    // the title unless it shows no_track; Playing refreshes from the service;
                    // Paused shows play and blinks the time. The list is redrawn for every state.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        shouldRefreshSeekBar();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION value, default 0, drives both the bar and the label
                    // through TimeFormatter.
                    int millisecs = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millisecs);
                    setCurrentTime(TimeFormatter.formatTime(millisecs));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and the title already shows something other than no_track.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) s = "";
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            } else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch; ERROR shows its message in the title when one
                // is given.
                String errorMsg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheAudioEnabled();
        }
    }

    /** Shows the stream info for the item, as its callback file StreamInfoListener hands it on. */
    static void showTrackInfo(Audio609988 owner, AudioItem item, TrackInfo2 info) {
        // Lets StreamInfoListener, constructed with this activity, reach the private instance
        // method.
        owner.showTrackInfo(item, info);
    }
}
