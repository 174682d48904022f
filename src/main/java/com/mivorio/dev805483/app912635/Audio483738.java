/*
 * Drives an audio playlist screen: it binds to AudioService for playback and to AudioCacheService
 * for downloads, gets its playlist through Audio483738_PlaylistManager or straight from resource
 * arrays, and keeps the list, seek bar, time labels and play, pause, shuffle and repeat controls
 * in step with the service. Playlist data comes from the resource arrays or a saved JSON file,
 * arrives through manager broadcasts into the playlist field, and reaches the service through
 * mergePlaylist, playTrack and the connection callback. Service state comes back through
 * AudioServiceReceiver broadcasts and through the once-per-second progress runnable that
 * updatePlaybackUi starts. Shuffle and repeat choices persist in a named preferences file, and the
 * list position in the activity's own preferences. Context-menu actions set ringtones after a
 * chain of permission checks, share tracks, manage cached downloads and open a track-info dialog
 * that background lookups fill.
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
import android.graphics.drawable.Drawable;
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

/**
 * Acts as its own button, list-item, context-menu and ad listener, so the adapter and the control
 * buttons call straight back into the methods below.
 */
public class Audio483738 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, AdEvents.AdLoadListener, AdEvents.AdStateListener {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Hold a sound request across the permission dialogs and the system settings screen: the type
     * (1 ringtone, 2 notification, 3 alarm) and the playlist index. -1 in either means no request
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle; it is saved in onSaveInstanceState and restored in
     * onCreate so the title survives recreation.
     */
    private String statusText;

    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next point where both the playlist and the service exist starts track 0;
     * autoPlayTrack takes precedence whenever it is 0 or more.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;
    private boolean wasRetained;
    private Toast toast = null;
    /**
     * Both tints start at the same value and are replaced by applyThemeColors during onCreate;
     * activeColor tints enabled controls and the on states of the indicators, inactiveColor the
     * shuffle and repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private static boolean firstRun = true;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as declared, all start on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts the pause blink
     * if the service is paused on this playlist, then reconciles playlists: a service playlist
     * with the same content replaces the local one so both share one instance, and a service
     * without a playlist is given the local one. Any pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopting the service's instance means index changes made by the service show
                    // up directly in the list adapter.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // Start from the beginning of the track and do not keep a stored position
                        // for the next play.
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                }
                else {
                    // Service doesn't have a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }
                // autoPlayTrack comes from the AutoPlayTrack extra of the launching intent; it is
                // cleared after use so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Repainted here because getShuffleMode and getRepeatMode can fall back to the
            // service's modes only once the service is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleanup after service disconnects
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means the receiver is not registered; cacheTask is likewise cancelled and cleared
     * in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistCacheTask cacheTask;
    /**
     * Connection to AudioCacheService; on connect it selects the shared cache file and then merges
     * in the entries from this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483738_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleanup after service disconnects
            cacheBound = false;
            activeCacheRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
     * playlist, keep the current shuffle and repeat modes, merge it into the service and refresh
     * the list; LOADED also saves the result, refreshes the controls and restores the pause blink,
     * EXPANDED also stops the refresh spinner. NOT_LOADED falls back to expanding from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true only when the service exists and holds no playlist or one matching the
            // current one, so the service is re-pointed at the new playlist only if it was not
            // playing some other list. Because it is false whenever audioService is null, the
            // setPlaylist call below never runs without a service.
            boolean playbackStarted = true;
            if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if we're playing the old playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playbackStarted = false;
                }
                // Read before the playlist field is replaced, so when no saved preference applies
                // the fallback still sees the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio483738_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager's SAVE action, with the
                    // playlist staged in the manager's static slot.
                    savePlaylist();
                    if (playbackStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays; that
                // request ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if we're playing the old playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playbackStarted = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio483738_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playbackStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner that
                // expandPlaylist started stops here in every EXPANDED case.
                hideRefreshAnimation();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since Enum.valueOf
                // throws otherwise. Only ERROR_EXPANDING needs a reaction: ending the spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the player service is present, with the playback state. It reaches the activity
     * only through its activity field, so that field has to be set before execute. It returns
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio483738 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both the playlist and the cache service are needed; without either the pass does
            // nothing and reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean haveNetwork = NetworkState.isNetworkAvailable();
                if (activity.audioService != null) {
                    // When the service plays another playlist, playingActivePlaylist is false and
                    // playingItem stays AudioItem.empty(), so no entry here is treated as the
                    // current one.
                    boolean playingActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = AudioItem.empty();
                    if (playingActivePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int index = 0; index < count && ! isCancelled(); index ++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A record marked downloaded keeps the flag only if storage is
                                // available and its file name points at an existing cache file;
                                // otherwise the flag is cleared and the pass reports a change.
                                if (item.downloaded) {
                                    // File is downloaded
                                    boolean gotFile = true;
                                    if (! storageAvailable || activity.audioCacheService == null) {
                                        gotFile = false;
                                    }
                                    else {
                                        if (item.fileName == null || item.fileName.length() == 0) {
                                            gotFile = false;
                                        }
                                        else {
                                            String cacheFile = activity.audioCacheService.getCacheFilePath(item.fileName);
                                            File cachedFile = new File(cacheFile);
                                            if (! cachedFile.exists()) {
                                                gotFile = false;
                                            }
                                        }
                                    }
                                    if (!gotFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has been downloaded
                                    boolean gotFile = true;
                                    if (! storageAvailable || activity.audioCacheService == null) {
                                        gotFile = false;
                                    }
                                    else {
                                        if (item.fileName == null || item.fileName.length() == 0) {
                                            gotFile = false;
                                        }
                                        else {
                                            String cacheFile = activity.audioCacheService.getCacheFilePath(item.fileName);
                                            File cachedFile = new File(cacheFile);
                                            if (!cachedFile.exists()) {
                                                gotFile = false;
                                            }
                                        }
                                    }
                                    if (gotFile) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A queued item is started only with a network connection and only
                                // if it is downloadable and not a live stream; the download is
                                // requested with false as its second argument, as the download
                                // menu entry does.
                                if (haveNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else {
                                    // Without a network or a queued state, a PLAYING or STREAMING
                                    // mark left on an item that is not the one now playing from
                                    // this playlist is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingActivePlaylist || ! isPlayingItem) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // loop continues without counting a change.
                            if (playingActivePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Same file checks when no player service is held; playback marks and queued
                    // downloads are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index ++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean gotFile = true;
                                    if (! storageAvailable || activity.audioCacheService == null) {
                                        gotFile = false;
                                    }
                                    else {
                                        if (item.fileName == null || item.fileName.length() == 0) {
                                            gotFile = false;
                                        }
                                        else {
                                            String cacheFile = activity.audioCacheService.getCacheFilePath(item.fileName);
                                            File cachedFile = new File(cacheFile);
                                            if (! cachedFile.exists()) {
                                                gotFile = false;
                                            }
                                        }
                                    }
                                    if (!gotFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean gotFile = true;
                                    if (! storageAvailable || activity.audioCacheService == null) {
                                        gotFile = false;
                                    }
                                    else {
                                        if (item.fileName == null || item.fileName.length() == 0) {
                                            gotFile = false;
                                        }
                                        else {
                                            String cacheFile = activity.audioCacheService.getCacheFilePath(item.fileName);
                                            File cachedFile = new File(cacheFile);
                                            if (! cachedFile.exists()) {
                                                gotFile = false;
                                            }
                                        }
                                    }
                                    if (gotFile) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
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

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraw only for a finished, uncancelled pass that changed a record, and only while
            // the list view exists.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AdLoader activeCacheRequest;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the time label if titleVisible is set and then flips it, so the
                // label alternates between visible and invisible every tick.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * track-info fallback and error runnables go through it.
     */
    private final Handler handler = new Handler();
    private boolean titleVisible = false;
    /**
     * Self-rescheduling progress tick started by updatePlaybackUi: it copies the service position
     * into the seek bar and time label and posts itself again every 1000 ms while the service is
     * playing. Nulling seekBar, as onStop does, ends the loop at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // If music stopped or seek bar is no longer available, don't continue
            if (audioService == null || seekBar == null) {
                return;
            }
            int currentPos = audioService.getCurrentPosition();
            // -1 means the service reports no position; the label then shows 0:00.
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(timeFor(currentPos));
            }
            else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Update progress bar again in one second
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * "Audio" lowercased plus the suffix yields "audio_event".
     */
    private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483738_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The list shown on screen; after onServiceConnected adopts the service's copy it may be the
     * very instance the service plays.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh action in the options menu and is set when the playlist is
     * built by expansion; startProgressPending remembers a spinner request made before the menu
     * existed; playlistExpandable tells onRestart and onStop that the manager owns saving and
     * reloading.
     */
    private boolean needRefresh = false;
    private boolean playlistExpandable;
    private boolean startProgressPending;


    /**
     * Formatting is left to TimeFormatter; callers pass the service's position and duration values
     * unchanged.
     */
    private static String timeFor(int secs) {
        return TimeFormatter.formatTime(secs);
    }

    /**
     * Named preferences file for the shuffle and repeat modes; the list position goes to
     * getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = this.getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Builds the label for one item and wraps it in the listening_to string. With a title, any
     * artist, album and year follow in parentheses, comma-separated in that order, and a URL item
     * then appends its uri after a space. Example: title Intro, artist Band, album Live and no
     * year give "Intro (Band, Live)". Without a title only the uri is used; a null item leaves the
     * track part empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                track = title;
                if (haveArtist || haveAlbum || haveYear) {
                    track += " (";
                    if (haveArtist) {
                        track += artist;
                        if (haveAlbum) {
                            track += ", ";
                            track += album;
                            if (haveYear) {
                                track += ", ";
                                track += year;
                            }
                        }
                        else if (haveYear) {
                            track += ", ";
                            track += year;
                        }
                    }
                    else if (haveAlbum) {
                        track += album;
                        if (haveYear) {
                            track += ", ";
                            track += year;
                        }
                    }
                    else if (haveYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * If the refresh menu item does not exist yet, the request stays parked in
     * startProgressPending and onCreateOptionsMenu replays it once the item is found.
     */
    private void showRefreshAnimation() {
        startProgressPending = true;
        if (refreshMenuItem != null) {
            startProgressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapsing the action view ends the spinner; clearing the pending flag stops a later menu
     * creation from restarting it.
     */
    void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service
     * already plays a separate playlist with matching content, its current index is carried over;
     * if that playlist does not match, the method returns and the service is left alone. With no
     * service playlist the new one is handed over directly, and in every handover the start
     * position is reset.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.debugCheck();
                if (!curPlaylist.isSameInstance(playlist)) {
                    boolean isSamePlaylist = curPlaylist.isSameAs(newPlaylist);
                    if (!isSamePlaylist) {
                        return;
                    }
                    // The service list's own index is trusted only when its item is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: index 3 in the old list while the
                    // service plays an item found at index 5 of the new one sets index 5. With no
                    // match, -1 fails isValidIndex and the new list keeps its own index.
                    int curTrackIndex = curPlaylist.currentIndex();
                    if (curTrackIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(curTrackIndex), audioService.getCurrentItem())) {
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null) {
                            int trackIndex = newPlaylist.indexOf(curTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(curTrack.uri);
                            }
                            curTrackIndex = trackIndex;
                        } else {
                            curTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curTrackIndex)) {
                        newPlaylist.setCurrentIndex(curTrackIndex);
                    }
                }
                // The player state is copied so the list and saveListPosition reflect what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs any pending
     * auto-play. Auto-play fires only when the service is stopped, or paused on a different
     * playlist, so it never interrupts ongoing playback; the request is cleared either way.
     * Example: autoPlayTrack 2 while the service is playing nothing starts and autoPlayTrack
     * becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483738));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the index stored under listIndex, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, together with the playlist's player state and current index; commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The intent
     * carries only resource ids and the file name, so an empty playlist with the current modes and
     * this class as owner is staged in the manager's static slot first; SAVE_AFTER_EXPANDING asks
     * for the result to be written to the JSON file. The answer comes back as PLAYLIST_EXPANDED or
     * ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483738_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio483738/playlist_131";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio483738_PlaylistManager.setPlaylist(builder.build());
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483738_track_files);
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483738_track_titles);
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483738_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483738_track_types);
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483738_playlist.json");
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the playlist to save is staged in the manager's
     * static slot before the service starts.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.SAVE", null, this, Audio483738_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483738_playlist.json");
        Audio483738_PlaylistManager.setPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Requests the saved JSON playlist no older than maxAge milliseconds; the outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent msgIntent = new Intent("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.action.LOAD", null, this, Audio483738_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483738_playlist.json");
        msgIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * Dispatches on the menu group id, with the item id carrying the playlist index as set in
     * onCreateItemContextMenu. Groups 1 to 3 set ringtone, notification or alarm sounds after the
     * permission checks, 4 shares, 6 opens track info, 11 to 13 download and play, download, or
     * cancel, 14 to 18 play, pause, stop or rewind the current track, and 19 deletes the cached
     * file. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Without the write-settings grant the system settings screen comes first, and
                    // onActivityResult continues into requestSetPermissions; the group number
                    // doubles as the pending sound type.
                    if (canWriteSettings()) {
                        requestSetPermissions(1, idx);
                    }
                    else {
                        requestWriteSettingsPermission(1, idx);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetPermissions(2, idx);
                    }
                    else {
                        requestWriteSettingsPermission(2, idx);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetPermissions(3, idx);
                    }
                    else {
                        requestWriteSettingsPermission(3, idx);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(idx);
                        if (item1 != null) {
                            String text = buildTrackLabel(item1);
                            // An empty label falls back to a listening_to text built from the app
                            // title.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppTitle(this, fallbackTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(idx);
                    if (item1 != null) {
                        // showDialog(3) opens the waiting dialog, and its onPrepareDialog starts
                        // the lookup for pendingItem.
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(idx);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Builds a pending play intent that the cache service can fire once the
                        // download completes: it names the track index, playlist id and manager
                        // prefix, and carries a second pending intent that reloads the saved
                        // playlist file. Distinct request codes from IdGenerator keep these
                        // PendingIntents from matching and replacing one another.
                        int notifyId = IdGenerator.nextId();
                        Playlist p = playlist;
                        String trackTitle = item1.title;
                        Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", idx);
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", p.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483738_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
                        }
                        Intent plmIntent = Audio483738_PlaylistManager.createLoadIntent(this, "Audio483738_playlist.json");
                        PendingIntent playlistLoad = PendingIntent.getService(this, IdGenerator.nextId(), plmIntent, 0);
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", playlistLoad);
                        PendingIntent startPlaybackPendingIntent = PendingIntent.getService(this, notifyId, audioIntent, 0);
                        if (startPlaybackPendingIntent != null) {
                            // With the cache service bound the request goes to it directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item1.uri, false, true, startPlaybackPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", startPlaybackPendingIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio483738");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(idx);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(idx);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(idx);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483738");
                return true;
            case 16:
                boolean trackSelected = false;
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    // Acts only when the service plays this playlist and idx is its current track.
                    trackSelected = playlist.isSameAs(p) && playlist.isCurrent(idx);
                }
                if (trackSelected) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                trackSelected = false;
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    trackSelected = playlist.isSameAs(p) && playlist.isCurrent(idx);
                }
                if (trackSelected) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                trackSelected = false;
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    trackSelected = playlist.isSameAs(p) && playlist.isCurrent(idx);
                    // Rewind: the current track seeks to 0 and its stored progress is zeroed; for
                    // any other track only the stored progress is zeroed, which needs the cache
                    // service. The list is redrawn when either happened.
                    if (trackSelected) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        }
                        trackSelected = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        trackSelected = true;
                    }
                    if (trackSelected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(idx);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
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
     * Derives the control tints. A textColor of -1 means take the text color of the toolbar theme,
     * leaving activeColor unchanged if the theme attribute is missing; the inactive tint is the
     * theme's secondary text color relative to the active one, or equal to it without a theme.
     * Play, pause, prev, next, title and time labels get the active tint, shuffle and repeat the
     * inactive one until their update methods tint them again.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeRes)
                );
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, toolbarThemeRes),
                activeColor
            );
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timseTotalView = (TextView) findViewById(R.id.time_total);
        if (timseTotalView != null) {
            timseTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Returns OFF when nothing is stored; Enum.valueOf throws if the stored string names no
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
                )
            );
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
                )
            );
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL resets the icon and applies the inactive tint; SHUFFLE keeps the current icon and
     * applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable theDrawable6 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleView.setImageDrawable(theDrawable6);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    Drawable theDrawable8 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleView.setImageDrawable(theDrawable8);
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turning on, then to the service's
     * playlist. The second shuffle is skipped when the service list already has the local list's
     * order, as when both refer to one instance that was just shuffled. The mode is saved under
     * PLAYLIST_MODE and the optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ALL_TRACKS keeps the plain icon and
     * ONE_TRACK switches to the single-repeat icon, and both end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    Drawable theDrawable17 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(theDrawable17);
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    Drawable theDrawable18 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(theDrawable18);
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    Drawable theDrawable19 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(theDrawable19);
                    color = activeColor;
                    break;
                default:
                    Drawable theDrawable20 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(theDrawable20);
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the local playlist and the indicator, then stores REPEAT_MODE, which
     * getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the shown text instead of
     * queuing messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * State of the track-info dialog. The trackInfo strings are filled by showTrackInfo and read
     * by onPrepareDialog(2); pendingItem is the item whose info is being fetched and infoTask its
     * running lookup; these are kept in the saved instance state so the dialog survives
     * recreation. fallbackTitleId is passed to AppUtils.getAppTitle for fallback share text.
     */
    int fallbackTitleId = -1;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True only for a non-null url that differs from lastBadHtml; a live stream whose url equals
     * it skips the network lookup in onPrepareDialog and shows empty info.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBadHtml = false;
        if (url != null) {
            newBadHtml = (! url.equals(lastBadHtml));
        }
        return newBadHtml;
    }

    /**
     * Finishes a lookup: clears the task and pending item, then on the main thread closes the
     * waiting dialog, fills the trackInfo fields and opens dialog 2. With real stream info the
     * song title is placed two line breaks below the track title and five status lines are built
     * (online state, current and unique listeners, peak, maximum, bitrate); with empty info only
     * the title and description are set.
     */
    private void showTrackInfo(final AudioItem ai, final TrackInfo2 info2) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String shoutcast = "";
                removeDialog(3); // hide waiting dialog
                // Compared by reference, so only the shared empty value counts as having no stream
                // info.
                if (info2 != null && (info2 != TrackInfo2.empty())) {
                    String lineSeparator = System.getProperty("line.separator");
                    // Show title as track name plus shoutcast title
                    String trackName;
                    if (info2.getSongTitle().length() > 0) {
                        trackName = ai.title + lineSeparator + lineSeparator + info2.getSongTitle();
                    }
                    else {
                        trackName = ai.title;
                    }
                    trackInfoTitle = trackName;
                    // Set the strings that are part of the shoutcast info
                    shoutcast = getString(info2.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners);
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_peak_listeners, info2.peakListeners);
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_max_listeners, info2.maxListeners);
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_bitrate, info2.bitrate);
                }
                else {
                    // Show title as track name
                    String trackName;
                    trackName = ai.title;
                    trackInfoTitle = trackName;
                }
                trackInfoShoutcast = shoutcast;

                // The file metadata fields are left empty
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = ai.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // onPrepareDialog(2) reads the fields set above to fill the views.
                showDialog(2);
                isNewBadHtml(ai.uri);
            }
        });
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument;
     * dismissing with back goes to cancelListener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio483738.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Save activity and child states
        super.onSaveInstanceState(outstate);
        // Save individual activity states
        if (pendingItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live from its ScrollView while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outstate.putBoolean("NeedRefreshAction", needRefresh);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore activity and child states
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance was handed over; onPause clears the mark again.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and list, restores saved fields, then picks a playlist source. With the
        // manager idle, an expandable playlist is loaded from the saved file and a fixed one is
        // built straight from the resource arrays; with the manager busy nothing new is requested
        // and only the spinner is restored while it expands. Theme colors are applied last, once
        // the controls exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set when a track-info lookup was interrupted; together with showingTrackInfo it makes
        // the load below ask for a max age of 0.
        boolean newBadHtml = false;
        setToolbarTitle(R.string.Audio483738_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        // playTrack, updatePlaybackUi and the receivers use recyclerView directly, so the layout
        // has to provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            newBadHtml = pendingItem != null;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (! Audio483738_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483738_track_types, R.array.Audio483738_track_files);
            if (playlistExpandable) {
                // Load cached playlist, saved within last 24 hours
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a max age of 0 is passed instead
                // while track info is shown or was being fetched.
                loadPlaylist((showingTrackInfo || newBadHtml) ? 0 : 86400000L);
            }
            else {
                // Get playlist directly from resource lists
                Playlist.PlaylistBuilder defaultPlaylist = new Playlist.PlaylistBuilder(this);
                defaultPlaylist.name = "Audio483738/playlist_131";
                defaultPlaylist = defaultPlaylist.addTracks(this, R.array.Audio483738_track_files, R.array.Audio483738_track_titles, R.array.Audio483738_track_descriptions, R.array.Audio483738_track_types);
                defaultPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                defaultPlaylist.shuffleMode = getShuffleMode();
                defaultPlaylist.repeatMode = getRepeatMode();
                defaultPlaylist.ownerClassName = getClass().getName();
                playlist = defaultPlaylist.build();
                refreshList();
            }
        }
        else {
            // On recreation the saved flags already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483738_track_types, R.array.Audio483738_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio483738_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies them.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        // -1 means no primary color: the controls keep their background, but the text color is
        // still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /**
     * Below VERSION_CODES.M there is no runtime check for this setting, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound: ensures the storage permission, then calls setAsRingtone.
     * type is reused as the permission request code, which onRequestPermissionsResult maps back to
     * the sound type. When a rationale is due a confirm dialog asks first; otherwise the system
     * prompt appears directly. While a prompt is open the pending fields stay set for the result
     * callback; when already granted they are cleared after the call.
     */
    private void requestSetPermissions(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio483738.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the pending
     * type and index wait for onActivityResult, and declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent msgIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        msgIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        // The result comes back in onActivityResult with request code 50
                        startActivityForResult(msgIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues the permission chain with the saved type and index only if the grant
                // was given and both are still set.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetPermissions(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        // Binds to the service once per start cycle and registers the three local receivers once;
        // onStop undoes both. updatePlaybackUi runs now with whatever service reference is held.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // Bind to the service
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Create the filter for receiving broadcasts from AudioService
            final IntentFilter mIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            mIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            mIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            mIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, mIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483738.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status rebuilds from the resources again, and
        // a SAVED status reloads the file if it is less than a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio483738_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the playlist unless a save is already running, cancels the cache pass, unbinds and
        // unregisters the receivers so no broadcast reaches a stopped screen.
        super.onStop();
        if (playlistExpandable) {
            if (! Audio483738_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            // Unregister since the activity is about to be closed.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Unregister since the activity is about to be closed.
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Unregister since the activity is about to be closed.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar ends progressRunnable at its next tick, and a null titleView lets
        // updatePlaybackUi take the now-playing text again on return.
        titleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info lookup and the blink timer; the service reference is dropped here
        // rather than on disconnect.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        wasRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the waiting spinner. OK and cancel on dialog 2
        // both clear showingTrackInfo, so the dialog is not restored after recreation.
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio483738.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running lookup and removes the dialog, so the
                // next showDialog(3) prepares a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields on every show, and each section's
        // heading, divider and text are hidden when its value is empty. Dialog 3 starts the lookup
        // for pendingItem: a stream task for a new live-stream url, an asset task for bundled
        // files, a remote task otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View lineView;
                View headingView;
                // Set the track title/shoutcast
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }


                // Set the track artist meta tag or hide it
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                // Set the track album meta tag or hide it
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                // Set the track year meta tag or hide it
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                // Set the shoutcast meta tag or hide it
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                // Set the track description meta tag or hide it
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 after a completed lookup.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) { // Waiting for info
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live-stream url equal to lastBadHtml goes straight to empty info instead
                    // of a new request.
                    boolean newBadHtml = isNewBadHtml(pendingItem.uri);
                    if (newBadHtml) {
                        final AudioItem ai = pendingItem;
                        pendingItem = ai;
                        final Downloader.DownloadListener2 callback = new Audio483738$TrackInfoDownloadListener(this, ai);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{ai.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else { // This is not a live stream, so read the track file itself
                    final AudioItem ai = pendingItem;
                    pendingItem = ai;
                    final TrackInfoListener callback = new Audio483738$TrackInfoLoadedListener(this, ai);
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = ai.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder music and uri a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An unreadable asset ends the lookup and posts the fallback runnable
                            // with the item, so the waiting dialog still resolves.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio483738$TrackInfoFallbackRunnable(this, ai));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{ai.uri});
                    }
                }
            }
            else { // There is no pending track
                // With nothing to fetch, the waiting dialog is removed with a toast. The removal is
                // posted so it runs after the show that triggered this call has completed.
                if (handler != null) {
                    handler.post(new Audio483738$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an always-visible action when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the item existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int itemid;
                itemid = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem check = sm.findItem(itemid);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices are not marked handled, so after setShuffleMode they also pass to the
        // superclass; repeat choices act only with a playlist.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, so refreshList can return to it after the
                // rebuild.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483738");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no-track
                // text, plus the item url; without a prepared service it uses the playlist's
                // current item, and as a last resort the app title.
                String shareLine = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareLine = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isUrl()) {
                        if (shareLine.length() > 0) {
                            shareLine += " ";
                        }
                        shareLine += curItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentItem = playlist.currentIndex();
                    if (currentItem != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        shareLine = buildTrackLabel(ai);
                    }
                }
                if (shareLine.length() == 0) {
                    shareLine = getString(R.string.listening_to, AppUtils.getAppTitle(this, fallbackTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareLine);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestSetPermissions and equal the sound type; the index
        // stored with the request selects the track. Pending fields are cleared for every code,
        // granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int selectedPosition) {
        // The group id selects the action and the item id carries the playlist position, both read
        // back in onContextItemSelected. Track info is offered only for a real item, and the
        // ringtone entry also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(selectedPosition)) {
                AudioItem item = playlist.getItem(selectedPosition);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483738");
    }

    private void playTrack(int index) {
        // Makes index current, then hands the playlist to the service with a fresh start position
        // and sends the play action with that index. Beyond setting the index, nothing happens
        // without a service reference or an adapter item at that index. If the connection was
        // lost, binding again with the same intent lets onServiceConnected refresh the controls;
        // otherwise they are refreshed directly.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setKeepPosition(false);
                Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msgIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                startService(msgIntent);
                // Cleared so updatePlaybackUi takes the new track's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void stopBlinking() {
        // Restores visibility, because the blink may have stopped on its hidden phase.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, a local playlist exists and it matches the service's
        // playlist per isSameAs; the receiver, the seek bar and the prev and next buttons depend
        // on it.
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        return audioService != null && playlist != null && playlist.isSameAs(p);
    }

    private void updatePlayPauseButtons(boolean play) {
        // The pause button shows only while playing this screen's playlist; otherwise play shows,
        // even if the service is busy with another list.
        boolean isPlaying = play;
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingCurrentPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String text) {
        // Every title change goes through here, so statusText, which is saved with the instance
        // state, matches the label.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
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
     * Index requested by the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    private void updatePlaybackUi() {
        // Re-reads the seek bar and rebuilds the controls from the service. When the service plays
        // this playlist, a prepared player sets the maximum to the duration, the position and
        // total time, and the title if none is shown, and playing also starts progressRunnable.
        // Otherwise everything resets to 0:00 and the no-track title, the blink stops and the list
        // redraws.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String newTitle = audioService.getNowPlayingText();
                        setTrackTitle(newTitle);
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(timeFor(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? timeFor(total) : "0:00");
                    if (audioService.isPlaying()) {
                        // Update progress bar once per second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while this playlist is playing, yet the time label
                // follows the thumb in either case; programmatic progress updates are filtered out
                // by fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(timeFor(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setAsRingtone(int pos, int type) {
        // Final step of setting a sound. It needs mounted external storage, a playlist, a valid
        // index and a non-live item; a ringtone also needs telephony, while notification and alarm
        // sounds do not. The work goes to SetRingtoneService with the item, the playlist folder
        // and the type, and each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean gotPlaylistItem = playlist.isValidIndex(pos);
                AudioItem item = null;
                if (gotPlaylistItem) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(msgIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        String typeName = "";
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return typeName;
    }

    @Override
    public void onClick(View v) {
        // Play sends the current index, or 0 without a playlist, after handing over the playlist.
        // Prev and next go through the service only when it plays this playlist; otherwise the
        // local index moves and the list redraws. Repeat cycles from OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF; shuffle toggles.
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483738");
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts, all ignored unless the service plays this screen's
     * playlist. STATE_CHANGED updates buttons, blink and seek bar for the new state and then
     * redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) return;
            // Handle Audio state changed event
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String str1 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on
                // anything else, including a missing extra.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(str1);
                switch (playerState) {
                    case Preparing:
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
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title after a stop but leaves the no-track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(timeFor(newPos));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; a non-empty text arriving while stopped is
                // blanked, unless the label already shows the no-track string.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // The steps the track-info classes (Audio483738$TrackInfoDownloadListener...) take around filling the fields.

    static void handleDownloadResult(Audio483738 audio, AudioItem item, DownloadResult result) {
        // The result is cast to TrackInfo2, so the download listener has to deliver that type.
        audio.showTrackInfo(item, (TrackInfo2) result);
    }

    /**
     * Ends the lookup, so onSaveInstanceState no longer records one in progress; the info dialog
     * opens at its top.
     */
    void resetTrackInfoState() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews() {
        removeDialog(2);
    }
}
