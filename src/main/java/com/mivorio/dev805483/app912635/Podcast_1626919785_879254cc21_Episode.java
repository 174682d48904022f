/*
 * Shows one episode from a podcast playlist and lets the user play, pause, stream, rewind,
 * download, cancel or delete it. On start the activity binds to AudioService and AudioCacheService
 * and registers three local broadcast receivers. The service connection callbacks reconcile this
 * activity's playlist with the one the player holds. The receivers keep the status text, seek bar,
 * play/pause buttons and menu items in step with playback and caching events. trackIndex picks the
 * visible item in playlist, and most helpers compare it with the service's trackIndex to decide
 * whether the visible episode is the one being played. onStop releases both bindings and all three
 * receivers, so the next onStart sets them up again.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The player Activity for Podcast episodes
 */
public class Podcast_1626919785_879254cc21_Episode extends MivorioActivity {
    /**
     * -1 means the section has not been resolved yet. onCreate looks it up once, and showTrack
     * uses it to build the analytics category for the Show Track event.
     */
    int sectionId = -1;

    // Whether the AudioService is connected
    private boolean audioBound;

    // Whether binding to the AudioService has been requested
    private boolean playerBindPending;

    // Local instance of AudioService
    private AudioService audioService;

    // Whether the AudioCacheService is connected to the Activity
    private boolean cacheBound;

    // Whether binding to the AudioCacheService has been requested
    private boolean cacheBindPending;

    // Local instance of AudioCacheService
    private AudioCacheService cacheService;

    // The active playlist for this Activity
    private Playlist playlist;

    // Index of the track in the playlist
    private int trackIndex = -1;

    // Whether the share action is shown in the toolbar
    private boolean showShareAction = true;

    // The GUI seekbar control
    private SeekBar seekBar;

    // Default play mode
    private PlayerType playMode = PlayerType.STREAM;

    // Tint color of the buttons
    private int tintColor = -536870913;

    // Receiver to recieve messages from the AudioService
    private AudioServiceReceiver audioReceiver;

    // Optional Toolbar color
    private int toolbarColor;

    // Receiver to recieve messages from the FileDownloader
    private FileDownloaderReceiver downloadReceiver;

    // Receiver to receive messages from the AudioCacheService
    private AudioCacheServiceReceiver cacheReceiver;

    // View to display status/download status
    private TextView statusView;

    /**
     * Looked up lazily from R.id.download_progress by the downloader progress handler and by
     * hideDownloadProgress. Its max and progress are both set from TimeFormatter.toUnits values,
     * so the two always use the same unit.
     */
    private ProgressBar downloadProgress;

    // Menu item to force going to the current playing track
    private MenuItem gotoTrackItem;

    // Menu item to add the current track to the background download queue
    private MenuItem downloadItem;

    // Menu item to cancel the download
    private MenuItem cancelDownloadItem;

    // Menu item to delete the currently cached file
    private MenuItem deleteItem;

    // Main handler for posting deferred messages
    private final Handler handler = new Handler();

    // Used to indicate whether the time view is shown
    private boolean blinkVisible;

    // View to show the current time
    private TextView timeCurrentView;

    // View to show the total time
    private TextView timeTotalView;

    /**
     * setPlayButtonsVisible keeps exactly one of these visible: pause while the visible episode is
     * playing, play otherwise.
     */
    private ImageButton playButton, pauseButton;

    /**
     * The same two listener instances are attached to the buttons in onCreate and swapped onto
     * buttonsView by setPlayButtonsVisible. Tapping that container therefore performs whatever
     * action the visible button offers.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Higher level view used to click the Play or Pause button
    private View buttonsView;

    // Whether download options are offered
    private static boolean downloadsEnabled = true;

    // Manager used to send messages and receive broadcasts from other Activities or Fragments
    private LocalBroadcastManager broadcastManager;

    // Routine to blink the time code view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until timeCurrentView has been looked up by setCurrentTime.
            // startBlink also refuses to start the timer before that.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                // The flag flips after it is applied, so successive ticks alternate between shown
                // and hidden and the time code blinks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Manager to check parent activity reachability
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Bound from onStart and from startAudioService. The connect callback either pushes this
     * activity's playlist into the player or adopts the player's playlist, then refreshes the seek
     * bar and menus.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Receive a connection callback from the AudioService
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Callback from the AudioService when the binding becomes active
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            // audioBound stays false in this case, and nothing else in the activity is changed.
            if (audioService == null) {
                // The service is no longer available
                return;
            }

            // Set the control to bound mode
            audioBound = true;

            // This must run after audioService is assigned, because updateSeekBar does nothing
            // while audioService is null. It reads the live position and duration from the
            // service.
            updateSeekBar();

            // With a playlist of its own, the activity tries to hand it to the player. Without
            // one, it borrows the player's list, but only when that list belongs to this podcast.
            if (playlist != null) {
                // Try and give the service our playlist
                Playlist svcList = audioService.getPlaylist();
                // Examples of the choice. If the service list is empty, ours is set. If it is the
                // same playlist, we adopt the service's instance, so both sides see one current
                // index. If it is a different list that is Playing, it is left alone.
                boolean setList = false;
                if (svcList == null || svcList.size() == 0) {
                    // The service has no playlist, so just set ours
                    setList = true;
                } else if (playlist.isSamePlaylist(svcList)) {
                    // The two playlists are the same
                    playlist = svcList;
                } else {
                    // Only a list that is not Preparing, Playing or Paused is replaced. Playback
                    // the user already started from another list keeps running.
                    if (svcList.state != AudioService.PlaybackState.Preparing
                            && svcList.state != AudioService.PlaybackState.Playing
                            && svcList.state != AudioService.PlaybackState.Paused) {
                        // Current list isn't playing so we can
                        // change it
                        setList = true;
                    }
                }
                // The player type is set to 2 along with the list. The receiver ignores
                // STATE_CHANGED broadcasts whose PLAYER_TYPE is not 2.
                if (setList) {
                    // Set the playlist into the AudioService
                    audioService.setPlaylist(playlist);
                    // Specify podcast type in the AudioService
                    audioService.playerType = 2;
                }
                // The goto-track menu item depends on audioService, which has only now become
                // available.
                supportInvalidateOptionsMenu();

                // If this track is the current track but paused, stop
                // blinking the time
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    // The time normally blinks while the visible track is not advancing. For a
                    // paused current track the time stays steady, matching what the Paused branch
                    // of the receiver does.
                    AudioItem cur = playlist.getCurrentItem();
                    if (cur != null && cur.isSameAs(audioService.getCurrentItem())) {
                        // Service holds the visible track
                        stopBlink();
                    }
                }
            } else {
                // Get an existing playlist from the AudioService, if it matches the current class
                Playlist svcList = audioService.getPlaylist();
                // Type 2 marks podcast playback. A list the player loaded under another type is
                // never adopted here.
                if (svcList != null && svcList.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // A list matches when its stored class name equals this class's name, or when
                    // this class name contains the list's classNamePart.
                    String ourClass = getClass().getName();
                    if (ourClass.equals(svcList.className)
                            || ourClass.contains(svcList.classNamePart)) {
                        // The player is using this episode list
                        playlist = svcList;

                        // Show the currently visible track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the local fields are cleared. The receivers stay registered, and every handler that
        // touches audioService checks it for null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The AudioService went away unexpectedly
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Bound from onStart. Once connected, the cache catalogs are loaded, and the visible track's
     * cache status and stored progress are shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Receive a connection event from the AudioCacheService
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared catalog is selected first, then this podcast's own catalog is merged
                // in. onStart repeats the same two calls when the service is already bound.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1626919785_879254cc21_cache.dat");

                if (playlist != null) {
                    // trackIndex may still be -1 here. In that case only updateMenuItems runs,
                    // provided playlist.getItem returns nothing for -1.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Show the cache status of the visible track
                        refreshStatus(item.uri);
                        // When the player is on this exact track, the live position from
                        // AudioService is shown instead. Stored progress is restored only for a
                        // track the player is not on.
                        boolean isCurrent = (audioService != null
                                && playlist.isSamePlaylist(audioService
                                .getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (!isCurrent) {
                            // Try and restore file progress
                            restoreProgress(item.uri);
                        }
                    }
                    // Which download, cancel and delete items appear depends on cache state, which
                    // can only be read now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };



    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // playMode comes from PodcastPreferences in onStart. Before the first onStart it holds
            // the STREAM default.
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919785_879254cc21");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback ignores the tap unless the service is on this playlist and this track.
            pausePlayback();
        }
    }

    // Information returned by the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Apart from LOADED, every branch acts only when the event's URI equals
            // getCurrentFile. Events for other episodes are dropped, and empty URIs are rejected
            // before the comparison.
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache has been initialized and the requested file loaded
                // so this is where we enable the option to add the current
                // track
                String filename = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the two catalog names selected in the cache connection trigger a menu
                // refresh.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                        .equals("Podcast_1626919785_879254cc21_cache.dat"))) {
                    // We have loaded the all-files catalog or the page-specific
                    // catalog; in either case, enable/disable appropriate menus
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Refresh the menus if the track which is downloading
                // is the current track
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                // A download in progress changes which of the download and cancel items apply.
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Cache download completed, so hide the download progress
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    // Hide the download progress
                    hideDownloadProgress();
                    // Refresh the menu items
                    updateMenuItems();
                    // The status shows DOWNLOADED immediately. The persisted status is written
                    // just after.
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (uri != null) {
                        if (cacheService != null && playlist != null) {
                            // pos stays -1 unless the player is on this exact track, and then only
                            // the status is written, so stored progress is kept. Example: the
                            // download finishes while playback is at 42000, so
                            // setProgressAndStatus(uri, 42000, DOWNLOADED) records both.
                            int pos = -1;
                            if (isPlayingCurrent()) pos = audioService.getPosition();
                            // Update the status with the item's current position
                            if (pos != -1) {
                                cacheService.setProgressAndStatus(uri, pos,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    // The deleted message is temporary. The runnable below replaces it after 4500
                    // ms.
                    setStatusText(context.getString(R.string.status_deleted));
                    // Restore the actual status after a delay
                    if (handler != null) {
                        // The runnable reads getCurrentFile again when it runs. If the user
                        // switched episodes within the delay, the status it shows belongs to the
                        // newly visible one.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The order matters. Live playback state wins over the cache
                                // entry, because a deleted file can still be playing from memory
                                // or a stream.
                                if (audioService != null) {
                                    // Track is deleted but audio is still playing
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService
                                                    .getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        // Track is deleted
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                }

                                // The menu is refreshed after the delay, when the deleted file's
                                // cache entry reflects the deletion.
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independently of the delayed status reset.
                    Toast.makeText(Podcast_1626919785_879254cc21_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    // The CANCELLED text replaces any progress text. The menu goes back to
                    // offering the download.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the error for the current track
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE extra is shown inside R.string.error_message.
                    // Otherwise the generic ERROR state text is used.
                    if (msg != null && msg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,
                                msg));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusName = intent
                            .getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    // statusName must be the exact name of a CacheItem.CacheState constant,
                    // because Enum.valueOf throws IllegalArgumentException for any other string.
                    if (statusName != null) {
                        // We have status
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(statusName);
                        showCacheStatus(cacheStatus);
                        // Show or hide the delete menu item
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Broadcast from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onStart also lets DOWNLOADED through. Only PROGRESS,
            // CANCELLED and ERROR change the screen here.
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    long bytesRead = intent.getLongExtra(
                            "com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES",
                            0);
                    long bytesTotal = intent.getLongExtra(
                            "com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                    // With a known total, the text reads x of y and the bar is updated. With a
                    // total of 0 or less, only the bytes read are shown and the bar is left
                    // untouched.
                    if (bytesTotal > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytesRead, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts are converted with TimeFormatter.toUnits before being passed
                        // to ProgressBar, whose setMax and setProgress take int values.
                        int iBytesRead = TimeFormatter.toUnits(bytesRead);
                        int iBytesTotal = TimeFormatter.toUnits(bytesTotal);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(iBytesTotal);
                            downloadProgress.setProgress(iBytesRead);
                            // The bar disappears once the converted read count reaches the total.
                            // Example: 5 of 5 units gives GONE, while 3 of 5 stays VISIBLE.
                            downloadProgress.setVisibility(iBytesRead < iBytesTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, bytesRead,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Force another call to onPrepareOptionsMenu to adjust enabled states
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    // Cancelling also hides the bar. Otherwise the last progress would stay on
                    // screen.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentFile())) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,
                                msg));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    // The bar is hidden whether the error carried a message or not.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Information coming from the AudioService as it plays its media from the
    // current playlist
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback state applies to the controls only when it concerns the episode shown here.
            // Any other state resets the controls to the idle look.
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                // Get the current state
                String stateName = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem item = intent
                        .getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // Always refresh for state changes unless this track is not
                // the current track of the playlist
                if (playerType != 2
                        || playlist == null
                        || item == null
                        || !(playlist.getCurrentIndex() == trackIndex && item
                                .isSameAs(playlist.getCurrentItem()))) {
                    // Not the current track so reset the GUI
                    resetProgress();
                    setPlayButtonsVisible(false);
                    startBlink();
                    return;
                }

                // Convert the state name to enum and determine what to do
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                // The pause button shows only while Playing. Paused, Stopped and Preparing all
                // show Play.
                setPlayButtonsVisible(state == AudioService.PlaybackState.Playing);

                // Each branch picks at most one status. It is applied once after the branches, and
                // Preparing may instead write buffering text directly.
                CacheItem.CacheState delayedStatus = null;
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();

                    // resolveCacheState returns the cache's own status, such as DOWNLOADED, and
                    // falls back to PLAYING only when the cache reports NONE.
                    String file = getCurrentFile();
                    // Ask for playing state
                    delayedStatus = resolveCacheState(file,
                            CacheItem.CacheState.PLAYING);
                } else if (state == AudioService.PlaybackState.Paused) {
                    // The blink stops so a paused position stays readable. PAUSED is shown
                    // regardless of cache state.
                    stopBlink();
                    delayedStatus = CacheItem.CacheState.PAUSED;
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Stopped puts the seek bar back at 0 and blinks the time, as an idle track
                    // does.
                    resetProgress();
                    startBlink();

                    String file = getCurrentFile();
                    delayedStatus = resolveCacheState(file, CacheItem.CacheState.STOPPED);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // The player is doing the same thing as the visible track
                    startBlink();

                    // If the current track will be streamed from the web, show
                    // buffering
                    if (playlist != null) {
                        // Buffering text appears only for a downloadable episode that is not in
                        // the cache. A cached file or a local item keeps its current text.
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (currentItem.isDownloadable()) {
                                boolean cached = (cacheService != null && cacheService
                                        .hasCachedFile(currentItem.uri));
                                if (!cached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                // If there is a status to show, do so now
                if (delayedStatus != null) {
                    showCacheStatus(delayedStatus);
                }
                // The goto-current-track item is re-evaluated only when playback has actually
                // started.
                state = AudioService.PlaybackState.valueOf(stateName);
                if (state == AudioService.PlaybackState.Playing) {
                    // Update the goto-current-track item
                    updateGotoItem();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // The position applies only when it belongs to the visible file. The same value is
                // written to the cache, so the episode resumes there later.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    // getSeekBar performs the lazy lookup. After a non-null result, the seekBar
                    // field is set and can be used directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        // Update the cache with the latest position
                        cacheService.setProgress2(file, seekPosition);
                    }
                }
            }  else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // The player has moved to another track
                int index = intent.getIntExtra(
                        "com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                // If the new track is different, then show it
                if (index != trackIndex) {
                    // The -1 default is passed on too. showTrack changes nothing unless
                    // playlist.getItem returns an item for the index.
                    showTrack(index);
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The error is shown as the generic ERROR state, without checking which file
                // failed.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Standard option menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so that updateMenuItems, updateGotoItem and onPrepareOptionsMenu can
        // change visibility later without the Menu object.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu
                .findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the action is pinned to the toolbar with a share icon. Otherwise
        // the item is removed from the menu.
        if (showShareAction) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share and preferences cases assign intent and break out to the shared
        // startActivity at the end. Every other case returns early.
        Intent intent;

        switch (item.getItemId()) {
            // isCurrentPlaying checks only the playlist, so this seeks the player's current track
            // even when another episode of the same list is shown. The seek bar resets only when
            // the visible episode is the one playing.
            case R.id.rewind:
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            // Reset the cached progress
                            cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // STOP goes out as a service intent rather than a direct call. It reaches AudioService
            // through startService.
            case R.id.stop:
                if (isCurrentPlaying()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // With a bound cache the download is queued directly. Otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts AudioCacheService, which queues it.
            case R.id.download:
                if (cacheService != null) {
                    // Add to download queue (nop if already added)
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFile());
                    intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Without a bound cache there is nothing to cancel, and the tap is consumed silently.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // A current index of -1 means no track is active, and a toast reports that. Otherwise
            // the activity jumps to the player's current track.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index == -1) {
                        int id = R.string.no_current_track;
                        Toast.makeText(this, id, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        showTrack(index);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            // Like download, this falls back to a DELETE service intent when the cache is not
            // bound.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The shared text has the form title (artist, album, date) uri. Example: artist A,
                // no album, a parseable date gives "Ep 1 (A, <short date>) uri". An album only
                // gives "Ep 1 (Album) uri".
                String currentName = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String shareTitle = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            shareTitle += " (";
                            if (hasArtist) {
                                shareTitle += artist;
                                if (hasAlbum) {
                                    shareTitle += ", " + album;
                                }
                                if (hasDate) {
                                    java.util.Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    shareTitle += album;
                                    if (hasDate) {
                                        java.util.Date itemDate = DateParser.parse(date);
                                        if  (itemDate != null) {
                                            shareTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Date only
                            if (hasDate && !hasArtist && !hasAlbum) {
                                java.util.Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    shareTitle += DateUtils.formatDateTime(this, itemDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }
                        shareTitle += " ";
                        shareTitle += item2.uri;
                        currentName = shareTitle;
                    }
                    // With a playlist, the activity title is replaced by the built text. It
                    // becomes "" when no item exists at trackIndex.
                    title = currentName;
                }
                // Generate a share Intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The title, or the built episode text, is placed into R.string.listening_to as
                // the plain-text share body.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                                title));
                break;
            case R.id.preferences:
                // Show the settings window
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is visible only when the player holds this playlist, has a current index, and
        // that index is not the one shown. Example: the player is on 2 and 4 is shown, so the item
        // is visible.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int act = playlist
                        .getCurrentIndex();
                // Show if the current track isn't this one
                gotoTrackItem.setVisible(samePlaylist
                        && act != -1
                        && act != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Once we have the Cache service, figure out which menu items to
        // show
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Get track associated with this file
            String file = getCurrentFile();
            // downloadable starts from the item's own flag. It is then cleared for files already
            // in the cache, so cached files never offer download or cancel.
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item
                    .isDownloadable());
            // Could be already cached...
            if (cacheService.hasCachedFile(file)) {
                downloadable = false;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                // A QUEUED or DOWNLOADING file shows the cancel item here. updateMenuItems shows
                // it only for DOWNLOADING, so the two paths can differ while a file is queued.
                cancelDownloadItem.setVisible(downloadable
                        && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                // Delete depends only on the item being downloadable and present in the cache, not
                // on the cleared downloadable flag.
                deleteItem.setVisible((item != null && item.isDownloadable() && cacheService
                        .hasCachedFile(getCurrentFile())));
            }
        } else {
            // When downloads are off or the cache or playlist is missing, all three cache items
            // are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Do not handle custom colors
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title resource is also what onCreate passes to setToolbarTitle.
        return getString(R.string.Podcast_1626919785_879254cc21_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        // This is the same category string passed to Analytics.logEvent by the play handlers.
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        // The audio_episode_main layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the static ParentChecker with the "material" argument.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the three receivers, and onStop
        // uses it to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919785_879254cc21_activity_title);

        // The stub is replaced by the episode_controls layout. Its NO_ID inflated id lets the
        // inflated root keep the id set in that layout.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // Inflate the episode controls
            musicControlsView.setLayoutResource(R.layout.episode_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Looked up once here. setPlayButtonsVisible repeats the lookup if the field is still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // A long press on the play button, the pause button or the buttons container opens the
            // context menu built in onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);

            // Show the context menu on Long-click on icon
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            // Show the context menu on Long-click on icon
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Show the context menu on Long-click on icon
            registerForContextMenu(buttonsView);
        }
        // The lookup happens only while the field still holds its -1 default.
        if (sectionId == -1) {
            sectionId = AppUtils.getSectionId(this, "com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21");
        }
        if (savedInstanceState != null) {
            // The value comes from the "Track" key written in onSaveInstanceState. When no
            // playlist is loaded yet, onStart shows this index instead because trackIndex is no
            // longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The index comes from the launching intent's TRACK_INDEX extra. The playlist is
                // then reloaded from the playlist manager before the track is shown.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // Get the last loaded playlist
                playlist = Podcast_1626919785_879254cc21_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTintColor take the primary color of the toolbar theme.
        applyTintColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means no toolbar color was extracted. The background is then left alone, but the text
        // color is still passed on to applyTintColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    /**
     * An item id is added only if the menu does not already contain it, so repeated adds cannot
     * duplicate entries. The ids 11 to 19 are the ones handled in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        MenuItem find = menu.findItem(itemId);
        if (find == null) {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // A null menu ends the method before anything is added.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache or a playlist, the menu holds only its header title.
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers a downloadable episode that is not cached yet. The else branch
            // covers cached episodes and those that cannot be downloaded.
            if (audioItem != null && audioItem.isDownloadable()
                    && !cacheService.hasCachedFile(getCurrentFile())) {
                // Download-and-play (11) and download (12) are offered only while canDownload
                // allows it, so not for queued, downloading, downloaded or playing files.
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    // Download this track and then play it after download
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    // Download only
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    // Downloading background so show option to cancel
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFile();
                // Stream (14) is offered unless the cache status shows the file already in use or
                // stored, such as STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                boolean stream = true;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(file);
                    if (status == CacheItem.CacheState.STREAMING
                            || status == CacheItem.CacheState.DOWNLOADING
                            || status == CacheItem.CacheState.DOWNLOADED
                            || status == CacheItem.CacheState.PLAYING
                            || status == CacheItem.CacheState.PAUSED) {
                        // Don't show stream if the file is playing, already streaming, etc.
                        stream = false;
                    }
                }
                if (stream) {
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                // Pause needs the player on this exact track and playing. Stop also accepts
                // paused.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if ((isPlayingCurrent()) && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // Show Play for undownloadable track
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play (15) is offered unless the visible episode is the one currently
                    // playing, in which case pause and stop are offered.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if ((isPlayingCurrent() && audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind (18) appears only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete (19) appears for any cached file, whichever branch was taken above.
            if (cacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Respond to a context menu choice
        switch (item.getItemId()) {
            // Download-and-play: the PendingIntent from playPendingIntent plays this track once
            // the download completes. When there is no item or playlist, the case returns true
            // without logging a Play event.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Played when the download completes
                        int requestCode = IdGenerator.next();
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, since PendingIntents with the same request code and
                        // intent are shared.
                        PendingIntent audioIntent = Podcast_1626919785_879254cc21.playPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // The bound path hands the PendingIntent to downloadWithOptions. The
                        // fallback carries it in the AUTOPLAY_INTENT extra with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.downloadWithOptions(getCurrentFile(), false, true,
                                    audioIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", audioIntent);
                            startService(intent);
                        }
                        // break, rather than return, leads to the Play analytics event after the
                        // switch.
                        break;
                    }
                }
                return true;
            case 12: // Download
                if (cacheService != null) {
                    // Add to download queue (nop if already added)
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                // Stream ignores the preferred playMode. Play (15) below uses it.
                playTrack(PlayerType.STREAM);
                break;
            case 15: // Play
                playTrack(playMode);
                break;
            case 16: // Pause
                // Pause goes through pausePlayback, which repeats the same check before doing
                // anything.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isCurrentPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // This mirrors the options-menu rewind. The player's current track in this
                // playlist seeks to 0, and its cached progress is cleared.
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            // Reset the cached progress
                            cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // Delete
                // Delete uses the bound cache when available and otherwise falls back to a DELETE
                // service intent.
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Track play event
        getActivityTitleForAnalytics();
        // Only the stream, play and download-and-play choices reach this point, so each logs a
        // Play event.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919785_879254cc21");
        return true;
    }

    private SeekBar getSeekBar() {
        // The field is cleared in onStop, so the first call after a restart finds the view again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void showTrack(int index) {
        // Nothing happens without a playlist or an item at index. trackIndex changes only when an
        // item exists.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String desc = item.description;
                String date = "";
                if (item.date != null) {
                    if (item.date.length() > 0) {
                        // A parseable date becomes a relative span at minute resolution, such as
                        // an abbreviated "3 days ago". An unparseable one is shown as the raw
                        // string.
                        Date rfcDate = DateParser.parse(item.date);
                        Date nowDate = new Date();
                        if (rfcDate != null) {
                            CharSequence span = DateUtils.getRelativeTimeSpanString(rfcDate.getTime(), nowDate.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                            date = span.toString();
                        } else {
                            date = item.date;
                        }
                    }
                }
                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }
                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The displayed position is 1-based. Example: trackIndex 0 in a 12-item
                    // playlist reads as 1 of 12.
                    String tracking = this.getString(R.string.x_of_y,
                            (trackIndex + 1), playlist.size());
                    if (text != null) {
                        text.setText(tracking);
                        text.setVisibility((View.VISIBLE));
                    }
                } else if (text != null){
                    text.setVisibility(View.GONE);
                }
                text = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility((View.VISIBLE));
                    }
                } else if (text != null) {
                    text.setVisibility(View.GONE);
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    // A null description is shown as the R.string.no_description text. An empty
                    // description is shown as it is.
                    if (desc == null) desc = getString(R.string.no_description);
                    text.setText(desc);
                }
                TextView header = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                text = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                // Update status of current track
                refreshStatus(item.uri);
                // Only hide the download progress if not downloading
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // The bar is kept when switching to an episode that is still downloading, so
                    // its PROGRESS broadcasts keep updating the bar.
                    hideDownloadProgress();
                }
                // Display the progress bar for the selected track
                restoreProgress(item.uri);

                // duration is multiplied by 1000 for the seek bar's max, so positions are in
                // milliseconds. Example: 1800 gives a max of 1800000. A duration of 0 leaves the
                // previous max and total time in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        int max = item.duration * 1000;
                        seekBar.setMax(max);
                    }
                }

                updateGotoItem();
                updateMenuItems();

                // Sync the controls with the player state
                syncWithService();

                getActivityTitleForAnalytics();
                // The category includes the section title looked up from sectionId, and the label
                // is the episode title.
                Analytics.logEvent("Podcast ("
                        + AppUtils.getSectionTitle(this, sectionId) + ")",
                        "Show Track", title);
            }

        }
    }

    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // "" is returned when nothing is shown. Callers reject empty URIs before comparing, so ""
        // never matches an event.
        return "";
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        // Show cache status (unless stopped/ready)
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the text instead of naming the state. Every other state
            // shows the text returned by its getText method.
            if (status == CacheItem.CacheState.STOPPED
                    || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getText(this));
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentFile(String uri) {
        // Null and empty URIs never count as the current file.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }

    private boolean isCurrentPlaying() {
        // This requires only that the player holds this playlist, whatever track it is on.
        // isPlayingCurrent below also requires the same track.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            // No cache available
            return false;
        }
        // Only DOWNLOADING counts. updateMenuItems uses this for the cancel item, so a file that
        // is only queued does not show cancel there.
        return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            // No cache available
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        // Used where a queued file should also offer cancel: onPrepareOptionsMenu and the context
        // menu.
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean canDownload(String uri) {
        if (cacheService == null) {
            // Can't download in this state
            return false;
        }
        // Example: a CANCELLED, ERROR, PAUSED or NONE file can be downloaded again, while a QUEUED
        // one cannot.
        CacheItem.CacheState status = cacheService.getStatus(uri);
        // Can only download if not already downloaded, playing, etc.
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        }
        // NONE stands for unknown when the cache is not bound. showTrack then hides the download
        // progress.
        return CacheItem.CacheState.NONE;
    }

    // Reset GUI
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar view exists.
        setCurrentTime("0:00");
    }

    // Play the visible track: from the cache, by streaming or by downloading it first
    private void playTrack(PlayerType mode) {
        // An invalid trackIndex, or no playlist at all, means nothing is played.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hand our playlist to the AudioService
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and resources play directly. Remote items are streamed when live or
                // not downloadable, and otherwise go through the cache below.
                if (!item.isLocalFile() && !item.isResource()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (cacheService != null) {
                            // A cached file is always played from the cache, whatever mode was
                            // requested.
                            if (cacheService.hasCachedFile(item.uri)) {
                                // Play the cached file
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                // The seek bar holds the restored or dragged position, so playback
                                // resumes there. The same value is also written to the cache.
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                                cacheService.setProgress2(item.uri, position);
                                // The status shows STREAMING only if the service is already
                                // streaming this same file, and PLAYING otherwise.
                                showCacheStatus(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            // Stream mode plays from the network immediately. The status shows
                            // PLAYING instead if the service already plays this file from the
                            // cache.
                            if (mode == PlayerType.STREAM) {
                                // Stream the track
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                                cacheService.setProgress2(item.uri, position);
                                showCacheStatus(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingCachedFile()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // Any other mode downloads first, and download(uri, true) marks the
                            // file to be played when complete. A file that canDownload rejects,
                            // such as one already QUEUED, reaches no branch and nothing happens.
                            if (canDownload(item.uri)) {
                                // Download the track; it is played when complete
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // The seek position is stored before queueing, so the later
                                    // playback starts there. Without external storage a toast is
                                    // shown instead.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress2(item.uri, getSeekPosition());
                                        if (!cacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without a bound cache a downloadable remote episode cannot be played
                            // in any mode, and only the toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Stream the live or undownloadable track
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", getSeekPosition());
                        // Streaming a live or non-downloadable episode writes no progress to the
                        // cache.
                        showCacheStatus(CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    }
                } else {
                    // Play the local track directly
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress2(item.uri, position);
                    }
                    // Local and resource items always show PLAYING. Progress is written only when
                    // the cache is bound.
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    private void pausePlayback() {
        // Is the audio service playing the current track?
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex) {
            // The PAUSED status is written to the cache first, then the PAUSE intent is sent to
            // the service.
            if (cacheService != null) {
                String file = getCurrentFile();
                cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            // 0 means playback starts from the beginning when no seek bar view exists.
            return 0;
        }
    }

    private void updateSeekBar() {
        // Unlike getSeekBar, this always looks the view up again. It then installs a fresh change
        // listener each time it runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentPlaylist = (playlist != null && playlist
                    .isSamePlaylist(audioService.getPlaylist()));
            boolean currentTrack = (currentPlaylist && audioService.trackIndex == trackIndex);
            // Live path: the player has media and is on this exact track. The max and position
            // come from the service, and the service's duration becomes the seek bar max.
            if (audioService.hasMedia() && currentTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTime(TimeFormatter.formatTime(total));
                } else {
                    setTotalTime("0:00");
                }

                // Keep updating the position while playing
                if (audioService.isPlaying()) {
                    // Start the update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Otherwise the seek bar shows the position stored in the cache for the visible
                // episode, so an episode not loaded in the player still shows where it was left.
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data only the bar resets. The time text keeps whatever it
                    // showed before.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(
                        android.widget.SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // fromUser filters out the programmatic setProgress calls made by the
                    // broadcasts and progressUpdater. Those must not seek the player or rewrite
                    // the cache.
                    if (fromUser && audioService != null) {
                        // We only care if the audio is playing and in sync
                        // with
                        // the current track
                        if (playlist != null
                                && playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && audioService.trackIndex == trackIndex) {
                            // Seeking applies to the player only on this track. For any other
                            // episode only the stored progress moves, so the next play starts
                            // there.
                            audioService.seekTo(progress);
                        }
                        // Display the current progress time
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // If caching, update the progress in case we switch
                        // files or exit
                        if (cacheService != null) {
                            String file = getCurrentFile();
                            cacheService.setProgress2(file, progress);
                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }
            });

            // The pause button appears only when the service is playing this exact track.
            setPlayButtonsVisible(audioService.isPlaying() && currentTrack);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * A true play argument means the episode is playing, so pause is shown and a tap on
     * buttonsView pauses.
     */
    private void setPlayButtonsVisible(boolean play) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Tapping on the buttons view will now toggle the player
            buttonsView.setOnClickListener(play ? pauseClickListener
                    : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Visibility is changed only when it differs from the wanted state, and the menu is
     * invalidated only if something changed. onPrepareOptionsMenu then recomputes the same rules.
     */
    private void updateMenuItems() {
        boolean refreshOptions = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isDownloadable());
            // Could be already downloaded...
            if (cacheService.hasCachedFile(file)) {
                downloadable = false;
            }
            if (downloadItem != null) {
                boolean show = downloadable && canDownload(file);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    refreshOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                // This uses isDownloading, so a QUEUED file hides cancel here although
                // onPrepareOptionsMenu shows it.
                boolean show = downloadable && isDownloading(file);
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    refreshOptions = true;
                }
            }
            // Delete is checked against the cache directly, independent of the cleared
            // downloadable flag.
            if (deleteItem != null) {
                boolean show = item != null && item.isDownloadable()
                        && cacheService.hasCachedFile(getCurrentFile());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    refreshOptions = true;
                }
            }
        } else {
            // Without cache or playlist, each visible item is hidden, and the menu is invalidated
            // only if one was shown.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshOptions = true;
            }
        }
        if (refreshOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoItem() {
        // Show the goto item when another track of this playlist is current
        if (gotoTrackItem != null) {
            boolean showGotoTrack = gotoTrackItem.isVisible();
            // Example: trackIndex 4 is shown while the player is on track 2 of the same list, so
            // the item appears. When the player moves to 4, it hides.
            boolean show = (audioService != null && trackIndex != -1
                    && isCurrentPlaying() && !isCurrentTrack());
            if (showGotoTrack != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        // This compares with the playlist's own current index, not with the service's trackIndex.
        return (playlist != null && playlist
                .getCurrentIndex() == trackIndex);
    }

    private void refreshStatus(String file) {
        // When the cache is not bound, the status text is left as it was.
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    // Try and restore progress from the cache
    private void restoreProgress(String file) {
        // Try and restore file progress
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            // Progress of 0 or less resets the bar and the time to 0:00, so a new episode never
            // shows the previous episode's position.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    // Display current progress time
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState result;
        if (cacheService != null) {
            // Prefer the cached status, if any
            result = cacheService.getStatus(file);
        } else {
            result = CacheItem.CacheState.NONE;
        }
        // Example: a cache status of DOWNLOADED is returned as it is, while NONE or an unbound
        // cache yields defaultStatus, such as PLAYING.
        if (result != CacheItem.CacheState.NONE) {
            return result;
        }
        return defaultStatus;
    }

    private void stopBlink() {
        // Stopping leaves the view in whatever visibility the last tick set.
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlink() {
        // The time view is forced visible at start, so the blinking starts from a shown state.
        if (blinker != null && timeCurrentView != null) {

            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same state handling as the STATE_CHANGED branch of the receiver, but reading the state
     * from the bound service. showTrack uses it to sync controls right after switching episodes.
     */
    private void syncWithService() {
        // Sync the controls with the AudioService state
        if (audioService != null) {
            // Sync the play and pause buttons to the current player state
            boolean sameTrack = isPlayingCurrent();
            setPlayButtonsVisible(audioService.isPlaying() && sameTrack);
            // When the player is on another track or list, the controls stay idle and no status is
            // applied.
            if (!sameTrack) {
                startBlink();
                return;
            }
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState delayedStatus = null;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String file = getCurrentFile();
                delayedStatus = resolveCacheState(file, CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                delayedStatus = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();

                String file = getCurrentFile();
                delayedStatus = resolveCacheState(file, CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                // If the current track will be streamed from the web, show
                // buffering
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            boolean cached = (cacheService != null && cacheService
                                    .hasCachedFile(item.uri));
                            if (!cached) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

            }
            if (delayedStatus != null) {
                showCacheStatus(delayedStatus);
            }
        }
    }

    // Periodically updates the seek bar position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops on its own once the seek bar is cleared in onStop, audioService is
            // gone, or playback is no longer playing. A paused player gets one last position
            // update.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean currentPlaylist = (playlist != null && playlist
                            .isSamePlaylist(audioService.getPlaylist()));
                    boolean currentTrack = (currentPlaylist && audioService.trackIndex == trackIndex);
                    // While another track plays, positions are not written, but the loop keeps
                    // polling.
                    if (currentTrack) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);

                            setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void applyTintColor(int color) {
        // -1 means no color was given. The primary color of the toolbar theme is used then, and
        // when that attribute does not resolve, the previous tintColor stays.
        if (color != -1) {
            tintColor = color;
        } else {
            // No valid color was passed in, so select the default
            // color from the theme
            int toolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarId));
            }
        }
        // The tint is applied to the play and pause icons and to every status and time text, so
        // they match the toolbar swatch or theme.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) txt.setTextColor(tintColor);
        txt = (TextView)findViewById(R.id.status_text);
        if (txt != null) txt.setTextColor(tintColor);
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) txt.setTextColor(tintColor);
        txt = (TextView)findViewById(R.id.track_text);
        if (txt != null) txt.setTextColor(tintColor);
        txt = (TextView)findViewById(R.id.date_text);
        if (txt != null) txt.setTextColor(tintColor);
    }

    private void startAudioService(Intent intent) {
        // The PLAY intent starts the service, and the same intent is used to bind when no binding
        // exists yet.
        startService(intent);

        if (!audioBound) {
            // Connect to the audio service
            playerBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, so refresh the seek bar
            updateSeekBar();
        }
    }

    @Override
    public void onStart() {
        // The order matters. The playlist and track are set first, then the services are bound and
        // the receivers registered, and finally the seek bar is refreshed from whatever is already
        // connected.
        super.onStart();

        // Initialize the playlist
        if (playlist == null) {
            // Fetch the current playlist
            playlist = Podcast_1626919785_879254cc21_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            // A trackIndex kept from an earlier start or from saved state takes priority over the
            // launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }

        // Set up default play mode
        playMode = PodcastPreferences.getPlayerType(this);
        // The pending flag stops a second bind request while the first one is still outstanding.
        if (!audioBound && !playerBindPending) {
            playerBindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // Act as a podcast
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            // Connect to the audio service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When already bound,
        // its catalogs are reloaded, because they may have changed while the activity was stopped.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the Cache service
            startService(intent);
            // Connect to the audio cache service
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound) {
                // Already connected to cacheService
                if (cacheService != null) {
                    // Select the shared catalog
                    cacheService.selectFile("audio_cache.dat");
                    // Load this page's catalog
                    cacheService.loadAndMerge("Podcast_1626919785_879254cc21_cache.dat");
                }
            }
        }

        // Each receiver is created only when its field is null. onStop clears the fields, so every
        // start registers fresh receivers exactly once.
        if (audioReceiver == null) {
            // Receive state, position and track messages from the AudioService
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register the message receiver
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // This filter also admits DOWNLOADED, although FileDownloaderReceiver acts only on
        // PROGRESS, CANCELLED and ERROR.
        if (downloadReceiver == null) {
            // Receive callbacks from the downloader used by the cache to load
            // data
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                // Register the message receiver
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Registered with broadcastManager, so only broadcasts sent within this app through
        // LocalBroadcastManager arrive.
        if (cacheReceiver == null) {
            // Receive status messages from the AudioCacheService
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Register the message receiver
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Refresh the seek bar
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the cache
        AudioCacheService.saveCache(this, cacheService);
        // The cache was saved just before, while cacheService is still set. Each binding is then
        // released and its flags reset, so onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            playerBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unreceive messages from the AudioService
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            // Unregister from FileDownloader messages
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // Unreceive messages from the AudioCacheService
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped, so lazy lookups run again after restart. A cleared seekBar
        // also ends the progressUpdater loop.
        statusView = null;
        seekBar = null;
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into R.id.contentAdLayout again, the same container onCreate
        // used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before teardown, so its runnable does not keep toggling the
        // time view.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back into trackIndex.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Show the track given by the new Intent
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            // A playlist from the manager replaces the current one. When the manager returns null,
            // the existing list is kept.
            Playlist list = Podcast_1626919785_879254cc21_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                // Update the saved playlist
                playlist = list;
            }
            // -1 leaves the visible track unchanged.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                // Show the new track
                showTrack(index);
            }
        }
    }
}
