/*
 * Drives an audio playlist screen: it binds to AudioService for playback, listens to local
 * broadcasts from that service, from the ringtone service and from Audio609966_PlaylistManager,
 * and mirrors their state in a seek bar, a title, play and pause buttons and a RecyclerView of
 * tracks. The playlist is either built from resource arrays at once or loaded and expanded through
 * the manager, whose broadcasts swap the new list in and hand it to the service. Binding and
 * receiver registration happen in onStart and are undone in onStop, so broadcasts reach the screen
 * only while it is started. Row long-presses go through onContextItemSelected to playback,
 * caching, sharing, ringtone setting behind a two-step permission flow, and a track info lookup
 * that runs as dialog 3 and ends in dialog 2.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for every transport control and as the listener PlaylistAdapter is built
 * with in refreshTrackList, so row taps and row menus come back to the methods below.
 */
public class Audio609966 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener,
        TrackViewHolder.ClickListener,
        TrackViewHolder.ContextMenuListener
{

    // =============
    // Fields
    // =============

    int sourceIndex = -1;

    /**
     * -1 when no ringtone action is waiting for a permission answer; otherwise the group code 1 to
     * 3 and the row it applies to.
     */
    private int pendingRequestCode = -1;
    /**
     * Set and cleared together with pendingRequestCode. onActivityResult resumes the action only
     * when neither half is -1, so clearing just one of them would still stop the resume.
     */
    private int pendingRequestIndex = -1;

    private static boolean sFirstRun = true;

    /**
     * Reread from PodcastPreferences in every onStart, so a player type changed elsewhere takes
     * effect when the screen comes back to the front.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused for every later message, so a new message
     * replaces the old text instead of stacking a second toast.
     */
    private Toast toast = null;

    /**
     * Starting value that applyToolbarColors keeps when it is passed -1 and no toolbar theme
     * attribute can be resolved.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off. It equals accentColor when no
     * toolbar theme is found and is otherwise a dimmed form of it.
     */
    private int iconColor = -536870913;
    /**
     * Last background color other than -1 received in onToolbarSwatchReady; it is applied to the
     * music controls layout.
     */
    private int toolbarColor;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. playTrack
     * starts a new bind whenever it finds this false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called. onStop clears it only inside its serviceBound branch, so
     * it is reset together with an unbind.
     */
    private boolean bindingInProgress = false;

    /**
     * All three receivers register and unregister through this instance, so only in-process
     * broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each of these four flags is checked twice: when onCreateTrackMenu decides whether to add the
     * entry, and again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar with its own
     * icon, when false the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy. Because binding is
     * asynchronous, every use in this class checks it for null first.
     */
    private AudioService audioService;
    /**
     * Source of the first fully visible row in saveListPosition and target of scrollToPosition in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while its receiver is registered, since onStart
     * creates and registers it and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection. When it is null, the download and delete actions fall back to
     * intents, dequeue does nothing, and CacheUpdateTask skips its pass.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Looked up once in onCreate. Its adapter is created by the first refreshTrackList and later
     * only pointed at new playlists.
     */
    protected RecyclerView recyclerView;

    /**
     * The buttons and text views are found lazily and cached. onStop and playTrack set titleView
     * to null, so the next setTrackTitle looks it up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Looked up again on every updateControls and cleared in onStop. progressUpdater returns
     * without rescheduling once it is null.
     */
    private SeekBar seekBar;

    /**
     * Each tick flips the elapsed time between visible and invisible while a track is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skipped until setCurrentTimeText or resetProgressIndicator code paths have filled
            // currentTimeView, so ticks before the first time update change nothing.
            if (currentTimeView != null) {
                // The flag is read before it is flipped. Starting from false, the ticks give
                // INVISIBLE, VISIBLE, INVISIBLE and so on, so the first tick after Paused hides
                // the time.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The list this screen shows. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and
     * onServiceConnected may swap it for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AdController cacheLoader;

    /**
     * The text last put in the title view, kept across recreation.
     */
    private String statusText;

    /**
     * True when the playlist resources allow expanding; such lists are loaded, refreshed and saved
     * through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, row 0 plays once the list and the service are both ready.
     */
    private boolean startFromFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it back to
     * false.
     */
    private boolean retainingConfig;

    /**
     * Refreshes the position once a second and stops rescheduling when the service is not playing,
     * so pause or stop ends the loop without removing callbacks. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting also ends the one-second loop, which happens once
            // onStop has cleared seekBar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // The bar is given -1 here while the label reads 0:00; ProgressBar clamps progress
                // to its range, so the bar sits at its start.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Display rotation read in onCreate; it stays -1 when no default display was returned.
     */
    private int lastRotation = -1;

    // =============
    // Lifecycle
    // =============

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609966_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler and the music_controls stub that onCreate looks up
        // right after this layout is set.
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores the track info state from icicle, then starts or waits for the
     * playlist. The service itself is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Obtained here, before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio609966_activity_title);

        // The stub is inflated before the lookups below, so views from the music_controls layout
        // are already in the hierarchy when findViewById runs.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's own root instead of replacing it.
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let these fields keep a reference found earlier. Play and pause are kept
        // in fields because updatePlayPauseButtons toggles their visibility.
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

        ImageButton btn;

        // The other controls are not kept in fields; onClick tells every control apart by its view
        // id.
        btn = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the items do not change the size of the view itself,
        // so it can skip measuring itself again on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the track info dialog was showing or still being fetched
        boolean restoringTrackInfo = false;
        // Restores the track info dialog and any fetch in progress. restoringTrackInfo is true if
        // either was active.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Restored so that hasNewBadHtml compares against the same value after recreation as
            // before it.
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            // The text fields are restored whatever the flags say. The framework re-creates
            // managed dialogs after recreation, and onPrepareDialog fills dialog 2 from these
            // fields.
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            // A default of 0 opens the info at its top when no offset was saved, which happens
            // whenever the dialog was not showing at save time.
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags feed onCreateOptionsMenu and the loading branch below, so they
            // must be restored before either runs.
            refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the intent. After recreation autoPlayTrack keeps its field
        // default of -1, so a requested track is not played again.
        if (intent != null && icicle == null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; onServiceConnected and refreshTrackList are the places that
        // read it.
        startFromFirst = false;

        // See if we're still loading the playlist...
        boolean isLoading = Audio609966_PlaylistManager.isLoading(this);
        // While the manager is already loading, no second load starts, and its broadcast delivers
        // the list. Otherwise expandable playlists are loaded from the stored file, and fixed ones
        // are built from resources at once.
        if (!isLoading) {
            // Decides between the two paths below: a list loaded and expanded through the manager,
            // or one built directly from resource arrays.
            playlistExpandable = Playlist.hasResources(this, R.array.Audio609966_track_types, R.array.Audio609966_track_files);
            if (playlistExpandable) {
                // Only expandable lists get the refresh item; onCreateOptionsMenu removes it when
                // this flag is false.
                needRefreshAction = true;

                // A restored track info dialog passes a max age of zero; otherwise the max age is
                // one day, 86,400,000 ms.
                long maxAgeInMilliseconds = (showingTrackInfo || restoringTrackInfo) ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                // Fixed lists need no manager, so the list is built here from the four resource
                // arrays and shown at once, and no broadcast follows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as expandPlaylist, so both paths describe the same playlist.
                expander.key = "Audio609966/playlist_14";
                expander = expander
                        .fromResources(this, R.array.Audio609966_track_files,
                                R.array.Audio609966_track_titles, R.array.Audio609966_track_descriptions,
                                R.array.Audio609966_track_types);
                // getShuffleMode and getRepeatMode return the stored preference, so the new list
                // starts in the last chosen modes rather than in defaults.
                expander.source = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                // Creates the adapter now, because on this path no PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED broadcast will do it later.
                refreshTrackList();
            }
        } else {
            // These values are recomputed only on a fresh start; after recreation the saved values
            // from the bundle stand.
            if (icicle == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Audio609966_track_types, R.array.Audio609966_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before the recreation gets its spinner back; the
            // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it again.
            boolean isExpanding = Audio609966_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call
        // later.
        AdManager.loadContentAd(this, ll);

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation is recorded only when a default display exists; otherwise lastRotation stays
        // -1.
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, not once in onCreate, so a player type changed in another screen is
        // used when this one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stops a second bind from starting while the first is pending. onStop
        // clears both flags after unbinding.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running, and onServiceConnected follows asynchronously.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and unregistered in onStop, so a non-null
        // reference means the receiver is registered.
        if (audioServiceReceiver == null) {
            String[] actions = {
                    "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED",
                    "com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED",
                    "com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED",
                    "com.mivorio.dev805483.app912635.broadcast.ERROR"
            };
            // The filter is seeded with the first action and gets the rest in the loop, so every
            // listed action reaches this one receiver.
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }
            // The filters also accept broadcasts that carry CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver is registered only for the five actions above; any other broadcast
            // never reaches onReceive.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the two SetRingtoneService results that follow a setAsRingtone request; the
        // receiver's branches take no action on them.
        if (setRingtoneReceiver == null) {
            String[] actions = {
                    "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET",
                    "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's replies to the LOAD, EXPAND and SAVE requests sent by
        // loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            String[] actions = {
                    "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with the service if it is already bound.
        updateControls();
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
    public void onPause() {
        super.onPause();
        // Remembers the list scroll position each time the screen leaves the foreground.
        saveListPosition();
        // Cleared here on every pause and set again only when a configuration change asks for a
        // retained instance.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change before passing the
        // call on.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track info dialog state, any fetch in progress and the title text, so onCreate can
     * restart the fetch or rebuild the dialog. The scroll offset is saved only while the dialog
     * shows; otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate takes its presence as a sign that a track
        // info lookup must resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved unconditionally, so a null value also survives and hasNewBadHtml keeps comparing
        // against it.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view because trackInfoScrollY is not updated while the
        // user scrolls the dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Stores a spinner request still waiting for the menu, not whether a spinner is visible.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // The refresh action and expandability flags let the new instance rebuild the same menu
        // before the playlist reloads.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is restored in onCreate and shown at once, before the service has
        // reconnected.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
    	/* Wrapping up...no longer on screen. Tear down the receivers */
        super.onStop();

        // Persists an expandable list unless a save is already running.
        if (playlistExpandable && !Audio609966_PlaylistManager.isSaving(this)) {
            // The save is requested before the playlist receiver is unregistered below, so the
            // manager's reply can still arrive while unregistering is pending.
            savePlaylist();
        }

        // Cancelling stops the cache pass from running on after the screen is gone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinding drops the connection, but audioService keeps its reference until
            // onDestroy; serviceBound is what tells later code whether a bind is live.
            unbindService(serviceConnection);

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

        // These views are looked up again on next use, by updateControls and the Stopped handler.
        titleView = null;
        // onStart's updateControls looks the bar up again, so clearing it here also stops
        // progressUpdater on its next tick.
        seekBar = null;

        // Clears any pending spinner request, so a stopped screen does not restart the spinner
        // when the menu is built again.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending track info fetch and drops its item.
        if (trackInfoTaskRef != null) {
            // cancel(true) may interrupt the worker thread, and clearing the reference stops any
            // later cancel from acting on the finished task.
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        // Stops the blink ticks, so the runnable no longer touches currentTimeView after the
        // screen is gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    // ============================
    // Menu management
    // ============================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items come from this menu resource and are then kept or removed by
        // the flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareAction is false the share item is removed outright instead of being
        // hidden.
        if (showShareAction) {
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

        // Keeps the refresh item only for expandable playlists. Otherwise the reference is
        // dropped, so the spinner calls have nothing to act on.
        if (needRefreshAction) {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu are passed on to the superclass overload with the flag true, and
        // its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        // Checks the submenu entry for the current mode; any repeat mode without its own entry
        // shows as off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // onPrepareOptionsMenu runs before each display of the menu, so the checks follow mode
        // changes made through the indicator buttons.
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                // Only SEQUENTIAL maps to the off entry; any other shuffle mode checks the on
                // entry.
                menuItem = submenu.findItem(
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle entries leave handled false, so the superclass still sees them; the repeat
        // entries count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop: {
                // Stop is sent as a started-service intent carrying the service's own stop action
                // rather than as a direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Counted as handled even when no service is bound, so the superclass never sees
                // the stop item.
                handled = true;
            }
            break;

            case R.id.refresh: {
                // Saves the scroll position first so it can be restored when the expanded list
                // arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                // Recorded after the expand request has been sent and the spinner started.
                Analytics.track("Audio", "Refresh", "Audio609966");

                handled = true;
            }
            break;

            case R.id.share: {
                String message = "";

                // Prefers what the service is playing: its title, unless that is the no_track
                // placeholder, followed by the item's URI. Otherwise the selected row of this list
                // is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // Example: a title "Song" with URI "u" gives the listening_to text formatted
                    // with "Song", then a space and "u".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // currentItem is taken from this list's selected row, so the share text may
                    // describe a row that is not playing.
                    AudioItem currentItem = playlist.currentItem();
                    message = describeItem(currentItem);
                }
                // Falls back to naming the app when nothing else is available.
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, sourceIndex);
                    message = getString(R.string.listening_to, appName);
                }

                // A plain-text share with the built message in EXTRA_TEXT; startActivity opens
                // whatever app handles ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.goto_current_track: {
                // This entry always reports that there is no current track, whatever the service
                // is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }

        // Ids that none of the cases handled, the shuffle entries included, fall through to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // ============================
    // Receivers
    // ============================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The service is shared with other screens. Broadcasts are ignored unless the service
            // is playing this activity's playlist, so another list's progress never shows here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                /* Play state changed */
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // STATE must carry a PlaybackState name. valueOf throws NullPointerException for a
                // missing extra and IllegalArgumentException for an unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statusString);
                switch (newState) {
                    case Preparing: {
                        if (audioService != null) {
                            // Shows the service's title as soon as preparation starts, before any
                            // position arrives.
                            Audio609966.this.setTrackTitle(audioService.getTitle());
                        }
                        // Preparing shows the pause button at once, and the bar and elapsed time
                        // restart at zero.
                        updatePlayPauseButtons(true);
                        resetProgressIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // Playing syncs the whole control set again, which also restarts the
                        // one-second progressUpdater through updateControls.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetProgressIndicator();
                    }
                    break;

                    // Paused keeps the last position and blinks the elapsed time.
                    // resetProgressIndicator stops the blinking on the next Preparing, Playing or
                    // Stopped.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    case Stopped: {
                        // seekBar is cleared in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio609966.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressIndicator();

                        // A stopped track blanks the title unless the title already shows the
                        // no_track text; that placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Rows show per-track play state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				/* Seek position changed */
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing, which moves the bar and the label
                    // back to the start.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				/* Now playing text changed */
				String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track label. While stopped, incoming text is
                // shown only when the title is unset or shows the placeholder; otherwise the title
                // is blanked.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Don't change it
                        } else {
                            nowPlaying = "";
                        }
                    }
                }
                // setTrackTitle also records the text in statusText, which the Stopped branch
                // above compares with no_track.
                Audio609966.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                /* Track changed event */
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                /* Error state */
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    Audio609966.this.setTrackTitle(errorMessage);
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
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* Ringtone has been set */
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
				/* Error state */
            }
        }
    }

    /**
     * Applies the manager's replies. Loaded and expanded lists go through the same swap steps;
     * only the loaded path also saves the list, syncs the controls again and restarts the blink.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced below, because it compares the
                // service's list with the list shown until now. It is true when the service has no
                // list or is on this screen's list, so the loaded list may be pushed into it.
                boolean restartPlayer = audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap so the loaded list takes the modes in effect now,
                // not the ones it was stored with.
                Playlist.RepeatMode preRepeat = getRepeatMode();
                Playlist.ShuffleMode preShuffle = getShuffleMode();

                // The loaded list is read from the manager's static current playlist; a null
                // result leaves the shown list and the service untouched.
                Playlist loadedPlaylist = Audio609966_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preRepeat;
                    playlist.shuffleMode = preShuffle;

                    // Runs before refreshTrackList so the adapter and the service see the same
                    // current index.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // The icons follow the modes just copied onto the list; getShuffleMode and
                    // getRepeatMode read them from preferences.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back. The expand path does not save here because the
                    // expand request already asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // syncServicePlaylist may have returned early. This hands the list over anyway
                    // when the service was idle or on this playlist. audioService is non-null here
                    // because restartPlayer requires it.
                    if (restartPlayer) {
                        // Restart the player...
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs after the handover, so isPlayingCurrentPlaylist is judged against the
                    // new list.
                    updateControls();

                    // A paused service restarts the blinking elapsed time once the new list is in
                    // place.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is built again from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: the decision is made against the list shown
                // before the swap.
                boolean restartPlayer = audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode preRepeat = getRepeatMode();
                Playlist.ShuffleMode preShuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio609966_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = preRepeat;
                    playlist.shuffleMode = preShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded path, no save, updateControls or blink restart follows the
                    // handover here.
                    if (restartPlayer) {
                        // Restart the player...
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no list, so an empty expansion
                // does not leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name, because valueOf throws on any other
                // string. A missing extra is ignored. Only ERROR_EXPANDING needs handling, to stop
                // the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands the given playlist to the audio service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service unless the service is on a different playlist. When the
        // service's list does not match the activity's list and is not the same playlist as
        // newPlaylist, the method returns and the service keeps its own list. Otherwise the
        // service's current track is found in the new list, first as an item and then by URI, so a
        // reloaded list keeps the same track selected.
        if (audioService != null && newPlaylist != null) {
            // Everything up to the handover runs only when the service already holds a list; with
            // none, control goes straight to setPlaylist below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Two different comparisons are used: matches against the shown list and isSameAs
                // against the new one. The index remap runs only when the service list does not
                // match the shown list but is the same playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only while it still points at the item
                    // the service is playing. An index of -1, or a slot now holding a different
                    // item, triggers the lookup below.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays item X at index 4 of its list; after a
                            // reload X sits at index 2 of newPlaylist, so indexOf gives 2 and the
                            // new list selects row 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Second lookup by URI, used only when indexOf on the item itself
                                // found no match.
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // With no current item in the service there is nothing to carry over.
                            // -1 fails isValidIndex, so the new list keeps its own current index.
                            index = -1;
                        }
                    }
                    // Only a valid index is applied. When the track is missing from the new list,
                    // the new list keeps the index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play state so the rows and the saved state show what is
                // really playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all. startIndex is cleared whenever
            // a list is handed over, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ============================
    // Service connections
    // ============================

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioService can still be null after this; every use below checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before updateControls so any code it triggers already sees the service as bound.
            serviceBound = true;

            // Runs before the playlist handover below, so the controls first show whatever list
            // the service already had.
            updateControls();

            // A service already paused on this list resumes the blinking time as soon as the
            // screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A missing or empty service list is filled with this screen's list. When the service
            // is already on the same playlist, its instance is adopted instead, so the activity,
            // adapter and service share one object and index changes show in all three.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Load the current audio service playlist with the one active in the activity
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.reset(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.reset(false);

                    // The adapter is pointed at the adopted instance too, so the rows and the
                    // service read the same index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over startFromFirst. Both
                // are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // The icons are refreshed on every connect, even when there is no playlist yet.
            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference, and playTrack binds again on
            // its next call because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set once the cache service's binder has been unwrapped; cleared again in
            // onServiceDisconnected.
            cacheBound = true;

            // Selects the shared cache file first, then merges this screen's own cache file into
            // the service's records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio609966_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheLoader is cleared together with the flag when the cache service goes away.
            cacheLoader = null;
        }
    };

    // ============================
    // Cache state update task
    // ============================

    private CacheUpdateTask cacheTask;

    /**
     * False when the cache service is not connected or the path is null or empty. A record without
     * a file path therefore always counts as missing.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and, when the service plays this list, with the play state. activity must be assigned before
     * execute, because doInBackground uses it without a check. Returns true when any record
     * changed, so onPostExecute redraws the rows only then.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        Audio609966 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateViews = false;

            // Runs on a background thread and reads the activity's fields directly; a null
            // playlist or cache service makes the pass return false at once.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass, so every item is judged against the same storage and
                // download state.
                boolean mayDownload = StorageUtils.isStorageAvailable();
                boolean shouldQueue = StorageUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // A row can be the current one only when the service plays this list.
                    // Otherwise an empty item is compared, and every PLAYING or STREAMING record
                    // is set to STOPPED below.
                    boolean isCurrentlyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // n is taken once at the start, so the loop works on the list size as it was
                    // when the pass began.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Checked for each item, so cancel(true) from onStop ends the pass
                        // quickly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrentItem compares with currentItem, which is the service's item
                            // only when the service plays this list.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                // getCacheItem is reached only after isInCache succeeded for the
                                // same URI.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A retained record whose file is gone, or whose storage is
                                // unavailable, loses the retained flag.
                                if (cacheItem.retained) {
                                    // Check whether the file is gone...
                                    if (!mayDownload || !activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Check whether the file is there...
                                    if (mayDownload && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        // Example: a DOWNLOADED record whose file exists becomes
                                        // retained here; on the next pass it takes the retained
                                        // branch and stays retained until the file disappears or
                                        // storage becomes unavailable.
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    // A DOWNLOADED record always counts as changed: it becomes
                                    // retained when its file exists and otherwise falls back to
                                    // NONE.
                                    updateViews = true;
                                }

                                // The state is read from the same cacheItem after the retained and
                                // DOWNLOADED steps above.
                                CacheItem.State state = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed.
                                // Live streams and non-cacheable items are never downloaded.
                                if (shouldQueue && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.mediaType.isLive()) {
                                        // Kick off the download...
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is stale and is set to STOPPED.
                                    if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                        if (!isCurrentlyPlaying || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.State.STOPPED);
                                            updateViews = true;
                                        }
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise. This
                            // runs whether or not the item has a cache record.
                            if (isCurrentlyPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.PLAYING);
                                    }
                                    // Each pass marks the current item changed while the service
                                    // plays or pauses it, so a playing track redraws its row on
                                    // every pass.
                                    updateViews = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.State.PAUSED);
                                    updateViews = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only file presence is reconciled; play states
                    // are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Same per-item cancel check as in the service branch, so onStop's cancel
                        // ends this loop quickly too.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // Check whether the file is gone...
                                    if (!mayDownload || !activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Check whether the file is there...
                                    if (mayDownload && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    updateViews = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when at least one record changed during this pass.
            return updateViews;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass, or one that changed nothing, skips the redraw.
            if (!isCancelled() && result) {
                // onPostExecute runs on the main thread, so the adapter can be told to redraw
                // directly.
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ============================
    // ItemClickListener implementation
    // ============================

    private static String getAnalyticsEventName() {
        // Gives "audio_event": "Audio" lowercased with "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored before anything is played or recorded.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio609966");
    }

    // ============================
    // TrackMenuListener implementation
    // ============================

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a row. Group ids select the action and item ids carry the
        // row, as read back in onContextItemSelected. Track info appears only when the row has an
        // item, and the ringtone entry also needs a phone.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Group 6 opens the track info lookup in onContextItemSelected; the item id carries
            // the row for every entry.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Looked up on every menu build, so only PHONE_TYPE_NONE hides the ringtone entry.
        boolean phoneable = this.hasPhoneService();

        if (ringtoneEnabled && phoneable) {
            // Group numbers 1 to 4 must match the cases in onContextItemSelected; a changed number
            // here would send the entry to the superclass there.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the playlist position and the group id carries the action. Id -1 is not
     * a track entry and goes to the superclass, as do unknown groups. Every handled group returns
     * true, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // -- Ringtone
            case 1: {
                // For ringtone, notification and alarm, the group number doubles as the pending
                // request code. Codes 1, 2 and 3 become a RingtoneManager type in
                // checkRingtonePermission and onRequestPermissionsResult. Write-settings access is
                // secured first, then storage permission.
                if (ringtoneEnabled) {
                    boolean canWriteSetting = canWriteSettings();

                    if (canWriteSetting) {
                        checkRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;

            // -- Notification sound
            case 2: {
                if (notificationEnabled) {
                    boolean canWriteSetting = canWriteSettings();

                    // Example: the notification entry on row 5 with settings access calls
                    // checkRingtonePermission(2, 5); without access,
                    // requestWriteSettingsPermission(2, 5) stores 2 and 5 for onActivityResult.
                    if (canWriteSetting) {
                        checkRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;

            // -- Alarm sound
            case 3: {
                if (alarmEnabled) {
                    boolean canWriteSetting = canWriteSettings();

                    if (canWriteSetting) {
                        checkRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;

            // -- Share
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    // A missing playlist or row item shows an error toast instead of opening the
                    // share sheet.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            if (message.length() == 0) {
                                String appName = AppUtils.getAppName(this, sourceIndex);
                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
            }
            break;

            // -- Track info
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is kept in pendingTrackInfoItem, and onPrepareDialog for the
                        // progress dialog starts the fetch from it.
                        pendingTrackInfoItem = audioItem;
                        // showDialog creates dialog 3 once and calls onPrepareDialog on every
                        // show, and that is where the fetch for pendingTrackInfoItem starts.
                        showDialog(3);
                    }
                }
            }
            break;

            // -- Play
            case 14:
            // Both play groups act the same; the row plays even when the service is on another
            // list, since playTrack hands this list over first.
            case 15: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio609966");
            }
            break;

            // -- Pause
            case 16: {
                // Acts only when the service is on this list and the row can play; other rows are
                // ignored.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameAsService = playlist.isSameAs(servicePlaylist);
                    if (sameAsService && playlist.canPlayIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.reset(false);

                        // The pause intent carries no row, so it pauses whatever the service is
                        // playing on this list, not necessarily the pressed row.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // -- Stop
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameAsService = playlist.isSameAs(servicePlaylist) && playlist.canPlayIndex(position);
                    if (sameAsService) {
                        audioService.startIndex = 0;
                        audioService.reset(false);

                        // As with pause, the stop intent carries no row and stops the service's
                        // current track.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // -- Start Over
            case 18: {
                // Rewinds the row to zero. The service seeks when it is playing this list, and the
                // stored playback position is reset either way. Rows are redrawn only when
                // something changed.
                boolean handled = false;

                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameAsService = playlist.isSameAs(servicePlaylist) && playlist.canPlayIndex(position);
                    if (sameAsService) {
                        handled = true;
                        audioService.startIndex = 0;
                        audioService.reset(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // uriAt gives the row's URI, so the cache service resets the position
                            // stored for that exact item.
                            audioCacheService.setPlaybackPosition(playlist.uriAt(position), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.uriAt(position), 0);
                            handled = true; // just set status since service isn't playing this audio
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // -- Download
            case 12: {
                // Live streams and non-cacheable items are never downloaded. Without a connected
                // cache service, the request is sent as an intent, which starts the service if
                // needed.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
            }
            break;

            // -- Dequeue
            case 13: {
                // Dequeue needs a connected cache service; otherwise nothing happens.
                if (playlist != null  && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancels by URI, so a row that was never queued simply has no download to
                        // cancel.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // -- Decache
            case 19: {
                // Without a connected cache service, deletion is requested by intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // The bound service deletes the cached file directly; the intent below
                            // asks for the same deletion by action.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            // -- Play while caching
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras count as the same one, so
                            // distinct codes stop a later request from reusing an earlier one's
                            // track index and title.
                            int requestCode = IdGenerator.next();

                            // The playlist is copied into a local, so the id put into the play
                            // intent belongs to the list shown when the entry was chosen.
                            final Playlist loadFromPlaylist = playlist;

                            boolean playerStarted = false;

                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (loadFromPlaylist != null) {
                                // The playlist id is added only when a playlist exists, which this
                                // branch already requires.
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", loadFromPlaylist.id);
                            }
                            // The manager's preferences name travels with the play intent, next to
                            // the playlist id and the row index.
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609966_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                // An empty or missing title leaves the TITLE extra out of the play
                                // intent.
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio609966_PlaylistManager.createLoadIntent(this, "Audio609966_playlist.json");
                            // Carries a load request for the stored playlist file along with the
                            // play request.
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // The player is started by the cache service once the download allows it
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // Goes through the bound service when it is connected, otherwise
                                // through a DOWNLOAD intent with AUTOPLAY set. Both carry the same
                                // play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(downloadIntent);
                                }

                                // Marks the request as sent whichever way it went; nothing here
                                // waits for the download.
                                playerStarted = true;
                            }

                            if (playerStarted) {
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio609966");
                            } else {
                                // Shown only when no play PendingIntent was obtained, so nothing
                                // was sent to the cache service.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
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
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats the device as phone-capable when TelephonyManager cannot be obtained. Only
     * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount gives MEDIA_MOUNTED_READ_ONLY and fails
        // this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types have a label. Any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS in system settings. The request code and row are kept
     * so onActivityResult with code 50 can resume the same action. A negative answer, any other
     * button, or cancelling resets both to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stored before the dialog opens, so the OK path can resume the same action when the
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingRequestIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        // Code 50 is the one onActivityResult checks to resume the pending action.
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                    break;

                    default: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        // One listener serves both buttons; the switch above tells them apart by BUTTON_POSITIVE
        // and BUTTON_NEGATIVE.
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Runs the ringtone-type action for the given row once storage write permission is held. With
     * permission it acts at once and clears the pending pair. Without it, it asks and passes
     * requestCode through to onRequestPermissionsResult, which clears the pair when it finishes.
     */
    private void checkRingtonePermission(int requestCode, int position) {
        // Stored first, so the rationale dialog's OK button can pass pendingRequestCode as the
        // request code once the user agrees.
        pendingRequestCode = requestCode;
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field at click time, which
                                // still holds the code stored when this method began.
                                ActivityCompat.requestPermissions(Audio609966.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
                // code does nothing but still clears the pending pair below.
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Checks run in a fixed order, and each failure shows its own toast and stops: storage
     * mounted, playlist present, row valid, not a live stream, and for the ringtone type a phone
     * on the device. Notification and alarm sounds are allowed without a phone. The work is handed
     * to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int playlistPosition, int type) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName fills the type label into the message; a type other than the
            // three throws before the toast is built.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // getItem is reached only for indexes that isValidIndex accepts.
        AudioItem audioItem = playlist.isValidIndex(playlistPosition) ? playlist.getItem(playlistPosition) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.mediaType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService()) {
            // Ringtone can't be set on a WiFi-only device
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Carries the item, the playlist folder and the RingtoneManager type; nothing here waits
        // for the service's result.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. Access is read from canWriteSettings,
        // not from resultCode, and the flow continues only if an action is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        // The superclass gets every result as well, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds "title (artist, album, year) uri" from the parts present and wraps it in the
     * listening_to text. Title "Song", album "Live", no artist or year, and URI "u" give "Song
     * (Live) u". With no title, only the URI is used.
     */
    private String describeItem(AudioItem audioItem) {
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

                // Example: artist "A" and year "1999" with no album give "Song (A, 1999)"; only a
                // year gives "Song (1999)".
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else { // have Year but not Artist or Album
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUri()) {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the URI.
                    message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    message = title;
                }
            } else {
                // An item with neither title nor URI gives listening_to formatted with an empty
                // string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Whether the track info dialog is up; saved so it reappears after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view; saved only while the dialog shows and
     * applied again after layout.
     */
    int trackInfoScrollY;
    /**
     * Text sources for dialog 2. An empty or null field hides its section, and an empty title
     * shows track_has_no_title instead.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog should show.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and every
     * result path clears it.
     */
    TrackInfoTask trackInfoTaskRef;

    /**
     * Dialog 2 shows the track info and dialog 3 shows progress while the info is fetched; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Track info
            case 2: {
                // The view is inflated without a parent because the dialog builder attaches it.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                builder
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                // Built once; after removeDialog(2) the next showDialog(2) builds it again through
                // this method.
                dialog = builder.create();
            }
            break;

            // Getting track info
            case 3: {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog triggers this cancel listener.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A fetch is cancelled and its pending item dropped only when a task is
                        // running.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default: {
                // Ids other than 2 and 3 are built by the superclass.
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Track info
            case 2: {
                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // divider and text only when the value is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    // Runs only while showingTrackInfo is true, so a dialog shown after it was
                    // cleared keeps whatever text it had.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Example: an empty trackInfoTitle shows the track_has_no_title string
                        // instead of a blank line.
                        titleText
                            .setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album and year are filled the same way; an empty value hides all
                    // three views of its section instead of showing an empty heading.
                    View artistSection = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistSection != null) {
                            artistSection.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistSection != null) {
                            artistSection.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumSection = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumSection != null) {
                            albumSection.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumSection != null) {
                            albumSection.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearSection = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearSection != null) {
                            yearSection.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearSection != null) {
                            yearSection.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // The Shoutcast section shows only when showTrackInfo filled it from a stream
                    // result; file and fallback paths leave it empty.
                    View shoutcastSection = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastSection != null) {
                            shoutcastSection.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastSection != null) {
                            shoutcastSection.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionSection = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionSection != null) {
                            descriptionSection.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll offset is applied after layout through post. A
                                // scrollTo now would be clamped to zero, because the content has
                                // no height yet.
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionSection != null) {
                            descriptionSection.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Getting track info
            case 3: {
                // Starts fetching info for pendingTrackInfoItem while the progress dialog shows.
                // Every result path posts to handler, which removes this dialog and shows the info
                // dialog on the main thread.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live items and files take different routes: stream metadata by URI, or tags
                    // read from an asset or a download.
                    if (audioItem.mediaType.isLive()) {
                        // A live item is queried for stream metadata only when its URI differs
                        // from lastBadHtml. Otherwise its own title and description are shown at
                        // once.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {

                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    // Success goes through showTrackInfo, which clears the task
                                    // and the pending item before switching dialogs on the main
                                    // thread.
                                    showTrackInfo(audioItem, info);
                                }

                                // Only codes -3 and -1 keep the URI (Audio609966$TrackInfoDownloadListener.java).
                                @Override
                                public void onError(String html, int code) {
                                    // Errors only record the html; they neither close dialog 3 nor
                                    // clear trackInfoTaskRef or pendingTrackInfoItem.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            MetadataTask task = new MetadataTask(listener);
                            // Kept so that cancelling the progress dialog, or onDestroy, can
                            // cancel the task.
                            trackInfoTaskRef = task;
                            // The URI is the only argument the task receives.
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // Can show the track info
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        final TrackInfoListener tagListener = new TrackInfoListener() {

                            // The playlist title with the file's tags (TrackInfoCallback.6.java).
                            // The Shoutcast section stays hidden for files.
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                // Order matters: dialog 3 is closed, the task state cleared and
                                // the fields filled before the stale dialog 2 is dropped, the
                                // scroll reset and dialog 2 shown.
                                removeDialog(3);
                                dismissRefreshSpinner(Audio609966.this);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                refreshTrackInfoViews(Audio609966.this);
                                showingTrackInfo = true;
                                prepareTrackInfoDialog(Audio609966.this);
                                showDialog(2);
                            }
                        };

                        // Assets are opened under the playlist folder when there is one: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (audioItem.isAsset()) {
                            // Stored before execute, so a cancel of dialog 3 can reach the task as
                            // soon as it runs.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                            trackInfoTaskRef = assetInfoTask;

                            try {
                                String uri = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    uri = playlistFolder + "/" + uri;
                                }
                                // openFd works only on uncompressed assets; any failure to open
                                // lands in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // On failure the task state is cleared and TrackInfoRunnable is
                                // posted to handler instead of a result.
                                e.printStackTrace();
                                trackInfoTaskRef = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are not assets are fetched from their URI with the same
                            // tag listener.
                            FetchTask fetchTask = new FetchTask(tagListener);
                            trackInfoTaskRef = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and the failure told.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * True for any non-null URI other than the stored lastBadHtml. A null URI never starts a
     * fetch.
     */
    private boolean hasNewBadHtml(String url) {
        // Example: with lastBadHtml "x", the URL "y" gives true and the URL "x" gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the info fields from a stream metadata result and switches dialogs on the main thread.
     * The task reference and pending item are cleared first, so a cancel after this point does
     * nothing.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        // Cleared at once, before the posted runnable runs, so a cancel arriving in between finds
        // no task to cancel.
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dialog 3 is removed inside the posted runnable, so the progress dialog stays
                    // up until the main thread handles it.
                    removeDialog(3);
                    // DownloadResult.empty() is compared by identity. A real result adds the
                    // stream info under the title after a blank line and fills the Shoutcast
                    // section with status, listeners, peak, limit and bitrate, one per line.
                    if (info != null && info != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Radio" with info "Now: X" gives "Radio", two line
                        // separators, then "Now: X"; an empty info leaves just "Radio".
                        trackInfoTitle = info.getInfo().length() > 0 ? item.title + newline + newline + info.getInfo() : item.title;
                        // A status of 0 reads as offline and any other value as online; the four
                        // listener figures and the bitrate follow on separate lines.
                        trackInfoShoutcast =
                              getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Opens the new info at its top, whatever offset an earlier dialog left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registers a current playlist carrying the key, modes and owner. It then asks the manager to
     * expand it from the track resource arrays, save the result to Audio609966_playlist.json, and
     * reply with PLAYLIST_EXPANDED. The spinner runs until that reply or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609966_PlaylistManager.class);

        // Set what our current playlist is
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key as the fixed-list path in onCreate, so both paths describe the same
        // playlist.
        expander.key = "Audio609966/playlist_14";
        expander.source = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        // The manager's current playlist is set before the EXPAND request is sent below.
        Audio609966_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // Resource ids are passed rather than the arrays, so the manager reads the four arrays
        // itself.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609966_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609966_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609966_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609966_track_types);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609966_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Started after the request is sent; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio609966_playlist.json with the given max age in milliseconds.
     * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.LOAD", null, this, Audio609966_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609966_playlist.json");
        // A long in milliseconds; onCreate passes 0 for a restored dialog or one day, and
        // onRestart passes 24 hours.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Publishes this list as the manager's current playlist, then asks it to save to the same file
     * the loads read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609966.PlaylistManager.action.SAVE", null, this, Audio609966_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609966_playlist.json");
        // Overwrites the manager's static current playlist with this screen's list, so any list
        // set earlier by expandPlaylist is replaced.
        Audio609966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, then restores the
     * scroll position. A pending AutoPlayTrack or startFromFirst plays only if the service is
     * preparing, or is paused on another list. Either way the request is used up.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only point it at the new playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609966);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position after the adapter has the new list, so the saved row
        // exists.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playlistAvailable;

            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                playlistAvailable = playlist.isSameAs(servicePlaylist);
                // Example: a preparing service plays the requested row; a service paused on
                // another list plays it; a service playing any list drops the request.
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistAvailable)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startFromFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();

                playlistAvailable = playlist.isSameAs(servicePlaylist);
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistAvailable)) {
                    playTrack(0);
                }
            } else {
                // No specific track given...
                return;
            }
            // Reached for both kinds of request, so startFromFirst is cleared even when only
            // autoPlayTrack was used.
            startFromFirst = false;
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the list's play
     * state and current index, in this activity's own preferences. commit writes synchronously
     * before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Effective visible position of track
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playbackState.name() needs a non-null state on the playlist;
                        // currentIndex is stored beside it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service is on this
     * list, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: true while the service plays another screen's list becomes false here, so this
        // screen shows its play button.
        playing = playing && isPlayingCurrentPlaylist();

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
     * True only while the service holds a playlist that isSameAs this screen's; false while either
     * one is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(sourcePlaylist)) {
                isPlayingCurrentPlaylist = true;
            }
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * The same listener serves both buttons, so callers tell OK and Cancel apart by
     * BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * -1 takes the accent from the toolbar theme's text color; any other value is used as the
     * accent. iconColor is a dimmed accent for the shuffle and repeat indicators. Without a
     * toolbar theme, both keep the accent already held.
     */
    private void applyToolbarColors(int primaryToolbarColor) {
        if (primaryToolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            accentColor = primaryToolbarColor;
        }

        // iconColor starts as the accent and is replaced by the dimmed color only when a toolbar
        // theme is found.
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping the icon's shape and
            // alpha.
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
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryToolbarTextColor) {
        // -1 leaves the controls background unchanged; the text color is applied either way.
        if (toolbarColor != -1) {
            // Kept in a field as well as applied to the music controls layout below.
            this.toolbarColor = toolbarColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(primaryToolbarTextColor);
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service is not on
     * this list, the bar is disabled, the controls read 0:00 and the title shows no_track. Bar
     * units are whatever getDuration and getPosition return, and TimeFormatter turns them into
     * text.
     */
    private void updateControls() {
        // Looked up fresh on every call, which also brings back the reference onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // setMax comes before setProgress, so the position is not clamped to the
                    // previous maximum.
                    seekBar.setMax(duration);

                    // The service title replaces the shown one only when titleView is not cached,
                    // or the text is unset or the placeholder. playTrack and onStop clear
                    // titleView to force the update.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The duration is read again for the label; a value of -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh; progressUpdater keeps rescheduling itself
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each updateControls call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only a user drag seeks, and only when the service is on this list. The
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio609966.this.isPlayingCurrentPlaylist()) {
                                // Seeks in the units of the bar, which are those of getDuration
                                // and getPosition.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Passes the service's current playing state, which updatePlayPauseButtons narrows
                // further to this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            // If no playing state...
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Sets statusText to the placeholder, which the broadcast handlers treat as no
                // real title.
                setTrackTitle(getString(R.string.no_track));
                resetProgressIndicator();

                // Rows are redrawn so none of them keeps showing a play state from another list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking and forces the time visible, so a blink never leaves it hidden.
     */
    private void resetProgressIndicator() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the row, hands the list to the service and sends play with the row index. A row with
     * no adapter item returns before the service is touched. If the service is not bound, binding
     * starts with the same play intent.
     */
    private void playTrack(int row) {
        if (playlist != null) {
            // Set before the adapter lookup so the list and the service agree on the selected row.
            playlist.setCurrentIndex(row);
        }

        // The adapter decides whether the row exists; the list's current index has already been
        // set above even when it does not.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(row) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service gets this list before the play intent, so TRACK_INDEX refers to a row of
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.reset(false);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The row index travels in TRACK_INDEX, the same extra onClick uses for the play
            // button.
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", row);
            startService(intent);

            // Reset the title view, the service will update it as necessary
            titleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the controls are synced at once instead of waiting for
                // onServiceConnected.
                updateControls();
            }
        }
    }

    /**
     * Applies the mode to the service and this list, updates the icon, and stores the name under
     * REPEAT_MODE, which getRepeatMode reads first. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageToDisplay) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0) {
            showToast(messageToDisplay);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS end tinted with the accent color, OFF with the dimmer icon color.
     * ONE_TRACK also switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                }
                break;

                case ONE_TRACK: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                }
                break;

                case ALL_TRACKS: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                    image.setColorFilter(color);

                    color = accentColor;
                }
                break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this list every time. The service's list is reshuffled only
     * when hasSameTracks does not hold for it and this list, so a list shared by both is not
     * shuffled twice. With no list here, the service's list is always reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageToDisplay) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // Stored under PLAYLIST_MODE, which loadShuffleMode reads back.
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0) {
            showToast(messageToDisplay);
        }
    }

    /**
     * SHUFFLE only tints the icon with the accent and keeps the current drawable; other modes
     * reset the drawable and use the dimmer icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
            }
            break;

            case SHUFFLE: {
                color = accentColor;
            }
            break;

            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
            }
            break;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState keeps and several handlers
     * compare with the no_track label.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; blinkTimer and resetProgressIndicator act only once this
        // cache has been filled.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            // Cached like the other lazily looked-up views in this class.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // This list is handed to the service before playing, even when the service was
                    // on another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays this list's current index; 0 is sent when there is no playlist.
                    int selectedIndex = 0;
                    if (playlist != null) {
                        selectedIndex = playlist.currentIndex();
                    }
                    // Example: with row 3 selected in this list, the service is asked to play
                    // index 3.
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", selectedIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio609966");
                }
            }
            break;

            case R.id.pause: {
                if (audioService != null) {
                    // Pause acts on whatever the service is playing; no row index is sent.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.prev: {
                // With the service on another list, only this list's selection moves and the rows
                // are redrawn; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist is true only with a non-null audioService, so no
                    // separate check is needed before using it here.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            }
            break;

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // With the service elsewhere, only this list's selection advances and the
                        // rows redraw to show it.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.indicator_shuffle: {
                // A tap toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and is turned off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat: {
                // Each tap moves repeat on: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Reads the stored preference first, then this list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE first, then this list, then the
     * service, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Example: no stored value gives "OFF", so valueOf returns OFF.
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return repeatMode;
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode. It defaults to SEQUENTIAL and throws on unknown names,
     * like loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return shuffleMode;
    }

    /**
     * Mode preferences live in a named file, unlike the list position, which uses this activity's
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        // A named private file shared by both mode preferences.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast so that rapid taps replace the message instead of queuing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created with empty text and a short duration; each call sets the text before
                // showing it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and "material".
        return parentChecker.check(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * When the screen comes back, an expanded list is expanded again, and a saved one is reloaded
     * with a 24-hour max age (86,400,000 ms). Other statuses change nothing. Ads refresh only for
     * expandable lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only for expandable lists, before the playlist status is read.
            AdManager.refresh();

            PlaylistStatus status = Audio609966_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMilliseconds = TimeUnit.HOURS.toMillis(24);
                loadPlaylist(maxAgeInMilliseconds);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad again into the same layout that onCreate used.
        AdManager.loadContentAd(this, ll);
    }

    /**
     * Codes 1 to 3 come from checkRingtonePermission. An empty grantResults, as when the request
     * is interrupted, counts as denied. The pending pair is cleared on every path, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // pendingRequestIndex still holds the row stored by checkRingtonePermission,
                // because the pair is cleared only after this switch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do the task you need to do
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do the task you need to do
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do the task you need to do
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                // Codes this class did not issue go to the superclass, and the pending pair is
                // still cleared afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    // ================================
    // Refresh animation
    // ================================

    private MenuItem refreshMenuItem;
    /**
     * True only while a spinner was requested before the refresh menu item existed.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action belongs in the menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Starts the spinner on the refresh item if the menu already exists. If the menu does not
     * exist yet, refreshAnimating is left true so onCreateOptionsMenu starts the spinner once the
     * item is there. The flag therefore means "requested but not yet shown", and that is what
     * onSaveInstanceState stores.
     */
    private void startRefreshAnimation() {
        boolean needsUpdate = true;

        if (refreshMenuItem != null) {
            needsUpdate = false;

            // Expanding the refresh item's action view starts the spinner; collapseActionView in
            // stopRefreshAnimation ends it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Example: with no menu item yet, needsUpdate stays true, so onCreateOptionsMenu finds the
        // flag set and starts the spinner.
        refreshAnimating = needsUpdate;
    }

    /**
     * Always clears the pending request, even when there is no menu item yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the spinner when the refresh item exists.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    // ================================

    volatile String lastBadHtml;
    /**
     * Track index from the launching intent; -1 when none was given or once it has been used.
     */
    private int autoPlayTrack = -1;

    // The steps TrackInfoRunnable takes around filling the fields.

    /** The lookup the spinner (dialog 3) stood for is over: no task or item is left waiting. */
    static void dismissRefreshSpinner(Audio609966 screen) {
        // Clears the task and item once dialog 3 has been removed, so its cancel listener finds
        // nothing to cancel.
        screen.trackInfoTaskRef = null;
        screen.pendingTrackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio609966 screen) {
        // A new info dialog always opens at its top.
        screen.trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void refreshTrackInfoViews(Audio609966 screen) {
        // Removing the managed dialog makes the next showDialog(2) call onCreateDialog again.
        screen.removeDialog(2);
    }
}
