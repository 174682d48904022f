/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, whose result arrives as
 * a local broadcast that PlaylistManagerReceiver stores, hands to the audio service and pushes
 * into the adapter. onStart binds both services and registers four receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters, and the bound, requested and started
 * flags keep these steps paired. Context menu entries carry the track position as item id and the
 * action as group id, and onContextItemSelected dispatches on them. Ringtone actions pass through
 * a write-settings step and a storage permission step, with pendingRequestCode and
 * pendingTrackIndex holding the request across those callbacks.
 */
package com.mivorio.dev805483.app912635;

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
import android.content.res.AssetFileDescriptor;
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
import android.content.pm.PackageManager;

/**
 * Besides being the screen, the activity is its own click listener for the transport buttons and
 * receives item clicks and context menu requests from the list adapter, which it builds with
 * itself as the listener arguments.
 */
public class Podcast_1626919692_732d3be36c
extends MivorioActivity
implements View.OnClickListener, TrackListCallbacks.ItemClickListener, TrackListCallbacks.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Static switch read when the context menu is built; while true, remote uncached items may
     * offer download and download-and-play entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with this activity and the
     * fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name; nothing in this
     * class changes it from -1.
     */
    int themeIndex = -1;
    /**
     * Last text written through setStatusText; it is saved in the bundle as StatusText and written
     * back to the title view in onCreate, so an error message survives recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in audioConnection and cleared only in onDestroy, so after an unbind
     * in onStop it may still point at the service while audioBound is false.
     */
    private AudioService audioService;
    /**
     * audioBound is true between a connection and onStop; audioBindRequested is set before
     * bindService so onStart and playTrackAt do not bind twice while a connection is still
     * pending. Both are reset in onStop.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * cacheStarted is set when onStart issues the start and bind; cacheBound is set once the
     * connection arrives. onStart binds only when both are false, and reloads the cache files when
     * already bound.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    /**
     * Obtained in onCreate; every receiver below registers with it in onStart and unregisters in
     * onStop, so only broadcasts sent through the local manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the task from the latest startCacheSync call; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Ringtone request held across the permission flow: 1 ringtone, 2 notification, 3 alarm, -1
     * for none. It is read in the rationale dialog, onActivityResult and
     * onRequestPermissionsResult, and every exit path resets it together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved in
     * the bundle so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState, restored after the
     * description is set, and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog 3; saved as GettingTrackInfo so
     * a fetch in progress restarts after recreation, and cleared when the result is shown or the
     * fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in hasNewBadHtml; round-trips through the bundle as
     * LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes from the manager service rather than being built from the
     * arrays; it decides whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready; each
     * consumer clears it so it fires at most once.
     */
    private boolean resumePlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction is true; null otherwise, so refresh
     * animation calls do nothing visible.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * and the value is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * The list's playlist. When the bound service already holds a non-empty playlist with the same
     * id, the service's instance replaces this one, so index and state changes are seen by both.
     */
    private Playlist playlist;
    private AdLoader selectedItems;
    /**
     * The seek bar and the two labels are looked up lazily by findViewById where needed; onStop
     * clears the seek bar and title references so they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so repeated taps replace the text of
     * the shown toast instead of queueing new ones.
     */
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * These three flags gate context menu groups 1, 2 and 3; all start false and nothing in this
     * class sets them true, so those groups do nothing here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry added to every context menu and the handling of group 4.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink so successive runs alternate the current-time label between visible
     * and invisible.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created when the activity is constructed; track info results and dialog removal are posted
     * through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start from the launching intent's AutoPlayTrack extra, read only on a fresh launch;
     * -1 means none. onServiceConnected or refreshTrackList consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles playlists on connection. If the service holds a non-empty playlist with the same
     * id, the activity adopts the service's instance; if the service's playlist is null or empty,
     * the activity's playlist is pushed in. A non-empty playlist with a different id is left in
     * the service untouched, but the cache sync and auto play below still run.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is read through the reference carried by ServiceBinder; a null
            // result leaves audioService null and skips the reconciliation.
            Podcast_1626919692_732d3be36c.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Podcast_1626919692_732d3be36c.this.audioBound = true;
            if (Podcast_1626919692_732d3be36c.this.playlist != null && Podcast_1626919692_732d3be36c.this.audioService != null) {
                Playlist playlist = Podcast_1626919692_732d3be36c.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Podcast_1626919692_732d3be36c.this.playlist.hasSameId(playlist)) {
                        Podcast_1626919692_732d3be36c.this.playlist = playlist;
                        Podcast_1626919692_732d3be36c.this.audioService.playerType = 2;
                        Podcast_1626919692_732d3be36c.this.audioService.setPlaylistActive(true);
                        // The adapter is switched to the adopted instance so rows read the same
                        // object the service updates.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Podcast_1626919692_732d3be36c.this.audioService.setPlaylist(Podcast_1626919692_732d3be36c.this.playlist);
                    Podcast_1626919692_732d3be36c.this.audioService.playerType = 2;
                    Podcast_1626919692_732d3be36c.this.audioService.setPlaylistActive(true);
                }
                // Run after the reconciliation so the cache sync sees which playlist the service
                // now holds and can mark the playing item.
                Podcast_1626919692_732d3be36c.this.startCacheSync();
                // An explicit auto play track wins over resumePlayback; both are cleared after use
                // so a later reconnection does not start playback again.
                if (Podcast_1626919692_732d3be36c.this.autoPlayTrack >= 0) {
                    Podcast_1626919692_732d3be36c.this.playTrackAt(Podcast_1626919692_732d3be36c.this.autoPlayTrack);
                    Podcast_1626919692_732d3be36c.this.autoPlayTrack = -1;
                    Podcast_1626919692_732d3be36c.this.resumePlayback = false;
                } else if (Podcast_1626919692_732d3be36c.this.resumePlayback) {
                    Podcast_1626919692_732d3be36c.this.playTrackAt(0);
                    Podcast_1626919692_732d3be36c.this.resumePlayback = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu recompute whether the
            // go-to-current-track entry is visible now that the service is known.
            Podcast_1626919692_732d3be36c.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService field keeps its value until onDestroy.
            Podcast_1626919692_732d3be36c.this.audioBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the shared cache file, then the activity's own
     * cache file is merged in, the adapter receives the cache and a sync starts. onStart runs the
     * same file pair when the service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast_1626919692_732d3be36c.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Podcast_1626919692_732d3be36c.this.cacheBound = true;
            // selectFile runs before loadAndMerge; a LOADED broadcast naming either file later
            // triggers another sync in AudioCacheServiceReceiver.
            Podcast_1626919692_732d3be36c.this.cacheService.selectFile("audio_cache.dat");
            Podcast_1626919692_732d3be36c.this.cacheService.loadAndMerge("Podcast_1626919692_732d3be36c_cache.dat");
            // When the service is already playing this playlist, the playlist is marked active
            // again now that download states are available.
            if (Podcast_1626919692_732d3be36c.this.audioService != null && Podcast_1626919692_732d3be36c.this.playlist != null && Podcast_1626919692_732d3be36c.this.playlist.hasSameId(Podcast_1626919692_732d3be36c.this.audioService.getPlaylist())) {
                Podcast_1626919692_732d3be36c.this.audioService.setPlaylistActive(true);
            }
            PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(Podcast_1626919692_732d3be36c.this.cacheService);
            }
            Podcast_1626919692_732d3be36c.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1626919692_732d3be36c.this.cacheBound = false;
            // On disconnection the adapter loses its cache, so rows stop showing download state
            // until the next connection.
            Podcast_1626919692_732d3be36c.this.selectedItems = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache((AdLoader)null);
            }
        }
    };
    /**
     * Each tick sets the label from timeLabelVisible and then flips it, so with the flag starting
     * false the first tick hides the label and the next shows it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable(){
        @Override
        public final void run() {
            if (Podcast_1626919692_732d3be36c.this.currentTimeView != null) {
                Podcast_1626919692_732d3be36c.this.currentTimeView.setVisibility(Podcast_1626919692_732d3be36c.this.timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1626919692_732d3be36c.this.timeLabelVisible = !Podcast_1626919692_732d3be36c.this.timeLabelVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and the time label, then re-posts itself every
     * 1000 ms while the service reports playing; once playback stops it is not re-posted. A
     * position of -1 shows "0:00", and a null service or seek bar ends the run without
     * rescheduling.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public final void run() {
            if (Podcast_1626919692_732d3be36c.this.audioService != null) {
                if (Podcast_1626919692_732d3be36c.this.seekBar != null) {
                    int position = Podcast_1626919692_732d3be36c.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Podcast_1626919692_732d3be36c.this.seekBar.setProgress(position);
                        if (Podcast_1626919692_732d3be36c.this.currentTimeView == null) {
                            Podcast_1626919692_732d3be36c.this.currentTimeView = (TextView)Podcast_1626919692_732d3be36c.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1626919692_732d3be36c.this.currentTimeView != null) {
                            Podcast_1626919692_732d3be36c.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        Podcast_1626919692_732d3be36c.this.seekBar.setProgress(position);
                        if (Podcast_1626919692_732d3be36c.this.currentTimeView == null) {
                            Podcast_1626919692_732d3be36c.this.currentTimeView = (TextView)Podcast_1626919692_732d3be36c.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1626919692_732d3be36c.this.currentTimeView != null) {
                            Podcast_1626919692_732d3be36c.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Podcast_1626919692_732d3be36c.this.audioService.isPlaying()) {
                        Podcast_1626919692_732d3be36c.this.seekBar.postDelayed(Podcast_1626919692_732d3be36c.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh IdGenerator id as
     * requestCode, so pending intents for different downloads are kept apart rather than merged by
     * the system.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, Podcast_1626919692_732d3be36c.buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent that the cache service fires after a download-and-play: track index,
     * the fixed player type, the playlist id when there is a playlist, the manager prefix, a
     * non-empty title, and a nested pending intent that loads the saved playlist JSON, so the
     * service can reload the list itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919692_732d3be36c_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1626919692_732d3be36c_PlaylistManager.loadIntent(context, "Podcast_1626919692_732d3be36c_playlist.json");
        // The nested pending intent gets its own IdGenerator id for the same reason as the outer
        // one.
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text. With title "Ep 1", album "A", artist "B" and a date, the text is "Ep 1
     * (A, B, <formatted date>)" followed by a space and the item's uri; with only an artist it is
     * "Ep 1 (B)". Without a title the uri alone is used, and a null item gives an empty string.
     * The result is always formatted through R.string.listening_to.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String listening = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or date
                // is non-empty; otherwise the bare title is kept.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and printed with DateUtils
                            // using the fixed flags, in the activity's locale.
                            Date date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a single space always separates it
                // from the uri.
                listening = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listening = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, listening);
    }

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can continue
     * it. With storage permission already granted, codes 1, 2 and 3 run setAsRingtone with types
     * 1, 2 and 4 at once. Otherwise a rationale dialog or a direct system request is shown, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can tell which ringtone type
                                // was asked for.
                                ActivityCompat.requestPermissions(Podcast_1626919692_732d3be36c.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1626919692_732d3be36c.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Podcast_1626919692_732d3be36c.this.pendingRequestCode = -1;
                                Podcast_1626919692_732d3be36c.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1626919692_732d3be36c.this.pendingRequestCode = -1;
                        Podcast_1626919692_732d3be36c.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt opens directly; the pending values stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Clears the pending request after it has run, so a later permission result cannot repeat
        // it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the playlist JSON, passing maxAge in milliseconds; onCreate
     * passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.action.LOAD", null, this, Podcast_1626919692_732d3be36c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919692_732d3be36c_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called by the info tasks' listeners and by the asset failure path. The task and item fields
     * are cleared at once so a later cancel of the progress dialog does nothing and the item is no
     * longer saved; the dialog swap itself is posted to mainHandler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable(){
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so onCreateDialog builds it
                    // fresh for the next request.
                    Podcast_1626919692_732d3be36c.this.removeDialog(3);
                    Podcast_1626919692_732d3be36c.this.fillTrackInfo(item, result);
                    Podcast_1626919692_732d3be36c.this.trackInfoScrollY = 0;
                    Podcast_1626919692_732d3be36c.this.showingTrackInfo = true;
                    Podcast_1626919692_732d3be36c.this.showDialog(2);
                    Podcast_1626919692_732d3be36c.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a real result, a non-empty song title is appended after a blank line, e.g. title
     * "Radio" and song "Tune" give "Radio", an empty line, "Tune". A Shoutcast block then lists
     * online status, current and unique listeners, peak, maximum and bitrate, one per line. A null
     * or empty result keeps the bare title and an empty block. Artist, album and year are always
     * emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastInfo;
        if (result != null && result != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastInfo = this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False for a null cache or a null or empty file name; otherwise true only if a file exists at
     * the path the cache service reports for that name.
     */
    private boolean isCachedFilePresent(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBad7Html; while lastBad7Html is null every
     * non-null uri passes. onPrepareDialog uses it to choose between fetching live stream info and
     * showing empty info.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Unlike the storage step this dialog always shows first. OK opens the system write-settings
     * screen for this package with request code 50; onActivityResult then continues to the storage
     * permission if writing is now allowed, and any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        Podcast_1626919692_732d3be36c.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Podcast_1626919692_732d3be36c.this.pendingRequestCode = -1;
                        Podcast_1626919692_732d3be36c.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast_1626919692_732d3be36c.this.pendingRequestCode = -1;
                Podcast_1626919692_732d3be36c.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the
     * currently playing track selected when it is the same playlist.
     */
    private void bindPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is set without copying state.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service already holds this activity's playlist, the index search is
                // skipped and only the playback state is copied.
                if (!current.isEqualTo(this.playlist)) {
                    // A different playlist with another id belongs to some other list; the method
                    // returns without touching the service.
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The current index is trusted only if the item there is still the service's
                    // current item; otherwise the service's current item is looked up in the new
                    // playlist, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index from the old list is applied only if it is valid in the new one, so
                    // a shorter list leaves its own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets rows and the context menu show the track as
                // playing or paused right away.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is stored even when the view is not found, so it can still be saved in the bundle
     * and shown after recreation.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The playlist's index is set first, then the item is taken from the adapter. Nothing is sent
     * to the service when the adapter has no item at trackIndex or the service is not bound.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The adapter supplies the item, so a track index outside what the adapter holds leaves
        // the playlist index moved but nothing played.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
            // The play action comes from the service itself, and the intent targets the service's
            // own class.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                // A saved progress of 0 or more from the cache service is passed as SEEK_TO, so
                // playback resumes where it stopped; a negative value starts from the beginning.
                int position = this.cacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                }
            }
            this.startService(intent);
            // Dropping the title view reference forces setStatusText to look it up again.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBindRequested = true;
                // Binding here covers a play request made while no connection exists;
                // audioConnection then reconciles the playlist on arrival.
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * ringtoneType is the ringtone type (1, 2 or 4). The checks run in this order: external storage,
     * playlist, valid item, not a live stream, then telephony only for type 1. Each failure shows
     * a toast and sends nothing.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Podcast_1626919692_732d3be36c.isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An invalid index gives a null item and the "could not get selected item" toast.
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder and the ringtone type travel in the intent;
                    // the outcome arrives as RINGTONE_SET or ERROR on the local broadcast manager.
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps type 1 to the ringtone name, 2 to notification sound and 4 to alarm sound; any other
     * value throws IllegalArgumentException, and callers in this class pass only 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
            }
        }
        return this.getString(nameId);
    }

    /**
     * Lower-casing the fixed prefix gives "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the name, source, modes and
     * detail activity, then asks the manager to fill it from the four resource arrays and save it
     * to the JSON file. The result arrives as PLAYLIST_EXPANDED, which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1626919692_732d3be36c_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast_1626919692_732d3be36c/podcast_playlist_138";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c_Episode";
        // The manager reads the seeded playlist from this static slot, so it must be set before
        // the service is started.
        Podcast_1626919692_732d3be36c_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919692_732d3be36c_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919692_732d3be36c_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919692_732d3be36c_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919692_732d3be36c_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919692_732d3be36c_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use, or hands the existing one the current playlist and cache,
     * then restores the saved scroll position. With both playlist and service present, a pending
     * auto play track or resumePlayback starts playback, but only when the service is stopped, or
     * paused on another playlist.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1626919692_732d3be36c));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setAudioCache(this.cacheService);
                }
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                // The && binds tighter than ||, so a stopped service always qualifies, while a
                // paused one qualifies only for another playlist; a playing service is never
                // interrupted. The auto play track is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.resumePlayback) {
                    return;
                }
                boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.resumePlayback = false;
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built here and to playlists arriving from the
     * manager.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the first visible row saved by saveListPosition under listIndex, defaulting to 0, from
     * this activity's private preferences.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible such as in an empty list,
     * plus the playlist's state name and current index. commit writes synchronously, so the value
     * is on disk before a refresh or a pause completes.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist with the same id as this one; prev, next
     * and the audio receiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (Marshmallow) no special permission is needed to write system settings, so the
     * check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null telephony manager counts as a phone; otherwise phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, means no telephony, and setAsRingtone refuses type 1 then.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh action view shows progress; when the item does not exist yet the
     * request is kept in progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            // The menu isn't created yet; start once the refresh item exists.
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Clearing progressPending as well keeps a later menu rebuild from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
     * manager writes whatever that slot holds to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.action.SAVE", null, this, Podcast_1626919692_732d3be36c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919692_732d3be36c_playlist.json");
        Podcast_1626919692_732d3be36c_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Each call starts a new task; the field keeps only the latest one, which onStop cancels.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Applies the mode to the service and the playlist and persists its name under REPEAT_MODE in
     * the shared preferences file used for that key. A null or empty message, as the options menu
     * passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty message changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        // The identity check skips the service's list when it is the same object as this one, so
        // shuffle is not applied twice to one list.
        if (servicePlaylist != null && servicePlaylist != this.playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Negative positions, which a RecyclerView may report for a removed row, are ignored. The
     * detail activity reads its playlist from the manager's static slot, so it is set before the
     * launch goes through AdManager.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1626919692_732d3be36c_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919692_732d3be36c_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry uses the track position as item id and an action code as group: 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete, 4 share. All but share require a bound cache service. Remote items without a cached
     * file get the download branch; local or cached items get the playback branch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.cacheService != null) {
            boolean isCurrent = true;
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.cacheService.hasCachedFile(audioItem.uri)) {
                if (downloadsEnabled) {
                    CacheItem.CacheState downloadState;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing.
                    boolean canDownload = this.cacheService != null
                            && (downloadState = this.cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // While the item is streaming, download-and-play is left out but plain
                        // download stays.
                        if (this.cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (this.cacheService != null && this.cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = this.cacheService != null
                        && (streamState = this.cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // The item counts as current only while the service plays this playlist and position is
                // its current index.
                if (!(this.audioService != null && this.playlist.hasSameId(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                    isCurrent = false;
                }
                // In the download branch pause and stop follow the service's live state, while the
                // playback branch below reads the playlist's stored state.
                if (isCurrent && this.audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(this.audioService != null && this.playlist.hasSameId(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                    isCurrent = false;
                }
                // Play is shown unless this is the current track and it is playing; pause for
                // playing or preparing; stop for any state but stopped.
                AudioService.PlaybackState playbackState = this.playlist.state;
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache holds a file for the item.
                if (audioItem != null && this.cacheService.hasCachedFile(audioItem.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added even without a cache service.
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1626919692_732d3be36c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the system write-settings screen. If writing is
        // allowed now, the stored request continues to the storage permission step; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play sends the play action for the playlist's current index, or 0 without
     * a playlist. Pause and stop go to the service when it exists. Prev and next go to the service
     * when it plays this playlist, otherwise only move the local index and redraw; with no
     * playlist a toast appears.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.play: {
                if (this.audioService == null) return;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The intent carries the current index, so Play resumes the playlist's selection
                // rather than a fixed track.
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Podcast_1626919692_732d3be36c.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast_1626919692_732d3be36c");
                return;
            }
            case R.id.pause: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.stop: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.prev: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // Without a playlist the current order comes from getPlaybackOrder; SEQUENTIAL
                // turns shuffle on and anything else turns it off.
                if ((this.playlist != null ? this.playlist.shuffleMode : this.getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a null mode treated as
                // OFF. For example, OFF becomes ONE_TRACK with the "repeating current song" toast.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position, so -1 marks an entry not built by
        // onCreateItemContextMenu and goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // then starts the fetch that ends in showTrackInfo.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 run only when their allowed flag is set; with write-settings access
            // they go straight to the storage step, otherwise through the write-settings dialog
            // first.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = this.describeNowPlaying(audioItem);
                            // When the described text is empty, the share uses
                            // R.string.listening_to with the app name instead.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    // Download-and-play applies only to remote items that are not live streams;
                    // other items fall through with nothing done.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh id per request keeps one download's play intent from replacing
                        // another's.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1626919692_732d3be36c.createPlayPendingIntent(this, this.playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (this.cacheService != null) {
                                // A bound cache service takes the pending intent directly; without
                                // one the same request travels as a DOWNLOAD intent with AUTOPLAY
                                // set, so the service plays the track once the download finishes.
                                this.cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            Podcast_1626919692_732d3be36c.getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast_1626919692_732d3be36c");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            // Plain download passes no play intent, and the unbound path sends
                            // AUTOPLAY false.
                            this.cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play both go through playTrackAt; whether the item streams or plays from
            // cache is left to the service.
            case 14:
            case 15: {
                this.playTrackAt(trackIndex);
                Podcast_1626919692_732d3be36c.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast_1626919692_732d3be36c");
                break;
            }
            case 16: {
                // Pause and stop act only on the service's current item of this playlist; for
                // other rows nothing is sent.
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // For the current track the service seeks to 0 and the saved progress is zeroed; for
            // another track only the saved progress is zeroed, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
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
            }
            // Deletion goes through the bound service, or as a DELETE intent when unbound; the
            // DELETED broadcast then shows a toast if the uri belongs to this playlist.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and status state from the bundle, and reads the auto play
     * track only on a fresh launch so a rotation does not replay it. When the manager is already
     * loading or expanding, the activity waits for its broadcast; otherwise it either requests a
     * load for an expandable playlist or builds the playlist from the arrays at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1626919692_732d3be36c_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A pending fetch counts as showing track info for the load age chosen below.
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The extra is read but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        this.resumePlayback = false;
        if (Podcast_1626919692_732d3be36c_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                // On a fresh launch while the manager is busy, the expandable flag is computed
                // here because no bundle supplies it.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919692_732d3be36c_track_types, R.array.Podcast_1626919692_732d3be36c_track_files);
            }
            if (Podcast_1626919692_732d3be36c_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919692_732d3be36c_track_types, R.array.Podcast_1626919692_732d3be36c_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; when track info was showing or being fetched at the
                // time of saving, the age is 0 instead.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast_1626919692_732d3be36c/podcast_playlist_138";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Podcast_1626919692_732d3be36c_track_files, R.array.Podcast_1626919692_732d3be36c_track_titles, R.array.Podcast_1626919692_732d3be36c_track_descriptions, R.array.Podcast_1626919692_732d3be36c_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = this.getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClass = "com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c_Episode";
                this.playlist = tracks.build();
                this.refreshTrackList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.addBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info alert and clears showingTrackInfo on OK or cancel. Dialog 3 has
     * no case body, so it falls out of the switch into the indeterminate progress dialog;
     * cancelling that dialog cancels the running fetch and removes the dialog so it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast_1626919692_732d3be36c.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1626919692_732d3be36c.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (Podcast_1626919692_732d3be36c.this.trackInfoTask != null) {
                    Podcast_1626919692_732d3be36c.this.trackInfoTask.cancel(true);
                    Podcast_1626919692_732d3be36c.this.trackInfoTask = null;
                    Podcast_1626919692_732d3be36c.this.trackInfoItem = null;
                    Podcast_1626919692_732d3be36c.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share entry is forced into the toolbar with its icon when the share action is
        // enabled, and removed otherwise.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a request made before the menu existed is
        // replayed now that the item is available.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater and a flag, so it can add its own entries to
        // the same menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.addBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An unfinished info task is cancelled so its listener no longer acts on a destroyed
        // activity; the service reference is dropped here, not in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The shuffle entries set handled to false after acting, so the superclass also sees them;
        // the repeat entries stay unhandled when there is no playlist.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // Opens the detail screen for the current track only when the service plays this
            // playlist and an index is set; otherwise it shows the "no current track" toast.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                    int index = this.playlist.getCurrentIndex();
                    if (samePlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast_1626919692_732d3be36c_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1626919692_732d3be36c_PlaylistManager.setLoadedPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            }
            // The scroll position is saved before the expansion replaces the list, so
            // refreshTrackList can restore it.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Podcast_1626919692_732d3be36c.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Podcast", "Refresh", "Podcast_1626919692_732d3be36c");
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.share: {
                String text = "";
                // With an active service, the text is listening_to with the now-playing text,
                // unless it is empty or equals the "no track" string, followed by a space and the
                // current item's uri. Otherwise the playlist's current item is described, and
                // empty text falls back to the app name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex)) : text;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state even if the process ends before
        // onStop.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: each section (title, artist, album, year, Shoutcast, description) is filled when
     * its text is non-empty and hidden with GONE otherwise. The saved scroll is restored only when
     * the description is shown, posted so it runs after layout. Dialog 3: the fetch for
     * trackInfoItem starts, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast_1626919692_732d3be36c.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id != 3) {
            return;
        }
        final AudioItem audioItem = this.trackInfoItem;
        if (audioItem != null) {
            // For live streams, hasNewBadHtml decides between starting a StreamInfoTask and
            // showing empty info at once.
            if (audioItem.type.isLiveStream()) {
                if (this.hasNewBadHtml(audioItem.uri)) {
                    this.trackInfoItem = audioItem;
                    TrackInfoListener streamListener = new TrackInfoListener(){

                        @Override
                        public final void onTrackInfo(TrackInfo2 trackInfo) {
                            Podcast_1626919692_732d3be36c.this.showTrackInfo(audioItem, trackInfo);
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                this.showTrackInfo(audioItem, TrackInfo2.empty());
                return;
            }
            this.trackInfoItem = audioItem;
            TrackInfoListener trackInfoListener = new TrackInfoListener(){

                @Override
                public final void onTrackInfoReady(TrackInfo2 trackInfo) {
                    Podcast_1626919692_732d3be36c.this.showTrackInfo(audioItem, trackInfo);
                }
            };
            // Assets are read from an opened file descriptor, so AssetInfoTask gets the descriptor
            // rather than the uri.
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist.folder;
                    // With folder "audio" and uri "ep1.mp3" the path is "audio/ep1.mp3"; a null or
                    // empty folder uses the uri alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Podcast_1626919692_732d3be36c.this.showTrackInfo(audioItem, null);
                            }
                        });
                    }
                    return;
                }
            }
            // Any other item is fetched remotely by uri.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{audioItem.uri});
            return;
        }
        // Without an item there is nothing to fetch, so the progress dialog is removed through the
        // handler.
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable(){

                @Override
                public final void run() {
                    Podcast_1626919692_732d3be36c.this.removeDialog(3);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track entry is visible only when the service plays this playlist and
        // the playlist has a current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 run setAsRingtone with types 1, 2 and 4 when the first result is
        // granted; a denial or an empty result array does nothing. The pending request is cleared
        // after every result, including codes handled by the superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed. A status of EXPANDED expands again, SAVED
        // reloads with a 24-hour age, and any other status leaves the current list.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1626919692_732d3be36c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here match those read in onCreate. The scroll position is taken from the
     * live view only while the info dialog shows; otherwise no TrackInfoScrollY is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless bound or already requested. The cache
     * service is both started and bound, so it outlives the binding, and BIND_IMPORTANT raises its
     * priority while bound. Each receiver is registered only when its field is null, matching
     * onStop, which unregisters and nulls it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast_1626919692_732d3be36c_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (this.playlistExpandable && !Podcast_1626919692_732d3be36c_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        // The adapter drops the cache before the cache service is unbound, so rows do not query it
        // afterwards.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache((AdLoader)null);
        }
        // The cache is saved before unbinding; cacheService may be null here when the service
        // never connected.
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh view and clears the pending flag, so a later menu rebuild does not
        // restart it.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's playlist, reset repeat
     * to OFF, apply the playback order, reconcile with the service and refresh the list; only
     * LOADED also saves it back, and only EXPANDED stops the refresh animation. NOT_LOADED starts
     * an expansion, and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before the playlist is replaced: the service is updated when it holds no
                // playlist or one with the same id as the list shown before this load.
                if (Podcast_1626919692_732d3be36c.this.audioService != null && (Podcast_1626919692_732d3be36c.this.audioService.getPlaylist() == null || Podcast_1626919692_732d3be36c.this.audioService.getPlaylist().hasSameId(Podcast_1626919692_732d3be36c.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1626919692_732d3be36c.this.getPlaybackOrder();
                Playlist loaded = Podcast_1626919692_732d3be36c_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Podcast_1626919692_732d3be36c.this.playlist = loaded;
                    Podcast_1626919692_732d3be36c.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919692_732d3be36c.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626919692_732d3be36c.this.bindPlaylistToService(Podcast_1626919692_732d3be36c.this.playlist);
                    Podcast_1626919692_732d3be36c.this.refreshTrackList();
                    // Saving the loaded list back through the manager's slot writes it to the JSON
                    // file again.
                    Podcast_1626919692_732d3be36c.this.savePlaylist();
                    if (updateService) {
                        Podcast_1626919692_732d3be36c.this.audioService.setPlaylist(Podcast_1626919692_732d3be36c.this.playlist);
                        Podcast_1626919692_732d3be36c.this.audioService.playerType = 2;
                    }
                    Podcast_1626919692_732d3be36c.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1626919692_732d3be36c.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (Podcast_1626919692_732d3be36c.this.audioService != null && (Podcast_1626919692_732d3be36c.this.audioService.getPlaylist() == null || Podcast_1626919692_732d3be36c.this.audioService.getPlaylist().hasSameId(Podcast_1626919692_732d3be36c.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1626919692_732d3be36c.this.getPlaybackOrder();
                Playlist expanded = Podcast_1626919692_732d3be36c_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    Podcast_1626919692_732d3be36c.this.playlist = expanded;
                    Podcast_1626919692_732d3be36c.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919692_732d3be36c.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626919692_732d3be36c.this.bindPlaylistToService(Podcast_1626919692_732d3be36c.this.playlist);
                    Podcast_1626919692_732d3be36c.this.refreshTrackList();
                    if (updateService) {
                        Podcast_1626919692_732d3be36c.this.audioService.setPlaylist(Podcast_1626919692_732d3be36c.this.playlist);
                        Podcast_1626919692_732d3be36c.this.audioService.playerType = 2;
                    }
                    Podcast_1626919692_732d3be36c.this.supportInvalidateOptionsMenu();
                }
                Podcast_1626919692_732d3be36c.this.stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status travels as an enum name; Enum.valueOf throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast_1626919692_732d3be36c.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. STATUS_CHANGE redraws the list; DELETED shows a toast when the
     * uri belongs to this playlist; LOADED for either cache file runs a new sync and redraws;
     * ERROR shows its message; DOWNLOADED and ALREADY_IN_CACHE reach the final block; CANCELLED
     * does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast_1626919692_732d3be36c.this.playlist != null && Podcast_1626919692_732d3be36c.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1626919692_732d3be36c.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                    // Only the two cache files this activity loads count, so loads started by
                    // other screens do not trigger a sync here.
                    if (fromUri != null && (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast_1626919692_732d3be36c_cache.dat"))) {
                        Podcast_1626919692_732d3be36c.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (fromUri != null && fromUri.length() > 0) {
                        Toast.makeText(Podcast_1626919692_732d3be36c.this, fromUri, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && Podcast_1626919692_732d3be36c.this.playlist != null) {
                Podcast_1626919692_732d3be36c.this.playlist.indexOfUri(fromUri);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time label, and ERROR puts its message into
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1626919692_732d3be36c.this.isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1626919692_732d3be36c.this.seekBar == null) return;
                // A missing SEEK_POSITION reads as 0 and shows as the start of the track.
                int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                Podcast_1626919692_732d3be36c.this.seekBar.setProgress(seekPosition);
                if (Podcast_1626919692_732d3be36c.this.currentTimeView == null) {
                    Podcast_1626919692_732d3be36c.this.currentTimeView = (TextView)Podcast_1626919692_732d3be36c.this.findViewById(R.id.time_current);
                }
                if (Podcast_1626919692_732d3be36c.this.currentTimeView != null) {
                    Podcast_1626919692_732d3be36c.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast_1626919692_732d3be36c.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files
     * on storage and with what the audio service is currently playing.
     */
    final class CacheSyncTask
    extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Reads the activity's fields from the background thread. For each item held in the cache,
         * a retained entry whose file is gone or whose media is unavailable is unmarked, and a
         * downloaded entry is marked retained if its file exists or reset to NONE if not. Queued
         * items start downloading when allowed, and stale PLAYING or STREAMING marks become
         * STOPPED. The playing item then gets STREAMING, PLAYING or PAUSED. Without a service only
         * the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = Podcast_1626919692_732d3be36c.this.playlist;
            AudioCacheService cache = Podcast_1626919692_732d3be36c.this.cacheService;
            boolean changed = false;
            if (current != null && cache != null) {
                boolean mediaAvailable = NetworkState.isMediaAvailable();
                boolean canDownload = NetworkState.canDownload();
                if (Podcast_1626919692_732d3be36c.this.audioService != null) {
                    boolean samePlaylist = Podcast_1626919692_732d3be36c.this.playlist.hasSameId(Podcast_1626919692_732d3be36c.this.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.emptyItem() is the
                    // comparison value, and the samePlaylist checks below also skip the
                    // playing-item steps.
                    AudioItem playing = samePlaylist ? Podcast_1626919692_732d3be36c.this.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = Podcast_1626919692_732d3be36c.this.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast_1626919692_732d3be36c.this.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameItem(playing);
                        if (cache.isInCache(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.retained) {
                                if (!(mediaAvailable && Podcast_1626919692_732d3be36c.this.isCachedFilePresent(cache, cacheItem.fileName))) {
                                    cache.setRetained(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (mediaAvailable && Podcast_1626919692_732d3be36c.this.isCachedFilePresent(cache, cacheItem.fileName)) {
                                    cache.setRetained(uri, true);
                                } else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.status;
                            // Queued items start downloading only when NetworkState allows it and
                            // the item is remote and not a live stream.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cache.download(audioItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current item of this playlist passes this point; a
                        // stopped service sets no status for it.
                        if (!samePlaylist || !isPlayingItem) continue;
                        if (Podcast_1626919692_732d3be36c.this.audioService.isPlaying()) {
                            if (Podcast_1626919692_732d3be36c.this.audioService.isStreaming()) {
                                cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!Podcast_1626919692_732d3be36c.this.audioService.isPaused()) continue;
                            cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                } else {
                    int count = Podcast_1626919692_732d3be36c.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast_1626919692_732d3be36c.this.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!cache.isInCache(uri)) continue;
                        CacheItem cacheItem = cache.getCacheItem(uri);
                        if (cacheItem.retained) {
                            if (mediaAvailable && Podcast_1626919692_732d3be36c.this.isCachedFilePresent(cache, cacheItem.fileName)) continue;
                            cache.setRetained(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) continue;
                            if (mediaAvailable && Podcast_1626919692_732d3be36c.this.isCachedFilePresent(cache, cacheItem.fileName)) {
                                cache.setRetained(uri, true);
                            } else {
                                cache.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (Podcast_1626919692_732d3be36c.this.playlist != null) {
                AudioCacheService service = Podcast_1626919692_732d3be36c.this.cacheService;
            }
            // The flag reports whether any status changed, so onPostExecute can skip a needless
            // redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && Podcast_1626919692_732d3be36c.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1626919692_732d3be36c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
