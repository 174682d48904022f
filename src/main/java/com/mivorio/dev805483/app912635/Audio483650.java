/*
 * Activity that shows one playlist and controls playback through a bound AudioService, keeping a
 * mini player of seek bar, times, title, play/pause, shuffle and repeat in step with it. The
 * playlist is built from resource arrays; an expandable one is instead loaded, expanded and saved
 * by Audio483650_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver. Service
 * state comes through AudioServiceReceiver and progressTicker, and isPlayingThisPlaylist gates the
 * player updates. Preparing dialog 3 starts a track-info lookup whose listener posts back to open
 * dialog 2. System sounds pass a settings-permission step, then a storage-permission step, both
 * keyed by the pending fields.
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
 * The activity is its own listener for row taps, row context menus and the control buttons;
 * PlaylistAdapter calls onItemClick and onCreateContextMenu with the row's position.
 */
public class Audio483650 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {
    private static boolean ready = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the string material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so after
     * onStop it can still point at the service while serviceBound is false. Methods null-check it
     * because it is missing until the first connection.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * checks it to decide between binding and refreshing the player UI.
     */
    private boolean serviceBound = false;
    private ServiceConnection audioConnection;
    /**
     * cacheService and cacheBound are written only from this connection's callbacks.
     */
    private ServiceConnection cacheConnection;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries and the share item. All start true, and as private
     * fields they are never changed anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Created in the constructor and never replaced, which is why onDestroy stops it without a
     * null check.
     */
    private BlinkTimer blinker;
    /**
     * The visibility the next blink tick applies; each tick flips it afterwards.
     */
    private boolean blinkVisible = false;
    /**
     * Found by refreshPlayerUi or a Stopped broadcast and cleared in onStop, so the seek bar shows
     * no position updates between those points.
     */
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the
     * activity, its main thread, so the runnables posted by the track-info code run where dialogs
     * may be shown.
     */
    final private Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint for play, pause, prev, next, title and times, and for shuffle and repeat in their on
     * states; applyThemeColors replaces the starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat in their off states. applyThemeColors derives it from the
     * toolbar theme's secondary text color, falling back to activeColor.
     */
    private int accentColor = -536870913;
    /**
     * Last swatch other than -1 from onToolbarSwatchReady; painted as the music controls
     * background.
     */
    private int swatchColor;
    /**
     * The running lookup behind dialog 3. Cancelled when dialog 3 is cancelled and in onDestroy,
     * and cleared once a result or fallback is shown.
     */
    TrackInfoTask infoTask;
    /**
     * The item dialog 3 is fetching info for. It must be set before showDialog(3), because
     * onPrepareDialog reads it to pick the task; onSaveInstanceState keeps it as GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Whether the track arrays need the playlist manager. It decides between building the playlist
     * in onCreate and loading it through the manager, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private String statusText;
    /**
     * Within this class it is only written, set to null when the cache service disconnects.
     */
    private AdLoader pendingAd;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when onRetainCustomNonConfigurationInstance runs during a configuration change, and
     * cleared on each onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * True while dialog 2 should be up. It is saved and restored across recreation and cleared by
     * the dialog's OK button and by cancel. onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of dialog 2's description. Saved only while dialog 2 is showing, applied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever a new item's info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, written by fillTrackInfo and by the listener and runnable classes, which
     * is why they are package-private. A null or empty value hides the whole section in
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum,
            trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Url whose last info fetch failed, kept across recreation.
     */
    volatile String lastErrorPage;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onSaveInstanceState reads the scroll
     * offset from it, and onPrepareDialog fills its text views.
     */
    private View trackInfoView;

    /**
     * Passed to AppUtils.getAppName for the share fallback text; nothing in this class changes it
     * from -1.
     */
    int sourceType = -1;

    // When trying to set Ringtone, Notification Sound, or Alarm Sound,
    // we may need to ask for permissions, then return to this activity,
    // and then perform the requested operation. If a permission request
    // is pending, we store the information on the operation for later use
    // here.
    private int pendingRequestCode = -1;
    /**
     * Both pending fields at -1 means no ringtone request is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Row to play once both a playlist and the service exist. It is read from the intent only on a
     * fresh start and reset to -1 when consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When set, row 0 is played at the next point that sees both a playlist and the service.
     * onCreate starts it false, and each consumer clears it.
     */
    private boolean reloadPending;

    /**
     * Set when a refresh spin is asked for before the menu has its refresh item;
     * onCreateOptionsMenu then starts the spin. Kept across recreation.
     */
    private boolean doProgress;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Key in the getPrefs file that holds the ShuffleMode name, which is read back with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY =
            "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY =
            "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences file, written together by saveListPosition; of
     * these, only LIST_INDEX_KEY is read back, in restoreListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * The connections and the blink timer are built once per instance. unbindService must receive
     * the same ServiceConnection object that was passed to bindService.
     */
    public Audio483650() {

        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {

                // The binder is cast to ServiceBinder, and the service is read through its
                // serviceReference.
                ServiceBinder binder = (ServiceBinder) iBinder;
                audioService = (AudioService) binder.serviceReference.get();

                serviceBound = true;

                // refreshPlayerUi runs before the hand-off below, so it compares the service with
                // the playlist field as it was before any replacement.
                refreshPlayerUi();

                // A paused player owned by this playlist restarts the blinking time display after
                // reconnecting.
                if (audioService != null) {
                    if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                // Playlist hand-off. A service with no or an empty playlist gets ours. If the
                // service already holds the same playlist, our field is replaced by the service's
                // object, so both share one current index and order, and the adapter is pointed at
                // it.
                if (playlist != null && audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist counts like none, so ours is installed with start
                    // position 0 and resume turned off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    } else {
                        // A different non-empty service playlist is left alone; ours is then not
                        // the one playing, and refreshPlayerUi has already disabled the controls.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                            if (a != null) {
                                a.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // autoPlayTrack is consumed once, here or in refreshList, whichever first sees
                    // both a playlist and the service; -1 means none.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        reloadPending = false;
                    } else if (reloadPending) {
                        playTrack(0);
                        reloadPending = false;
                    }
                }

                // The icons are refreshed last because the mode getters may now read the service.
                updateShuffleIcon(currentShuffleMode());
                updateRepeatIcon(currentRepeatMode());
            }

            // Only the flag is cleared; the audioService field keeps its last value.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // When the cache service connects, selectFile runs before loadAndMerge, on the service
        // object just obtained.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                ServiceBinder binder = (ServiceBinder) iBinder;
                // The binder's reference yields the running AudioCacheService.
                cacheService = (AudioCacheService) binder.serviceReference.get();

                cacheBound = true;

                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio483650_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the cache service also drops any ad waiting to load.
                cacheBound = false;
                pendingAd = null;
            }
        };

        // Each tick flips the current-time label between visible and invisible; stopBlinking
        // leaves it visible.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    // The visibility applied is the one from before the flip, so successive ticks
                    // show the label visible, invisible, visible and so on.
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The view lookups below expect the layout to be in place once super.onCreate returns.
        super.onCreate(bundle);

        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483650_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout, so the
            // inflated layout's root must carry that id.
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached once found; updatePlayPauseButtons looks them up
        // again only while they are null.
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

        // The remaining control buttons are wired to onClick, which dispatches on the view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used without a null check here and in many
        // handlers below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // its own size, so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance information.
        boolean haveItem = false;
        // These keys must match the ones written in onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // haveItem records whether dialog 2 was open; a restored pending lookup sets it too.
            haveItem = showingTrackInfo;
            // Restored so that notPending keeps comparing new urls with the same value after
            // recreation.
            lastErrorPage = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveItem = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // statusText carries the title text across recreation.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // A restored status text goes straight back onto the title.
                setTrackTitle(statusText);
            }
            doProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent to see if there's an item we're supposed to play immediately.
        Intent i = getIntent();
        // The extras are read only when there is no saved state, so a recreated activity does not
        // auto-play again.
        if (i != null && bundle == null) {
            // -1 when the extra is absent.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // While the playlist manager is already loading or expanding, no new request is sent. Its
        // result arrives through PlaylistManagerReceiver, and playlist stays null until then.
        if (!Audio483650_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track type and file arrays to decide whether the manager
            // has to build the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483650_track_types, R.array.Audio483650_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than a day is not reused, unless
                // track info is being shown or fetched.
                long maxAge = 0;
                if (!showingTrackInfo && !haveItem) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is passed while
                    // track info is shown or fetched.
                    maxAge = 86400000L;
                }
                // The load answers later. PLAYLIST_LOADED installs the playlist and
                // PLAYLIST_NOT_LOADED starts an expansion; until one of them arrives, playlist
                // stays null.
                loadPlaylist(maxAge);
            } else {
                // Initialize the Playlist object.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The non-expandable path builds the playlist at once from four resource arrays,
                // carrying the current shuffle and repeat modes and this class name as owner.
                builder.name = "Audio483650/playlist_101";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio483650_track_files,
                        R.array.Audio483650_track_titles, R.array.Audio483650_track_descriptions,
                        R.array.Audio483650_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // If the service is not bound yet, refreshList only sets up the adapter and scroll
                // position, and onServiceConnected handles autoPlayTrack later.
                refreshList();
            }
        } else {
            // After recreation the restored flag is kept; only a fresh start recomputes it.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483650_track_types, R.array.Audio483650_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Here startRefreshAnimation may only record doProgress, because the menu may not
            // exist yet; onCreateOptionsMenu then starts the spin.
            if (Audio483650_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Tell Android we want to control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // displayRotation stays -1 if no display is returned.
            displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView uses -1 for "no position".
        if (position < 0) {
            return;
        }
        // playTrack moves the playlist's current index even when the service is not bound and
        // nothing starts.
        playTrack(position);
        audioEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483650");
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Based on the track and the configuration settings, we may
        // display the ringtone menu item, the various sound items, and
        // the share item.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Each entry's item id is the row position and its group id is the action, which
            // onContextItemSelected switches on.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry appears only when the row yields an item; the other entries
                // depend only on the switches.
                contextMenu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a voice radio, or no TelephonyManager at all, as
            // hasTelephony decides.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The local playlist is handed to the service first, so the index in the intent
                // refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Plays the playlist's current row, or row 0 when there is no playlist. Player
                // type 0 is the value every play and bind intent here uses.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);
                audioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483650");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service intents; the buttons and time only change
                // when the service's state broadcast arrives.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist owns the service, skipping goes through the service. Otherwise
            // only the local current index moves and the list is redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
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
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL switches to SEQUENTIAL, and the message is shown
            // through the reused toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
            switch (currentRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Item ids carry the row position set in onCreateContextMenu.
        int position = menuItem.getItemId();

        // Item id -1 carries no position, so the selection is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        AudioItem item;
        // Groups: 6 info, 1 to 3 system sounds, 4 share, 11 download and play, 12 download, 13
        // cancel download, 19 delete, 18 rewind, 14 and 15 play, 16 pause, 17 stop.
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup; with it null, only the error runnable
                        // would be posted.
                        pendingTrackItem = item;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // With settings write access the flow goes straight to the storage-permission
                    // step; otherwise the user is first sent to the system settings screen.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // errResId 0 means no error; exactly one of the toast and the share intent is
                    // produced.
                    int errResId = 0;
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceType));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errResId = R.string.error_no_playlist;
                    }
                    if (errResId != 0) {
                        Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    // Live streams and rows that are not downloadable are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.kind.isLiveStream()) {

                        // Two request codes from IdGenerator keep the load and play PendingIntents
                        // apart. PendingIntents that match in action, component and request code
                        // are merged, and with flags 0 the older extras are kept.
                        int id = IdGenerator.next();
                        Playlist p = playlist;
                        String title = item.title;
                        intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483650_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        // The load intent names the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Audio483650_PlaylistManager.createLoadIntent(this,
                                "Audio483650_playlist.json");
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play intent is wrapped so the cache service can fire it once the
                        // download finishes. It carries the row, the playlist id, the manager
                        // prefix and a PendingIntent that loads the saved playlist file.
                        PendingIntent pending = PendingIntent.getService(this, id, intent, 0);
                        if (pending != null) {
                            // With the cache service bound, the request goes straight to it.
                            // Otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(item.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            audioEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio483650");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.kind.isLiveStream()) {
                        // A plain download, without autoplay, through the bound service or by
                        // intent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false);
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

            case 13:
                // Cancelling needs the bound cache service; unlike download and delete, it has no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // The list is redrawn only when a stored position was reset or the player was
                    // rewound.
                    boolean notifyAdapter = false;

                    // If the position we're resetting is currently
                    // playing, rewind playback.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // The cache's stored position for the row is reset in both branches; only the
                    // current track is also rewound in the player.
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        notifyAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row the same way a tap does, including the analytics
            // event.
            case 14:
            case 15:
                playTrack(position);
                audioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483650");
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. Other rows are ignored.
                boolean doPause = audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (doPause) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                boolean doStop = audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (doStop) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its checks failed and nothing happened.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can restore it.
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again if a
        // configuration change follows.
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key is written only for a pending item, so onCreate reads null, the same as no
        // lookup.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastErrorPage);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // missing and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Only the scroll view's vertical offset is kept; horizontal scrolling is not
                // restored.
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The fields are saved even while dialog 2 is closed, so a dialog reopened after
        // recreation still has its text.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", doProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate puts this text straight back onto the title.
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Keep track of whether the instance was retained, or otherwise
        // just destroyed.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // onCreate relies on this layout holding R.id.recycler and the music_controls stub.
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
        return getString(R.string.Audio483650_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // result stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also reach the superclass.
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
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
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so that refreshList, run when PLAYLIST_EXPANDED
                // arrives, can scroll back to it.
                saveListPosition();
                expandPlaylist();
                audioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483650");
                result = true;
                break;
            case R.id.share:
                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder. A web url of the playing item is appended after a space. With
                // nothing playing, the playlist's current row is described instead.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Example: now-playing text "Song" gives listening_to with "Song"; if the
                    // playing item is a web url, a space and its uri follow.
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, s);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means the playlist has no current row; describeTrack is then skipped and
                    // the app-name fallback below is used.
                    if (index != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                // The last fallback names the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceType));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                // Stop is sent even when another playlist owns the service.
                boolean doStop = audioService != null;
                if (doStop) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries are recomputed each time the menu is about to show, from the same
        // mode sources the icons use.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode not listed, checks repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // If we are returning to this activity, reload the playlist.
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded. EXPANDED starts a new expansion, SAVED reloads
        // the file if it is under a day old, and other statuses do nothing.
        if (playlistExpandable) {
            // Ad state is reset on every return, before the playlist is reloaded.
            AdManager.reset();
            PlaylistStatus status = Audio483650_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed on each start, while the bind and play intents still send player
        // type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still pending. Both flags are
        // reset in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // hands over the playlist.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process arrive. Each one is registered once per start and is unregistered and
        // nulled in onStop.
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver checks, and its leading
            // ownership test drops them all while another playlist owns the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs with any service reference kept from before the stop; onServiceConnected refreshes
        // again once bound.
        refreshPlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio483650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next row and skips the redraw in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            // serviceBound is cleared here because unbindService does not call
            // onServiceDisconnected.
            serviceBound = false;
            bindRequested = false;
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

        // These views are cleared so the next setTrackTitle and refreshPlayerUi look them up
        // again.
        titleView = null;
        seekBar = null;

        // Stopping also clears doProgress, so the spin is not restarted when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // An info fetch still running is cancelled, and its pending item is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Clearing the item here does not change a bundle that onSaveInstanceState has already
        // written.
        pendingTrackItem = null;

        // This is the only place audioService is cleared; onStop unbinds but keeps the reference.
        audioService = null;

        // blinker is always set by the constructor, so it has no null check here.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Receiver to receive state change and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not the owner of the player in the service, ignore state broadcasts.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if it is not an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // A Stopped broadcast can arrive before refreshPlayerUi has found the seek
                        // bar, so it is looked up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button while position and
                        // time are reset, because playback has not begun yet.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi reads duration and position from the service and posts
                        // progressTicker while playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the position on screen and blinks the current time until
                        // another state stops the blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Notify the recycler view that the play/pause state has changed
                // so it will get new drawables.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null until refreshPlayerUi or a Stopped broadcast has looked it up,
                // and position updates before then are dropped. Progress is in milliseconds,
                // matching the max taken from getDuration.
                if (seekBar != null) {
                    // The progress is in milliseconds, and TimeFormatter builds the text for the
                    // current-time label from it.
                    int milliSeconds = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliSeconds);
                    String sTime = TimeFormatter.format(milliSeconds);
                    setCurrentTime(sTime);
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Real text is blanked while the player
                // is stopped and a title other than no_track is on screen.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }
                // setTrackTitle also updates statusText, which the Stopped handling and
                // refreshPlayerUi compare with no_track.
                setTrackTitle(s);

            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // An error message replaces the title. Since statusText then differs from
                // no_track, refreshPlayerUi leaves the message in place while the title view stays
                // cached.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced, so it compares the service with the
                // playlist this activity showed until now. Because && binds tighter than ||, the
                // test reads "no service, or a service playlist that is not ours", and either case
                // keeps the service's playlist.
                boolean setAudioServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setAudioServicePlaylist = false;
                }
                // The modes are read before the swap so the current shuffle and repeat choices are
                // written onto the loaded playlist.
                Playlist.RepeatMode rm = currentRepeatMode();
                Playlist.ShuffleMode sm = currentShuffleMode();
                // getCurrentPlaylist reads the manager's static current playlist, the same slot
                // that savePlaylist and expandPlaylist fill before their requests.
                Playlist loaded = Audio483650_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // playlist already points at the new object here, so the content check inside
                    // inlineExpandedPlaylist compares the service's playlist with the new one.
                    inlineExpandedPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The playlist is saved again right away, with the carried-over modes.
                    savePlaylist();

                    // setAudioServicePlaylist can only be true with a service present, so
                    // audioService is not null here.
                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The player UI is refreshed against the new playlist, which
                    // isPlayingThisPlaylist now tests for ownership.
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was not usable, so the playlist is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();

            } else if ("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for PLAYLIST_LOADED: the service is only given the expanded
                // playlist if it has none or already plays ours.
                boolean setAudioServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setAudioServicePlaylist = false;
                }

                Playlist.RepeatMode rm = currentRepeatMode();
                Playlist.ShuffleMode sm = currentShuffleMode();
                Playlist expanded = Audio483650_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    inlineExpandedPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The refresh spinner stops even when the manager handed back no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sLastStatus = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored. Only ERROR_EXPANDING stops the spinner, and
                // other statuses leave it running.
                if (sLastStatus != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not an exact
                    // PlaylistStatus name.
                    PlaylistStatus lastStatus = PlaylistStatus.valueOf(sLastStatus);
                    switch (lastStatus) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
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
        // A spin requested before the menu existed (doProgress) starts now that the item can be
        // found.
        if (needRefreshAction) {
            // startRefreshAnimation and stopRefreshAnimation act on refreshMenuItem; while it is
            // null they only record doProgress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (doProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // This is a managed dialog: it is created once and reused by showDialog. trackInfoView
            // is inflated once and refilled in onPrepareDialog on every show. Clicking or
            // cancelling clears showingTrackInfo so a recreated activity does not reopen it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_LOADING:
                // The lookup starts in onPrepareDialog, not here, so every showDialog(3) starts
                // one, even when the dialog is reused.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If no task is running, cancelling leaves the dialog registered, and the
                        // next showDialog(3) reuses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int newSwatchColor, int colorAccent) {
        // -1 means no swatch; the colors are still re-applied with the given accent.
        if (newSwatchColor != -1) {
            swatchColor = newSwatchColor;
            // The inflated controls root is found by the music_controls id and cast to
            // LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    /**
     * Tints the player controls. Play, pause, prev, next, title and times use activeColor; shuffle
     * and repeat use accentColor. -1 is also the ARGB int of opaque white, so that color cannot be
     * passed in explicitly.
     */
    private void applyThemeColors(int newActiveColor) {

        // A value of -1 means the active color is taken from the toolbar theme.
        if (newActiveColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme cannot be resolved, activeColor keeps its earlier value.
            if (toolbarTheme != 0) {
                newActiveColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                this.activeColor = newActiveColor;
            }
        } else {
            this.activeColor = newActiveColor;
        }

        // accentColor falls back to activeColor, and that value stays when the toolbar theme
        // cannot be resolved.
        this.accentColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // activeColor is passed as the fallback for the secondary color.
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme),
                    this.activeColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(this.activeColor);
        }

        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(this.activeColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (TextView) findViewById(R.id.time_total);
        if (v != null) {
            v.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * First step of setting a system sound. On API 23 and later this needs WRITE_SETTINGS, which
     * can only be granted on a system settings screen. The request and the row are kept in the
     * pending fields across that screen, and request code 50 brings the answer back to
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The pending fields are set before the dialog because onActivityResult reads them when
        // the settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // We have to go to a settings screen to grant this permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Any answer other than the positive button drops the pending request, so
                        // a later result cannot act on it.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Second step: WRITE_EXTERNAL_STORAGE. requestCode is the context-menu group (1 ringtone, 2
     * notification, 3 alarm). It is reused as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // If the permission is already granted, the sound is set at once and the pending fields
        // are cleared, since no permission callback will follow.
        if (ContextCompat.checkSelfPermission(Audio483650.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // choose never to ask again. In that case the explanation comes first; otherwise the
            // system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String m = getString(R.string.file_save_permission_request);
                showConfirmDialog(m, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is the value held in pendingRequestCode
                                // when the positive button is pressed.
                                ActivityCompat.requestPermissions(Audio483650.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Declining the rationale dialog drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The system prompt answers in onRequestPermissionsResult with this same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: group 2 with row 5 sets row 5 as the notification sound right away.
            switch (requestCode) {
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
        }
    }

    private void showConfirmDialog(final String m, final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // back or an outside tap goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio483650.this);
        AlertDialog.Builder message = builder.setMessage(m);
        message.setPositiveButton(android.R.string.ok, onClickListener);
        message.setNegativeButton(android.R.string.cancel, onClickListener);
        AlertDialog.Builder listener = message.setOnCancelListener(onCancelListener);
        listener.create().show();
    }

    private SharedPreferences getPrefs() {
        // A named private file, separate from the getPreferences file that holds the list
        // position; it stores the shuffle and repeat mode names.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order of sources is the stored preference, then our playlist, then the service, then
     * SEQUENTIAL. savedShuffleMode falls back to SEQUENTIAL whenever preferences exist, so the
     * later sources are used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {

        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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
     * Same order as currentShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {

        Playlist.RepeatMode repeatMode = savedRepeatMode();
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

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode saved = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            // A missing key gives the SEQUENTIAL name as the default.
            String savedValue = prefs.getString(PLAYLIST_MODE_KEY, defValue);
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            saved = Playlist.ShuffleMode.valueOf(savedValue);
        }
        return saved;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode saved = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String savedValue = prefs.getString(REPEAT_MODE_KEY, defValue);
            // A stored name that matches no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            saved = Playlist.RepeatMode.valueOf(savedValue);
        }
        return saved;
    }

    /**
     * Creates or updates the adapter, restores the scroll position, then may start the auto-play
     * track. Does nothing until onCreate has found the RecyclerView.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // If we have no adapter, create adapter using new playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as click and context-menu listener;
            // later calls only swap its playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio483650);
            recyclerView.setAdapter(adapter);

            // Otherwise get the existing adapter, and tell it to update the
            // RecyclerView to reflect changes to the playlist.
        } else {

            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playingSame =
                        playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts: it starts only if the service is stopped, or paused
                // on a different playlist. && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    // Example: if the service is paused on this same playlist, playingSame is true
                    // and nothing starts; if it is paused on another playlist, or stopped, the row
                    // starts.
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback did not start, so the track is tried only once.
                autoPlayTrack = -1;
            } else {
                if (!reloadPending) {
                    // With no auto-play track and no reload pending, reloadPending is left
                    // untouched and the method ends here.
                    return;
                }
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The current index is set even when nothing can be played. The row is then taken from the
     * adapter at the same index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The row is read from the adapter, so nothing plays until refreshList has installed one.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? a.getItem(index) : null;
        if (item != null && audioService != null) {

            // The service receives the whole playlist on every play, and the index extra picks the
            // row.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);

            // Liberate current title view, since we'll be getting a new one
            // for the playing track.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // When not yet bound, the play intent doubles as the bind intent, and
                // refreshPlayerUi then runs from onServiceConnected.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file. maxAge is in milliseconds (0 or 86400000
     * here). The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.action.LOAD", null,
                this, Audio483650_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483650_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, source, modes and owner
     * before sending EXPAND. The result returns as PLAYLIST_EXPANDED, and the file is saved after
     * expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483650_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio483650/playlist_101";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio483650_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483650_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483650_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483650_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483650_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483650_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The file name matches the one loadPlaylist and expandPlaylist use, so the next load
        // reads what is saved here.
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483650.PlaylistManager.action.SAVE", null,
                this, Audio483650_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483650_playlist.json");

        // The manager's current playlist must be set before the SAVE request starts.
        Audio483650_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code is not consulted; whether writing is now allowed is read from
            // canWriteSettings. The flow continues to the storage step only if both pending fields
            // are still set.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime gate on system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and a phone radio for ringtones. SetRingtoneService does the work and broadcasts its outcome
     * to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                // An out-of-range position leaves ai null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                }
                if (ai != null) {
                    if (ai.kind.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a voice radio; notification and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share line "title (artist, album, year)", followed by the uri for web items,
     * wrapped in the listening_to string. Empty parts are left out with their commas. Title "T"
     * with only album "B" gives "T (B)"; all three parts give "T (A, B, Y)". With no title the uri
     * alone is used. With no item, listening_to gets an empty argument.
     */
    private String describeTrack(AudioItem item) {

        String artist, record, year, text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                record = item.album;
                year = item.year;
                // && binds tighter than ||, so this holds when any one of the three parts is
                // non-empty.
                boolean haveMetadata = artist != null && artist.length() > 0
                        || record != null && record.length() > 0
                        || year != null && year.length() > 0;
                if (haveMetadata) {
                    title = title + " (";
                    if (artist != null && artist.length() > 0) {
                        title = title + artist;
                        if (record != null && record.length() > 0) {
                            title = title + ", " + record;
                        }
                        if (year != null && year.length() > 0) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (record != null && record.length() > 0) {
                            title = title + record;
                            if (year != null && year.length() > 0) {
                                title = title + ", " + year;
                            }
                        } else if (year != null && year.length() > 0) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                text = title;
                // Example: title T, artist A and web uri U give "T (A) U" inside listening_to.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId = -1;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // Only the read-write mounted state counts; read-only media does not equal MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request codes 1, 2 and 3 match those passed to requestPermissions. The row comes from
     * pendingItemIndex, set when the request started. An interrupted request delivers an empty
     * grantResults array and, like a denial, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex still holds the row from when the request started, since it
                    // is cleared only after this switch.
                    setRingtoneOrSound(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        // Regardless of the outcome, the pending request has been handled.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void startRefreshAnimation() {
        // If the menu item isn't there yet, start once the menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // doProgress is cleared once the spin has really started, so onCreateOptionsMenu does
            // not start it again.
            doProgress = false;
        } else {
            doProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        doProgress = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Without a seek bar in the
     * layout nothing is updated. The controls are enabled only while this playlist owns the
     * service.
     */
    private void refreshPlayerUi() {

        // The seek bar is looked up again on every call, restoring the reference that onStop
        // cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no title view yet, or it shows nothing
                // or the no_track text. Any other text, such as an error message, stays.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Position and duration come from the service in milliseconds and are shown
                // through TimeFormatter.
                int seekPosition = audioService.getCurrentPosition();
                String timef;
                // -1 from the service means no position or duration, and is shown as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timef = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timef = "0:00";
                }
                setCurrentTime(timef);
                seekPosition = audioService.getDuration();
                if (seekPosition != -1) {
                    timef = TimeFormatter.format(seekPosition);
                } else {
                    timef = "0:00";
                }
                setTotalTime(timef);
                // Starts the one-second progress ticker; it reposts itself only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Each refresh installs a new listener, replacing the one from the previous call.
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only set the audioService seek position if the
                    // user is dragging the seek bar and we are the owner
                    // of the audio service stream.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timef = TimeFormatter.format(progress);
                        setCurrentTime(timef);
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
        } else {
            // Without ownership the controls are reset, and the list is redrawn so the rows
            // reflect the change.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forces the time label visible after stopping, so a blink never leaves it hidden. Does
     * nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and this playlist
     * owns the service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean thisPlaylistIsPlaying = playing &&
                isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, updates the icon and stores the mode.
     * The stored mode takes precedence in currentShuffleMode. commit() writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only SHUFFLE reshuffles; switching to SEQUENTIAL just writes the mode.
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service copy is reshuffled only when hasSameOrder reports that its order differs
            // from ours, or when we have no playlist.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode
     * instead of a field write.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        // Write the new repeat mode to the preferences file.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of creating new toasts.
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

    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton indicator_shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            int color;
            switch (newMode) {
                // SEQUENTIAL is the off state, shown as the plain shuffle icon tinted with
                // accentColor.
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                // SHUFFLE keeps the current drawable and only changes the tint.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator_shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView indicator_repeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            int color;
            switch (newMode) {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                // ONE_TRACK has its own repeat-one drawable; OFF and ALL_TRACKS share the plain
                // repeat drawable and differ by tint.
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator_repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTime(String text) {
        // The first lookup is cached. The blink tick and stopBlinking use the same reference and
        // do nothing until it is set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText mirrors the title; other checks compare it with no_track, and it is kept across
     * recreation.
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
     * This ownership test gates broadcasts, seeking and the controls: the service must hold a
     * playlist that isSameAs ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs every 1000 ms while the service reports playing and stops on its own otherwise. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress;
                    String timef;
                    progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timef = TimeFormatter.format(progress);
                        setCurrentTime(timef);
                    } else {
                        // -1 also goes to the seek bar, and ProgressBar.setProgress clamps it to
                        // the bar's minimum of 0.
                        seekBar.setProgress(progress);
                        timef = "0:00";
                        setCurrentTime(timef);
                    }
                    if (audioService.isPlaying()) {
                        // Each run reposts itself only while the service reports playing, so
                        // pausing or stopping ends the chain.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Hands a newly loaded or expanded playlist to the audio service, keeping
    // the service's current track selected when it plays the same playlist.
    private void inlineExpandedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkPlaylists();
                // When the service already holds a playlist whose content equals ours, the track
                // lookup below is skipped. Only the playback state is copied before the hand-over.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    // A service playlist that neither equals ours in content nor isSameAs the new
                    // one is left alone, and the service is not touched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused only while it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by its uri alone.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but its row 4 no longer equals the
                    // playing item. That item is then searched for in the new list, say found at
                    // 6, and row 6 becomes current.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When both searches fail, index is -1 and isValidIndex rejects it, so the new
                    // playlist keeps its current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state; saveListPosition later
                // stores this state by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist at all. The new one then
            // becomes the service's playlist, with startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * "Audio" lower-cased plus the suffix gives "audio_event".
     */
    private static String audioEventName() {
        return "Audio".toLowerCase()
                + "_event";
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // The default of 0 scrolls to the top when nothing has been saved.
        int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

        if (layoutManager != null) {
            // scrollToPosition brings the saved row into view without animation.
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row in the activity's own preferences (getPreferences), a
     * different file from the shared modes file of getPrefs. -1, meaning no fully visible row, is
     * stored as 0. Player state and current track are saved only when there is a playlist.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the url is set and is not the one whose info fetch last failed.
     */
    private boolean notPending(String url) {
        return url != null && !url.equals(lastErrorPage);
    }

    /**
     * False without a cache service or with an empty file name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no voice radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // line and text only when its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            // The fields are read at prepare time, so whatever the listeners wrote just before
            // showDialog(2) is what appears.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // For each section, v is the heading, vl the divider line and tv the text.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View vl = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                vl = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                vl = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                vl = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                vl = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so the saved offset is applied after the dialog
                            // has laid out its text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // The fetch is chosen by kind: live streams first, then assets, and everything else is
            // treated as remote.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // live stream
                if (item.kind.isLiveStream()) {
                    // fetch info unless this url failed before
                    if (notPending(item.uri)) {
                        // pendingTrackItem stays set during the fetch, so a recreation meanwhile
                        // saves the item.
                        pendingTrackItem = item;
                        // A failed fetch records the url, so later requests for it skip the fetch
                        // and show empty info.
                        DownloadTask.DownloadListener2 tn = new Audio483650$TrackInfoDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(tn);
                        // infoTask holds the task so that cancelling dialog 3, or onDestroy, can
                        // cancel it.
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // This url failed before, so the dialog opens with empty stream info and
                    // nothing is fetched.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoListener tn = new Audio483650$TrackInfoLoadedListener(this, item);
                // for asset
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tn);
                    infoTask = task;
                    try {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is relative to the playlist folder. Folder "f" and file
                        // "a.mp3" give "f/a.mp3"; a null or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        // openFd throws when the asset is missing or stored compressed, and the
                        // catch then posts the fallback.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // The fallback is posted, not run, so dialog 3 is removed only after
                            // this prepare call returns.
                            handler.post(new Audio483650$TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // for remote files
                RemoteInfoTask task = new RemoteInfoTask(tn);
                infoTask = task;
                // Remote files report through the same TrackInfoLoadedListener as assets.
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the spinner is removed on a later
            // message rather than during prepare, and a toast says so.
            if (handler != null) {
                handler.post(new Audio483650$TrackInfoErrorRunnable(this));
            }
        }
    }

    // The steps the track-info classes (Audio483650$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows a stream's info for the item it was asked about. */
    void onTrackInfoReady(AudioItem item, DownloadResult result) {
        // The result is cast to TrackInfo2, so any other DownloadResult type throws
        // ClassCastException here.
        showTrackInfo(item, (TrackInfo2) result);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void resetTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoFields() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Only stream info is filled. Artist, album and year are always cleared, so their sections
     * stay hidden. TrackInfo2.empty() is compared by reference.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // With a song title, the heading becomes the item title, a blank line, then the song.
            // Item "Show" with song "Tune" gives "Show", "", "Tune" on separate lines, using the
            // platform line separator.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // Example: status 1 with 5 current, 3 unique, 9 peak and 100 max listeners and bitrate
            // 128 gives the online line, then lines built from 5 and 3, from 9, from 100 and from
            // 128; status 0 gives the offline line instead.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The in-flight task and item are cleared at once. The dialog switch is posted to handler,
     * which was created with the activity, so the dialog work runs on the activity's thread
     * whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dialog 3 goes first and the fields are filled before showDialog, so
                    // onPrepareDialog for dialog 2 reads this item's values.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    fillTrackInfo(item, info);
                    // Each new item opens with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    notPending(item.uri);
                }
            });
        }
    }

    /**
     * This task runs in the background and reconciles each playlist row's cache record with
     * storage, network and the player. It returns whether anything changed so the list can be
     * redrawn. The activity field must be assigned before execute(), because every step reads
     * through it. onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483650 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage and network are sampled once per pass; a change during the loop is only
                // seen by the next pass.
                boolean storageAvailable = CacheEnvironment.isStorageAvailable();
                boolean networkAvailable = CacheEnvironment.isNetworkAvailable();
                if (activity.audioService != null) {
                    // Only this playlist's playing item counts as active. When another playlist
                    // owns the service, activeFound is false and activeItem is AudioItem.empty(),
                    // so no row here is treated as playing.
                    boolean activeFound = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = activeFound ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so cancel(true) from onStop ends the
                    // loop at the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // matches is computed for every row, but it decides the playing marks
                            // below only when activeFound is true.
                            boolean matched = item.matches(activeItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag survives only while storage is available and
                                // the cached file still exists.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A row in state DOWNLOADED without the downloaded flag gets
                                    // the flag when its file is present and otherwise drops back
                                    // to NONE; both count as a change.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only with network, and never for live
                                // streams or rows that are not downloadable.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!activeFound || !matched)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // active item is set to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active row is marked from the service's live state. A service
                            // that is neither playing nor paused leaves the row's mark as set
                            // above.
                            if (activeFound && matched) {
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
                    }
                } else {
                    // Without the audio service only the downloaded/file reconciliation runs;
                    // playback marks are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded row whose file is still there is skipped
                                        // without counting a change.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    // A row that is neither flagged downloaded nor in state
                                    // DOWNLOADED is left as it is.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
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
            // doInBackground returns a boxed boolean, so this cast holds. A cancelled task leaves
            // the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

}
