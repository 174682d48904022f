/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat, a seek bar and per-track
 * context actions. onCreate either builds the playlist straight from resource arrays or asks
 * Audio483702_PlaylistManager to load or expand it, and the manager's broadcasts then swap the new
 * playlist in. onStart binds the audio service and registers local broadcast receivers, and onStop
 * undoes both. The activity keeps its own playlist and treats the UI as live only while the
 * service holds a playlist that isSameAs it. Shuffle and repeat modes are stored in shared
 * preferences and take precedence over playlist values. Ringtone actions pass through
 * write-settings and storage permission steps, and track info is fetched behind a progress dialog
 * (id 3) before the info dialog (id 2) is shown.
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

/**
 * Implements the adapters' click, context-menu and ad callbacks itself, so the adapter is built
 * with this activity passed as each of its listeners.
 */
public class Audio483702 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps the
     * last service reference across stop and start.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection arrives, while serviceBinding is raised as
     * soon as bindService is issued so onStart never binds twice; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service reference and flag, filled by cacheConnection; each caller checks for null and
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Feature switches read by the context menu code; a false value hides the matching menu entry
     * and also makes onContextItemSelected ignore that group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean firstLaunch = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to AppInfo.getTitle to build the fallback share text when no track text is available.
     */
    int currentIndex = -1;

    /**
     * Remembers the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the settings screen and permission dialogs; -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by each blink tick, so it holds the visibility the next tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Both colours start at the same value and are replaced by applyThemeColors, which onCreate
     * calls before any indicator is drawn.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Information about stream/source
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog for dialog 2; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is in progress; it is saved as a parcelable so onCreate
     * can tell that a lookup was running.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewTrack; a match makes the info dialog skip the stream
     * lookup, and volatile lets a write from another thread be seen here.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next service connection or refreshList starts track 0; onCreate always resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource playlist must be expanded by the manager; it decides whether the
     * playlist is loaded, saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a configuration change retains the instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh progress request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTitleText, kept even when the title view is missing so it can be saved
     * and compared against the "no track" string.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is cleared once it
     * has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast so rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;

    /**
     * The activity's own playlist, which may be the very object the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    // Display rotation at creation time.
    private int displayRotation = -1;

    /**
     * Views looked up lazily and cached; titleView and seekBar are nulled in onStop so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives the AudioService binding requested in onStart and playTrack, then reconciles the
     * activity's playlist with the service's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back a ServiceBinder, and the service itself is reached through
            // its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshed first so the seek bar, times and buttons reflect the service before
            // blinking or autoplay start.
            updatePlaybackUi();

            // A service paused on this activity's playlist makes the current time blink, matching
            // the Paused broadcast handling.
            if (audioService != null && isCurrentItemPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Reconciles the two playlists: an empty service gets this one, a service already
            // holding this playlist supplies its own copy, and a service holding a different
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A null or zero-size service playlist counts as nothing to keep, so the
                // activity's list is installed without auto-resume.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // The service already holds this playlist; use its copy and refresh the UI.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter gets the service's copy so current-track highlighting follows
                    // the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An explicit autoplay track wins over a pending generic autoplay; with an
                // "AutoPlayTrack" extra of 2, playTrack(2) runs and both autoplay markers are
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn because the fallbacks in getShuffleMode and getRepeatMode may read the
            // now-bound service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so calls on it after a
            // disconnect still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Binding handler for the cache service; on connect it picks the shared cache file and merges
     * this screen's cache data into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's file is loaded and merged.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483702_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache request is dropped along with the connection.
            cacheRequest = null;
        }
    };

    /**
     * Each tick toggles the current-time view; starting from blinkVisible false, the first tick
     * hides the view and the next one shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Self-rescheduling progress tick: it updates the seek bar and time once a second and stops
     * rescheduling as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null seekBar, as after onStop, ends the chain without rescheduling.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted through the seek bar, so the tick runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether a parent activity can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls and list, restores saved state, then chooses how the playlist is
     * obtained: manager load, direct build, or waiting on a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483702_activity_title);

        Intent intent;

        // Get hold of the music controls view stub if it exists.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Set the layout resource so the music controls are inflated.
            viewStub.setLayoutResource(R.layout.music_controls);

            // The inflated layout keeps the id from its own root element
            // instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // inflate() swaps the stub for the music controls layout, whose root keeps the
            // R.id.music_controls id that onToolbarSwatchReady looks up.
            if (viewStub.inflate() == null) {
                // Nothing was inflated, so hide the viewStub.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Any control missing from the layout is skipped, so the layout may omit buttons.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the next call uses the view without a
        // null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on adapter contents, which lets RecyclerView skip
        // relayout on item changes.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // True when the saved state shows the info dialog open or a lookup running; it forces a
        // zero max age for the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The bundle keys here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            // Restores the title text shown before recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        // The launching intent is read only on first creation, so recreation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The returned flag is not stored.
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the playlist is either loaded from its saved file (expandable
        // case) or built here from resources and shown at once.
        if (!Audio483702_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483702_track_types, R.array.Audio483702_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 is 86,400,000 ms, well within int range, and is passed as
                // the load's maximum file age.
                long expiryTime = 1000 * 60 * 60 * 24; // 24 hours in milliseconds
                if (showingTrackInfo || trackInfoPending) {
                    // Don't let the loaded playlist expire while track information is shown or being fetched.
                    expiryTime = 0;
                }

                startPlaylistLoad(expiryTime);
            } else {
                // Fixed id; queuePlaylistExpand uses the same id, which lets isSameAs match both
                // kinds of playlist.
                String playlistId = "Audio483702/playlist_119";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = playlistId;
                builder = builder.fromResources(this,
                        R.array.Audio483702_track_files,
                        R.array.Audio483702_track_titles,
                        R.array.Audio483702_track_descriptions,
                        R.array.Audio483702_track_types);
                // Modes come from getShuffleMode and getRepeatMode, so stored preferences override
                // the resource defaults.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
            // deliver the playlist; on recreation playlistExpandable and needRefreshAction were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                // It's the first creation of the activity.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483702_track_types, R.array.Audio483702_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, deferred through
            // progressPending if the menu is not built yet.
            if (Audio483702_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 tells applyThemeColors to derive colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh actions, and starts deferred
     * refresh progress once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Set the behavior for the share action.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action if sharing is disabled.
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cached only when the action stays, so startRefreshProgress falls back
        // to progressPending otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens and checks the radio items that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off" so an unmatched mode still checks an item.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu actions; shuffle items report false and unhandled repeat items go
     * to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Only a toast is shown; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stop goes to the service as a started-service intent with its own stop
                    // action, not as a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                handled = true;
            {
                Intent intent;

                String messageText = "";

                // Share text priority: the service's now-playing text plus any web link of its
                // current item, then the activity playlist's current item, then the app title
                // fallback.
                if (audioService != null && audioService.isPrepared()) {
                    // Add a message about the current track if it is playing.
                    String trackTitle = audioService.getNowPlayingText();
                    // An empty title or the "no track" placeholder is left out; with a title
                    // "Song" the text becomes the listening_to string filled with "Song".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        // Add the track's link.
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        // For a web link the URI is appended after a space, or used alone when no
                        // title text was made.
                        messageText = messageText + audioItem.uri;
                    }
                } else if (playlist != null) {
                    int selectedItem = playlist.getCurrentIndex();
                    if (selectedItem != -1) {
                        AudioItem selectedAudioItem = playlist.getCurrentItem();
                        messageText = buildNowPlayingText(selectedAudioItem);
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getTitle(this, currentIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
            }
            break;

            case R.id.refresh:
                handled = true;
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                queuePlaylistExpand();
                // These two calls return strings that are not used; only Analytics.trackEvent
                // records the refresh.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio483702");
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise handled stays false and
                // the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Anything not marked handled, including both shuffle items, is also passed to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the audio service once, registers three local receivers, and refreshes the playback
     * UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            // The player type extra is sent as 0 rather than the playerType field read above.
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            // The default category is added, while intents sent through LocalBroadcastManager are
            // matched against these filters.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Since audioService survives onStop, this can show the previous service's state before
        // the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position survives any path out of the screen, including
        // configuration changes.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, a restart re-runs the step the manager last finished: re-expand
     * after an expansion, or reload after a save; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio483702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                queuePlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // The same 86,400,000 ms maximum age as in onCreate.
                long expiryTime = 1000 * 60 * 60 * 24; // 24 hours in milliseconds
                startPlaylistLoad(expiryTime);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag survives until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, refresh and title state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is stored only while a lookup is in progress, so its presence alone
        // marks a pending lookup.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is open;
        // otherwise the last stored value is not written.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist, cancels background work, unbinds the service and unregisters
     * the receivers registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio483702_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Nulled so later lookups find the views again after the activity restarts.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred flag.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so it cannot report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        // Stopped before super.onDestroy so no blink tick touches the views afterwards.
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Routes the control buttons: play and pause go to the service, prev and next move either the
     * service or the local selection, and the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;

            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure the UI's playlist is the same as the audio service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the activity's playlist picks the track, or 0 when
                    // there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483702");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist it changes tracks; otherwise only the
                // local selection moves and the list is redrawn.
                if (isCurrentItemPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentItemPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the track index as their item id and the action as their group id;
     * handled groups return true even when their checks leave nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int contextMenuGroupId = item.getGroupId();
            switch (contextMenuGroupId) {
                case 1:
                    // Ringtone groups 1 to 3 first need write-settings access; without it the
                    // settings screen is offered and the request resumes in onActivityResult with
                    // code 50.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    // Shares the chosen track's text, with the app title fallback when the text is
                    // empty.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String messageText = buildNowPlayingText(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppInfo.getTitle(this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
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

                case 6:
                    // Show information about the selected track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is recorded before showDialog(3), because onPrepareDialog
                            // reads it to pick the lookup.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the item and play it afterwards.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only remote items that are not live streams can be downloaded.
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // IdGenerator supplies distinct request codes so the two
                                // PendingIntents made here are not matched to each other or to
                                // earlier ones.
                                int restoreRequestCode = IdGenerator.next();
                                Playlist playlistRef = playlist;
                                String audioItemTitle = audioItem.title;
                                // The play intent is wrapped for later use: the cache service
                                // fires it after the download, with the playlist id, manager
                                // prefix and title the service needs to find the track again.
                                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                                String playlistId = null;
                                if (playlistRef != null) {
                                    playlistId = playlistRef.id;
                                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlistId);
                                }
                                String playlistManagerPrefix = Audio483702_PlaylistManager.getPackagePrefix();
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", audioItemTitle);
                                }
                                // A load intent for the saved playlist file goes along as a
                                // PendingIntent, so the playlist can be reloaded before playback.
                                intent = Audio483702_PlaylistManager.createLoadIntent(this, "Audio483702_playlist.json");
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, restoreRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the same URI and autoplay intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadAndPlay(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio483702");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // Plain download with autoplay off, by direct call or by intent,
                                // as in group 11.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Delete the cached file.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    // Play the item.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483702");
                    break;

                case 16:
                    // Pause the item.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop the item.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Cancel the item.
                    if (audioService != null && playlist != null) {
                        boolean cacheStop = false;
                        // For the current track, playback is rewound to 0 and its caching
                        // cancelled; for any other track only caching is cancelled, and only with
                        // a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.cancel(playlist.getItemUri(trackIndex), 0);
                            }
                            cacheStop = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.cancel(playlist.getItemUri(trackIndex), 0);
                            cacheStop = true;
                        }
                        // The list is redrawn only when something was cancelled.
                        if (cacheStop) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove the item from the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Without a bound cache service the removal is sent as a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.removeFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // An item id of -1 carries no track, so the base class handles it.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483702");
    }

    /**
     * Builds the per-track menu using the group ids that onContextItemSelected dispatches on, with
     * the track index as each item id.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        AudioItem audioItem;

        if (playlist != null) {
            // Nothing is added for an index outside the playlist, leaving the menu empty.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    // Only offer setting the ringtone on devices with phone capability.
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483702_activity_title);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background, while the title
     * color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Handle the result of the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // With access granted, the stored type and track go on to the storage permission step;
            // otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent, so the
     * service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.action.SAVE", null, this, Audio483702_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483702_playlist.json");
        Audio483702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows refresh progress by expanding the action view of the refresh item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Start the progress once the refresh action exists.
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a deferred start does not fire
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }


    /**
     * Needs WRITE_EXTERNAL_STORAGE before a sound can be set; the type (1, 2 or 3) also serves as
     * the permission request code, which onRequestPermissionsResult maps back.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemId = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has previously declined this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the request previously.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system permission request dialog.
                                ActivityCompat.requestPermissions(Audio483702.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Clear the pending request code and pending item
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request code and pending item
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(message, buttonClickListener, cancelListener);
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            int ringtoneType;
            // We already have permission
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
            }

            // Clear the pending request code and pending item
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Callback received when a permission request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Set the sound.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Set the sound.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Set the sound.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request code and pending item
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package;
     * the result comes back to onActivityResult as code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this application.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Clear the pending request code and pending item
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the pending request code and pending item
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(message, buttonClickListener, cancelListener);
    }

    /**
     * OK and Cancel share one click listener, so Cancel reaches its default branch and clears the
     * pending request; back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Applies a shuffle mode to both the activity playlist and the service playlist, redraws the
     * indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the one just
            // produced here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.isSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and written synchronously with commit, so getShuffleMode
                // sees it right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current icon with the accent color; every other mode resets the icon and
     * uses the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stored preferences decide first; since loadShuffleModePref supplies SEQUENTIAL when the key
     * is missing, the playlist and service fallbacks run only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
     * Works out accentColor and tintColor, then colours the playback controls with the accent and
     * the shuffle and repeat indicators with the tint.
     */
    private void applyThemeColors(int color) {
        // -1 derives the accent from the toolbar theme's active color; if the theme attribute is
        // missing, the previous accent is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The tint equals the accent unless the toolbar theme supplies an inactive variant of it.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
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

    /**
     * ALL_TRACKS and ONE_TRACK use the accent color with the repeat and repeat-one icons; OFF and
     * any other value use the plain repeat icon with the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, the activity playlist and preferences, in the same way as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode: preferences, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
     * A missing key yields OFF; a stored value must match a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void setTitleText(String s) {
        // Recorded before the view lookup, so the text is saved even when the title view is
        // absent.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Null or empty text shows nothing; the shared Toast gets the new text and is shown again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Starts an expansion by the manager: an empty playlist carrying only id, source, modes and
     * class name is put in its static slot, and the resource ids, file name and save-after flag go
     * in the intent.
     */
    private void queuePlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483702_PlaylistManager.class);
        String playlistId = "Audio483702/playlist_119";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio483702_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483702_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483702_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483702_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483702_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483702_playlist.json");
        // With this flag the manager saves the expanded playlist itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The result arrives as PLAYLIST_EXPANDED or ERROR, and either one stops the progress.
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, which answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; onCreate passes 0 here while track info is shown or pending.
     */
    private void startPlaylistLoad(long expiryTime) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.action.LOAD", null, this, Audio483702_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483702_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);

        startService(intent);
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
    protected void setContentView() {
        // The layout has to provide the ids onCreate looks up, including R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:  // Track Info.
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Close the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a task exists; removeDialog makes the
                        // next showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            // Stop fetching the track information.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    /**
     * Runs on every showDialog: for 2 it fills the info view from the fields, and for 3 it starts
     * the lookup that suits the recorded item.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "no title" string.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View heading;
                View line;
                TextView valueText;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when it has a value and hides all three otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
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
        } else {
            if (id == 3) {
                // The item is copied to a final local so the listeners built below keep it even
                // after the field is cleared.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    TrackInfoListener completedListener = new Audio483702$TrackInfoLoadedListener(this, audioItem);

                    // Live streams use StreamInfoTask, except when the URI matches lastBadHtml, in
                    // which case the track is shown with an empty TrackInfo2.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewTrack(audioItem.uri)) {
                            // Get shoutcast data for the URI and wait for the reply.
                            gettingTrackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio483702$TrackInfoDownloadListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            // This stream already gave bad data; show the track without it.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;

                        // Assets are opened relative to the playlist folder when there is one; a
                        // folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(completedListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetUri = audioItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                String fullPath;
                                if (path != null && !"".equals(path)) {
                                    fullPath = path + "/" + assetUri;
                                } else {
                                    fullPath = assetUri;
                                }
                                AssetFileDescriptor f = getAssets().openFd(fullPath);
                                assetInfoTask.execute(f);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio483702$TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Any other item is treated as remote and looked up by its URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(completedListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // A show without an item has nothing to fetch, so the dialog is removed again,
                    // with a toast, on the next message loop turn.
                    if (handler != null) {
                        handler.post(new Audio483702$TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Clears the lookup state at once, then on the handler's thread closes the progress dialog,
     * fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // A null result or the shared empty instance (compared by identity) leaves
                    // only the item's title.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getTitle().length() > 0) {
                            // The stream title follows a blank line; item title "Radio" and stream
                            // title "Song" give "Radio", two line separators, then "Song".
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int statusId;
                        // A non-zero status counts as online.
                        if (trackInfo.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        // Builds the five lines of the stream block: status, current and unique
                        // listeners, peak, maximum, and bitrate.
                        shoutcast = getString(statusId) + newLine
                                  + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                  + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                  + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                  + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs both the timer and the view; it leaves the time text visible.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reflects service broadcasts on the controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // This check also rejects a null audioService.
            if (!isCurrentItemPlaying()) {
                // The service isn't playing this activity's playlist.
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                // The audio service playback state has changed.
                String playbackStateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                // The player type extra is read but not used.
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Paused shows the play button and starts the time blinking, as in
                    // onServiceConnected.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing resets the position to 0:00, shows the pause button and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title text unless it is the "No track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar is cached, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; a stopped service blanks a new title
                // unless the status already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the activity's list, a
     * failed load triggers an expansion, and an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            boolean audioServiceUpdatePending = false;

            if ("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it has none or already holds this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    audioServiceUpdatePending = true;
                }

                // Modes are read before the swap, so they do not depend on the newly loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Don't overwrite user's repeat and shuffle selections with values from playlist file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list is offered to the service first, then the list view and
                    // indicators are refreshed.
                    updateAudioServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved back so the file holds the modes just applied.
                    savePlaylist();

                    // audioService was non-null when this flag was set.
                    if (audioServiceUpdatePending) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // As on connection, a paused service playing this playlist makes the time
                    // blink.
                    if (audioService != null && isCurrentItemPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so expand the playlist instead.
                queuePlaylistExpand();

            } else if ("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it has none or already holds this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    audioServiceUpdatePending = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Keep the current repeat mode and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServiceUpdatePending) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();

            } else if ("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.Audio483702.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are received without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set.

            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone was not set.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE makes this false; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        // Devices without telephony report PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Hands the track to SetRingtoneService once external storage is mounted, the index is valid,
     * the item is not a live stream and, for ringtones, the device has phone service; each failure
     * shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean sdCardPresent = isExternalStorageMounted();
        if (sdCardPresent) {
            Intent ringtoneIntent;
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // If the device doesn't have a phone service, it shouldn't allow setting the ringtone.
                            canSetRingtone = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (canSetRingtone) {
                            ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder goes along so the service can find asset files
                            // stored under it.
                            ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Marks the track as current, hands the playlist to the service and sends the play action;
     * nothing plays until the adapter exists, since the item is read from it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force a full UI update after the playlist is set and ready for playing.
            titleView = null;

            // If the connection was dropped, the service is bound again with the play intent and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved
     * scroll, then handles any pending autoplay.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483702));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay does not interrupt playback: it runs only when the service is stopped,
                // or paused on another playlist; paused on this playlist means no autoplay, though
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, autoPlayPending is already false, so returning skips only
                // the redundant reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Uses the activity's private preferences and scrolls to the saved index, or to 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (or 0 when none is), plus the playlist's player state
     * name and current index.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this activity's playlist, in any playback state.
     */
    private boolean isCurrentItemPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again and draws either the live state of this playlist in the service
     * or a cleared, disabled state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentItemPlaying()) {
                seekBar.setEnabled(true);
                // Before the service is prepared no duration is known, so the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none has been set yet or it still reads "no
                    // track".
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTitleText(nowPlayingText);
                    }

                    int pos = audioService.getCurrentPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        text = TimeFormatter.format(total);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Starts the once-a-second progress tick while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // programmatic progress updates are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentItemPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null here, since isCurrentItemPlaying checks it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button while this playlist is playing.
        isPlaying = isPlaying && isCurrentItemPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats an item as title plus an optional parenthesised detail; title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)", all wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String textWithoutSecondaryText = "";
        if (audioItem != null) {
            String nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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

                textWithoutSecondaryText = nowPlayingText;
                // A web link's URI follows the text after a space.
                if (audioItem.isWebLink()) {
                    if (textWithoutSecondaryText.length() > 0) {
                        textWithoutSecondaryText += " ";
                    }
                    textWithoutSecondaryText += audioItem.uri;
                }
            } else {
                // Without a title the URI stands in, and with neither the listening_to string gets
                // an empty argument.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    textWithoutSecondaryText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, textWithoutSecondaryText);
    }

    /**
     * Installs a new playlist in the service, carrying the service's current track over when the
     * service's list differs but is the same playlist; a different playlist leaves the service
     * untouched.
     */
    private void updateAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // beginCompare is called before the isEqualTo comparison.
                Playlist.beginCompare();
                // Callers have already assigned the new list to playlist, so this compares the
                // service's list with the new one.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at its current item;
                    // otherwise the current item is searched for in the new list, first by item
                    // and then by URI.
                    if (trackIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // Fall back to looking the item up by its uri.
                                String key = audioItem.uri;
                                trackIndex = newPlaylist.indexOfUri(key);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track not found (-1) leaves the new list's current index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                AudioService.PlaybackState state = audioService.getState();
                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playerState = state;
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and the cached file present on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that makes the cache records agree with files on disk and
     * with the service's playback, returning true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by doInBackground without being set in this class, so it has to be assigned before
         * execute.
         */
        Audio483702 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean isBoolean = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                int size;
                if (activity.audioService != null) {
                    // When the service plays another playlist, a placeholder item is used and the
                    // current-item branch below is skipped.
                    boolean isConnectedToCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isConnectedToCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isAudioItemMatch = playlistItem.matches(audioItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached record loses the flag when caching is unavailable
                                    // or its file is gone.
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        isBoolean = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    isBoolean = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once downloads are allowed, but
                                // only remote items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isConnectedToCurrentPlaylist || !isAudioItemMatch)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    isBoolean = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED; a
                            // state that is neither playing nor paused leaves the record alone.
                            if (isConnectedToCurrentPlaylist && isAudioItemMatch) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                isBoolean = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        isBoolean = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    isBoolean = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return isBoolean;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the Boolean returned by doInBackground.
            Boolean b = (Boolean) o;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && b && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // The steps the track-info classes (Audio483702$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(Audio483702 audio, AudioItem item, DownloadResult result) {
        // The result has to be a TrackInfo2, or the cast throws.
        audio.showTrackInfo(item, (TrackInfo2) result);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio483702 audio) {
        // Both fields are cleared together, as in showTrackInfo.
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio483702 audio) {
        // Id 2 is the info dialog built in onCreateDialog.
        audio.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio483702 audio) {
        // onPrepareDialog scrolls to this value through its posted runnable.
        audio.trackInfoScrollY = 0;
    }
}
