/*
 * Shows a fixed set of audio tracks in a list with a control bar, and plays them through a bound
 * AudioService. The tracks come either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio483751_PlaylistManager, which loads, expands and saves
 * them in the background. The manager reports back by local broadcast and hands the result over
 * through its static current playlist. onStart binds the service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them, so broadcast-driven UI updates only
 * arrive between those calls. Shuffle and repeat choices persist in shared preferences.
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
import android.content.res.TypedArray;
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
import java.util.Locale;

/**
 * Serves as its own click listener for the control bar and as the adapter's row-click and
 * row-context-menu listener, so list rows reach playTrack and onCreateItemContextMenu directly.
 */
public class Audio483751 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

    /* Broadcast Receiver */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Compares only playlist ids, so broadcasts about a playlist another screen handed to
            // the service leave this screen's seek bar, buttons and title untouched.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // The state travels as an enum name string; Enum.valueOf throws
                // NullPointerException if the extra is missing and IllegalArgumentException if the
                // name is unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it currently shows something other than
                        // the no-track placeholder, so an idle screen keeps that placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    // The pause button appears as soon as preparing starts, before audio is heard,
                    // and the position is zeroed so the previous track's time does not linger.
                    case Preparing:
                        if (playerService != null) {
                            setTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reads duration and position from the service and also
                        // schedules progressUpdater, so the time display starts ticking from here.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // A paused track is shown by blinking the current-time text; every other
                        // state calls resetBlink to stop the blink and leave the text visible.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }

                // Row appearance depends on playback state, so all rows are redrawn after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which updatePlayerUi
                // sets from getDuration, and TimeFormatter turns it into the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track placeholder; a non-empty text is
                // blanked when the service is stopped and the title already shows something other
                // than that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitle(nowPlayingText);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next state or text broadcast; a
                // broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitle(errorMessage);
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, and a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it asks whether the service
                // holds no playlist or the old playlist of this screen; only then is the service
                // given the new one.
                boolean clearAudioService = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().hasSameId(playlist));
                // The modes are read before the swap so the loaded playlist keeps the user's
                // current shuffle and repeat choices instead of whatever was stored with it.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager passes its result through a static field rather than the intent, so
                // a null here means nothing usable was loaded and the broadcast is ignored.
                Playlist loadedPlaylist = Audio483751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // mergePlaylist runs before the list is redrawn so the service's current track
                    // is carried over and the new rows already show it as current.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after loading writes the adopted shuffle and repeat modes back
                    // to the playlist file.
                    savePlaylist();

                    if (clearAudioService) {
                        playerService.setPlaylist(playlist);
                        playerService.autoPlayMode = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi does not start the blink by itself, so a paused track on this
                    // playlist gets it started here.
                    if (playerService != null && isCurrentPlaylistPlaying()) {
                        if (playerService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a full expansion from the resource
                // arrays, whose result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is requested here, because
                // expandPlaylist asks the manager to save after expanding, and the player UI is
                // not refreshed.
                boolean clearAudioService = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio483751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (clearAudioService) {
                        playerService.setPlaylist(playlist);
                        playerService.autoPlayMode = 0;
                    }
                }
                // The refresh spinner is hidden whether or not an expanded playlist was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status is an enum name; valueOf throws for an unknown name, and only
                    // ERROR_EXPANDING leads to an action, which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /* Cache Sync Task */

    final class CacheSyncTask extends AsyncTask {
        Audio483751 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Both the playlist and a connected cache service are needed; without them nothing is
            // checked and the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Two policies from NetworkState: whether cached files may be used at all, and
                // whether queued downloads may start now.
                boolean allowCaching = NetworkState.canUseCache();
                boolean allowDownload = NetworkState.canDownload();

                if (activity.playerService != null) {
                    // When another playlist is playing, the current track becomes the
                    // AudioItem.none() value, so no item in this playlist matches it as currently
                    // playing.
                    boolean playingCurrentPlaylist = activity.playlist.hasSameId(activity.playerService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.none();
                    int itemCount = activity.playlist.size();

                    // The loop also checks isCancelled, so the cancel issued from onStop ends the
                    // scan between items instead of finishing the whole playlist.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean currentlyPlaying = item.isSameItem(currentTrack);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An item being deleted is marked unavailable once its file is gone;
                            // when caching is not allowed the file counts as gone even if it still
                            // exists.
                            if (cacheItem.deleting) {
                                // A file counts as present only with caching allowed, a non-empty
                                // file name, and an existing file at the cache service's path for
                                // that name.
                                boolean hasFile = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!hasFile) {
                                    activity.cacheService.setFileAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!hasFile) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setFileAvailable(url, true);
                                }
                                changed = true;
                            }

                            /* Start queued downloads when downloading is allowed */
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items only start downloading when downloads are allowed now,
                            // and never for live streams or items that are not downloadable.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // currently playing is reset to STOPPED.
                                if (!playingCurrentPlaylist || !currentlyPlaying) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        /* Make sure that the current track has the right state */
                        if (playingCurrentPlaylist && currentlyPlaying) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming())
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service only file availability is reconciled; no
                    // playing or paused marks are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (!activity.cacheService.hasItem(url))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.deleting) {
                            boolean hasFile = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!hasFile) {
                                activity.cacheService.setFileAvailable(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasFile = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!hasFile) {
                                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setFileAvailable(url, true);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService mService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The background result is the Boolean changed flag; the list is redrawn only when
            // something changed and the task was not cancelled meanwhile.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(this, Audio483751_PlaylistManager.class);
        intent.setAction("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483751_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /* Fields */

    private Audio483751.CacheSyncTask cacheSyncTask;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, not when onStop unbinds, so methods
     * that run after onStop may still see it.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    private static boolean sAllowed = true;

    /* UI elements */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Dynamic menu items */
    private MenuItem refreshMenuItem;

    /* Dialogs */
    private View infoView;

    /* Track info being fetched */
    AudioItem pendingItem;
    /**
     * The running track-info lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when it delivers.
     */
    TrackInfoTask fetchTask;
    /**
     * The stream url whose last lookup gave no info; it is kept across recreation in the saved
     * instance bundle.
     */
    volatile String lastBadUrl;

    // A stream is queried again only for a url other than the last one that gave no info.
    private boolean isNewUrl(String url) {
        // Example: with lastBadUrl "a", the url "a" gives false and "b" gives true; a null url
        // always gives false.
        return url != null && !url.equals(lastBadUrl);
    }

    /* Playlist */
    private Playlist playlist;

    /**
     * Passed to AppUtils.getAppTitle when a share text falls back to the app title.
     */
    int defaultTitleIndex = -1;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending is set before bindService
     * so onStart does not bind again while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * All start true and nothing in this class changes them; they decide which context menu
     * entries and share action are offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * State of the track info dialog, kept so onPrepareDialog can fill it again after recreation;
     * it is saved in onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Whether the resource playlist goes through the manager; it chooses the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Mirror of the last text given to setTitle, compared against the no-track placeholder to
     * decide whether the title may be replaced.
     */
    private String statusText;
    private int swatchColor;
    /**
     * ARGB tints for the controls; applyThemeColors overwrites both in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkVisible = false;

    /* State flags */

    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept at all; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean autoPlayFirst;
    /**
     * Track index requested by the launching intent, or -1 for none; it is consumed by the first
     * refreshList or service connection that can play it.
     */
    private int autoPlayTrack = -1;

    /* General Purpose Handler */
    private final Handler handler = new Handler();

    /**
     * Local broadcasts only reach receivers in this app process; it is obtained in onCreate before
     * onStart registers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each tick flips the current-time text between visible and invisible; blinkVisible holds
     * which way the next tick goes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and posts itself again after 1000 ms while the service is
     * playing; the chain ends once playback stops or seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 means the service has none; the time text then falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.formatTime(position));

                    } else {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Life Cycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483751_activity_title);

        /* Prepare the UI, excluding the list. */

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a stub; NO_ID leaves the inflated root with its own
        // layout id, and a failed inflation hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The lookups follow the inflation above so views from the controls layout can be found;
        // the null checks let a layout without a control simply skip it.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // The list view is used without null checks here and in later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Restore activity state */

        boolean showTrackInfoAtStartup = false;

        // A pending track-info lookup also counts as showing track info, so the playlist load
        // below uses maxAge 0 in that case too.
        if (savedInstanceState != null) {
            showTrackInfoAtStartup = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showTrackInfoAtStartup = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is restored directly so the control bar shows it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* Handle the intent that started the activity */

        Intent intent = getIntent();
        // The auto-play request is read only on first creation, so recreating the activity does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        /* Load the playlist from the saved file or from resources */

        if (!Audio483751_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483751_track_types, R.array.Audio483751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while track info is shown or pending and one day otherwise; the
                // manager decides what that age means for the saved file.
                loadPlaylist(showingTrackInfo || showTrackInfoAtStartup ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, so playlists built from resources and
                // playlists expanded by the manager compare equal in hasSameId checks.
                playlistBuilder.id = "Audio483751/playlist_136";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio483751_track_files,
                        R.array.Audio483751_track_titles,
                        R.array.Audio483751_track_descriptions,
                        R.array.Audio483751_track_types);
                // The builder returned by addTracks is the one configured and built; its modes
                // come from preferences so a fresh playlist starts with the user's choices.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.handlerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Creates the adapter and handles any pending auto-play once the service is bound.
                refreshList();
            }
        } else {
            /* A background load or expansion of the playlist is still running. */

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483751_track_types, R.array.Audio483751_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio483751_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status triggers another
        // expansion and a SAVED status reloads the file with a one-day maximum age; any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.delayAds();
            PlaylistStatus status = Audio483751_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBindPending covers the gap between bindService and
        // onServiceConnected.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent(this, AudioService.class);
            intent.setAction("com.mivorio.dev805483.app912635.audio.action.START");
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already, and onStop unregisters it, so
        // start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter filterPlayback = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filterPlayback.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterPlayback.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filterPlayback.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filterPlayback.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filterPlayback.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio483751.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filterPlayback);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter todoFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            todoFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            todoFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio483751.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, todoFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter todoFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            todoFilter.addAction("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            todoFilter.addAction("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            todoFilter.addAction("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            todoFilter.addAction("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.broadcast.ERROR");
            todoFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio483751.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, todoFilter);
            }
        }

        // Until the service connects this shows the no-track state, unless playerService still
        // holds the reference from an earlier binding.
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored so refreshList can scroll back to it later.
        saveScroll();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; an expansion
        // saves by itself because expandPlaylist asks for it.
        if (playlistExpandable && !Audio483751_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the cache scan stop between items and keeps its result from redrawing
        // the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; playerService itself is
        // kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again; a null seekBar also stops the
        // progressUpdater chain at its next tick.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled so its result is not delivered to a destroyed
        // activity.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;

        playerService = null;

        // Stopping the blinker ends its repeated visibility toggling before the activity goes
        // away.
        blinker.stop();
        super.onDestroy();
    }

    /* Save State */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so that, when the managed progress dialog is restored,
        // onPrepareDialog can start the lookup again.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* UI creation */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSubItem = shuffleModeMenu.findItem(selectedId);
                if (shuffleModeSubItem != null)
                    shuffleModeSubItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // OFF is the default, so repeat modes other than ONE_TRACK and ALL_TRACKS check
                // the off entry.
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeSubItem = repeatModeMenu.findItem(selectedId);
                if (repeatModeSubItem != null)
                    repeatModeSubItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Menu Handler */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion, so
                // refreshList can restore it.
                saveScroll();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483751");
                break;

            case R.id.goto_current_track:
                // This entry only ever shows the no-current-track message.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries leave handled false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries are consumed only when a playlist exists; otherwise they go on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String msgText = "";
                // The share text prefers the service's now-playing text and adds the track's uri
                // when it is a web uri, joined by a space.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msgText = getString(R.string.listening_to, title);
                    AudioItem song = playerService.getCurrentItem();
                    if (song != null && song.hasWebUri()) {
                        if (msgText.length() > 0)
                            msgText += " ";
                        msgText += song.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem song = playlist.getCurrentItem();
                    msgText = buildNowPlayingText(song);
                }

                // The app title is the last resort when no text could be built.
                if (msgText.length() == 0)
                    msgText = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultTitleIndex));

                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, msgText);

                startActivity(msgIntent);

                handled = true;
            }
            break;

            case R.id.stop:
                if (playerService != null) {
                    // The stop intent goes through startService so the service handles it like any
                    // other command.
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /* Dialogs */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            // Dialog 2 shows track info; its view is kept in infoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not treated
                                // as open in the saved state.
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

            // Dialog 3 is the indeterminate progress shown while track info is fetched;
            // onPrepareDialog starts the fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it anew and prepares a new lookup.
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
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
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section is filled from the saved fields and hidden when its text is empty,
                // so the dialog can be rebuilt after recreation.
                if (showingTrackInfo && infoView != null) {
                    TextView infoTitleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (infoTitleView != null)
                        infoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Non-live items get file or remote metadata; live streams get stream status,
                // unless their url was the last one that gave nothing.
                if (pendingItem != null) {
                    final AudioItem currentTarget = pendingItem;
                    if (!currentTarget.type.isLiveStream()) {
                        pendingItem = currentTarget;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(currentTarget, trackInfo);
                            }
                        };
                        // Assets are read through a file descriptor; remote items are looked up by
                        // uri.
                        if (currentTarget.isAsset()) {
                            fetchTask = new AssetInfoTask(listener);
                            try {
                                String filename = currentTarget.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when non-empty, so a folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filename = playlistFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                fetchTask.execute(afd);
                            } catch (IOException er) {
                                er.printStackTrace();
                                fetchTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio483751.this, R.string.error_could_not_open_local_file, Toast.LENGTH_LONG).show();
                                            String sourcePath = currentTarget.uri;
                                            // An .m4a file also gets a message that this format is
                                            // not supported.
                                            if (sourcePath.toLowerCase(Locale.US).endsWith(".m4a")) {
                                                Toast.makeText(Audio483751.this, R.string.error_m4a_not_supported, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            fetchTask = new RemoteInfoTask(listener);
                            fetchTask.execute(currentTarget.uri);
                        }
                    } else {
                        String sourceUrl = currentTarget.uri;
                        // True when the stream should be queried, which is any url other than the
                        // last one that gave no info.
                        boolean gotTrackInfo = isNewUrl(sourceUrl);
                        if (gotTrackInfo) {
                            pendingItem = currentTarget;
                            fetchTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    // A null or empty result records the url, so the next request
                                    // for it skips the network and shows empty info right away.
                                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                        lastBadUrl = currentTarget.uri;
                                    }
                                    showTrackInfo(currentTarget, trackInfo);
                                }
                            });
                            fetchTask.execute(sourceUrl);
                        } else {
                            // A url already known to give nothing goes straight to showTrackInfo
                            // with the empty value.
                            showTrackInfo(currentTarget, TrackInfo2.empty());
                        }
                    }
                } else {
                    // With no item to look up, the dialog removal is posted so it runs once this
                    // prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once and then, on the handler's thread, replaces the progress
     * dialog with the info dialog. The text fields are filled first because onPrepareDialog(2)
     * reads them.
     */
    private void showTrackInfo(final AudioItem itemWithInfo, final TrackInfo2 trackInfo) {
        fetchTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String titleText = itemWithInfo.title;
                    String statusText = "";

                    // With real info, the title gains two line breaks and the stream title, and
                    // the status text lists online state, listeners, peak, maximum and bitrate on
                    // separate lines; a non-zero status counts as online.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        titleText = trackInfo.getStreamTitle().length() > 0 ? itemWithInfo.title + newline + newline + trackInfo.getStreamTitle() : itemWithInfo.title;

                        statusText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;

                        statusText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are cleared, so only title, status and description
                    // appear in the dialog.
                    trackInfoTitle = titleText;
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemWithInfo.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(itemWithInfo.uri);
                }
            });
        }
    }

    /* Lifecycle Listener */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Controls Panel Click Handler */

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's playlist to the service, then sends the play action with
            // the playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.autoPlayMode = 0;
                    intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483751");
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service is on this playlist, the service steps to the previous track;
                // otherwise only the list's current index moves and no playback starts.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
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
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances, or the list marks the next track
                // as current with the MANUAL reason.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and names the new
                // state in a toast.
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /* Shared Preferences Accessors */

    private SharedPreferences getPrefs() {
        // A named preferences file holds the modes; the scroll position uses the separate
        // activity-private preferences from getPreferences.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's mode, then OFF are used
     * only when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The mode is stored as its enum name and defaults to OFF; valueOf throws if the
            // stored text names no RepeatMode.
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE as its enum name, defaulting to
            // SEQUENTIAL.
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        return shuffleMode;
    }

    /**
     * The menu type 1, 2 or 3 doubles as the permission request code and is kept with the row
     * index in fields, because a storage permission result arrives later in
     * onRequestPermissionsResult. Types map to setAsSound types 1, 2 and 4.
     */
    private void setSoundWithPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingRingtoneType = index;

        // Without storage permission a rationale dialog or a direct request follows; with it the
        // sound is set at once and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button, or a cancel, drops the
                        // pending request.
                        switch (which) {
                            // Any other answer, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio483751.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                pendingRingtoneType = permissionRequestCode = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = permissionRequestCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = permissionRequestCode = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio483751.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
            }

            pendingRingtoneType = permissionRequestCode = -1;
        }
    }

    /* Permission Handling */

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The system write-settings screen for this package is opened with request code 50;
     * onActivityResult then resumes with the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingRingtoneType = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingRingtoneType = permissionRequestCode = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = permissionRequestCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = permissionRequestCode = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* Actions */

    private String buildNowPlayingText(AudioItem track) {
        // Builds "title (album, artist, year)" with only the present parts, adding the uri after a
        // space for web uris. For example "Song" with album "A" and artist "B" gives "Song (A,
        // B)", and with only a year Y gives "Song (Y)". With no title the uri alone is used.
        String nowPlayingText = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.hasWebUri()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }

        // The result is always wrapped in the listening-to format, even when nothing was found.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Accepts only the setAsSound types 1, 2 and 4 and throws IllegalArgumentException for
     * anything else.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    /**
     * Both are -1 when no sound request is waiting for a permission answer.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to sound types 1, 2 and 4; the sound is set only when the first
        // result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the superclass.
        pendingRingtoneType = permissionRequestCode = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the return from the write-settings screen; the grant is checked again
            // and, when granted, the flow continues to the storage permission step.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                        setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                } else {
                    pendingRingtoneType = permissionRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtones. Only then does SetRingtoneService get the item, the
     * playlist folder and the type; each failed check shows its own message.
     */
    private void setAsSound(int index, int type) {
        boolean external = isExternalStorageMounted();
        if (external) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String alert = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio483751.this, alert, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canMakePhoneCalls = hasTelephony();
                        if (type == 1 && !canMakePhoneCalls) {
                            String alert = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio483751.this, alert, Toast.LENGTH_LONG).show();
                        } else {
                            Intent todoIntent = new Intent(this, SetRingtoneService.class);
                            todoIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            todoIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            todoIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(todoIntent);
                        }
                    }
                } else {
                    String alert = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
                }
            } else {
                String alert = getString(R.string.error_no_playlist);
                Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
            }
        } else {
            String alert = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates both this screen's playlist and the service's playlist, then persists the mode with
     * a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (playerService != null)
            audioPlaylist = playerService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when its order differs from this
            // playlist's, so a playlist object shared by both is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
                audioPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;

        if (prefs != null)
            editor = prefs.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service, the local playlist, the indicator and the preference all get the new repeat
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (playerService != null)
            playerService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;

        if (prefs != null)
            editor = prefs.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE only retints the current drawable with primaryColor; every other mode sets
            // the shuffle drawable in secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The last setColorFilter call is the one that takes effect, so ALL_TRACKS
                    // ends up tinted with primaryColor.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick successive taps replace its text instead of queuing
     * several toasts.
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

    private Toast toast = null;

    /**
     * statusText is recorded even when the title view cannot be found, so later comparisons and
     * the saved state still see the text.
     */
    private void setTitle(String titleText) {
        statusText = titleText;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * The blink is stopped only when the time view exists, and the view is left visible.
     */
    private void resetBlink() {
        if (blinker == null)
            return;

        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The seek bar is looked up lazily because onStop sets the field to null.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A baseColor of -1 takes the primary colour from the toolbar theme's primary text colour; any
     * other value is used as given. The secondary colour comes from the theme's secondary text
     * colour, with primaryColor passed along. Playback controls and times get the primary colour,
     * while the shuffle and repeat indicators get the secondary one until updateShuffleIcon or
     * updateRepeatIcon runs again.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themes_xml = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themes_xml != 0) {
                TypedArray toolbar_theme_attrs = ThemeUtils.obtainThemeAttributes(this, themes_xml);
                primaryColor = ThemeUtils.getTextColorPrimary(toolbar_theme_attrs);
            }
        } else {
            primaryColor = baseColor;
        }
        secondaryColor = primaryColor;
        int themes_xml = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themes_xml != 0) {
            TypedArray toolbar_theme_attrs = ThemeUtils.obtainThemeAttributes(this, themes_xml);
            secondaryColor = ThemeUtils.getTextColorSecondary(toolbar_theme_attrs, primaryColor);
        }

        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* Service Connections */

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Syncs the service with this screen: an empty service takes this playlist without
        // auto-starting. A service holding a playlist with the same id is adopted, so both share
        // one object and its current index. Then any pending auto-play request runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (playerService != null && isCurrentPlaylistPlaying()) {
                if (playerService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist audioPlaylist = playerService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.autoPlayMode = 0;
                    playerService.setAutoStart(false);
                } else {
                    boolean needRefresh = playlist.hasSameId(audioPlaylist);
                    if (needRefresh) {
                        playlist = audioPlaylist;
                        playerService.autoPlayMode = 0;
                        playerService.setAutoStart(false);

                        // The adapter switches to the service's playlist object so rows reflect
                        // its current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A specific requested track wins over autoPlayFirst, and both requests are
                // cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; playerService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache service first selects its shared cache file and then merges in the records
            // kept for this activity.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483751_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            statusTask = null;
        }
    };

    private AdLoader statusTask;
    private boolean cacheBound;

    /* Playlist Helpers */

    private void refreshList() {
        // The adapter is created on first use with this activity as its listeners; later calls
        // only swap its playlist.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483751));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        loadScroll();

        // Pending auto-play starts only when the service is stopped, or paused on another
        // playlist; the request is consumed either way.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean matching = playlist.hasSameId(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean matching = playlist.hasSameId(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !matching)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Hands the manager a playlist built with only the id, source, modes and handler class, then
     * passes the resource array ids so the manager can fill and expand it. SAVE_AFTER_EXPANDING
     * asks it to save when done, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483751_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio483751/playlist_136";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.handlerClassName = getClass().getName();

        Audio483751_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483751_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483751_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483751_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483751_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483751_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The track is read from the adapter at the same position; when the service is bound it gets
     * this playlist and a play action with that index.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.autoPlayMode = 0;
                playerService.setAutoStart(false);

                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);

                startService(intent);

                // The title view is dropped so the next setTitle looks it up again.
                titleView = null;

                // When not bound, the play intent doubles as the bind intent so the connection
                // callback can update the UI.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Hands mergePlaylist to the service while keeping the service's current track. If the service
     * holds a different object with the same id, its current item is looked up in the new
     * playlist, first as an item and then by uri. For example, a track at index 3 that sits at
     * index 5 in the new list becomes index 5. A service on a playlist with another id is left
     * alone.
     */
    private void mergePlaylist(Playlist mergePlaylist) {
        if (playerService != null && mergePlaylist != null) {
            Playlist audioPlaylist = playerService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.syncState();

                if (!audioPlaylist.isSameAs(this.playlist)) {
                    /* The service is playing another playlist; leave it alone. */
                    if (!audioPlaylist.hasSameId(mergePlaylist)) {
                        return;
                    }

                    /* Carry the current track of the service over to the new playlist. */
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = mergePlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = mergePlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (mergePlaylist.isValidIndex(currentIndex)) {
                        mergePlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist also takes over the service's playback state before the service
                // switches to it.
                mergePlaylist.playerState = playerService.getState();
            }

            playerService.setPlaylist(mergePlaylist);
            playerService.autoPlayMode = 0;
        }
    }

    /**
     * Despite the name, this is true whenever the service holds a playlist with this playlist's
     * id, whether or not it is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null && playlist != null && playlist.hasSameId(playerService.getPlaylist());
    }

    /**
     * The manager saves whatever its static current playlist holds, so the field is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(this, Audio483751_PlaylistManager.class);
        intent.setAction("com.mivorio.dev805483.app912635.Audio483751.PlaylistManager.action.SAVE");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483751_playlist.json");

        /* Save the playlist instance currently being used in our instance of the activity. */
        Audio483751_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Restores the row stored by saveScroll, or scrolls to the top when none was stored.
     */
    private void loadScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int currentItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentItemIndex);
            }
        }
    }

    private void saveScroll() {
        int currentItemIndex = 0;

        if (layoutManager != null) {
            // When no row is fully visible, row 0 is stored; the playlist's player state name and
            // current index are saved alongside.
            currentItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItemIndex == RecyclerView.NO_POSITION)
                currentItemIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* UI Update Helpers */

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as able to make calls; otherwise any phone type except
        // none does.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady and honoured
     * by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Always looks the seek bar up again. When the service is not on this playlist the whole
     * control bar is reset to the idle no-track state and the method returns early.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter uiAdapter = recyclerView.getAdapter();
                if (uiAdapter != null) {
                    uiAdapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // With a track loaded, the duration becomes the seek bar maximum and position and
            // total time are shown; a -1 duration shows 0:00 as total.
            if (playerService.hasTrack()) {
                int duration = playerService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when none is shown yet or the placeholder is shown,
                // so an error or stream text from a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitle(playerService.getNowPlayingText());

                int position = playerService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));

                } else {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }

                duration = playerService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }

                // A new progressUpdater tick is scheduled on every call while playing.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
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
                    // Only user drags seek, so the updater's own setProgress calls do not move
                    // playback; outside this playlist only the time text follows the drag.
                    if (fromUser && playerService != null) {
                        if (isCurrentPlaylistPlaying())
                            playerService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }
            });

            updatePlayPauseButtons(playerService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause only when playing and the service is on
        // this playlist.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
    Adapter and RecyclerView
    */

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483751");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone
        // entry needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony())
                        menu.add(1, position, 0, getString(R.string.audio_context_menu_ringtone));
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, getString(R.string.audio_context_menu_notification_sound));
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, getString(R.string.audio_context_menu_alarm_sound));
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, getString(R.string.audio_context_menu_share));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with id -1 are passed to the superclass.
        if (id != -1) {
            int i = item.getGroupId();
            switch (i) {
                case 1:
                    // Sound entries check write-settings access first and then go through the
                    // storage permission step in setSoundWithPermission.
                    if (ringtoneEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                            setSoundWithPermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                            setSoundWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                            setSoundWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                // Shares the selected row's description; a toast reports a missing playlist or
                // item.
                case 4:
                    if (shareEnabled) {
                        boolean hasSong = false;
                        Intent msgIntent = null;
                        String errorMsg = null;

                        if (playlist != null) {
                            AudioItem song = playlist.getItem(id);
                            if (song != null) {
                                hasSong = true;
                                String msgText = buildNowPlayingText(song);
                                if (msgText.length() == 0)
                                    msgText = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultTitleIndex));
                                msgIntent = new Intent(Intent.ACTION_SEND);
                                msgIntent.setType("text/plain");
                                msgIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                errorMsg = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorMsg = getString(R.string.error_no_playlist);
                        }

                        if (msgIntent != null) {
                            startActivity(msgIntent);
                        } else if (!hasSong) {
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The item is stored as pendingItem and dialog 3 is shown; its prepare step starts
                // the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(id);
                        if (song != null) {
                            pendingItem = song;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Downloads the track and asks that it be played afterwards. The play command is
                // wrapped in a PendingIntent for the service, together with a PendingIntent that
                // reloads the playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(id);
                        if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                            // Separate IdGenerator ids give the two PendingIntents distinct
                            // request codes, so one does not replace the other.
                            int requestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = song.title;

                            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio483751_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);

                            Intent loadIntent = Audio483751_PlaylistManager.createLoadIntent(this, "Audio483751_playlist.json");
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the cache service with
                                // autoplay on.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(song.uri, false, true, pendingIntent);
                                } else {
                                    Intent todoIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    todoIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", song.uri);
                                    todoIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    todoIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(todoIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio483751");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with the same direct-or-intent choice as above, but with autoplay
                // off.
                case 12:
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(id);
                        if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(song.uri, false);
                            } else {
                                Intent todoIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                todoIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", song.uri);
                                todoIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(todoIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    /* Play */
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483751");
                    break;

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                case 16:
                    if (playerService != null && playlist != null) {
                        boolean matchesService = playlist.hasSameId(playerService.getPlaylist());
                        if (matchesService && playlist.isCurrentIndex(id)) {
                            playerService.autoPlayMode = 0;
                            playerService.setAutoStart(false);

                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (playerService != null && playlist != null) {
                        boolean matchesService = playlist.hasSameId(playerService.getPlaylist());
                        if (matchesService && playlist.isCurrentIndex(id)) {
                            playerService.autoPlayMode = 0;
                            playerService.setAutoStart(false);

                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart seeks to 0 when the row is the service's current track, and resets the
                // cached progress in any case when the cache service is bound.
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean updateAdapter = false;

                        boolean matchesService = playlist.hasSameId(playerService.getPlaylist());
                        if (matchesService && playlist.isCurrentIndex(id)) {
                            playerService.autoPlayMode = 0;
                            playerService.setAutoStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter uiAdapter = recyclerView.getAdapter();
                            if (uiAdapter != null) {
                                uiAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly or through a DELETE intent to the cache
                // service.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selected.uri);
                            } else {
                                Intent todoIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                todoIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                                startService(todoIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A main colour of -1 leaves the control bar background unchanged; the content colour is
     * passed to applyThemeColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int contentColor) {
        if (mainColor != -1) {
            swatchColor = mainColor;

            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(contentColor);
    }
}
