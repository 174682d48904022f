/*
 * Drives a screen that lists audio tracks in a RecyclerView and plays them through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. onCreate
 * either builds the playlist from resource arrays or asks Audio609964_PlaylistManager to load or
 * expand it, and the manager's answer arrives as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them. The service connection and the receivers keep
 * one shared playlist field in step with the service's copy. A long-press menu offers track info
 * in managed dialogs, sharing, setting a track as a ringtone, notification or alarm sound (behind
 * two permission steps), and cache download actions.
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
 * Serves as the click listener for the control buttons and as the row click and context-menu
 * listener handed to PlaylistAdapter in refreshList; the PlaylistAdapter2 listener interfaces show
 * no methods of their own in this class beyond onDelayedAdLoad.
 */
public class Audio609964 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Playlist the list shows; it can be replaced by the service's copy when their contents match
     * (onServiceConnected) or by the playlist manager's result (PlaylistManagerReceiver), and
     * isPlayingThisPlaylist compares it against the service's playlist with matches().
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled from the binder's serviceRef in onServiceConnected and cleared in onDestroy; almost
     * every control path checks it for null, because broadcasts and clicks can arrive before the
     * connection completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, the cache menu actions fall back to starting
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Starting colors only; applyThemeColors, called at the end of onCreate, overwrites both
     * accentColor and tintColor before the icons are tinted.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true when the connection reports in, and bindingStarted marks a bind
     * that is still pending, so onStart does not call bindService a second time while the first is
     * in flight; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate which long-press menu entries are added and which selections are acted on;
     * each starts true and nothing in this class clears them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled on each blinker tick, so the current-time text flashes on and off while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor and stopped in onDestroy; started on Paused and stopped through
     * resetBlink on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinker;
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * The track-info fields hold what the info dialog shows; showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across recreation so
     * the dialog can be rebuilt with the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * The item whose info is being fetched; non-null means a lookup is in progress, which
     * onSaveInstanceState records and onCreate reads back to pick a playlist max age of zero.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * Volatile because it is read and written from more than one thread; isNewHtml treats a live
     * item's url equal to this value as already seen and skips the network fetch.
     */
    volatile String lastBadHtml;

    /**
     * Passed to AppUtils.getLabel when a share text would otherwise be empty.
     */
    int selectedIndex = -1;
    /**
     * Track index taken from the launching intent's AUTO_PLAY_TRACK_KEY extra; -1 means none, and
     * it is consumed once in onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;
    private MenuItem refreshMenuItem;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item, and
     * progressWhenReady remembers a spinner request made before that item existed.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    private AdLoader cacheState;
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether a new
     * title may overwrite it, and saved in the instance state.
     */
    private String statusText;

    private int displayRotation = -1;

    /**
     * Permission step waiting for a result: the request kind (1 ringtone, 2 notification, 3 alarm)
     * and the track index; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /* Cache update task */
    private CacheUpdateTask cacheTask;

    /**
     * Builds the event name by lowercasing the type, so "Audio" becomes "audio" and the result is
     * "audio_event".
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * A vibrantColor of -1 means no swatch color was found, so the controls strip keeps its
     * background; the navigation color is always passed on, and applyThemeColors treats -1 as
     * "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int navigationColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(navigationColor);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The blinker's runnable first applies the current blinkVisible value and then flips it, so
     * starting from false the first tick hides the time text, the next shows it, and so on until
     * resetBlink stops it and forces it visible.
     */
    public Audio609964() {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /* Receives player state broadcasts from the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the audio service's local broadcasts; everything is skipped unless the
            // service is on this screen's playlist, because one service instance can be playing a
            // list owned by another screen.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // a null or unknown name, so the sender has to fill it.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is starting: take its title from the service, show the pause
                    // button, stop any pause blink and zero the seek bar and elapsed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused keeps the current position on screen and starts the blinker so the
                    // elapsed time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it currently shows something other than
                        // the no_track text, which leaves that placeholder in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the adapter can restyle the playing
                // row; recyclerView is assumed set, which onCreate does before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra is in the same units the seek bar's max was set from
                // (audioService.getDuration), and TimeFormatter turns it into the elapsed-time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; a non-empty text is
                // replaced by "" when the service is stopped and the title is not already the
                // placeholder, so stale stream text does not reappear after stop.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* Audio cache service receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService and unregistered in
     * onStop; neither action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* Nothing to do. */
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
                /* Nothing to do. */
            }
        }
    }

    /* Receiver for playlist manager intents */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // fixPlaylist is computed before the playlist field is swapped, because afterwards
            // matches() would compare against the new list; repeat and shuffle modes are also read
            // first and copied onto the loaded playlist so it keeps the user's current settings.
            if ("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean fixPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cPlaylist = Audio609964_PlaylistManager.getCurrentPlaylist();
                if (cPlaylist != null) {
                    playlist = cPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist moves the service's current track index onto the new list when
                    // the service was playing a matching list, then hands the new list to the
                    // service.
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once so the saved file carries the modes just copied onto
                    // it.
                    savePlaylist();
                    // When the service had no playlist or one matching the old list, it is pointed
                    // at the new object with a start index of 0.
                    if (fixPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // The pause blink is restarted here because updatePlayerControls resets the
                    // blinker only through the no-track path and the Paused broadcast may have
                    // come before this load.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the list is rebuilt from the
                // resource arrays through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without an immediate save because expandPlaylist
                // asked the manager to save after expanding; the spinner is hidden even when the
                // manager returned no playlist.
                boolean fixPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cPlaylist = Audio609964_PlaylistManager.getCurrentPlaylist();
                if (cPlaylist != null) {
                    playlist = cPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (fixPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* Nothing to do. */
            } else if ("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner that expandPlaylist
                // showed; other statuses are ignored, and a STATUS extra that is not a
                // PlaylistStatus name makes valueOf throw.
                String stateStr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be the app's ServiceBinder; serviceRef.get() can yield
            // null, which the following null checks cover.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            // A service already paused on this playlist gets the blink started now, since no
            // Paused broadcast will arrive for a state reached before binding.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            /*
            ** Try to set up the playlist and position similar to where we left it, across
            ** orientation changes and app restarts.
            */
            if (playlist != null && audioService != null) {
                Playlist theirPlaylist = audioService.getPlaylist();
                if (theirPlaylist == null ||
                        theirPlaylist.size() == 0) {
                    /* The service doesn't have a playlist, so give it ours. */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                } else if (playlist.matches(theirPlaylist)) {
                    /* Same content: use the service's copy, which knows the current track. */
                    playlist = theirPlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(theirPlaylist);
                    }
                }
                // A pending auto-play waits for the connection because playTrackAt needs a bound
                // service; an explicit track index wins over playing the first track, and both
                // flags are cleared afterwards so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Icons are refreshed after the connection because getShuffleMode and getRepeatMode
            // can fall back to the service's defaults.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before loadAndMerge runs, so the merge goes into the
            // selected audio_cache.dat from Audio609964_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio609964_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops cacheState.
            cacheBound = false;
            cacheState = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-button clicks by view id; buttons unknown here are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first points the service at this playlist and then starts it with the
                // playlist's current index (0 when there is no playlist), so the service plays
                // this list even if it held another.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.currentIndex();
                }
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609964");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn, so the next Play starts from
            // the moved index.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off;
            // setShuffleMode persists the choice and shows the toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click steps the repeat mode in a cycle: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, ALL_TRACKS back to OFF.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609964");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu entries carry the action as the group id and the track position as the item id;
        // onContextItemSelected reads both back, for example group 2 with item id 4 means "set
        // track 4 as notification sound".
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the ringtone entry also needs a
                // device that reports telephony.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 does not name a track, so it goes to the superclass untouched.
        if (id == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the system write-settings permission and then storage
            // permission; handleRingtonePermission finishes with setAsSound, while
            // handleWriteSettingsPermission resumes through onActivityResult.
            case 1: if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    handleRingtonePermission(1, id);
                } else {
                    handleWriteSettingsPermission(1, id);
                }
            }
                break;
            case 2: if (notificationAllowed) {
                if (canWriteSettings()) {
                    handleRingtonePermission(2, id);
                } else {
                    handleWriteSettingsPermission(2, id);
                }
            }
                break;
            case 3: if (alarmAllowed) {
                if (canWriteSettings()) {
                    handleRingtonePermission(3, id);
                } else {
                    handleWriteSettingsPermission(3, id);
                }
            }
                break;
            case 4: if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // The shared text comes from describeItem, and falls back to the labelled
                        // listening_to text only when that description is empty.
                        String listeningTo = describeItem(track);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppUtils.getLabel(this, selectedIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
                break;
            case 6: if (playlist != null) {
                AudioItem currentItem = playlist.getItem(id);
                if (currentItem != null) {
                    // The item is stored first because onPrepareDialog for the progress dialog
                    // reads pendingTrackItem to choose and start the lookup.
                    pendingTrackItem = currentItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
                break;
            case 11: if (playlist != null) {
                AudioItem currentItem = playlist.getItem(id);
                // Download-then-play applies only to cacheable tracks that are not live streams.
                if (currentItem != null && currentItem.isCacheable() &&
                        !currentItem.streamInfo.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator, since Android
                    // treats PendingIntents that differ only in extras as the same one and would
                    // reuse the first.
                    int requestCode = IdGenerator.next();
                    Playlist durableList = playlist;
                    String title = currentItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    if (durableList != null) {
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", durableList.id);
                    }
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio609964_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                    }
                    // A pending LOAD intent for the playlist manager travels with the play intent,
                    // alongside the playlist id and manager prefix, so the service can have the
                    // list loaded again from Audio609964_playlist.json.
                    Intent loadIntent = Audio609964_PlaylistManager.createLoadIntent(
                            this, "Audio609964_playlist.json");
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                    /* Create the play audio intent PendingIntent */
                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // When the cache service is bound it is called directly with the play
                        // PendingIntent; otherwise the same request goes as a DOWNLOAD intent with
                        // AUTOPLAY set to true and the PendingIntent in AUTOPLAY_INTENT.
                        if (cacheService != null) {
                            cacheService.downloadWithOptions(currentItem.url, false, true,
                                    playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.url);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio609964");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
                break;
            case 12: if (playlist != null) {
                AudioItem currentItem = playlist.getItem(id);
                if (currentItem != null && currentItem.isCacheable() &&
                        !currentItem.streamInfo.isLive()) {
                    if (cacheService != null) {
                        // Download only: the same two routes as above, but with autoplay false and
                        // no play intent.
                        cacheService.download(currentItem.url, false);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.url);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
                break;
            case 13: if (playlist != null) {
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (cacheService != null) {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.url);
                    }
                }
            }
                break;
            // Groups 14 and 15 both just play the chosen track and log the same event.
            case 14: playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609964");
                break;
            case 15: playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609964");
                break;
            case 16: if (audioService != null && playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Pause and stop are sent only when the service holds a list matching this one and
                // canSelect accepts the index; the start index and resume-on-load are reset first.
                boolean playing = playlist.matches(audioServicePlaylist) &&
                        playlist.canSelect(id);
                if (playing) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
                break;
            case 17: if (audioService != null && playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(audioServicePlaylist) &&
                        playlist.canSelect(id);
                if (playing) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
                break;
            // Restart from the beginning: when this list is playing the service seeks to 0, and in
            // either case the cache service's saved progress for the url is set to 0; rows are
            // redrawn only if something changed.
            case 18: if (audioService != null && playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(audioServicePlaylist) &&
                        playlist.canSelect(id);
                boolean rebind = false;
                if (playing) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(id), 0);
                    }
                    rebind = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(id), 0);
                        rebind = true;
                    }
                }
                if (rebind) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
                break;
            case 19: if (playlist != null) {
                AudioItem currentItem = playlist.getItem(id);
                if (currentItem != null) {
                    // Deleting the cached file goes through the bound service when present,
                    // otherwise through a DELETE intent to AudioCacheService.
                    if (cacheService != null) {
                        cacheService.deleteFile(currentItem.url);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.url);
                        startService(intent);
                    }
                }
            }
                break;
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound before the saved state is restored (setTrackTitle
        // needs the title view), and the playlist is set up before ads and theme colors are
        // applied.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609964_activity_title);
        boolean audioPaused = false;
        // Inflate the controls stub. An inflated ID of View.NO_ID keeps the ID set in the
        // inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view; if that is null the stub is hidden so no empty
            // space is left.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views from an earlier lookup, so findViewById runs only when
        // they are null.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, which lets it skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
            // A saved pending item means an info lookup was interrupted by recreation, and
            // audioPaused then forces a playlist max age of zero below.
            audioPaused = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated screen does not auto-play
        // the launch track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        playFirstPending = false;
        // If the manager is not already loading, an expandable playlist is requested from it and a
        // fixed one is built directly from the resource arrays; otherwise the flags are recomputed
        // only on a fresh start and the spinner is shown if it is expanding.
        if (!Audio609964_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609964_track_types,
                    R.array.Audio609964_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs = 0;
                // The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, but stays 0 when the
                // info dialog is showing or a lookup was interrupted.
                if (!showingTrackInfo && !audioPaused) {
                    maxAgeMillisecs = 1000 * 60 * 60 * 24; /* 24 hours */
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used in expandPlaylist, so a built list and an expanded one are
                // both stored under "Audio609964/playlist_13".
                builder.key = "Audio609964/playlist_13";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                        R.array.Audio609964_track_files,
                        R.array.Audio609964_track_titles,
                        R.array.Audio609964_track_descriptions,
                        R.array.Audio609964_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio609964_track_types, R.array.Audio609964_track_files);
            }
            if (Audio609964_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Show the ads. */
        LinearLayout adLayoutLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayoutLayout);

        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Ids for managed dialogs: showDialog creates each once through onCreateDialog and prepares it
     * on every show through onPrepareDialog until removeDialog discards it.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismissed by default dialog. Just track that it went away
                                // so we can restore it, if necessary.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissed by default dialog. Just track that it went away
                                // so we can restore it, if necessary.
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, clears the pending item
                // and removes the dialog so the next request builds a fresh one; with no task
                // running, cancel leaves the fields and dialog as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissed by user. Stop waiting for info.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Ticks the submenu entry that matches the current mode each time the menu is about to show,
     * so it follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        SubMenu modeSubMenu;
        MenuItem menuItem;
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = modeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = modeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is visible the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareVisible) {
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
        // The refresh item is kept only when the playlist is expandable; if a spinner was
        // requested before the menu existed, it is shown now that refreshMenuItem is set.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the ads again once the superclass has handled the delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback does not touch this destroyed screen, and the
        // blinker is stopped so its runnable stops firing.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so refreshList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609964");
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items
            // after the mode is set.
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
            case R.id.share: {
                String listeningTo = "";
                // The share text is built from the service's track when it has one: "listening to"
                // plus the title, unless that title is empty or the placeholder, then the item's
                // url when the item is marked now playing, joined by a space; without a service
                // track it describes the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNowPlaying()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.currentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.currentItem();
                        listeningTo = describeItem(currentItem);
                    }
                }
                // Empty text falls back to listening_to with the label from AppUtils.getLabel, so
                // a share is always sent.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The menu's stop is sent to the service whichever playlist it holds, and
                    // counts as handled even without a service.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track so they survive leaving the screen;
        // retainingConfig is reset here and set again only when a configuration change retains
        // state.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Runs on every showDialog; the info fields are only applied while showingTrackInfo is
            // true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    String titleStr = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleStr);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its field has
                // text and hidden together when it is empty, so no bare headings appear.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the ScrollView has not laid out its new
                            // text yet; restoring right away would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem newPendingTrackItem = pendingTrackItem;
            if (newPendingTrackItem != null) {
                // Live streams fetch stream statistics only when the url differs from lastBadHtml;
                // for a url equal to it the dialog is shown at once with TrackInfo2.empty() and
                // the title and description alone.
                if (newPendingTrackItem.streamInfo.isLive()) {
                    if (isNewHtml(newPendingTrackItem.url)) {
                        pendingTrackItem = newPendingTrackItem;
                        TrackInfoFetcher.DownloadListener2 callback =
                                new Audio609964$TrackInfoDownloadListener(this, newPendingTrackItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(newPendingTrackItem.url);
                    } else {
                        showTrackInfo(newPendingTrackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = newPendingTrackItem;
                    TrackInfoListener callback = new Audio609964$TrackInfoLoadedListener(this, newPendingTrackItem);
                    // Asset tracks are read from the APK through an AssetFileDescriptor, others
                    // are fetched remotely by url; in both cases infoTask keeps the task so a
                    // cancel or onDestroy can stop it.
                    if (newPendingTrackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = newPendingTrackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // "music" and url "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio609964$TrackInfoFallbackRunnable(this, newPendingTrackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(newPendingTrackItem.url);
                    }
                }
            } else {
                // No item is pending, for example after a restore without one. Removal, with a
                // toast, is posted so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Audio609964$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    private void showTrackInfo(AudioItem track, TrackInfo2 info) {
        // The task and pending item are cleared immediately, so a state save from here on records
        // no lookup; the UI work is posted because this can be called off the main thread.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = track;
            final TrackInfo2 trackInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String shoutcastInfo = "";
                    // TrackInfo2.empty() is compared by identity; only a real result adds its
                    // description to the title and builds the stream-statistics block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a description the title becomes the item title, two line
                        // separators, then the description; without one it is the bare title.
                        trackInfoTitle = trackInfo.getDescription().length() > 0 ?
                                item.title + separator + separator +
                                        trackInfo.getDescription() :
                                item.title;
                        // Any non-zero status reads as online and zero as offline; the block then
                        // lists current listeners out of the maximum, peak and maximum listeners
                        // and bit rate, one per line.
                        String shoutcastStatus = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.maxCurrentListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcastInfo = shoutcastStatus + separator +
                                currentListeners + separator + peakListeners + separator +
                                maxListeners + separator + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections; the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // Null is never new; any other url is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // True only when the cache service is bound, the path is non-empty, and the full path it
        // builds exists on disk.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFullPath(path)).exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the kind passed to requestPermissions (1 ringtone, 2 notification, 3
        // alarm), and pendingRingtoneType holds the track index to apply it to; a denied or empty
        // result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen, the stored request continues to the
        // storage-permission step if write access was granted, and is dropped otherwise.
        if (requestCode == MANAGE_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    handleRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings grant, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: a manager status of EXPANDED triggers a
        // new expansion, and SAVED reloads the file if it is less than 24 hours old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio609964_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); /* 24 hours */
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried over a configuration change; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is in progress, which is how onCreate
        // tells that case apart.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_TAG, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the live dialog view, so the restored dialog reopens
            // at the same spot.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        /* The activity is about to become visible. */
        super.onStart();
        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE so the service is created if needed; bindingStarted stops a
        // second bind while the first is still connecting.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if the field is null, and onStop nulls the
        // field after unregistering, so a stop-start cycle registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the connection completes this shows the disabled, no-track state;
        // onServiceConnected repeats the call once the service is known.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        /* The activity is no longer visible. */
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, since either of those will write it.
        if (playlistExpandable && !Audio609964_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Unbinding only when bound; both flags are reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again;
        // setCurrentTimeText and setTotalTimeText keep theirs.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the superclass inflates for this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String describeItem(AudioItem currentItem) {
        // Builds "title (artist, album, year)" using only the non-empty parts: artist "A" and year
        // "Y" give "T (A, Y)", album "B" alone gives "T (B)", and none gives just "T".
        String items = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String description = "";
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean albumDefined = album != null && album.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;
                if (artistDefined || albumDefined || yearDefined) {
                    description = title + " (";
                    if (artistDefined) {
                        description += artist;
                        if (albumDefined) {
                            description += ", " + album;
                        }
                        if (yearDefined) {
                            description += ", " + year;
                        }
                    } else if (albumDefined) {
                        description += album;
                        if (yearDefined) {
                            description += ", " + year;
                        }
                    } else if (yearDefined) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Items marked now playing also get their url appended after a space.
                if (currentItem.isNowPlaying()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.url;
                }
                items = description;
            } else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    items = currentItem.url;
                }
            }
        }
        return getString(R.string.listening_to, items);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and matches() says the service
        // holds the same list.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /* Hands a newly loaded playlist to the service, keeping the track it is currently on. */
    private void adoptPlaylist(Playlist newPlaylist) {
        // A service playlist that is the same as the current one, or no service playlist at all,
        // lets the new list pass straight through; a different one that does not match the new
        // list ends the method without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the track the service
                    // is actually on; otherwise that track is looked up in the new list by item
                    // and then by url, since the list may have been reordered.
                    int newIndex = oldPlaylist.currentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(
                            oldPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        /* Look the current item up in the new playlist, in case it was re-ordered. */
                        AudioItem matchItem = audioService.getCurrentItem();
                        if (matchItem != null) {
                            newIndex = newPlaylist.indexOf(matchItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(matchItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index the new list does not have (including -1) leaves the new list's
                    // current index as it was.
                    if (newPlaylist.hasIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes on the service's playback state so saveListPosition records
                // it correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle on only tints the current icon with the accent color; any other mode resets
            // the drawable and uses the duller tint.
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reorders this list right away; turning it off only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's own list is shuffled only when it differs in content from this one, so
            // a shared list is not reordered twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
                    !audioPlaylist.sameContent(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE with commit(), which writes synchronously, so the
                // next getShuffleMode reads the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // One-track repeat uses its own drawable; both repeat-on modes end up tinted with the
            // accent color, and off uses the tint color.
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service and to this list so both keep the same repeat behavior, and
        // is stored under REPEAT_MODE.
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
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; backing out
        // of the dialog goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private static boolean isStorageMounted() {
        // External storage must be mounted before a sound can be set.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void handleRingtonePermission(int permissionIndex, int trackIndex) {
        // The request is stored first because the rationale dialog and the permission callback
        // complete it later, outside this call.
        pendingPermissionRequest = permissionIndex;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the user is asked first and the request goes
            // ahead only on OK; any other choice or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        /* Completing the permission request will trigger the
                                         onRequestPermissionsResult method, which may complete the
                                         request */
                                        ActivityCompat.requestPermissions(Audio609964.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                /* Permission callback will trigger onRequestPermissionsResult method,
                   which may complete the request */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionIndex);
            }
        } else {
            /* We already have the permission */
            switch (permissionIndex) {
                // With the permission already held, the kind is mapped straight to a
                // RingtoneManager type and the pending request is cleared.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private void handleWriteSettingsPermission(int permissionIndex, int trackIndex) {
        // The request is stored so onActivityResult can continue it once the user returns from the
        // system settings screen.
        pendingPermissionRequest = permissionIndex;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                /* The result comes back through onActivityResult. */
                                Intent manageWriteSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data uri opens the write-settings page for this app
                                // rather than the general list.
                                manageWriteSettingsIntent.setData(
                                        Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(manageWriteSettingsIntent, MANAGE_WRITE_SETTINGS_CODE);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid index, a present item, not a
        // live stream, and telephony for ringtones; each failure shows its own toast.
        if (isStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.hasIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (!track.streamInfo.isLive()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The track and the playlist folder go to SetRingtoneService, which is
                            // started for the work and reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int soundTypeNameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeNameId);
    }

    /**
     * The track is taken from the adapter, not the playlist; when the adapter or the service is
     * missing nothing is sent, though the playlist's index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is forgotten so the next title update looks it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; the method returns early
            // because onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void resetBlink() {
        // Stops the flashing and leaves the elapsed time visible; it does nothing until the time
        // view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it is playing: a position of -1 shows "0:00", and the
     * runnable reschedules itself through the seek bar only while isPlaying() is true.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Save the start position of the list */
    private static String LIST_INDEX_KEY = "listIndex";
    /* Playlist playback state */
    private static String PLAYER_STATE_KEY = "playerState";
    /* Current track index */
    private static String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Intent extra naming the track to play on launch.
     */
    private static String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static String FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    private static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static String PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static String STATUS_TEXT_KEY = "StatusText";

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Request code that marks the write-settings screen's result in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_CODE = 50;

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
        // false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service on this playlist the controls fall back to a disabled, zeroed,
            // no-track state and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The service's duration sets the seek bar range, so positions from the service
                // map straight onto progress.
                seekBar.setMax(audioService.getDuration());
                // The service title overwrites the current text only when no title view is cached
                // or the text is null or the placeholder, so an error message shown earlier stays.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                String position;
                int tempPosition = audioService.getPosition();
                if (tempPosition != -1) {
                    seekBar.setProgress(tempPosition);
                    position = TimeFormatter.format(tempPosition);
                } else {
                    seekBar.setProgress(0);
                    position = "0:00";
                }
                setCurrentTimeText(position);
                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00" as the total.
                if (duration != -1) {
                    position = TimeFormatter.format(duration);
                } else {
                    position = "0:00";
                }
                setTotalTimeText(position);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second position updates; the updater stops rescheduling
                    // itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every refresh; only user drags seek, and only on this
            // playlist, though the elapsed text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                    if (isFromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button appears only when the caller says playing and the service is on this
     * playlist; otherwise the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        /* Show the pause button only while this playlist is playing */
        boolean updateButtons = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updateButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updateButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when no title view exists, so the text is still saved in the
        // instance state and compared by later updates.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so quickly repeated toggles replace the text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, shared by every screen
        // that opens the same name.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; the playlist's mode, then the service's default, are used
        // only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeat();
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffle();
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text must be a RepeatMode constant name; a missing entry defaults to OFF,
            // and an unknown value makes valueOf throw.
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as readRepeatPref, defaulting to SEQUENTIAL.
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own private file, separate from the getPrefs file.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, in which case position 0 is saved.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    /* Save the position of the list so we can restore it when we
                       come back to the activity. */
                    preferencesEditor.putInt(LIST_INDEX_KEY, index);
                    // With a playlist, its playback state name and current index are saved
                    // alongside the scroll position.
                    if (playlist != null) {
                        preferencesEditor.putString(PLAYER_STATE_KEY,
                                playlist.playbackState.name());
                        preferencesEditor.putInt(CURRENT_TRACK_KEY,
                                playlist.currentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private void applyThemeColors(int navigationColor) {
        // -1 derives the accent from the contrast color of the toolbar theme; a theme id of 0
        // leaves accentColor as it was.
        if (navigationColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int colorPrimary = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                navigationColor = colorPrimary;
                accentColor = colorPrimary;
            }
        } else {
            accentColor = navigationColor;
        }
        // The tint starts as the accent and is adjusted through the toolbar theme when one exists;
        // play, pause, previous, next and the texts use the accent, while the shuffle and repeat
        // indicators use the tint.
        tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarThemeId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void showRefreshSpinner() {
        // Before the menu exists there is no item to expand, so progressWhenReady asks
        // onCreateOptionsMenu to show the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared too, so a later menu creation does not bring the spinner
        // back.
        progressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager reads Audio609964_playlist.json and answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED when there is nothing usable within the given maximum age.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.LOAD", null,
                this, Audio609964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609964_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609964_PlaylistManager.class);
        // A fresh playlist with the current modes is placed in the manager's static current slot
        // before the resource-array ids are sent, and SAVE_AFTER_EXPANDING has the result written
        // to the same file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio609964/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio609964_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609964_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609964_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609964_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609964_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609964_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.SAVE", null,
                this, Audio609964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609964_playlist.json");
        // The current slot is set before the service starts so the manager saves this list.
        Audio609964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter is created once with this screen as its listeners; later calls only swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio609964));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // An auto-play request runs only if the service is preparing, or paused on a different
        // list, so playback already on this list is not restarted; the request is cleared in every
        // case.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* Brings the cache states of the playlist's tracks in line with the files and the player */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio609964 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread: each track's cache entry is checked against the files on
            // disk and the player state, and the result says whether any entry changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = CacheConditions.isStorageReady();
                boolean networkReady = CacheConditions.isNetworkReady();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isNowPlayingTrack = track.isSameAs(nowPlaying);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.fileReady) {
                                    // A file marked ready is cleared if storage is not ready or
                                    // the file is missing; a DOWNLOADED entry becomes ready if its
                                    // file exists, otherwise it is reset to NONE.
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setFileReady(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setFileReady(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued entries start downloading once the network is ready, but
                                // only for cacheable tracks that are not live.
                                if (networkReady && state == CacheItem.State.QUEUED) {
                                    if (track.isCacheable() && !track.streamInfo.isLive()) {
                                        activity.cacheService.download(track.url, false);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThis || !isNowPlayingTrack)) {
                                    activity.cacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track now playing on this list is marked STREAMING or PLAYING
                            // while it plays and PAUSED while paused.
                            if (playingThis && isNowPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, since there is no player
                    // state to compare.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.fileReady) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setFileReady(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setFileReady(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The steps the track-info classes (Audio609964$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(Audio609964 owner, AudioItem item, TrackInfo2 info) {
        // Gives the track-info classes access to the private showTrackInfo.
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio609964 owner) {
        // Clears the same two fields that showTrackInfo clears.
        owner.infoTask = null;
        owner.pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio609964 owner) {
        // removeDialog discards the cached instance, so the next showDialog runs onCreateDialog
        // and inflates a new trackInfoView.
        owner.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio609964 owner) {
        // onPrepareDialog posts a scroll to trackInfoScrollY, so zero brings the description back
        // to the top.
        owner.trackInfoScrollY = 0;
    }
}
