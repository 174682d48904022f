/*
 * Runs a screen that lists audio tracks and controls their playback, downloads, ringtone use and
 * track-info dialogs. onCreate builds the playlist from four array resources, or asks
 * Audio610150_PlaylistManager to load or expand it, whose answer comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds AudioService and registers three local receivers, and
 * onStop undoes both. When the service connects, the playlist is handed over or adopted, and
 * AudioServiceReceiver then keeps the seek bar, times, title and play/pause buttons in step with
 * the service's state broadcasts. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's one. A bound AudioCacheService serves the
 * download, delete and reset entries of the per-track context menu.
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

public class Audio610150 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener,
    PlaylistAdapter2.AdStateListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes do two jobs: requestSoundSetting takes one as the kind of sound to set,
     * and the same value is passed as the request code to requestPermissions, so
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
     */
    private static final int FILE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int FILE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int FILE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; its value
     * lies outside the 1 to 3 range of the storage-permission codes above.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST = 50;
    /**
     * Name of the saved playlist file, given to the playlist manager for load, save and expand,
     * and to the reload intent that is packed into a download's autoplay intent.
     */
    private static final String FILE_WITH_PLAYLIST = "Audio610150_playlist.json";
    /**
     * Read from the launching intent only when there is no saved state, so recreating the screen
     * after rotation does not start playback a second time; -1 means no track was asked for.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String BACKGROUND_PLAY_EXTRA = "fromNotification";
    /**
     * Name of the file the cache service loads and merges once it connects, after it has selected
     * FILE_WITH_AUDIO_PREFERENCES.
     */
    private static String CACHE_FILENAME = "Audio610150_cache.dat";
    /**
     * Name of the preferences file that holds shuffle and repeat modes through getAppPrefs; the
     * list scroll position goes to getPreferences instead, a separate file tied to this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.AudioActivity";
    /**
     * Keys into getPreferences, written by saveListPosition; the list index is read back by
     * restoreListPosition with 0 as default.
     */
    private static final String INSTANCE_STATE_LIST_INDEX = "listIndex";
    private static final String INSTANCE_STATE_PLAYER_STATE = "playerState";
    private static final String INSTANCE_STATE_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate rather than in
     * onRestoreInstanceState, which only calls super.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static boolean initialized = true;
    /**
     * The same four array resource ids feed both the direct PlaylistBuilder path in onCreate and
     * the EXPAND intent in startPlaylistExpand, so both paths describe the same tracks.
     */
    private static final int FILES_RES_ID = R.array.Audio610150_track_files;
    private static final int TITLES_RES_ID = R.array.Audio610150_track_titles;
    private static final int DESCRIPTIONS_RES_ID = R.array.Audio610150_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio610150_track_types;
    /**
     * Appended to the class name to form the playlist name, giving "Audio610150/playlist_69".
     */
    private static final String PLAYLIST_API = "playlist_69";
    /**
     * Context menu group ids; each entry's item id carries the track index, and
     * onContextItemSelected chooses the action by group. Groups 11 to 19 are handled there as bare
     * numbers.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    // Maximum age of a saved playlist before it is reloaded: one day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it decides
     * whether onRestart reloads through the manager and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is created, and the flag survives
     * rotation through the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event"; the callers in this
     * class do not use the value.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader adLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Metadata for tracks.
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Holds the multi-line stream status text that showTrackInfo builds; it is saved under the
     * TrackInfoShoutcast key.
     */
    String infoComment;
    String infoDescription;
    /**
     * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Non-null only while a track-info lookup runs; it is parcelled into the bundle so that after
     * recreation onCreate treats a lookup as still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * Written to and read from the bundle under the LastBad7Html key; isNewRequest compares
     * request URLs against it, so a URL equal to this value gets no new network lookup. Volatile
     * because it is shared with background work.
     */
    volatile String lastErrorMessage;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Passed to AppUtils.getAppName when building a share text that has no track details.
     */
    int fallbackNameIndex = -1;
    /**
     * Ringtone kind (one of the FILE_PERMISSION_REQUEST codes) and track index kept while a
     * permission screen or dialog is open; -1 in either means nothing is pending, and every
     * decline, cancel or completed request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Starting tint of 0xdfffffff, white with alpha 0xdf (223 of 255); applyThemeColors replaces
     * both values.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and onStop; bindPending stops onStart from
     * calling bindService again while a bind is already on its way, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags decide which context menu entries are offered and whether their handlers act;
     * showShareMenu decides whether the share action stays in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;

    /**
     * Receiver for the audio service's broadcasts; null means it is not registered, which onStart
     * checks before registering and onStop restores after unregistering.
     */
    private AudioServiceReceiver audioService2;
    private AudioService audioService;
    private Audio610150.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flips on every blink tick, so the elapsed-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private String statusText;
    /**
     * Each tick of the timer toggles the elapsed-time view; it is started on pause and stopped by
     * startBlink, which also leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * track-info callbacks use it to move dialog work off background threads.
     */
    private final Handler mainHandler = new Handler();
    private Audio610150.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection to the playback service: on connect it takes the service object from the binder,
     * redraws the controls, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's service reference; later steps test
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Runs before the playlist handoff below, so if the service still holds another
            // playlist the controls are drawn in their inactive state.
            refreshPlaybackUi();

            // A paused service playing this playlist resumes the blinking time display that a
            // fresh activity would not otherwise show.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Three cases: the service has no tracks, so it receives this list starting at
            // position 0; the service plays a list from the same source, so this screen adopts the
            // service's object, which carries the live current index and state, and points the
            // adapter at it; or it plays another source, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameSource(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // The launch-requested track plays only if the service is stopped, or is paused on
                // a different playlist (&& binds tighter than ||); the index is cleared either way
                // so the request fires once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameSource(audioService.getPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn here because the modes may now come from the adopted service
            // playlist when no saved preference exists.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service: on connect it selects the preferences file first and then
     * merges the cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.selectFile(FILE_WITH_AUDIO_PREFERENCES);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adLoader = null;
        }
    };

    /**
     * Polls the service position into the seek bar and elapsed time; it reposts itself every 1000
     * ms only while the service reports playing, so it stops by itself after a pause or stop. A
     * position of -1 shows "0:00", and the bar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Keep updating once a second while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Track index from the launching intent still waiting to be played; -1 means none. Consumed by
     * onServiceConnected or refreshList, whichever finds both a playlist and a service first.
     */
    private int autoPlayTrackIndex = -1;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts into the controls; every broadcast is ignored
     * while the service plays a playlist from another source.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles intents broadcast by the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            // An absent or unknown state name makes PlaybackState.valueOf throw, so the service
            // must always send a valid state name.
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button, stops blinking and resets the bar
                    // to the start of the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();

                        break;
                    // onStop sets seekBar to null, so a Stopped broadcast arriving before the next
                    // refresh looks the bar up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        // On stop the title is blanked unless it currently shows the "no track"
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows "no track"; a real title arriving while the
                // service is stopped is blanked instead, again unless "no track" is on screen.
                String trackTitle = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    // Only show the title while the service is not stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);

            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title and stays until the next title
                // update.
                String id = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (id != null) {
                    setTrackTitle(id);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; both actions reach here, but neither
     * branch takes any step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles intents broadcast by SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private static final String FILE_WITH_AUDIO_PREFERENCES = "audio_cache.dat";
    /**
     * A tap on a list row; negative indexes are ignored, and any other index goes to playTrack
     * before the analytics event is sent.
     */
    @Override
    public void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio610150");
    }

    /**
     * Sets the playlist's current index first, so even when nothing else happens the list
     * remembers the selection. Playback needs both an adapter item at that index and a connected
     * service; otherwise it returns after the index change.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Start playing selected track.

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service always receives this playlist from position 0 with auto-resume off, then a
        // play intent carrying the index; startService keeps the service running beyond the
        // binding.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        startService(intent);
        // Forces setTrackTitle to look the title view up again on its next call.
        titleView = null;
        // If the service is not bound yet, binding with the same intent lets onServiceConnected
        // redraw the controls once it connects.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Draws the whole control bar from the service's current state. Without a connected service
     * playing this playlist, the bar is disabled and reset to "0:00" with the "no track" title;
     * otherwise the bar's maximum becomes the track duration, position and times are copied, and
     * the poller is started while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaybackActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when none is shown or the
            // placeholder is, so an error message or metadata title set by a broadcast is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.formatTime(duration));
            }
            else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on every call; only user drags seek, and only
        // while this playlist is the one playing, though the elapsed time follows the drag either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaybackActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Views are looked up lazily and cached; onStop and playTrack clear some of the cached fields
     * so that later calls find the views again.
     */
    private void setCurrentTimeText(String value) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the saved
     * bundle and the comparisons against "no track".
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Ends blinking and leaves the elapsed time visible; it does nothing until the time view has
     * been looked up.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 means no toolbar swatch was found, so the bar keeps its background; theme
     * colors are applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires its buttons and sets up the list, then restores dialog and
     * title state from the bundle before creating or loading the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610150_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's root with the id given in its own layout file,
            // which onToolbarSwatchReady later looks up by R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // A lookup counts as pending if the info dialog was showing or an item was still being
        // fetched; in that case the load below passes 0 as maximum age instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastErrorMessage = savedInstanceState.getString(INSTANCE_LAST_BAD7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            infoComment = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_ON_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, never after recreation, so rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(BACKGROUND_PLAY_EXTRA, false);
        }
        pendingAutoPlay = false;
        // With no playlist held by the manager, an expandable set is loaded through the manager
        // service and arrives later as a broadcast, while a plain set is built right here from the
        // four resource arrays and shown at once. If the manager already holds one, only the
        // refresh flags are set and a running expansion shows the spinner.
        if (!Audio610150_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio610150" + "/" + PLAYLIST_API;
                Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
            }
            if (Audio610150_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Share is forced into the action bar when enabled; refresh is kept only for expandable
     * playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Control bar buttons. Play sends the playlist's current index to the service (0 without a
     * playlist). Prev and next go through the service only while this playlist is playing;
     * otherwise they move the local current index and redraw the rows, or show an error when there
     * is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio610150");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle off -> one track -> all tracks -> off.
                switch (resolveRepeatMode()) {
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
    }

    /**
     * Each entry's item id is the track index; the ringtone entry is offered only on devices with
     * telephony, and the track-info entry only when the index resolves to an item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            // Add ringtone or notification sound option to context menus.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(allowRingtone && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group selects the action. Every handled group returns
     * true; unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        AudioItem audioItem = null;

        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // Only allow if user does not want to disable this option.
                    if (allowRingtone) {
                        // Setting a system sound needs write-settings access (checked on API 23
                        // and later) before the storage permission that requestSoundSetting checks
                        // next.
                        if (!canWriteSettings()) {
                            requestWriteSettings(FILE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                        else {
                            requestSoundSetting(FILE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (allowNotification) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(FILE_PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        else {
                            requestSoundSetting(FILE_PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (allowAlarm) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(FILE_PERMISSION_REQUEST_ALARM, index);
                        }
                        else {
                            requestSoundSetting(FILE_PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (allowShare) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String postText;
                                // The share text comes from formatNowPlaying, with the app-name
                                // sentence as fallback when it is empty.
                                postText = formatNowPlaying(shareItem);
                                if (postText.length() == 0) {
                                    postText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, postText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Download and then play: builds a PLAY intent for this index with playlist id,
                // manager prefix, optional title and a nested pending intent that reloads the
                // playlist file, then hands it to the cache download so playback starts when the
                // file is ready. Each pending intent gets its own RequestCodes.next() value so the
                // system keeps them apart.
                case 11: {
                    // Download the track and play it when the download is done.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610150_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio610150_PlaylistManager.createLoadIntent(this, FILE_WITH_PLAYLIST);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same autoplay pending intent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.path, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", downloadItem.path);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio610150");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only, with autoplay off; live streams and items that cannot be
                // downloaded are skipped, as in group 11.
                case 12: {
                    // Download the track without playing it.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", downloadItem.path);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.download(downloadItem.path, false);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download works only with the cache service bound; there is no
                // intent path for it.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cachedItem = playlist.getItem(index);
                        if (cachedItem != null) {
                            audioCacheService.cancelDownload(cachedItem.path);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio610150");
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service plays; rows of other playlists are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds the track: when it is playing now, the player seeks to 0 and the cached
                // position is cleared; otherwise only the cached position is cleared. Rows are
                // redrawn only if one of the two happened.
                case 18: {
                    // Reset the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getPath(index), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getPath(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded file, directly through the bound cache service or by
                // starting it with a DELETE intent.
                case 19: {
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(index);
                        if (cachedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cachedItem.path);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.delete(cachedItem.path);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so the dialog is not reopened
     * after recreation. The progress dialog's cancel handler stops the lookup and removes the
     * dialog, so the next showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder alertBuilder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.audio_context_menu_track_info);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each showing of a managed dialog. For the info dialog, every field shows its
     * heading, divider and text when non-empty and hides all three otherwise; an empty title shows
     * the "no title" text instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View wrapper;
                    View line;
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    wrapper = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (wrapper != null) wrapper.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (wrapper != null) wrapper.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    wrapper = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (wrapper != null) wrapper.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (wrapper != null) wrapper.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    wrapper = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (wrapper != null) wrapper.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (wrapper != null) wrapper.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    wrapper = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (wrapper != null) wrapper.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoComment);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (wrapper != null) wrapper.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    wrapper = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (wrapper != null) wrapper.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would have no content height to scroll within.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (wrapper != null) wrapper.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup for the chosen item: live streams query the stream's metadata,
            // assets are read through a file descriptor, and other items go to a remote task.
            // Results return through listener objects that call back into this activity; with no
            // item, an error runnable is posted.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem requestedItem = gettingTrackItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // Live streams are queried only for a URL other than lastErrorMessage. A
                        // repeated request shows the item with an empty result and does no network
                        // work.
                        if (isNewRequest(requestedItem.path)) {
                            // New URL so get its info from server.
                            gettingTrackItem = requestedItem;
                            final TrackInfoDownloader.DownloadListener2 metadataListener = new Audio610150$TrackInfoDownloadListener(this, requestedItem);
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{requestedItem.path});
                        }
                        else {
                            // Old URL so no need to get info from server.
                            showTrackInfo(requestedItem, MetadataResult.empty());
                        }
                    }
                    else {
                        gettingTrackItem = requestedItem;
                        final TrackInfoListener assetListener = new Audio610150$TrackInfoLoadedListener(this, requestedItem);

                        // openFd throws IOException for an asset it cannot open as a file
                        // descriptor; the lookup is then ended and a fallback runnable is posted
                        // to the main handler.
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileURL;
                                fileURL = requestedItem.path;

                                // Tracks in a subfolder are opened with the playlist's folder in front.
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" with path "a.mp3" opens
                                // "audio/a.mp3", while a null or empty folder opens "a.mp3" as is.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileURL : fileURL;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio610150$TrackInfoFallbackRunnable(this, requestedItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{requestedItem.path});
                        }
                    }
                }
                else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio610150$TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Options menu actions. Shuffle choices return unhandled after changing the mode, so super
     * also receives them; the last line lets super handle anything left unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter's data and refreshList restores the saved position.
                saveListPosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio610150");
                break;
            }
            case R.id.share: {
                // While the service has a track, the text is the "listening to" sentence with the
                // now-playing text, followed by a space and the track's URL when it can be shared;
                // otherwise the current playlist item is formatted; if both give nothing, the app
                // name is used.
                String postText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String desc = audioService.getNowPlayingText();
                    if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, desc);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.hasShareableUrl()) {
                        if (postText.length() > 0) {
                            postText = postText + " ";
                        }
                        postText = postText + shareItem.path;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    postText = formatNowPlaying(shareItem);
                }
                if (postText.length() == 0) {
                    postText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(share);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes; any repeat mode
     * other than one track or all tracks checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null) {
                int selectedItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode currentMode = resolveShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                }
                MenuItem selectItem = shuffleSubmenu.findItem(selectedItemId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = resolveRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK: {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        break;
                    }
                }
                MenuItem selectItem = repeatSubmenu.findItem(selectedItemId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the system write-settings screen: if access is now granted, the pending sound
     * request continues with the storage check; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone kind that requestSoundSetting passed in. An empty result
     * array means the request was interrupted, so nothing is set. The pending values are cleared
     * afterwards whatever the outcome, also for codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On coming back to an expandable playlist, an EXPANDED status starts a new expansion and a
     * SAVED one reloads the file with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio610150_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * The scroll position is stored on every pause so that a later refreshList can restore it.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the service and unregisters all three receivers. The cached seek bar and title views
     * are dropped so that later updates look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio610150_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioService2 != null) {
            localBroadcastManager.unregisterReceiver(audioService2);
            audioService2 = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Applies playlist manager results. Both LOADED and EXPANDED adopt the manager's playlist
     * while keeping the modes resolved before the swap, sync it into the service and refresh the
     * list and indicators; LOADED also saves and redraws the controls, and EXPANDED ends the
     * spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles intents broadcast by the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // played the old list (or none) and should therefore receive the new one.
                boolean needsSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio610150_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylist();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio610150_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusType = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusType != null) {
                    // PlaylistStatus.valueOf throws for a name it does not know; only
                    // ERROR_EXPANDING has a step here, which ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusType);
                    switch (status) {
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
     * Hands a new playlist to the service while keeping its place. When the service's list differs
     * from the playlist field (callers have already set that field to newList) and comes from the
     * same source, the service's current item is found in the new list, first as an item and then
     * by path. A different source returns before the handover.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkState();
                if (!currentList.isIdentical((Object) playlist)) {
                    // Keep the current track playing by finding it in the new list.
                    if (!currentList.isSameSource(newList)) {
                        return;
                    }
                    int chosenIndex = currentList.getCurrentIndex();
                    // The old list's index is kept only if it still points at the service's
                    // current item. For example, if that item sat at index 3 and the new list has
                    // it at 5, index 5 becomes current in the new list.
                    if (chosenIndex == -1 || !AudioItem.same(currentList.getItem(chosenIndex), audioService.getCurrentItem())) {
                        AudioItem chosenItem = audioService.getCurrentItem();
                        if (chosenItem != null) {
                            chosenIndex = newList.indexOf(chosenItem);
                            if (chosenIndex == -1) {
                                // Can't find. See if there is one with the same path.
                                chosenIndex = newList.indexOf(chosenItem.path);
                            }
                        }
                        else {
                            chosenIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(chosenIndex)) {
                        newList.setCurrentIndex(chosenIndex);
                    }
                }
                // The new list takes over the service's playback state, which saveListPosition
                // later stores by name.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ends any track-info lookup and drops the service reference before the activity is torn down,
     * and stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The lookup item is written only while a lookup runs, and the dialog's scroll offset only
     * while the info dialog shows; the other track-info fields are written every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(INSTANCE_LAST_BAD7_HTML, lastErrorMessage);

        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, infoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, infoComment);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_ON_READY, progressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * True only with the cache service bound, a non-empty file name, and that file present at the
     * path the service maps it to.
     */
    private static boolean isCachedFilePresent(Audio610150 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with network state, file
     * presence and playback. The activity field must be set before execute, because the
     * constructor leaves it null and doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio610150 activity;

        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean mobileConnection = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.path;
                        boolean itemIsCurrent = item.matches(currentItem);
                        // For each cached entry: a retained one loses that mark when offline or
                        // when its file is gone; a downloaded, unretained one becomes retained if
                        // online with its file present, or is reset to NONE otherwise. A queued
                        // one downloads when downloads are allowed, and a PLAYING or STREAMING one
                        // that is no longer current becomes STOPPED.
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.retained) {
                                if (!(connected && isCachedFilePresent(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setRetained(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setRetained(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (mobileConnection && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.path, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsCurrent || !itemIsCurrent) {
                                    // Not the track being played any more.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status then follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, otherwise left as set above.
                        if (playlistIsCurrent && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service is bound.
                    int size = activity.playlist.size();
                    // Without an audio service only the retention rules run; nothing is queued for
                    // download and no playback status is set.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.path;
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.retained) {
                                if (!(connected && isCachedFilePresent(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setRetained(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setRetained(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Rows are redrawn only if some record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
     * manager service finds it when the intent arrives; the saved answer comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.SAVE", null, this, Audio610150_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", FILE_WITH_PLAYLIST);
        Audio610150_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty named playlist carrying the current modes, then asks it to
     * expand the four resource arrays and save the result. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610150_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio610150" + "/" + PLAYLIST_API;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();

        builder.className = getClass().getName();

        Audio610150_PlaylistManager.setPlaylist(builder.build());

        // Start the PlaylistManager service.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", FILE_WITH_PLAYLIST);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.LOAD", null, this, Audio610150_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", FILE_WITH_PLAYLIST);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * With -1, the primary color comes from the toolbar theme when the theme attribute exists and
     * otherwise stays unchanged. The secondary color is derived from the theme, or equals the
     * primary without one. Transport buttons and times get the primary color; the shuffle and
     * repeat indicators get the secondary.
     */
    private void applyThemeColors(int primary) {
        boolean hasToolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme) != 0;

        // Apply primary and secondary color.
        if (primary == -1) {
            // Use toolbar theme if available.
            if (hasToolbar) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)));
            }
        }
        else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        if (hasToolbar) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds without starting the service; BIND_AUTO_CREATE keeps it alive only while bound, until
     * playTrack or a button starts it. Each receiver is registered only if its field is null, so
     * repeated starts do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && bindPending == false) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioService2 == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioService2 = new AudioServiceReceiver();
            if (audioService2 != null) {
                localBroadcastManager.registerReceiver(audioService2, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio610150.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio610150.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Creates the adapter on first use, with this activity as its click, menu and ad listeners;
     * later calls only swap the playlist. Then restores the scroll position and runs pending
     * autoplay under the same rules as onServiceConnected: play if the service is stopped, or
     * paused on another playlist.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610150));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSameSource(audioService.getPlaylist());
                boolean playAfterRefresh = false;
                if (audioService.isStopped()) {
                    playAfterRefresh = true;
                }
                else if (audioService.isPaused()) {
                    // Only play if there is a new playlist.
                    if (!playlistIsCurrent) {
                        playAfterRefresh = true;
                    }
                }
                if (playAfterRefresh) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                boolean playlistIsCurrent = playlist.isSameSource(audioService.getPlaylist());
                boolean playAfterRefresh = false;
                if (audioService.isStopped()) {
                    playAfterRefresh = true;
                }
                else if (audioService.isPaused()) {
                    // Only play if there is a new playlist.
                    if (!playlistIsCurrent) {
                        playAfterRefresh = true;
                    }
                }
                if (playAfterRefresh) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * With no saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(INSTANCE_STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, 0 when none is fully visible, with the playlist's player
     * state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INSTANCE_STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(INSTANCE_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(INSTANCE_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins. savedRepeatMode returns OFF when the key is absent, so the
     * playlist, service and default fallbacks are used only when getAppPrefs returns null. The
     * shuffle resolver works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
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
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Enum valueOf throws if the stored name matches no mode; only setRepeatMode and
     * setShuffleMode write these keys, and they write mode.name().
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is kept
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null URL is never new, and neither is one equal to lastErrorMessage.
     */
    private boolean isNewRequest(String url) {
        return url != null && !url.equals(lastErrorMessage);
    }
    /**
     * Clears the lookup state on the calling thread, then on the main thread removes the progress
     * dialog and fills the info fields. An empty result shows only the item title; otherwise the
     * title is followed by a blank line and the song title, and the comment field gets five lines:
     * online or offline (status 0 is offline), listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final MetadataResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackIdText = "";
                    String shoutcastText = "";
                    if (result == null || result == MetadataResult.empty()) {
                        trackIdText = item.title;
                    }
                    else {
                        String sep = System.getProperty("line.separator");

                        // For example, title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackIdText = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
                        shoutcastText = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + sep +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    infoTitle = trackIdText;
                    infoComment = shoutcastText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewRequest(item.path);
                }
            });
        }
    }

    /**
     * Sets the mode on this playlist and shuffles it when switching on. The service's list gets
     * the same mode and is shuffled as well, unless its order already matches this playlist's. The
     * mode is then stored in preferences and an optional hint toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastHint) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                }
                else {
                    // If we don't have a playlist we shuffle anyhow.
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastHint != null && toastHint.length() > 0) {
            showToast(toastHint);
        }
    }
    /**
     * Shuffle on keeps the current drawable and tints it with the primary color; sequential resets
     * the icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = 0;
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * One-track repeat uses the repeat-one icon in the primary color, off uses the plain icon in
     * the secondary color, and all-tracks uses the plain icon in the primary color. The filter set
     * inside that case is replaced by the primary-color filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        int color = 0;
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = primaryColor;
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Pushes the mode to the service and to this playlist, redraws the indicator, stores the mode
     * and shows an optional hint toast.
     */
    private void setRepeatMode(Playlist.RepeatMode active, String toastHint) {
        if (audioService != null) {
            audioService.setRepeatMode(active);
        }
        if (playlist != null) {
            playlist.repeatMode = active;
        }
        updateRepeatIndicator(active);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, active.name());
                editor.commit();
            }
        }
        if (toastHint != null && toastHint.length() > 0) {
            showToast(toastHint);
        }
    }
    /**
     * OK and Cancel share one listener, which tells them apart by the button code it receives.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Exactly one of the two buttons is visible: pause only while playing and while this playlist
     * is the service's, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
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
    /**
     * The central test used throughout: a service is connected and plays a playlist from the same
     * source as this screen's.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending request, asks for confirmation, then opens the system write-settings
     * screen for this package; its result returns to onActivityResult. Declining or cancelling
     * drops the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Records the request, then sets the sound at once if storage permission is held and clears
     * the pending values. Otherwise it shows a rationale dialog when the platform advises one, or
     * asks for the permission directly, using the ringtone kind as the request code.
     */
    private void requestSoundSetting(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        boolean permissionGranted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }
        if (permissionGranted) {
            switch (type) {
                case FILE_PERMISSION_REQUEST_RINGTONE: {
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case FILE_PERMISSION_REQUEST_NOTIFICATION: {
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case FILE_PERMISSION_REQUEST_ALARM: {
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the pending type field as the request code; it still
                                    // holds the type stored on entry unless another request
                                    // replaced it meanwhile.
                                    ActivityCompat.requestPermissions(Audio610150.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }
    /**
     * PHONE_TYPE_NONE means the device has no telephony radio; a missing telephony service still
     * counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager != null && telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        return isPhone;
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Maps a RingtoneManager type to its display name and throws for any other value, so callers
     * must pass one of the three types.
     */
    private String typeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameId);
    }
    /**
     * Sets the sound only when external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and (for ringtones) the device has telephony. Each failed
     * check shows its own toast; success starts SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromTrack(int trackNumber, int ringtoneType) {
        boolean isSDCardPresent = isExternalStorageMounted();
        if (!isSDCardPresent) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(trackNumber)) {
                audioItem = playlist.getItem(trackNumber);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds the share sentence from an item: the title with non-empty album, artist and year in
     * parentheses, then the URL if it can be shared. For example, "Song" with album "A" and artist
     * "B" gives "Song (A, B)". Without a title the path is used, and with neither an empty string
     * goes into the "listening to" text.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                String albumInfo = title + " (";
                if (haveAlbum) {
                    albumInfo += album;
                    if (haveArtist) {
                        albumInfo += ", " + artist;
                    }
                    if (haveYear) {
                        albumInfo += ", " + year;
                    }
                }
                else if (haveArtist) {
                    albumInfo += artist;
                    if (haveYear) {
                        albumInfo += ", " + year;
                    }
                }
                else if (haveYear) {
                    albumInfo += year;
                }
                albumInfo += ")";
                title = albumInfo;
            }
            if (item.hasShareableUrl()) {
                title = (title.length() > 0 ? title + " " : title) + item.path;
            }
        }
        else if (item != null && item.path != null && item.path.length() > 0) {
            title = item.path;
        }
        return getString(R.string.listening_to, title);
    }

    // The steps the track-info callback files (Audio610150$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio610150 owner, AudioItem item, TrackInfo2 info) {
        // Hands the result to the instance method, which ends the lookup and posts the dialog work
        // to the main handler.
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio610150 owner) {
        // With trackInfoTask null, the progress dialog's cancel handler finds no task and does
        // nothing.
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio610150 owner) {
        // Removing the managed dialog makes the next showDialog run onCreateDialog again, which
        // inflates a new trackInfoView.
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio610150 owner) {
        // onPrepareDialog posts a scroll to this offset, so 0 places the description at its top.
        owner.trackInfoScrollY = 0;
    }
}
