/*
 * Runs a playlist screen that shows the tracks of one playlist, drives a bound AudioService
 * through play, pause, stop, skip and seek intents, and mirrors the service's state through local
 * broadcasts. The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio483656_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver
 * and are merged with the service's playlist. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so broadcast-driven updates happen
 * only between the two. The screen and the service can share one Playlist object, and shuffle and
 * repeat modes are kept in preferences so both sides agree on them. Row menus add ringtone setting
 * through a two-step permission flow, sharing, cache downloads and a track-info lookup shown in
 * managed dialogs.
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, so row taps land in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Audio483656 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, AdEvents.AdLoadListener, AdEvents.AdStateListener {

    private static boolean firstRun = true;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_WAIT shows while a track-info lookup runs and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to local broadcasts from the playback service; it is registered in onStart and
     * unregistered in onStop, so it only updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts arriving while the service plays a list with other tracks are dropped, so
            // a service busy with another playlist never moves this screen's seek bar, buttons or
            // title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service must send the name of a
                // PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before being reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows the no-track text;
                        // the NOW_PLAYING_TEXT_CHANGED branch below applies the same rule so a
                        // stopped service does not bring a title back.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the service's now-playing text is shown and the pause
                        // button appears at once, before any audio is heard, and the time restarts
                        // at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes duration, position, title and the one-second
                        // progressUpdater loop through updateSeekAndButtons, then stops any
                        // blinking left from a pause.
                        updateSeekAndButtons();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking of the current-time view through
                        // blinkController; the next Stopped, Preparing or Playing state ends it
                        // through startTitleBlink.
                        blinkTitle();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar, whose maximum
                    // updateSeekAndButtons sets from getDuration, and into the current-time text.
                    final int newPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. A non-empty text is blanked
                // when the service is stopped and the title already shows something other than
                // no-track; for example a stopped service sending Song while the title reads Song
                // leaves an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error broadcast without the extra leaves
                // the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Receives the answers to the load, expand and save requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio483656_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is decided before playlist is replaced,
                // because afterwards playlist points at the loaded list: true when the service has
                // no playlist or one with the same tracks as the old list.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameTracks(playlist));
                // Repeat and shuffle modes are read before the swap as well and copied onto the
                // loaded playlist, so the user's choices survive a reload.
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                // The manager hands its result over through a static field rather than the intent;
                // null means there is nothing to apply and the screen stays as it is.
                Playlist loadedPlaylist = Audio483656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // mergeWithService carries the service's current track and player state into
                    // the new list before the adapter shows it.
                    mergeWithService(playlist);
                    refreshList();
                    updateShuffleAndRepeatIcons();
                    // A freshly loaded list is written back at once through the manager; the
                    // expand branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // Only a service that was following the old list is switched to the new one
                    // and has its retry counter reset; a service playing something else keeps its
                    // own list.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekAndButtons();
                    // A paused service on this playlist resumes the blinking time display after
                    // the reload, since refreshing the controls does not restart it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkTitle();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();  // start PlaylistManager to expand the playlist.
            } else if ("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order of steps as PLAYLIST_LOADED: sameAsService and the modes are captured
                // before playlist is replaced by the expanded list.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist loadedPlaylist = Audio483656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeWithService(playlist);
                    refreshList();
                    updateShuffleAndRepeatIcons();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress shown by expandPlaylist is hidden whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            } else if ("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a name outside PlaylistStatus; only ERROR_EXPANDING hides
                    // the refresh progress, other error statuses leave the screen alone.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Background pass that reconciles the cache service's entry for each playlist track with the
     * files on disk and with what the playback service is doing; it returns TRUE when any entry
     * was changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute reach the activity's
         * playlist, services and list only through it.
         */
        Audio483656 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and FALSE comes back,
            // so no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheOn = NetworkState.isCachingEnabled();
                boolean autoDownloadOn = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when its playlist has the same
                    // tracks; otherwise AudioItem.empty() is compared, so no row counts as
                    // playing.
                    boolean match = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    AudioItem audioItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Cancellation is checked per track, so the cancel(true) in onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUri = item.uri;
                            boolean playing = item.isSame(audioItem);
                            if (activity.audioCacheService.hasEntry(streamUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getEntry(streamUri);
                                // An entry flagged downloaded loses the flag when caching is off
                                // or its file is gone. An entry in state DOWNLOADED but not
                                // flagged gets the flag when caching is on and the file exists,
                                // else is reset to NONE; either way the list counts as changed.
                                if (cacheItem.downloaded) {
                                    boolean usable = cacheOn && activity.hasCachedFile(cacheItem.fileName);
                                    if (!usable) {
                                        activity.audioCacheService.setDownloaded(streamUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean usable = cacheOn && activity.hasCachedFile(cacheItem.fileName);
                                    if (usable) {
                                        activity.audioCacheService.setDownloaded(streamUri, true);
                                    } else {
                                        activity.audioCacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable track that is not a
                                // stream starts downloading. An entry marked PLAYING or STREAMING
                                // that is not the service's current item is set to STOPPED.
                                if (autoDownloadOn && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        final boolean isStream = item.type.isStream();
                                        if (!isStream) {
                                            activity.audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!match || !playing)) {
                                    activity.audioCacheService.setState(streamUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, each counted as a change; in any
                            // other service state the entry is left as it is.
                            if (match && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(streamUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(streamUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(streamUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {  // audioService == null
                    // Without a playback service only the file-on-disk checks run; no playing,
                    // streaming or paused state is touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUri = item.uri;
                            if (activity.audioCacheService.hasEntry(streamUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getEntry(streamUri);
                                if (cacheItem.downloaded) {
                                    boolean usable = cacheOn && activity.hasCachedFile(cacheItem.fileName);
                                    if (!usable) {
                                        activity.audioCacheService.setDownloaded(streamUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean usable = cacheOn && activity.hasCachedFile(cacheItem.fileName);
                                    if (usable) {
                                        activity.audioCacheService.setDownloaded(streamUri, true);
                                    } else {
                                        activity.audioCacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                // No cache service.
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed, so a pass that
            // found nothing leaves the rows alone.
            boolean stateChanged = (Boolean) result;
            if (!isCancelled() && stateChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Connection for AudioService, bound in onStart and in playTrack and unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder serviceBinder) {
            // Get the service object from the binder.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder holds a reference to the service; the checks below allow for get()
            // returning null.
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBound keeps playTrack from binding a second time and tells onStop there is
            // something to unbind.
            serviceBound = true;
            updateSeekAndButtons();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkTitle();
                }
            }
            if (playlist != null && audioService != null) {
                // Make sure our activity's playlist is the same
                // as the service playlist.  Otherwise update
                // the service to *our* playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list with
                // auto-resume off. When the tracks match, the screen adopts the service's object,
                // so both sides share one current index, shuffle order and player state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean updateServiceOnly = playlist.hasSameTracks(servicePlaylist);
                    if (updateServiceOnly) {
                        // The two playlists match; use the service's playlist object.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested through the AutoPlayTrack extra plays once the service is
                // reachable, then the request is cleared so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after connecting because currentShuffleMode and
            // currentRepeatMode can fall back to the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy sets it to null.
            serviceBound = false;
        }

    };

    /**
     * Connection for AudioCacheService; on connect it names the two data files the cache service
     * keeps its entries in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder serviceBinder) {
            // Get the service object from the binder.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFileName("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Audio483656_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adLoader = null;
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible, with titleBlinkVisible
     * holding the phase; nothing happens until that view has been looked up by setCurrentTime.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    /**
     * Polls the service position once a second; it reposts itself only while isPlaying is true, so
     * the loop ends on its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Colour for the play, pause and skip buttons and the time texts; applyThemeColors replaces it
     * from the toolbar theme or the swatch colour.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Colour for the shuffle and repeat icons in their inactive look, set by applyThemeColors from
     * the toolbar theme and accentColor.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested
     * marks a bind call in flight, so onStart does not bind again before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Switches for the row-menu actions; each of the four is checked both when the menu is built
     * and when its item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls only the share entry of the options menu, apart from shareAllowed for the row menu.
     */
    private boolean shareMenuAllowed = true;
    /**
     * Current blink phase, flipped on each tick of blinkController's runnable.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra to play once both playlist and service are ready;
     * -1 means none. onServiceConnected or refreshList clears it, whichever handles it first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Compared by hasNewSource to decide whether a stream info lookup starts; it survives
     * recreation through the saved state.
     */
    volatile String lastBadSource;
    /**
     * One reused Toast, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no-track
     * string to decide whether a title is already shown.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AdLoader adLoader;
    /**
     * The list this screen shows; after onServiceConnected or a reload it may be the very object
     * the service plays, so changes to its index or order reach the service too.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * progressOn remembers refresh progress requested before the menu item existed; refreshEnabled
     * decides whether the refresh item stays in the menu; playlistExpandable says whether the list
     * comes from the manager rather than straight from the resource arrays.
     */
    private boolean progressOn;
    private boolean refreshEnabled;
    private boolean playlistExpandable;
    /**
     * Passed to AppUtils.getAppName for the fallback share text when no track can be described.
     */
    int initialIndex = -1;
    /**
     * Which sound kind (1 ringtone, 2 notification, 3 alarm) and which list row wait for a
     * permission answer; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean savingState;

    /**
     * True only when the service is known and its playlist has the same tracks as this screen's;
     * most handlers use it to decide whether to forward to the service or ignore an event.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean status = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(this);
        }
        return status;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE counts as having no telephony, so ringtone
     * setting is refused and its row entry hidden; when no TelephonyManager is returned the device
     * is assumed to have telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, so
     * callers pass only the ringtone, notification and alarm types.
     */
    private String typeName(int type) {
        if (type == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Track-info dialog state: showingTrackInfo marks an open dialog, trackInfoScrollY its scroll
     * offset, and the strings are the texts it shows; all are saved in onSaveInstanceState and
     * restored in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * pendingItem is the track whose info is being fetched and infoTask the running lookup; both
     * are cleared when the lookup ends or is cancelled, and pendingItem is saved so a recreation
     * knows a lookup was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * True for a non-null source that differs from lastBadSource; null is never a new source.
     */
    private boolean hasNewSource(final String source) {
        if (source != null && !source.equals(lastBadSource)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for a track. Example: title Song, artist A, year 1999 and no album
     * give Song (A, 1999); for a URL item a space and the uri follow. A track without a title uses
     * its uri, and a null item an empty text, all wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = item.isUrl() ? title + " " + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(listener)
                .create()
                .show();
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package; the answer returns to onActivityResult with request code 50, which resumes with
     * requestStoragePermissionThenSet. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
            );
    }

    /**
     * Second step of setting a sound. When storage write permission is missing it asks for it,
     * first explaining in a dialog if the system recommends that, and uses the sound kind as
     * request code so onRequestPermissionsResult can finish the job. When already granted it sets
     * the sound at once and clears the pending request.
     */
    private void requestStoragePermissionThenSet(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still holds requestType here, as set
                                        // at the top of this method, so the request code is the
                                        // sound kind.
                                        ActivityCompat.requestPermissions(
                                                Audio483656.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                    );
            } else {
                ActivityCompat.requestPermissions(
                        Audio483656.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Kinds 1, 2 and 3 match the row-menu group ids and map to ringtone, notification and
            // alarm.
            switch (requestType) {
                case 1:
                    setRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * When the menu is not built yet the progress is deferred through progressOn;
     * onCreateOptionsMenu shows it once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressOn = false;
        } else {
            progressOn = true;
        }
    }

    /**
     * Collapses the refresh item's action view if there is one and drops any deferred request
     * either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOn = false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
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

    /**
     * Checks run in order: external storage mounted, valid index, not a live stream, and telephony
     * when the type is a ringtone. Each failure shows a long toast and stops; otherwise
     * SetRingtoneService gets the item, the playlist's audio folder and the type, and reports back
     * with the actions SetRingtoneReceiver listens for.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                typeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
            if (item != null) {
                final boolean isStream = item.type.isStream();
                if (isStream) {
                    Toast.makeText(Audio483656.this,
                            getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio483656.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Audio483656.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio483656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio483656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist index moves first, even when nothing else happens, so the list marks the chosen
     * row. The play intent goes out only when the adapter has an item at that index and the
     * service is known.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio483656.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists yet; with one,
            // the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekAndButtons();
            }
        }
    }

    private TextView trackTitleView;

    @Override
    public void onItemClick(int listIndex) {
        // Negative indices come from rows without a position and are ignored.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483656");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All service and manager results handled here arrive as local broadcasts; the receivers
        // are registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483656_activity_title);

        ViewStub stub;
        // The control bar is inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it; a fixed size
        // lets RecyclerView skip measuring itself again when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo = false;
        // Restores the values onSaveInstanceState wrote under the same keys; a saved pending
        // lookup item counts as showing track info.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadSource = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedShowingTrackInfo = (pendingItem != null ? true : savedShowingTrackInfo);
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
            progressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent activityIntent = getIntent();
        // The autoplay request is read only on a fresh start, so a recreation does not replay the
        // track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, an expandable playlist is
        // requested with a maximum age of one day, 24*60*60*1000 = 86,400,000 ms, or 0 when track
        // info was showing; a list that is not expandable is built here straight from the resource
        // arrays.
        if (!Audio483656_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483656_track_types,
                    R.array.Audio483656_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : 24L * 60L * 60L * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio483656/playlist_103";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                    R.array.Audio483656_track_files,
                    R.array.Audio483656_track_titles,
                    R.array.Audio483656_track_descriptions,
                    R.array.Audio483656_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = currentRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result will arrive by broadcast; only a fresh start
            // needs to work out whether the list is expandable, because a recreation restored the
            // flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483656_track_types,
                        R.array.Audio483656_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio483656_PlaylistManager.isExpanding(this)) {
                // Playlist manager is running.  Show progress on the refresh action item.
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the service this screen's playlist first and sends its current index, or
            // 0 without a playlist, so the service plays the list on screen.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio483656.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483656");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio483656.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio483656.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this list; otherwise
                // they just move the playlist's own index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio483656.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio483656.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; the repeat button below cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share sits on the toolbar as an icon when allowed; otherwise it is removed from the
        // menu.
        if (shareMenuAllowed) {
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
        // The refresh item exists only for an expandable playlist; progress requested earlier is
        // shown now that the item is there.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOn) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Marks the submenu item that matches the current shuffle mode as checked.
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int resId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = shuffleMenu.findItem(resId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        // Update repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int resId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(resId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items act only with a playlist present.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio483656.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio483656.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text comes from the service's now-playing text plus the stream URL when the
            // current item is a URL; without a service track it describes the playlist's current
            // item; as a last resort it names the app.
            case R.id.share:
                handled = true;
                String messageText = "";
                String trackTitle = "";
                String streamUri = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        streamUri = audioItem.uri;
                        if (messageText.length() != 0) {
                            messageText += " ";
                        }
                        messageText += streamUri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = describeItem(audioItem);
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, initialIndex));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483656");
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // List position, player state and current track are written each time the screen leaves
        // the foreground.
        super.onPause();
        saveListPosition();
        savingState = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; BIND_AUTO_CREATE creates the service if needed, and the
        // result arrives in serviceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio483656.this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; the null checks pair with onStop, which
        // unregisters and clears them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date at once, since broadcasts sent while the screen was
        // stopped were not received.
        updateSeekAndButtons();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio483656_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache pass is cancelled with interruption and forgotten.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its result does not arrive after the activity is
        // gone; the blink timer is stopped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed: expanded again if the
        // manager last finished expanding, or loaded with a one-day maximum age (86,400,000 ms) if
        // it last saved.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio483656_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys here must match those read in onCreate; the scroll offset of an open info dialog is
        // read from its scroll view at save time.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadSource);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressOn);
        bundle.putBoolean("NeedRefreshAction", refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so a
                                // saved state no longer records it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the lookup and discards the dialog, so the
                // next lookup builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time the managed dialog is shown, so the texts reflect the latest lookup.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleTextView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty and
                // hides all three otherwise; the same pattern repeats for album, year, stream
                // status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh lookup and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // Showing the wait dialog starts the lookup that fits the item's type; without an item
            // an error runnable is posted instead.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio483656TrackInfoErrorRunnable(this));
                }
            } else {
                // A stream is queried by URL only when its source differs from lastBadSource;
                // otherwise an empty result opens the info dialog at once.
                if (item.type.isStream()) {
                    final boolean hasInfo = hasNewSource(item.uri);
                    if (hasInfo) {
                        pendingItem = item;
                        Audio483656DownloadListener infoHandler = new Audio483656DownloadListener(this, item);
                        final StreamInfoTask task = new StreamInfoTask(infoHandler, item);
                        infoTask = task;
                        String[] params = new String[1];
                        params[0] = item.uri;
                        task.execute(params);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoHandler = new Audio483656TrackInfoListener(this, item);
                    // A bundled asset is opened from the playlist's audio folder; for example
                    // folder audio and file a.mp3 give audio/a.mp3, and with no folder or an empty
                    // one the file name is used alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler, item);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio483656ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-stream track is queried remotely by its uri.
                        RemoteInfoTask task = new RemoteInfoTask(infoHandler, item);
                        infoTask = task;
                        String[] params = new String[1];
                        params[0] = item.uri;
                        task.execute(params);
                    }
                }
            }
        }
    }

    // The steps the track-info helpers (Audio483656TrackInfoListener...) take around filling the fields.

    static void showTrackInfo(final Audio483656 screen, final AudioItem item, final DownloadResult trackInfo) {
        // The result must be a TrackInfo2; any other DownloadResult fails the cast with
        // ClassCastException.
        screen.showTrackInfo(item, (TrackInfo2) trackInfo);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(final Audio483656 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(final Audio483656 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio483656 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the UI thread, where the wait
     * dialog is removed and the info fields are filled.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    String n = System.getProperty("line.separator");
                    final TrackInfo2 entireInfo = info;
                    // An absent or empty result leaves only the item's title and description; a
                    // real result appends the song title after a blank line, when it has one, and
                    // builds a status block from the server figures.
                    boolean entireInfoEmpty = entireInfo == null || entireInfo == TrackInfo2.empty();
                    trackInfoTitle = item.title;
                    if (entireInfoEmpty) {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    } else {
                        if (entireInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + n + n + entireInfo.getSongTitle();
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // serverStatus 0 reads as offline and any other value as online; the
                        // listener and bitrate lines follow, one per line separator.
                        trackInfoShoutcast = getString(entireInfo.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + n + getString(R.string.metadata_current_listeners, entireInfo.currentListeners, entireInfo.uniqueListeners) + n
                                + getString(R.string.metadata_peak_listeners, entireInfo.peakListeners) + n
                                + getString(R.string.metadata_max_listeners, entireInfo.maxListeners) + n
                                + getString(R.string.metadata_bitrate, entireInfo.bitrate);
                        trackInfoDescription = item.description;
                    }
                    // New info opens at the top, and showingTrackInfo lets onPrepareDialog fill
                    // the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewSource(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The item id carries the list index and the group id the action; an id of -1, or a group
        // not handled here, goes to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound first needs the write-settings grant, then storage
                    // permission; the pending kind and index travel through the permission
                    // callbacks.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;
                // Shares the description of the chosen row, or shows an error toast when there is
                // no playlist or no item at that index.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        String messageText = "";
                        AudioItem listItem = null;
                        if (playlist != null) {
                            listItem = playlist.getItem(itemId);
                            if (listItem != null) {
                                messageText = describeItem(listItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, initialIndex));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(Audio483656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio483656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            pendingItem = playlistItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    handled = true;
                    break;
                // Download then play: a play intent for this row is wrapped in a PendingIntent,
                // together with a PendingIntent that makes the manager load the saved playlist,
                // and both go to the cache service. Without a bound cache service the same request
                // is sent as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(itemId);
                        if (listItem != null && listItem.isDownloadable()) {
                            final boolean isStream = listItem.type.isStream();
                            if (!isStream) {
                                int playId = IdGenerator.nextId();
                                Playlist savedPlaylist = playlist;
                                String title = listItem.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, Audio483656.this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                                if (savedPlaylist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", savedPlaylist.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483656_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                                }
                                Intent mgrIntent = Audio483656_PlaylistManager.createLoadIntent(this, "Audio483656_playlist.json");
                                // Fresh request codes from IdGenerator keep earlier PendingIntents
                                // from being reused or overwritten by these.
                                final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), mgrIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                final PendingIntent autoPlayIntent = PendingIntent.getService(this, playId, serviceIntent, 0);
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(listItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", listItem.uri);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio483656");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download only, for downloadable tracks that are not streams, through the bound
                // cache service or a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(itemId);
                        if (listItem != null && listItem.isDownloadable()) {
                            final boolean isStream = listItem.type.isStream();
                            if (!isStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(listItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", listItem.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem listItem = playlist.getItem(itemId);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483656");
                    handled = true;
                    break;
                // Pause here and stop below act only when the service plays this list and the
                // chosen row is its current index.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.hasSameTracks(audioService.getPlaylist());
                        if (match && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio483656.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.hasSameTracks(audioService.getPlaylist());
                        if (match && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio483656.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Clear list item cache state
                    if (audioService != null && playlist != null) {
                        // For the track now playing the service also seeks to 0; in both paths the
                        // cache service's stored position for that uri is reset to 0 and the rows
                        // are redrawn.
                        boolean updated = false;
                        boolean match = playlist.hasSameTracks(audioService.getPlaylist());
                        boolean samePlaylist = match && playlist.isCurrentIndex(itemId);
                        if (samePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUriAt(itemId), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUriAt(itemId), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file through the bound service or, without one, with a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(itemId);
                        if (listItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(listItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", listItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by requestWriteSettingsPermission; once
        // granted, the saved request moves on to the storage permission step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds; a grant sets the sound for the saved row, and
        // the pending request is cleared whatever the answer.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int fallback, int backup) {
        // A fallback of -1 means no colour; any other value becomes the control bar background.
        int primary = fallback;
        if (primary != -1) {
            toolbarColor = primary;
            final LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The backup colour becomes the accent, or -1 keeps the theme-derived one.
        applyThemeColors(backup);
    }

    private void applyThemeColors(final int color) {
        // -1 asks for the toolbar theme's foreground colour; a theme id of 0 leaves the accent
        // unchanged.
        if (color == -1) {
            int toolbarPopupTheme =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarPopupTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.createThemedContext(this, toolbarPopupTheme));
            }
        } else {
            accentColor = color;
        }
        // iconColor starts as the accent and is replaced by the theme's icon colour when the
        // toolbar theme exists.
        iconColor = accentColor;
        int toolbarPopupTheme =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarPopupTheme != 0) {
            iconColor = ThemeUtils.getIconColor(
                    ThemeUtils.createThemedContext(this, toolbarPopupTheme),
                    accentColor);
        }
        // Transport buttons and time texts take the accent; shuffle and repeat take iconColor.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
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
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);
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

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // Builds the row menu only for a valid index; the list index becomes each item's id and
        // the group id names the action onContextItemSelected runs.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            final AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Every title change goes through here, so statusText stays in step with the view; the view is
     * looked up once and cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(final String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private TextView currentTimeView;

    /**
     * Same lookup-once caching as setTrackTitle, for the current-time view that blinkController
     * also toggles.
     */
    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private TextView totalTimeView;

    private void setTotalTime(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the current modes and this class name as
     * id, then asks it to expand the resource arrays into tracks and save them to the JSON file;
     * the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483656_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio483656/playlist_103";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio483656_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483656_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483656_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483656_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483656_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483656_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing intervalMilliseconds as the
     * maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(final long intervalMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.action.LOAD", null, Audio483656.this, Audio483656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483656_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", intervalMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.action.SAVE", null, Audio483656.this, Audio483656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483656_playlist.json");
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static setter before the service starts.
        Audio483656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
     * position, then handles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio483656));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.hasSameTracks(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different list,
                // so a track already playing is not interrupted; the request is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean match = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns before autoPlayPending is touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private void restoreListPosition() {
        // Scroll position lives in this activity's private preferences under listIndex, defaulting
        // to the top.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, stores 0.
            // commit writes synchronously, so the values are on disk before onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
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
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws if the stored name is not a RepeatMode constant; with nothing stored
            // the mode is OFF.
            mode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A saved mode wins; savedShuffleMode returns null only when getPrefs does, and only then do
     * the playlist's and the service's modes apply, with SEQUENTIAL last.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode savedMode = savedShuffleMode();
        if (savedMode != null) {
            shuffleMode = savedMode;
        } else {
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
     * Same order as currentShuffleMode: saved mode, playlist, service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode savedMode = savedRepeatMode();
        if (savedMode != null) {
            repeatMode = savedMode;
        } else {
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

    private void updateSeekAndButtons() {
        // Looked up again on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this list; otherwise everything is
            // reset to zero, disabled and titled no-track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so positions from the service map
                    // directly onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // no-track, so a blank or error title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The one-second progress loop starts only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list;
                        // programmatic setProgress calls pass fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play or pause button follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pause shows only when playing and the service is on this list; exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void startTitleBlink() {
        // Does nothing until the current-time view has been looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkTitle() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void mergeWithService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service already plays this screen's own object there is nothing to
                // copy. A different object whose tracks differ from the new list leaves the
                // service untouched and returns early.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item matches the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item, then by uri. For example a match at position 3 gives index 3; no match
                    // gives -1 and the new list's index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not an index was found, and the service
                // then plays the new list object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleAndRepeatIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL shows the plain shuffle icon in iconColor; SHUFFLE keeps the drawable and
            // tints it with the accent.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The screen's list is reordered first; the service's list is reordered only when its
        // order differs, which also skips a second shuffle when both are the same object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Saved under PLAYLIST_MODE so currentShuffleMode returns it on the next start.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the plain repeat icon in iconColor and ONE_TRACK the repeat-one icon;
            // ONE_TRACK and ALL_TRACKS end tinted with the accent.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service is told directly, the playlist field is updated, and the mode is saved under
        // REPEAT_MODE for currentRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasCachedFile(final String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the service's path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private static String eventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout as onCreate once the delayed ad load fires.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        savingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, which onCreate uses without a null check, and the
        // other views looked up by id.
        setContentView(R.layout.audio_main);
    }

}
