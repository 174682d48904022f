/*
 * Drives an audio playlist screen: it builds or loads a playlist from resource arrays, shows it in
 * a RecyclerView, and binds to AudioService for playback and AudioCacheService for downloads. It
 * mirrors the service's state in a seek bar, time labels and play/pause buttons. Service
 * broadcasts arrive through local receivers registered in onStart and removed in onStop. Playlist
 * loads and expansions run in Audio483630_PlaylistManager and come back as broadcasts that swap in
 * the new playlist and push it to the service. Shuffle and repeat modes live in shared
 * preferences, and long-press menus set sounds through a write-settings and storage-permission
 * sequence, share tracks or open an info dialog filled by background tasks.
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

/**
 * The screen is its own click listener for the transport controls and its own play and
 * context-menu listener for the list rows, so AudioAdapter and AudioViewHolder call back into
 * onPlay and onContextMenu with a row position.
 */
public class Audio483630 extends MivorioActivity
        implements View.OnClickListener,
        AudioAdapter.PlayListener, AudioAdapter.ContextMenuListener,
        AudioViewHolder.PlayListener, AudioViewHolder.ContextMenuListener {

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and, when AudioService is bound, with the live playback state. doInBackground returns a
     * Boolean saying whether any record changed, and onPostExecute uses it to redraw the list on
     * the UI thread. onStop cancels the task through cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Screen whose playlist, cacheService and audioService the pass reads and updates;
         * doInBackground dereferences it without a null check.
         */
        Audio483630 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // pass reports no change and onPostExecute leaves the list alone.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                    return false;
                } else {
                    return false;
                }
            } else {
                boolean changed = false;
                // Both network flags are sampled once, so every item in this pass is judged
                // against the same cache and download availability even if either changes
                // mid-loop.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // Decides which item counts as current: only when the service holds this same
                    // playlist is its current item used; otherwise the comparison runs against
                    // AudioItem.empty().
                    boolean playingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked before each item so a cancel from onStop ends the loop early;
                        // records already changed in earlier iterations stay changed and the
                        // partial result is still returned.
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameTrack(currentItem);
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // A record flagged as cached loses the flag when the cache is
                                    // unavailable or its file is gone from storage, so the list
                                    // stops offering that file as cached.
                                    if (cacheItem.cached) {
                                        if (!cacheAvailable || !activity.isCachedFilePresent(cacheItem.filename)) {
                                            activity.cacheService.setCached(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }

                                    // Uses the state held in the cacheItem read above, before any
                                    // setState call in this iteration.
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued items start downloading only while downloads are
                                    // allowed, and only if the item is downloadable and not a live
                                    // stream; other queued items wait for a later pass.
                                    if (downloadAllowed
                                            && state == CacheItem.CacheState.QUEUED) {
                                        // Start downloading the file
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!playingThisPlaylist || !isCurrent)) {
                                        // A record still marked PLAYING or STREAMING that is not
                                        // the service's current track of this playlist is moved to
                                        // STOPPED, clearing a playing indicator left by an earlier
                                        // track.
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                                // The current track's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other service
                                // state the record is left as it is and no change is counted.
                                if (playingThisPlaylist && isCurrent) {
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
                    }
                    // true means at least one record was touched, which makes onPostExecute call
                    // notifyDataSetChanged.
                    return changed;
                } else {
                    // Without the audio service only the file-presence checks run; no downloads
                    // are started and no playback states are written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // Items whose cached flag matches a present file skip to the
                                    // next item without marking a change.
                                    if (cacheItem.cached) {
                                        if (!cacheAvailable || !activity.isCachedFilePresent(cacheItem.filename)) {
                                            activity.cacheService.setCached(uri, false);
                                        } else {
                                            continue;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Records in any other state are left untouched, so
                                        // changed keeps its value.
                                        continue;
                                    }

                                    // Reached only after a cached flag was cleared or a DOWNLOADED
                                    // record was resolved.
                                    changed = true;
                                }
                            }
                        }
                    }
                    return changed;
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so the cast holds.
            Boolean playlistChanged = (Boolean) result;
            // A cancelled task, an unchanged pass or a screen whose list is null does no redraw.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the transport bar (seek bar, time labels, title, play/pause buttons) in step with
     * broadcasts from AudioService. Registered through LocalBroadcastManager in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another playlist does not overwrite this screen's idle bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            String status;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the service must send
                // one of the PlaybackState constant names.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Playing:
                        // Playing redraws the whole bar, which also starts the one-second progress
                        // loop, and stops any pause blink.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // While paused the current-time label blinks until resetTimeBlink
                            // stops it.
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the view is looked up again before it is reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // The title is cleared only when it does not already show the no-track
                        // placeholder, so that text survives a stop.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // A track being prepared shows its now-playing text at once, before
                            // playback starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        // Reset seek bar to beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Any state change can alter how rows are drawn, so the whole list is redrawn
                // after the switch.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives as an int extra in the same units the seek bar uses, and
                    // TimeFormatter turns it into the label text.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or absent text falls back to the no-track string. A non-empty text is
                // blanked when the service is stopped and the title is not the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Audio483630_PlaylistManager. Loaded and expanded playlists are taken
     * from the manager's static current playlist, not from the intent, then given this screen's
     * modes, attached to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old playlist:
                // true when the service has no playlist or holds the same one as this screen.
                boolean sameAsService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the new playlist gets the modes in force on
                // this screen rather than those stored with the loaded data.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot; a null result leaves
                // the current playlist in place.
                Playlist loadedPlaylist = Audio483630_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new playlist to the service while carrying over the service's
                    // current track index and playback state.
                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist back to Audio483630_playlist.json through the manager.
                    savePlaylist();

                    // When the service held no playlist or the same one, it is pointed at the new
                    // instance again and its resume position cleared.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        // A paused service gets the blinking time label back after the redraw.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the tracks are expanded from the resource
                // arrays; the answer returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except no save is requested and
                // refreshPlaybackUi is not called; expandPlaylist already asks the manager to save
                // after expanding.
                boolean sameAsService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio483630_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stops the refresh spinner whether or not an expanded playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name outside PlaylistStatus. Only ERROR_EXPANDING
                    // has a visible effect: it stops the spinner started by expandPlaylist.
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

    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the given theme name.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch color, set by onToolbarSwatchReady and used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Comparisons with the no_track string decide whether
     * incoming now-playing text may replace it, and it is saved as StatusText so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most callers check it for null before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Running sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content. showTrackInfo fills these, onPrepareDialog copies them into the
     * dialog views, and onSaveInstanceState with onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while a lookup is in progress. Saved as
     * GettingTrackInfo, and its presence after recreation marks the start as a recovery in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewErrorUrl to decide whether stream info is fetched; saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastDownloadError;
    /**
     * True when the track resources contain expandable entries. It decides whether onCreate loads
     * a saved playlist or builds one directly, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and playlist are both ready;
     * onServiceConnected and refreshList consume it.
     */
    private boolean pendingReload;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, null until onCreateOptionsMenu runs and whenever refresh
     * is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown on this screen; after onServiceConnected adopts the service's copy, both
     * sides share one instance.
     */
    private Playlist playlist;
    private AdLoader adLoader;
    /**
     * View references are looked up lazily by their setters and cleared in onStop where noted.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app's name.
     */
    int appIconId = -1;
    /**
     * Pending sound request code (1 ringtone, 2 notification, 3 alarm) and track index, kept
     * across the settings screen and permission dialog; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created on first use; each message replaces its text.
     */
    private Toast toast = null;
    /**
     * Tints set by applyThemeColors: primaryColor for active controls, accentColor for inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while the first bind is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the long-press actions; onContextMenu adds an entry, and onContextItemSelected
     * acts on it, only while its switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;    // show share icon on toolbar if true
    /**
     * Current phase of the blinking time label, flipped on every blinker tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; played once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it shares the playlist with the service, draws the
     * playback bar and starts any pending auto-play; disconnect only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef; the result is checked for null
            // below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Draws the bar as soon as the service is known, before the playlist exchange below.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with zero items counts the same as none.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet: hand it ours without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's instance of the same playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Both sides then share one Playlist object, so index and state changes
                        // made by the service show in this screen's list, and the adapter is
                        // pointed at that instance.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play index takes precedence over a pending reload; either request is
                // consumed here so refreshList does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingReload = false;
                } else if (pendingReload) {
                    playTrack(0);
                    pendingReload = false;
                }
            }

            // With the service bound, the mode getters can now fall back to its values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; the reference in cacheService serves the sync task and the
     * download menu actions, and is used directly when non-null instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483630_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adLoader = null;
        }
    };

    /**
     * Toggles the current-time label each tick while paused. Starting from timeBlinkVisible false,
     * the first tick hides the label and sets the flag, the next shows it, and so on;
     * resetTimeBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service is playing, so the loop ends by itself after a pause or stop, or once
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means the service has no position; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", dropping absent parts and appending a
     * shareable URI. Example: title Song, artist Band, no album, year 1999 gives Song (Band,
     * 1999); with no title the URI alone is used. The result is wrapped in the listening_to string
     * on every path.
     */
    private String getTrackDescription(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                trackDescription = title;

                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";

                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                // The link is added only to titled items; untitled items use their URI as the
                // whole description below.
                if (item.isShareableLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.action.LOAD",
                null,
                this,
                Audio483630_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483630_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the file name; the playlist itself is published through the
     * manager's static current playlist, set just before the service is started so the manager
     * reads this playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.action.SAVE",
                null,
                this,
                Audio483630_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483630_playlist.json");
        Audio483630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's uid and modes, then asks it
     * to fill that playlist from the four track resource arrays and save the result.
     * PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio483630_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same uid as the playlist built directly in onCreate.
        builder.uid = "Audio483630/playlist_94";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.creator = getClass().getName();
        Audio483630_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483630_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483630_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483630_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483630_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483630_playlist.json");
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Points the service at newPlaylist while keeping the service's current track selected in it.
     * When the service's playlist differs in content from this screen's, the service's current
     * item is located in newPlaylist by item, then by URI, and that index becomes current. A
     * differing service playlist that is not the same playlist is left in place.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index carry-over runs only when the service's playlist differs in content
                // from the one this screen currently holds.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    // An unrelated playlist in the service is left alone and nothing is attached.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the
                    // service's current item. Example: index 4 holding track B while the service
                    // plays track C triggers a lookup of C in newPlaylist.
                    if (index == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOfItem(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist whenever the service
                // had a playlist.
                newPlaylist.state = audioService.getState();
            }

            // Reached whenever both the service and newPlaylist exist, except through the early
            // return above.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Shows playlist in the list, creating the AudioAdapter on first call with this screen as its
     * play and context-menu listener, then restores the saved scroll position and handles a
     * pending auto-play or reload.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio483630));
        } else {
            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it does not interrupt this playlist's playback; the request is
                // dropped either way.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingReload) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            } else {
                // With no request pending it returns early; pendingReload is already false in this
                // branch.
                return;
            }
            pendingReload = false;
        }
    }

    /**
     * Resolves the repeat mode: saved preference first, then this playlist, then the service, then
     * OFF. loadSavedRepeatMode returns null only when there are no preferences; otherwise it
     * yields the stored value or OFF, so the later fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode =
                        Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order for shuffle: saved preference, this playlist, the service, then SEQUENTIAL; the
     * fallbacks apply only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * One preference file holds both PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev805483.app912635.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = getAppPreferences();
        // Enum.valueOf throws if the stored string is not a ShuffleMode name; absent values
        // default to SEQUENTIAL.
        mode =
                preferences == null
                ? null
                : Playlist.ShuffleMode.valueOf(
                        preferences.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = getAppPreferences();
        // Enum.valueOf throws if the stored string is not a RepeatMode name; absent values default
        // to OFF.
        mode =
                preferences == null
                ? null
                : Playlist.RepeatMode.valueOf(
                        preferences.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Sets shuffle on both this screen's playlist and the service's, then stores the choice under
     * PLAYLIST_MODE. Turning shuffle on reshuffles this playlist, and reshuffles the service's
     * only when there is no screen playlist or the two orders differ.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.isSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the toolbar toggle passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with accentColor, SHUFFLE with primaryColor; any other
     * value restores the default icon in accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and this playlist, updates the icon and stores the
     * mode under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    // True when a cached file for the given name exists on storage
    private boolean isCachedFilePresent(String filename) {
        // Null or empty names and an unbound cache service count as no file present.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * A null TelephonyManager is treated as a phone; only a device reporting PHONE_TYPE_NONE is
     * excluded. The ringtone menu entry and ringtone setting depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads listIndex from the activity's private preferences, 0 when absent, and scrolls the list
     * to it.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.state.name());
                        editor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the transport bar from the service. Without a service, or when the service holds
     * another playlist, the bar is reset to an idle, disabled state with the no-track title.
     * Otherwise duration, position and title come from a prepared service, and the progress loop
     * is started while playing.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        int t;
        if (audioService == null || isPlayingThisPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            t = audioService.getDuration();
            // The seek bar's range equals the duration, so positions and seek targets share its
            // units.
            seekBar.setMax(t);
            // The service's text replaces the title only when the title is unset or shows the
            // placeholder, so an error message or blank title stays in place.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            t = audioService.getPosition();
            if (t != -1) {
                seekBar.setProgress(t);
                setCurrentTime(TimeFormatter.format(t));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            t = audioService.getDuration();
            if (t != -1) {
                setTotalTime(TimeFormatter.format(t));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the one-second progress loop; progressUpdater keeps reposting itself
                // while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Installed on every redraw. User drags seek the service only when it holds this playlist;
        // the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());

    }

    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this screen's playlist, whether or not it is actually
        // playing.
        return
                audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playingThisTrack) {
        // Do we have a playlist? Was it used to start the currently playing track?
        boolean playing = playingThisTrack && isPlayingThisPlaylist();
        // Exactly one of play and pause ends up visible: pause only when playingThisTrack is true
        // and the service holds this playlist.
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
     * Makes position current, gives the playlist to the service and sends it a play intent with
     * TRACK_INDEX. Nothing is sent unless the adapter has an item at that position and the service
     * reference is set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioAdapter audioAdapter = (AudioAdapter) recyclerView.getAdapter();
        AudioItem item = audioAdapter != null ? audioAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Need to reference these again
            titleView = null;
            // If the connection is not up, binding with the same intent lets onServiceConnected
            // redraw later; otherwise the bar is redrawn now.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 writing system settings needs no runtime grant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the pending request and offers the system write-settings screen. Its result comes
     * back to onActivityResult with request code 50, which resumes the flow; declining or
     * cancelling clears the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app.
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        DialogInterface.OnClickListener onClickListener = positiveListener;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Second step of setting a sound. Without storage permission it asks for it, optionally after
     * a rationale dialog, using requestCode (1 ringtone, 2 notification, 3 alarm) as the
     * permission request code that onRequestPermissionsResult matches. With permission it sets the
     * sound at once and clears the pending request.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals the
                                        // requestCode set at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio483630.this,
                                                new String[] {
                                                        Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundOf(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so later comparisons see
        // the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sends a track to SetRingtoneService as the given RingtoneManager type after checks in this
     * order: external storage mounted, a playlist, a valid index with an item, not a live stream,
     * and telephony when the type is a ringtone. Each failed check shows a long toast and stops.
     */
    private void setSoundOf(int trackIndex, int what) {
        if (isExternalStorageMounted() == false) {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(what));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(what));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasTelephony() == false &&
                        what == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist folder and the RingtoneManager type as
                // extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", what);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int what) {
        int stringId;
        switch (what) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(what)));
        }

        return getString(stringId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483630_activity_title);
    }

    @Override
    public final void onPlay(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483630");
    }

    @Override
    public final void onContextMenu(ContextMenu menu, int position) {
        // Show menu for selected item
        Playlist playlist = this.playlist;

        // Builds the long-press menu for a row. The group id encodes the action and the item id
        // carries the row position, which onContextItemSelected reads back. A missing playlist or
        // an invalid position leaves the menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                int groupId;
                int itemId;

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info appears only for a non-null item; otherwise the header falls back
                    // to a generic title.
                    groupId = 6;    // track info
                    itemId = position;
                    menu.add(groupId, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with telephony.
                if (ringtoneEnabled && hasTelephony()) {
                    groupId = 1;
                    itemId = position;
                    menu.add(groupId, itemId, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    groupId = 2;
                    itemId = position;
                    menu.add(groupId, itemId, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    groupId = 3;
                    itemId = position;
                    menu.add(groupId, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    groupId = 4;
                    itemId = position;
                    menu.add(groupId, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches long-press menu entries by group id, with the item id as the track position. Item
     * id -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Setting a sound first needs write-settings access, then storage permission;
                    // the same request code (1, 2 or 3) travels through both steps.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, id);
                    } else {
                        showWriteSettingsDialog(1, id);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, id);
                    } else {
                        showWriteSettingsDialog(2, id);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, id);
                    } else {
                        showWriteSettingsDialog(3, id);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            String trackDescription = getTrackDescription(track);
                            // Falls back to the app name only when the description is empty.
                            String shareText = trackDescription.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appIconId))
                                    : trackDescription;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);
                    if (item2 != null) {
                        // showDialog(3) shows the progress dialog, and onPrepareDialog starts the
                        // lookup for pendingItem.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download & play
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Pend the play operation until the download is finished
                        int requestCode = IdGenerator.nextId();
                        // The play intent names the track index, player type 0, the playlist id
                        // and the manager's action prefix, plus a PendingIntent that reloads
                        // Audio483630_playlist.json, so the service can rebuild the playlist when
                        // the download finishes.
                        Playlist trackPlaylist = playlist;
                        String trackTitle = track.title;

                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                0);
                        if (trackPlaylist != null) {
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                    trackPlaylist.id);
                        }
                        serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483630_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent = Audio483630_PlaylistManager.createLoadIntent(
                                this, "Audio483630_playlist.json");
                        serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                        PendingIntent playIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (playIntent != null) {
                            // When the cache service is not bound, the same request goes as a
                            // DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(
                                        track.uri,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                // Need to queue the download request in the service's Intent
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheServiceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio483630");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Unbound cache service: the download is requested by intent with AUTOPLAY
                        // false; bound: the service is called directly.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (this.playlist != null && cacheService != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14: // play
            case 15: // play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483630");
                break;
            case 16: // pause
                if (this.audioService != null && this.playlist != null) {
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds.
                    boolean playingThisTrack =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        final Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17: // stop playing
                if (this.audioService != null && this.playlist != null) {
                    // Stop has the same condition as pause: the chosen row must be the current
                    // track of the service's playlist.
                    boolean playingThisTrack =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        final Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18: // reset progress
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    // Stored progress for the track is zeroed in the cache by its cache key; for
                    // the current track the service also seeks to 0. The list is redrawn only when
                    // something was updated.
                    boolean playingThisTrack =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (playingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getCacheKey(id), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getCacheKey(id), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (this.playlist != null) {
                    final AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        // Unbound cache service: deletion goes by DELETE intent; bound: direct
                        // call.
                        if (cacheService == null) {
                            final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is created only
     * refreshSpinning is set, and onCreateOptionsMenu replays the request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets primaryColor and accentColor and tints the transport views. A customColor of -1 takes
     * the primary text color of the toolbar theme, if one is defined; any other value is used
     * directly. accentColor is the theme's secondary text color derived from primaryColor, or
     * primaryColor when there is no toolbar theme.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                customColor = primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, theme));
            }
        } else {
            primaryColor = customColor;
        }

        accentColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, theme), primaryColor);
        }

        ImageView transportButton = (ImageView)findViewById(R.id.play);
        if (transportButton != null) {
            transportButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        transportButton = (ImageView)findViewById(R.id.pause);
        if (transportButton != null) {
            transportButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView indicatorText = (TextView)findViewById(R.id.track_title);
        if (indicatorText != null) {
            indicatorText.setTextColor(primaryColor);
        }

        indicatorText = (TextView)findViewById(R.id.time_current);
        if (indicatorText != null) {
            indicatorText.setTextColor(primaryColor);
        }

        transportButton = (ImageView)findViewById(R.id.prev);
        if (transportButton != null) {
            transportButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        transportButton = (ImageView)findViewById(R.id.next);
        if (transportButton != null) {
            transportButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        transportButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (transportButton != null) {
            transportButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        transportButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (transportButton != null) {
            transportButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorText = (TextView)findViewById(R.id.time_total);
        if (indicatorText != null) {
            indicatorText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int hexColor, int textColor) {
        // -1 keeps the controls' current background; the text color is applied in either case.
        if (hexColor != -1) {
            toolbarColor = hexColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved state, reads any auto-play request, then
     * either starts loading a saved playlist, builds one from resources, or waits for a load
     * already running in the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483630_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflated before the buttons below are looked up.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is required here: later code uses recyclerView without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromRecovery = false;

        // Determine if activity has been restored from a saved state
        if (savedInstanceState != null) {
            // Restores the dialog, title and refresh-menu state written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastDownloadError = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pending item marks this start as a recovery, which makes onCreate pass 0
                // instead of the one-day age limit.
                fromRecovery = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation after a rotation does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            // Is there an auto-play track index in the Intent?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingReload = false;

        // If the manager is already loading or expanding, this screen waits for its broadcast
        // instead of starting another request.
        if (!Audio483630_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio483630_track_types,
                    R.array.Audio483630_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. A restore with the info dialog open or a recovered
                // lookup passes 0 instead.
                long maxAge =
                        (!showingTrackInfo && !fromRecovery) ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Playlists without expandable tracks are built straight from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.uid = "Audio483630/playlist_94";
                Playlist.PlaylistBuilder trackBuilder =
                        builder.addTracks(this,
                                R.array.Audio483630_track_files,
                                R.array.Audio483630_track_titles,
                                R.array.Audio483630_track_descriptions,
                                R.array.Audio483630_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.creator = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Expanding / loading
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; a restore keeps the saved
                // PlaylistIsExpandable value.
                playlistExpandable =
                        Playlist.hasExpandableTracks(
                                this,
                                R.array.Audio483630_track_types,
                                R.array.Audio483630_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the spinner for an expansion already in progress; before the menu exists
            // this only sets refreshSpinning.
            if (Audio483630_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar when shareMenuEnabled, otherwise removed. The refresh
        // item stays only when refreshNeeded, and a spinner requested earlier is started now that
        // the item exists.
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the resolved shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                shuffleMode =
                        subMenu.findItem(
                                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        shuffleMode = menu.findItem(R.id.repeat_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                shuffleMode = subMenu.findItem(id);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled are also passed to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483630");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so the superclass also receives them.
                applyShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, ignoring the placeholder, and appends a
                // shareable link of its current item. Without a prepared service it describes this
                // playlist's current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDescription(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to, AppUtils.getAppName(this, appIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the lookup and dialog fields, the title text and the refresh-menu flags; onCreate
        // reads the same keys. The dialog's scroll offset is captured only while the dialog is
        // showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastDownloadError);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and stops the blink timer; the service reference is
        // dropped here and not in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds to AudioService once, registers the three local receivers if not yet registered,
        // and redraws the bar; onStop undoes each step.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent serviceIntent;

        // bindRequested stops a second bind while the first is still pending; playTrack sets it
        // too.
        if (!serviceBound && bindRequested == false) {
            bindRequested = true;
            serviceIntent = new Intent(
                    "com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(
                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483630.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws before the connection completes, so the bar shows the idle state until the
        // service is known.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps listIndex current for restoreListPosition.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed according to the manager's
        // status: an EXPANDED one is expanded again, a SAVED one is reloaded with the one-day
        // limit.
        if (playlistExpandable) {
            AdManager.refresh();

            // Is the playlist saved?
            PlaylistStatus playlistStatus = Audio483630_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is already saving.
            if (!Audio483630_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel background tasks
        if (cacheSyncTask != null) {
            // Cancelling lets the sync loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Pairs with the bind in onStart; both flags reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            // Unregister broadcast receiver for audio service
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister broadcast receiver for ringtone service
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister broadcast receiver for playlist manager service
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The Activity is no longer visible, release the references
        titleView = null;

        // Cleared views are looked up again on their next use.
        seekBar = null;

        // Reset the refresh button animation if the activity is about to be hidden
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pdialog;
        Dialog dialog;

        // Creates the managed dialogs: id 2 is the track-info dialog built around a freshly
        // inflated trackInfoView, id 3 the indeterminate progress dialog shown during a lookup.
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which
                                // onSaveInstanceState records.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;
            case 3: // getting track info
                pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup, drops pendingItem and
                        // removes the dialog so it is rebuilt next time; with no task running,
                        // nothing is done.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each managed dialog is shown. For id 2 it copies the info fields into the
        // views, hiding the heading, divider and text of any empty field. For id 3 it starts the
        // lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if (id == 2) {
            View view;

            // Fields are filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the row.
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // trackInfoScrollY brings back the saved position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by track kind: live streams use StreamInfoTask, assets
            // AssetInfoTask, anything else RemoteInfoTask; each reports back through a listener
            // holding this screen and the track.
            final AudioItem track = pendingItem;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Stream info is fetched only when the URL differs from lastDownloadError.
                    // Otherwise the dialog opens with empty stream info.
                    if (isNewErrorUrl(track.uri)) {
                        pendingItem = track;
                        Audio483630$TrackInfoDownloadListener callback = new Audio483630$TrackInfoDownloadListener(this, track);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { track.uri });
                    } else {
                        // Opens the dialog with empty stream info without running a task.
                        showTrackInfo(track, TrackInfo.empty());
                    }
                } else {
                    // Start background task here
                    pendingItem = track;
                    TrackInfoListener callback = new Audio483630$TrackInfoLoadedListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(callback);
                        infoTask = trackInfoTask;
                        try {
                            String filepath = track.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // Example: folder audio and URI track1.mp3 open audio/track1.mp3.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && "".equals(path) == false) {
                                filepath = path + "/" + filepath;
                            }
                            trackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
                        } catch (IOException ioException) {
                            // An asset that cannot be opened ends the lookup state and posts
                            // Audio483630$TrackInfoFallbackRunnable for this track.
                            ioException.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio483630$TrackInfoFallbackRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { track.uri });
                    }
                }
            } else {
                // Without a pending item, the progress dialog closes with a toast.
                if (handler != null) {
                    handler.post(new Audio483630$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // The steps the track-info helpers (Audio483630$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(final Audio483630 screen, final AudioItem item, final DownloadResult trackInfo) {
        // Bridge for the track-info helper classes: casts their DownloadResult to TrackInfo2 and
        // calls the instance showTrackInfo.
        screen.showTrackInfo(item, (TrackInfo2) trackInfo);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(final Audio483630 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(final Audio483630 screen) {
        // Id 2 is the info dialog; after removal the next showDialog(2) goes through
        // onCreateDialog again and inflates a fresh trackInfoView.
        screen.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio483630 screen) {
        screen.trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem track, final TrackInfo trackInfo) {
        // Reset the track info task
        infoTask = null;
        // Clears the lookup state, then on the UI thread closes the progress dialog, fills the
        // info fields from the track and any stream info, and opens the info dialog.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity; that instance and null both yield
                    // a plain title and no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // The song title goes under the track title after two line separators.
                        // Example: track Radio One with song Tune gives Radio One, a blank line,
                        // then Tune.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                track.title + crlf + crlf + trackInfo.getSongTitle() : track.title;
                        // Stream section lines: online or offline, current and unique listeners,
                        // peak, maximum, and bitrate, each on its own line.
                        trackInfoShoutcast =
                                getString(
                                        trackInfo.streamStatus != 0 ?
                                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                crlf +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                crlf +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                crlf +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new lookup opens the dialog at its top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorUrl(track.uri);
                }
            });
        }
    }

    /**
     * A null URL is never new. Any other URL is new unless it equals lastDownloadError.
     */
    private boolean isNewErrorUrl(String urlString) {
        // Example: with lastDownloadError null, any non-null URL is new; with it equal to the URL,
        // that URL is not.
        boolean result = false;
        if (urlString != null) {
            if (!urlString.equals(lastDownloadError)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by showWriteSettingsDialog. If access was
        // granted and a request is pending, the flow continues to the storage-permission step;
        // otherwise the pending request is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types set in setAsSoundWithPermission; a grant
        // sets the pending track's sound. The pending request is cleared afterwards in every case,
        // granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        // Transport and indicator clicks. Play hands this playlist to the service and plays its
        // current index, or 0 without a playlist. Prev and next go to the service only when it
        // holds this playlist; otherwise they move this playlist's index locally and redraw the
        // list.
        if (v != null) {
            Intent intent;

            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist each time play is pressed, replacing
                        // whatever it held.
                        audioService.setPlaylist(this.playlist);
                        audioService.resumePosition = 0;

                        intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio483630");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                        applyShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Toggle the repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
