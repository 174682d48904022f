/*
 * Runs a podcast episode list screen: it gets a playlist, shows it in a RecyclerView, and turns
 * row taps, long-press menu choices, transport buttons and options into intents or direct calls on
 * a bound audio playback service and a bound audio cache service. The playlist is built at once
 * from track resource arrays when it is static; otherwise a separate playlist manager service
 * loads or expands it and reports back through local broadcasts. onStart binds both services and
 * registers four local receivers, and onStop saves, cancels, unbinds and unregisters. When the
 * audio service connects, a service playlist with the same identity replaces this screen's copy,
 * and a background task then reconciles each episode's cache entry with the files on disk and with
 * what the service is playing. Track details are fetched behind a progress dialog by a task chosen
 * by item type, and the resulting text is kept in fields that survive recreation through the
 * saved-state bundle.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own row click, context menu and ad listener, so updateAdapter passes this
 * instance to the adapter for all three roles and the adapter's callbacks land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast_1626919756_c1a6b22bb7 extends MivorioActivity implements View.OnClickListener,
        TrackListListeners.ItemClickListener, TrackListListeners.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

    /**
     * Passed to AppUtils.getAppName when share text has to fall back to the app name; it starts at
     * -1.
     */
    int appIndex = -1;
    /**
     * Last text given to setStatusText. onSaveInstanceState stores it and onCreate re-applies it,
     * so an error or a URI shown in the title view survives a rotation.
     */
    private String statusMessage;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously, so nearly every playback path tests it for null before use and simply does
     * nothing when it is missing.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not currently
     * registered, which is what the null checks in both methods rely on.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect. Together
     * with cacheServiceBindRequested it keeps onStart from binding a second time while a bind is
     * still pending.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called and cleared in onStop after unbinding, covering the gap
     * before onServiceConnected arrives.
     */
    private boolean cacheServiceBindRequested;
    /**
     * Cleared in onStop. While it is null, download and delete choices fall back to starting the
     * cache service with an explicit intent, and the long-press menu adds only Share.
     */
    private AudioCacheService cacheService;
    /**
     * Listens for the cache service's download, status, load, delete, cancel and error broadcasts
     * while the screen is started.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Listens for the ringtone service's result broadcasts; set up in onStart and released in
     * onStop like the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's load, expand, save and error results; it is the route by
     * which an expandable playlist reaches this screen.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Registers local broadcast receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest cache reconciliation task. Each audio connection, cache connection or cache LOADED
     * broadcast creates a new one in this field, and onStop cancels whichever is current.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Inflated fresh in onCreateDialog for the info dialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved with the instance state and
     * reapplied by a posted scroll after layout; a new fetch result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's contents. onPrepareDialog shows each section
     * only when its string is non-empty, and all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while a fetch is pending. It is saved as a
     * Parcelable, and onCreate treats a restored value as a recreation in the middle of a fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running detail task. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption; onTrackInfoLoaded clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isDifferentFromLastHtml. A live stream whose URI equals it skips the network
     * fetch and gets an empty result. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. It is replaced by the service's instance when the service
     * already plays a matching list, or by the manager's current playlist after a load or expand.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that the manager must expand. It decides
     * between asking the manager to load DATA_FILE and building a static list, and it enables
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is started once the service connects or the adapter is updated. onCreate
     * sets it false, and both consumers clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when the framework asks to retain state across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Found in onCreate from the layout; many handlers read its adapter without a null check, so
     * it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Drives the list's layout and is used to save and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while needRefreshAction is true. Expanding its action view is
     * how refresh progress is shown, and collapsing it ends the progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader adLoader;
    // Refresh progress requested before the refresh menu item existed
    private boolean startProgressWhenActionReady;
    // Whether the options menu keeps its refresh item
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. A restored true value makes onCreate ask for a playlist
     * load with a maximum age of 0, and it gates the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * Sound type waiting on a permission grant, or -1 when nothing is pending. It is written
     * before any request so the result callbacks can resume the right action.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the item to set as a sound, paired with pendingPermissionRequest; both go
     * back to -1 on refusal, cancel or completion.
     */
    private int pendingPermissionPosition = -1;

    /**
     * Updated by progressUpdater and by POSITION_CHANGED broadcasts; set to null in onStop.
     */
    private SeekBar seekBar;
    /**
     * Looked up by id the first time a position is shown and then reused. The blink runnable also
     * toggles its visibility.
     */
    private TextView currentTimeText;

    /**
     * Cached lookup of the title view. It is set to null after starting playback and in onStop, so
     * the next setStatusText finds the view again.
     */
    private TextView trackTitleView;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last swatch color passed to onToolbarSwatchReady.
     */
    private int toolbarColor;

    // =========================================================================
    // Constants and identifiers

    private static final String ACTION_PLAY =
            "com.mivorio.dev805483.app912635.audio.action.PLAY";
    /**
     * Action used for the bind intent in onStart.
     */
    private static final String ACTION_START =
            "com.mivorio.dev805483.app912635.audio.action.START";
    /**
     * Extra keys shared with the audio service's intents. The track index is a position in this
     * activity's playlist.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE =
            "com.mivorio.dev805483.app912635.extra.TITLE";
    /**
     * Key under which createPlayIntent stores a PendingIntent that starts the playlist manager
     * loading DATA_FILE.
     */
    private static final String PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT";

    /**
     * File the playlist manager loads from and saves to for this screen; startPlaylistLoad,
     * expandPlaylist, savePlaylist and createPlayIntent all name it.
     */
    private static final String DATA_FILE = "Podcast_1626919756_c1a6b22bb7_playlist.json";
    /**
     * Cache state file merged into the cache service after the default cache file is selected. A
     * LOADED broadcast naming either file triggers a new reconciliation.
     */
    private static final String CACHE_FILE = "Podcast_1626919756_c1a6b22bb7_cache.dat";
    /**
     * Id assigned to every playlist built here, whether from resources or as the seed for an
     * expansion.
     */
    private static final String PLAYLIST_ID = "Podcast_1626919756_c1a6b22bb7/podcast_playlist_154";
    /**
     * Detail activity class name stored in the playlists built here.
     */
    private static final String AUDIO_ITEM_CLASS_NAME =
            "com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7_Episode";

    /** Player type handed to the audio service by this activity. */
    private static final int AUDIO_PLAYER_TYPE = 2;

    /**
     * Ids for the managed dialogs. The progress dialog starts a detail fetch in onPrepareDialog,
     * and the fetch result removes it and opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the item id is the track index.
    private static final int TYPE_NONE = 0;
    /**
     * The three sound types double as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound to set from the request code alone.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * Group of the Share item that onCreateItemContextMenu adds when contextShareEnabled is true.
     */
    private static final int TYPE_SHARE = 4;
    /**
     * Checked before the group switch in onContextItemSelected; it stores the item and opens the
     * progress dialog that starts the detail fetch.
     */
    private static final int TYPE_INFO = 6;
    /**
     * Download and playback groups. onCreateItemContextMenu chooses among them from the item's
     * cache state and from whether the service is playing this list.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    // Initial repeat mode
    private static final Playlist.RepeatMode INITIAL_REPEAT_MODE = Playlist.RepeatMode.OFF;

    // Preference keys
    private static final String PREFERENCES_KEY_LIST_INDEX = "listIndex";
    /**
     * Written by saveScrollPosition together with the player state name.
     */
    private static final String PREFERENCES_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCES_KEY_PLAYER_STATE = "playerState";

    // =========================================================================
    // Flags

    private static boolean downloadsEnabled = true;
    /**
     * Each sound flag must be true for its context menu choice to do anything in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Governs both adding Share to each context menu and acting on the choice.
     */
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean optionsShareEnabled = true;

    // =========================================================================
    // Instance Data

    /** Reused to show repeat mode messages. */
    private Toast toast = null;

    private int primaryTextColor = ~0x20000000;

    private int secondaryTextColor = ~0x20000000;

    // =========================================================================
    // Synchronization Data

    /** When true, audioService is connected */
    private boolean audioServiceBound = false;

    /** When true, the app is bound to or bindService has been called
     * for audioServiceConnection */
    private boolean audioServiceBindRequested = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there. It
     * moves fetch results and dialog removals out of the callback that produced them.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The service connection
     * or updateAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // =========================================================================
    // Class Data

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // =========================================================================
    // Inner Classes

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the elapsed-time text and the next one shows it
        // again.
        boolean visible = false; // alternates between visible and invisible
        @Override
        public void run() {
            // Ticks that come before the text view has been looked up change nothing, not even the
            // toggle.
            if (currentTimeText != null) {
                if (visible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                visible = !visible; // alternate between visible or invisible
            }
        }
    });

    /**
     * Binding callbacks for AudioService. The connect step decides whose playlist both sides use,
     * starts cache reconciliation and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // -------------------------------------------------------------------------
        // onServiceConnected
        // -------------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects AudioService to return a ServiceBinder holding a reference to
            // itself.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Both the list and the service are needed here. If the playlist is still loading,
            // PlaylistManagerReceiver hands it to the service once it arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list keeps that list unless it has the same identity
                // as this one; a missing or empty service list is replaced by this screen's list.
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance means the activity and the service share one
                    // object, so later index and state changes made through either are seen by
                    // both; the adapter is switched to it too.
                    if (playlist.isSame(serviceList)) {
                        // The service already plays this playlist, so use the service's copy
                        playlist = serviceList;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setActive(true);
                        PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);
                }
                // Reconciles cache flags now that the service's playing item is known; onStop
                // cancels the task.
                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }
                // A track requested at launch takes priority over playFirstOnConnect. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    startPlaybackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    startPlaybackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // Recomputes the go-to-current-track item, whose visibility depends on the service's
            // playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService: load its state files, give the adapter the service,
     * and reconcile cache state with the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // -------------------------------------------------------------------------
        // onServiceConnected
        // -------------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects the default cache file first and then merges CACHE_FILE into it; the order
            // matters because the merge goes into the selected file. A LOADED broadcast naming
            // either file triggers another reconciliation in the cache receiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILE);
            // Re-activates the audio service only when it is already playing this list.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSame(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter receives the cache service as its AdLoader.
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setAdLoader(cacheService);
            }
            // The reconciliation needs cacheService, which was set above, so the task is started
            // only after that assignment.
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaches the loader from the adapter so it no longer calls into the lost service.
            cacheServiceBound = false;
            adLoader = null;
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setAdLoader((AdLoader) null);
            }
        }
    };


    /**
     * Mirrors the service position into the seek bar and elapsed-time text, then reposts itself
     * one second later only while the service is playing. Once playback stops, something must post
     * it again to resume updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1 and the text shows
                    // 0:00, whereas for example 65000 would show through TimeFormatter.formatTime.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the delayed run to that view's handler.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // =========================================================================
    // Methods

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode) {
        // Wraps the play intent so another component can start playback later; download-and-play
        // hands it to the cache service. With flags 0 an existing PendingIntent with the same
        // request code and an equal intent is returned as is, so callers pass a fresh request
        // code.
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the ACTION_PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, an optional title, and a
     * PendingIntent that asks the playlist manager to load DATA_FILE.
     */
    private static Intent createPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title
    ) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1626919756_c1a6b22bb7_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }

        // The load intent comes from the manager's own factory, so the action and extras match
        // what the manager expects for DATA_FILE.
        Intent loadIntent = Podcast_1626919756_c1a6b22bb7_PlaylistManager.createLoadIntent(context, DATA_FILE);
        // A new request code keeps this PendingIntent separate from earlier ones that flags 0
        // would otherwise return unchanged.
        int requestCode = IdGenerator.nextId();
        PendingIntent pending = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra(PLAYLIST_LOAD_INTENT, pending);

        return intent;
    }

    /**
     * Builds share text: the title, then album, artist and formatted year in parentheses where
     * present, then the item URI, all inserted into the listening_to string. For title T, album A,
     * artist R, no year and URI U the inner text is T (A, R) U. Without a title only a non-empty
     * URI is used; with neither, an empty string is inserted.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowHearing = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty.
                boolean needOuterPunctuation = haveAlbum || haveArtist || haveYear;
                if (needOuterPunctuation) {
                    nowHearing = nowHearing + track;
                    if (haveAlbum) {
                        nowHearing = nowHearing + " (" + album;
                        if (haveArtist) {
                            nowHearing = nowHearing + ", " + artist;
                        }
                        if (haveYear) {
                            // The year string is parsed into a date and formatted in abbreviated
                            // date form for the device locale, then added after a comma.
                            Date yearDate = DateParser.parse(year);
                            nowHearing = nowHearing + ", " + DateUtils.formatDateTime(
                                    this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        nowHearing = nowHearing + " (" + artist;
                        if (haveYear) {
                            Date yearDate = DateParser.parse(year);
                            nowHearing = nowHearing + ", " + DateUtils.formatDateTime(
                                    this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        // Year alone gives T (date) followed by the URI.
                        nowHearing = nowHearing + " (";
                        Date yearDate = DateParser.parse(year);
                        nowHearing = nowHearing + DateUtils.formatDateTime(
                                this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    nowHearing = nowHearing + ")";
                } else {
                    nowHearing = nowHearing + track;
                }
                // The URI always follows the title part, so a bare title T with URI U gives T U.
                nowHearing = nowHearing + " " + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowHearing = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowHearing);
    }

    /**
     * Sets a sound once writing to external storage is allowed. The type and position are stored
     * first because a grant arrives later in onRequestPermissionsResult, which reads the position
     * back. When no rationale is due, the request goes out directly with the sound type as its
     * request code. With permission already held it calls setAsSound at once and clears the
     * pending pair.
     */
    private void saveRingtoneWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due the request goes through a dialog: OK requests the
                // permission using the pending type as the code, while Cancel, any other button,
                // or a back-press clears the pending pair.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Podcast_1626919756_c1a6b22bb7.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps this screen's sound types to RingtoneManager types; TYPE_NONE and unknown
            // values do nothing, and the pending pair is still cleared.
            switch (type) {
                case TYPE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case TYPE_NONE:
                default:
                    // Do nothing
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load DATA_FILE, passing maxAgeMillis as the maximum age of the
     * saved copy. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
     * NOT_LOADED falls back to an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.action.LOAD",
                null, this, Podcast_1626919756_c1a6b22bb7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", DATA_FILE);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a detail fetch. The task and pending item are cleared at once; the handler then
     * removes the progress dialog, fills the dialog strings and opens the info dialog. Artist,
     * album and year are set to empty here, so after this call those sections are hidden and only
     * the title, stream status and description can show.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.none() is compared by identity and handled like a failed fetch,
                    // showing only the item title and description.
                    if (info != null && info != TrackInfo2.none()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line:
                        // title, separator, separator, song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int showing = info.streamStatus;
                        // Any non-zero streamStatus counts as online. The status block that
                        // follows holds five lines: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        String status = getString(showing != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String shoutcast = status + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to this list, stores the enum name under REPEAT_MODE in
     * a private preferences file with a synchronous commit, and shows the message in the shared
     * toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is created lazily and reused, so repeated taps replace its text instead of
            // creating new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty message changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list is changed separately only when it is a different object; when it is
        // the same object the change above already applies, and shuffling it a second time would
        // produce yet another order.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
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

    /**
     * Shows an OK/Cancel dialog. Both buttons share one click listener, which tells them apart by
     * the which argument, and a back-press reaches the cancel listener instead.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URL different from lastBadHtml; a null URL gives false, which routes a
     * live stream straight to an empty result.
     */
    private boolean isDifferentFromLastHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to open the system write-settings screen for this package, storing type and
     * position first. The screen's result returns to onActivityResult with request code 50, which
     * resumes the save if the permission is now held; declining or cancelling the dialog clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                }

        );
    }

    /** Hands the given playlist to the audio service, keeping the service's current track. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without the service or a new list there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Prepares Playlist for the isEqualTo call right after it; the two calls belong
                // together.
                Playlist.prepareComparison();
                // When the service list equals the activity's current list, no index work is done
                // and the new list is handed over with only the player state copied.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service busy with some other playlist is left alone: the method returns
                    // before handing anything over.
                    if (!serviceList.isSame(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service list's current slot does not hold the item the service is
                    // playing, the index is looked up in the new list by item and then by URI.
                    // Example: the service list says index 3, but the service plays the episode
                    // now at position 5 of the new list, so the index becomes 5.
                    if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // If there is a mismatch in tracks,
                        // select the service track instead
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceTrack.uri);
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
                // Copies the service's playback state into the new list; onCreateItemContextMenu
                // reads playlist.playerState when choosing transport items.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    /**
     * Stores the text for saving and shows it in the title view, looking the view up on first use.
     * The text is kept even when the view is missing, so it can be shown after recreation.
     */
    private void setStatusText(String statusText) {
        statusMessage = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Makes trackIndex current, hands the list to the service, and sends the service a play
     * intent. The item is taken from the adapter, so nothing plays before the adapter exists, for
     * an index the adapter does not cover, or without a service.
     */
    private void startPlaybackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter2 != null) {
            audioItem = adapter2.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setActive(true);

                // Uses the bound service's own play action and class, so the intent reaches the
                // same service type that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                if (cacheService != null) {
                    // A stored cache progress of zero or more becomes a SEEK_TO extra, so playback
                    // resumes where it was left; a negative value means no stored position and is
                    // not sent.
                    int seekPosition = cacheService.getProgress(audioItem.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                    }
                }
                // Starting the service keeps it running beyond the binding; the bind below happens
                // only when no connection exists yet.
                startService(intent);
                // Forces setStatusText to look up the title view again.
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Opens the detail screen for a tapped row. The playlist is shared through the manager's
     * static current playlist rather than the intent, and the detail activity is started after
     * AdManager's interstitial step through ActivityStarter. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1626919756_c1a6b22bb7_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919756_c1a6b22bb7_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id and
     * an action constant as its group, which onContextItemSelected switches on. Playback and
     * download choices are added only while the cache service is bound, while Share depends only
     * on contextShareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Remote, downloadable items not yet downloaded get download, stream and transport
                // choices; local, non-downloadable or already downloaded items go to the simpler
                // play branch below.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                        && !cacheService.isDownloaded(audioItem.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state = cacheService.getCacheState(audioItem.uri);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing, and download-and-play is also hidden while it is
                        // streaming.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getCacheState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getCacheState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state = cacheService.getCacheState(audioItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Transport choices apply only to the current track of the list the service
                    // plays.
                    boolean isCurrentTrack = audioService != null && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, with Rewind added when the position is
                    // past zero; for any other track Rewind appears when the cache holds saved
                    // progress.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    // This branch reads the state copied into the playlist, not the service's live
                    // state.
                    AudioService.PlaybackState playerState = playlist.playerState;
                    // Play is hidden only for the current track while it is Playing. Pause shows
                    // for Playing or Preparing, and Stop for any state except Stopped.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items whose file is downloaded.
                    if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                        menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added even when the cache service is not bound.
            if (contextShareEnabled) {
                menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns on the base activity's toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overrides without calling super, so the base class's leave-hint handling is skipped for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static ParentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Supplies the layout for the base class's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts SetRingtoneService for one item after checks in this order: external storage mounted,
     * a playlist present, a valid position, not a live stream, and for ringtones a phone radio.
     * Each failed check shows a long toast and stops. The item, the playlist's folder and the
     * RingtoneManager type travel as extras.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // Alert the user if the stream is a live stream (which cannot be set as a ringtone)
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds pass this
                // check.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than the three cases throws
     * IllegalArgumentException; setAsSound's callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns podcast_event.
     */
    private static String getEventName() {
        String activityType = "Podcast";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * DATA_FILE afterwards. A playlist built with this screen's id, modes and detail class is set
     * as the manager's current playlist before the service starts, and the refresh indicator is
     * started; PLAYLIST_EXPANDED or an expanding error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1626919756_c1a6b22bb7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = INITIAL_REPEAT_MODE;
        builder.detailActivityClassName = AUDIO_ITEM_CLASS_NAME;
        // Set before startService so the manager's current playlist already holds this seed when
        // the intent is handled.
        Podcast_1626919756_c1a6b22bb7_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1626919756_c1a6b22bb7_track_files);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1626919756_c1a6b22bb7_track_titles);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1626919756_c1a6b22bb7_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1626919756_c1a6b22bb7_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", DATA_FILE);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and
     * cache loader. It then restores the saved scroll row and runs any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets cacheService as it is at creation, which may still be null; the cache
        // connection passes the service in later.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast_1626919756_c1a6b22bb7);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter2.setAdLoader(cacheService);
                }
            }
        }
        // Restoring after every update keeps the saved row in view when a loaded or expanded list
        // replaces the rows.
        restoreScrollPosition();

        // Check if we should play a track automatically
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or paused on a different
            // list; a track paused in this same list is left alone. autoPlayTrack is cleared
            // either way. Example: service paused on this list, autoPlayTrack 4, so nothing starts
            // and the field becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSame(audioService.getPlaylist());
                boolean startThis = false;
                if (audioService.isStopped()) {
                    startThis = true;
                } else if (audioService.isPaused()) {
                    if (!playingThis) {
                        startThis = true;
                    }
                }
                if (startThis) {
                    startPlaybackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean playingThis = playlist.isSame(audioService.getPlaylist());
                boolean startThis = false;
                if (audioService.isStopped()) {
                    startThis = true;
                } else if (audioService.isPaused()) {
                    if (!playingThis) {
                        startThis = true;
                    }
                }
                if (startThis) {
                    startPlaybackAt(0);
                }
            }
            // Cleared once playlist and service are both present, whether or not playback started.
            playFirstOnConnect = false;
        }
    }

    /**
     * Supplies the shuffle mode given to playlists that this screen builds, expands or loads.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Scrolls to the row saved by saveScrollPosition, or row 0 when none is saved; getPreferences
     * uses a file private to this activity.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFERENCES_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index
     * with a synchronous commit. It runs on every pause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which occurs when no row is fully visible, is saved as row 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCES_KEY_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREFERENCES_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCES_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one by isSame; broadcasts and prev/next use it
     * to decide whether the service is acting on this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        } else {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as available; otherwise the device must report a phone
     * type other than PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        boolean available = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            available = true;
        } else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                available = true;
            }
        }
        return available;
    }

    /**
     * True only when the state is MEDIA_MOUNTED, which Environment uses for storage mounted with
     * read and write access.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows progress by expanding the refresh action view. Before the menu exists it only sets the
     * flag, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh view if there is one and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Title reported to analytics, taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919756_c1a6b22bb7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Asks the playlist manager to save this list to DATA_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919756_c1a6b22bb7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", DATA_FILE);
        // The list is handed over through the manager's static current playlist before the SAVE
        // intent is sent.
        Podcast_1626919756_c1a6b22bb7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks this screen as a list screen rather than a detail screen for the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Leaves window color handling to this class rather than the base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 leaves the stored color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int tag) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    // =========================================================================
    // Event Handler Methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant now holds and a sound is pending, the storage permission step runs next;
        // otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    saveRingtoneWithPermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and asks it to play the list's current index,
            // then logs a Play event.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919756_c1a6b22bb7");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service even when it is playing another list.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this list, previous only moves the list's own index
                // and redraws the rows, so the highlight moves but nothing plays.
                if (isPlayingThisPlaylist()) {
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
                // Next follows the same rule, advancing with the MANUAL reason.
                if (isPlayingThisPlaylist()) {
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
                // Without a playlist the mode comes from getShuffleMode. SEQUENTIAL turns shuffle
                // on and any other mode turns it off.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts on a context menu choice: the group selects the action and the item id is the track
     * index. An id of -1 and unknown groups go to the base class, while handled groups return true
     * even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info is checked first. It stores the item and opens the progress dialog, whose
        // onPrepareDialog starts the fetch.
        if (groupId == TYPE_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case TYPE_RINGTONE: {
                // Sound choices run only when enabled. Without the write-settings grant they go
                // through the system settings screen first, then the storage permission, then
                // setAsSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(TYPE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(TYPE_RINGTONE, itemId);
                    }
                }
                break;
            }
            case TYPE_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(TYPE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case TYPE_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(TYPE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(TYPE_ALARM, itemId);
                    }
                }
                break;
            }
            case TYPE_SHARE: {
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Builds share text from the item; an empty result falls back to the
                            // app name in listening_to, and the text is sent as text/plain.
                            String nowHearing = buildNowPlayingText(audioItem);
                            if (nowHearing.length() == 0) {
                                nowHearing = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowHearing);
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
            }
            case GROUP_DOWNLOAD_AND_PLAY: {
                boolean started = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Live streams and non-downloadable items are skipped without a message.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Initiate a download and play operation
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = createPlayPendingIntent(
                                    this, playlist, itemId, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the URI, autoplay on and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                started = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // The Play event is logged only when a download-and-play was actually started.
                if (started) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919756_c1a6b22bb7");
                }
                break;
            }
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Initiate a download-only operation
                            if (cacheService != null) {
                                // Download only: the same two routes as above, with autoplay off
                                // and no PendingIntent.
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case GROUP_STREAM: {
                // Stream and Play both start the row through startPlaybackAt, which resumes from
                // saved cache progress.
                startPlaybackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919756_c1a6b22bb7");
                break;
            }
            case GROUP_PLAY: {
                startPlaybackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919756_c1a6b22bb7");
                break;
            }
            case GROUP_PAUSE: {
                // Pause and Stop act only when the row is the current track of the list the
                // service plays, and they re-activate the service first.
                boolean canTogglePause = false;
                if (audioService != null && playlist != null) {
                    canTogglePause = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                }
                if (canTogglePause) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_STOP: {
                boolean canToggleStop = false;
                if (audioService != null && playlist != null) {
                    canToggleStop = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                }
                if (canToggleStop) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_REWIND: {
                // For the current track the service seeks to 0. For any track the saved cache
                // progress is reset to 0, so later playback starts from the beginning; the rows
                // are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean canToggleRewind = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (canToggleRewind) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setActive(true);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                    }
                    if (canToggleRewind || (cacheService != null)) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service directly or through a DELETE
                        // intent; a DELETED broadcast for a URI in this list shows a toast.
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved fields, and obtains the playlist by one of three routes:
     * wait for a manager that is already loading or expanding, ask the manager to load DATA_FILE,
     * or build a static list from the track resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialize variables
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919756_c1a6b22bb7_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isConfigChange = false;
        if (savedInstanceState != null) {
            // Read data members from bundle
            boolean value = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = value;
            // Keys here must match those written in onSaveInstanceState exactly, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item marks a recreation in the middle of a fetch; like an open info
            // dialog, it makes the load below pass a maximum age of 0.
            if (gettingTrackInfo != null) {
                isConfigChange = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusMessage = savedInstanceState.getString("StatusText");
            if (statusMessage != null) {
                setStatusText(statusMessage);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set up the list
        playFirstOnConnect = false;

        // When the manager is already busy, no new request is sent and the result comes from its
        // broadcast. Expandability is recomputed only on a fresh start, since the saved bundle
        // carries it otherwise.
        if (Podcast_1626919756_c1a6b22bb7_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1626919756_c1a6b22bb7_track_types,
                        R.array.Podcast_1626919756_c1a6b22bb7_track_files
                );
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion in progress shows refresh progress at once, deferred until the menu
            // exists if needed.
            if (Podcast_1626919756_c1a6b22bb7_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1626919756_c1a6b22bb7_track_types,
                    R.array.Podcast_1626919756_c1a6b22bb7_track_files
            );
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so the normal maximum age is one day; a recreation
                // mid-fetch or with the info dialog open passes 0 instead.
                startPlaylistLoad(!isConfigChange && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable, AKA static
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        Podcast_1626919756_c1a6b22bb7.this,
                        R.array.Podcast_1626919756_c1a6b22bb7_track_files,
                        R.array.Podcast_1626919756_c1a6b22bb7_track_titles,
                        R.array.Podcast_1626919756_c1a6b22bb7_track_descriptions,
                        R.array.Podcast_1626919756_c1a6b22bb7_track_types
                );
                // A static list starts with repeat off and with the shuffle mode from
                // getShuffleMode.
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = AUDIO_ITEM_CLASS_NAME;
                playlist = resourceBuilder.build();
                // Static lists reach the adapter right away; expandable ones arrive through
                // PlaylistManagerReceiver.
                updateAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: the info dialog around a freshly inflated view, and an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Closing by OK or back clears showingTrackInfo, so the scroll is
                                // no longer captured and recreation does not treat the dialog as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stops the running fetch with interruption and clears the pending item
                        // and the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes Share and Refresh according to their flags, and
     * starts any deferred refresh progress now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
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
        // refreshMenuItem must be set before startRefreshProgress runs, or the call would only set
        // the flag again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any detail fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        // stop track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Choices that leave returnValue false, including the shuffle items
     * and repeat items without a playlist, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean returnValue = true;
        Intent intent;
        switch (id) {
            case R.id.goto_current_track: {
                // Opens the detail screen for the current track only when the service plays this
                // list and an index is set; otherwise a toast reports that there is no current
                // track.
                boolean success = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    boolean playingThis = playlist.isSame(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                    success = playingThis && currentTrackIndex != -1;
                }
                if (success) {
                    intent = new Intent(this, Podcast_1626919756_c1a6b22bb7_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast_1626919756_c1a6b22bb7_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh: {
                // Saves the scroll row before expanding, so updateAdapter can scroll back to it
                // when the rebuilt list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919756_c1a6b22bb7");
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Menu shuffle and repeat changes show no toast.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnValue = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnValue = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    returnValue = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    returnValue = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    returnValue = false;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track text,
                // with its current URI appended; without a current service track it uses the
                // list's current item; with neither, the app name. Example: service text Ep 2 and
                // URI U give listening_to(Ep 2), a space, then U.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            default: {
                returnValue = false;
                break;
            }
        }
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Saves the scroll row and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo strings, or for the progress dialog starts the
     * fetch that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section's heading, divider and text are shown only for a non-empty string
                // and set to GONE otherwise, so empty sections take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Set the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    // Set the album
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
                    // Set the year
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
                    // Set the shoutcast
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
                    // Set the description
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
                            // Restore the scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text is laid out; ScrollView
                                // limits scrollTo to its content height, which is zero before
                                // layout.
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams use StreamInfoTask2 with the URI, assets use AssetInfoTask2 with an
                // asset file descriptor, and other items use RemoteInfoTask2 with the URI; each
                // reports through the callback to onTrackInfoLoaded.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Parse the shoutcast HTML unless it failed for this stream before
                        if (isDifferentFromLastHtml(item.uri)) {
                            gettingTrackInfo = item;
                            TrackInfo2.Callback callback = new TrackInfo2.Callback() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 info) {
                                    onTrackInfoLoaded(item, info);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A stream whose URI matches lastBadHtml gets an empty result without
                            // a fetch.
                            onTrackInfoLoaded(item, TrackInfo2.none());
                        }
                    } else {
                        gettingTrackInfo = item;
                        final TrackInfo2.Callback callback = new TrackInfo2.Callback() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                onTrackInfoLoaded(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask2 task = new AssetInfoTask2(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // Asset paths are folder/uri when the playlist has a folder, else
                                // the bare URI; folder audio and URI ep1.mp3 give audio/ep1.mp3.
                                String folder = playlist.folder;
                                String path = fileName;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info dialog shows only the
                                // title, and the URI is put in the status text.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            setStatusText(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask2 task = new RemoteInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed after this callback
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        boolean menuNeedsToShow = false;
        if (currentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingThis = playlist.isSame(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThis && currentTrackIndex != -1) {
                    menuNeedsToShow = true;
                }
            }
            currentTrackItem.setVisible(menuNeedsToShow);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type, so a grant sets that sound for the position stored
     * earlier. Other codes go to the base class, and the pending pair is cleared after the switch
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case TYPE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Returning to an expandable list: if the manager's status is EXPANDED the list is expanded
     * again, and if it is SAVED it is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1626919756_c1a6b22bb7_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back, so keys must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save private data members
        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll is captured only while it is showing; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusMessage);
    }

    /**
     * Binds the audio and cache services unless already bound or requested, and registers the four
     * local receivers, each only if not already registered; onStop undoes the binds and
     * registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            // The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
            // running after this screen unbinds in onStop.
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheServiceConnection, flags);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILE);
        }

        // Create cacheServiceReceiver
        if (cacheServiceReceiver == null) {
            // Cache broadcasts arrive only through the local broadcast manager, so only this app's
            // own senders reach the receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Create audioServiceReceiver
        if (audioServiceReceiver == null) {
            // Playback broadcasts; AudioServiceReceiver ignores them unless the service plays this
            // list.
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

        // Create setRingtoneReceiver
        if (setRingtoneReceiver == null) {
            // Ringtone service results.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create playlistManagerReceiver
        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen's actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels reconciliation, unbinds the audio service, detaches the adapter's loader, saves the
     * cache, unbinds the cache service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving or expanding keeps two writes to DATA_FILE
        // from overlapping.
        if (playlistIsExpandable) {
            if (!Podcast_1626919756_c1a6b22bb7_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // stop cacheUpdateTask
        if (cacheUpdateTask != null) {
            // Cancelled before the services are unbound, which the task reads.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter2 != null) {
            adapter2.setAdLoader((AdLoader) null);
        }

        // Saved before unbinding, while cacheService still holds the bound instance.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }

        // Destroy cacheServiceReceiver
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Destroy audioServiceReceiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy setRingtoneReceiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy playlistManagerReceiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Lazily found views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // A refresh still running when the screen stops loses its indicator; onRestart or a later
        // broadcast restarts it.
        stopRefreshProgress();
    }

    /**
     * Reacts to playback broadcasts only while the service plays this list: state changes redraw
     * the rows, position changes update the seek bar and elapsed time, and errors go to the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // This is run on the UI thread so no synchronization is necessary.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is checked.
            boolean isMyPlaylist = isPlayingThisPlaylist();
            if (!isMyPlaylist) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position broadcast is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // A null error message leaves the status text unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache: status changes redraw, deletions of items in this list
     * show a toast, a load of either cache file reruns reconciliation, and errors with text show a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloads and cache hits only look the URI up in the list.
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                // The toast appears only for URIs that are in this list.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast_1626919756_c1a6b22bb7.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // The default cache file and CACHE_FILE are both accepted, matching the two files
                // the cache connection loads.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE))) {
                    // Reconcile the cache's state with the playlist after the cache file is loaded
                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error messages are not shown.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1626919756_c1a6b22bb7.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts.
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
     * Takes the manager's results. A load or expand adopts the manager's current playlist, sets
     * repeat to INITIAL_REPEAT_MODE and shuffle from getShuffleMode, syncs it with the service and
     * shows it; a failed load falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service takes the new list if it has
                // none, or holds one matching the previous list.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist testPlaylist = audioService.getPlaylist();
                    if (testPlaylist == null || testPlaylist.isSame(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = INITIAL_REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast_1626919756_c1a6b22bb7_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded list is saved back at once; an expanded one relies on the manager's
                    // save-after-expanding flag set in expandPlaylist.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the list from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist testPlaylist = audioService.getPlaylist();
                    if (testPlaylist == null || testPlaylist.isSame(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = INITIAL_REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast_1626919756_c1a6b22bb7_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped whether or not the manager had a playlist to hand over.
                stopRefreshProgress();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expanding error stops the refresh indicator.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the service plays. It returns true when anything changed, so onPostExecute
     * redraws the rows.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        public CacheUpdateTask() {
        }

        // -------------------------------------------------------------------------
        // doInBackground
        // -------------------------------------------------------------------------
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Copied once, so the whole pass uses one service instance even if onStop clears the
            // field meanwhile.
            AudioCacheService cacheService = Podcast_1626919756_c1a6b22bb7.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean hasCacheAccess = NetworkState.canUseCache();
                boolean hasServiceAccess = NetworkState.isConnected();
                if (audioService != null) {
                    boolean serviceHasList = playlist.isSame(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the item compared
                    // against.
                    AudioItem serviceAudioItem = serviceHasList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks cancellation before each item so onStop can end the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistAudioItem = playlist.getItem(i);
                        if (playlistAudioItem != null) {
                            String fromUri = playlistAudioItem.uri;
                            boolean isServiceItem = playlistAudioItem.matches(serviceAudioItem);
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A retained entry loses that flag when the cache cannot be used,
                                // its file name is missing or empty, or the file is gone.
                                if (cacheItem.retained) {
                                    if (!hasCacheAccess || cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setRetained(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not retained becomes NONE when
                                    // its file is unusable, or retained when the file exists;
                                    // either way counts as a change.
                                    if (!hasCacheAccess || cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setRetained(fromUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With a connection, queued downloadable non-live items are sent
                                // to download again; a PLAYING or STREAMING entry that is not the
                                // service's current item becomes STOPPED.
                                if (hasServiceAccess && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistAudioItem.isDownloadable() &&
                                        !playlistAudioItem.type.isLiveStream()) {
                                        cacheService.download(playlistAudioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!serviceHasList || !isServiceItem)) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; other service states leave it unchanged.
                            if (serviceHasList && isServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retained and downloaded file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.retained) {
                                    if (!hasCacheAccess || cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setRetained(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!hasCacheAccess || cacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setRetained(fromUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        // -------------------------------------------------------------------------
        // onPostExecute
        // -------------------------------------------------------------------------
        @Override
        protected void onPostExecute(Boolean changed) {
            // The redraw is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // -------------------------------------------------------------------------
        // onCancelled
        // -------------------------------------------------------------------------
        @Override
        protected void onCancelled() {
        }

    }

}
