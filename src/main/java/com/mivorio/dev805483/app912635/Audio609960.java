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
 * Acts as the click listener for the control buttons, the row click and context-menu listener for
 * PlaylistAdapter, and an ad callback target; onCreate wires the buttons to onClick and
 * refreshList hands this activity to the adapter for the other two roles.
 */
public class Audio609960 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609960_activity_title);
    }

    private static String getEventName() {
        // Lowercases the type label and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A private preference file named after the activity, holding REPEAT_MODE and PLAYLIST_MODE;
     * the list scroll position is kept apart in getPreferences, which restoreScrollPosition and
     * saveListPosition use.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
	}

    //--------------------Track Info stuff--------------------
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows in the info dialog; showTrackInfo or
     * the track-info listener classes fill them, and they survive recreation through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress, which
     * onSaveInstanceState records and onPrepareDialog uses to start the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile so that a write from another thread is seen on the main thread; isNewErrorHtml
     * compares an item's uri with it, and it is saved and restored with the instance state.
     */
    volatile String lastErrorHtml;
    int fallbackIndex = -1;

    private boolean isNewErrorHtml(String url) {
        // A null url counts as not new, so a live stream without a uri skips the network lookup in
        // onPrepareDialog and goes straight to empty info.
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Runs when a lookup ends, with the stream details or TrackInfo.empty(); clearing the task and
     * pending item first means a state save made before the posted work runs no longer records a
     * lookup in progress, and posting to the main-thread handler lets a background callback call
     * this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed, not just dismissed, so its cancel listener and
                // any later showDialog start from a fresh instance.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String info = "";
                // The empty marker is recognised by identity, so both null and TrackInfo.empty()
                // fall to the branch that shows only the item title without any server status.
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    // With an item titled "Station" and a song title "Song", the dialog title
                    // becomes "Station", a blank line, then "Song"; an empty song title leaves
                    // only "Station".
                    trackInfoTitle = trackInfo.getSongTitle().length() > 0
                        ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                    // A non-zero status selects the online string, zero the offline one; the
                    // listener, peak, maximum and bitrate lines follow, each on its own line.
                    info = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    info += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                    info += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                    info += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                    info += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = info;
                // A stream lookup gives no artist, album or year, so these are cleared and
                // onPrepareDialog hides those sections instead of showing values from an earlier
                // track.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Zero scroll makes a newly shown dialog open at its top, not where a previous one
                // was left.
                trackInfoScrollY = 0;
                // Must be set before showDialog because onPrepareDialog fills the view only while
                // this flag is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewErrorHtml(item.uri);
            }
        });
    }

    //--------------------Broadcast receiver stuff--------------------
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reacts to the audio service's broadcasts; all of them are ignored when the service is
     * playing some other playlist, so this screen never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing or unknown name throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateExtra);
                switch (newState) {
                case Stopped:
                    // The seek bar reference is dropped in onStop, so it is looked up again here
                    // before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTitleBlink();
                    // The title is blanked only when it is not already the no-track text, so a
                    // stopped player that had nothing loaded keeps that message.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                   break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The pause button appears as soon as preparation starts, so the user can act
                    // before playback actually begins.
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    // updatePlayerUi reloads the duration and position and restarts the
                    // once-a-second progress updates.
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        // While paused, the blinker keeps toggling the elapsed-time label;
                        // resetTitleBlink in the other states stops it and makes the label visible
                        // again.
                        titleBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows show each track's playing state, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    // The service sends the position in the same units as the seek bar's maximum,
                    // which updatePlayerUi sets from the service's duration.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message; when the service is stopped and a
                // real title is on screen, the new text is replaced by an empty title.
                if (nowPlayingExtra == null || nowPlayingExtra.length() == 0) {
                    nowPlayingExtra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingExtra = "";
                    }
                }
                setTrackTitle(nowPlayingExtra);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorExtra != null) {
                    setTrackTitle(errorExtra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a missing saved file triggers an expansion from resources, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because afterwards the comparison
                // would be made against the new object; a service with no playlist counts as
                // playing this one.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the field changes so that, when no saved preference
                // exists, they come from the old playlist and carry over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609960_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs while playlist and newPlaylist are the same object, so the service
                    // keeps its current track position inside the reloaded list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A service already paused on this playlist gets the blinking time label at
                    // once, as after binding.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is requested here (the expand
                // request already asks the manager to save) and the spinner is hidden even when no
                // playlist came back.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609960_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner started in expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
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

    //--------------------Audio Service stuff--------------------
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and it is consumed by refreshList or onServiceConnected, whichever finds both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no specific track is pending, the first track (index 0) is played once the
     * playlist and service are both available.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding again while an earlier bind is still pending; onStop clears it
     * together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if it yields null, audioService stays
            // null and the null checks below skip the playlist hand-over.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Reconciles the two lists: an empty service receives this playlist; a service on the
            // same playlist has its instance adopted here, so the current index and state shown
            // match playback; a service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(newPlaylist);
                    }
                }
                // Auto-play waits for the binding when the playlist was ready first; the specific
                // track wins over the play-first flag, and both are cleared so it happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept and is dropped in
            // onDestroy.
            serviceBound = false;
        }
    };

    //--------------------Playlist stuff--------------------
    private Playlist playlist;
    private boolean playlistExpandable;

    // Hands the new playlist to the service, carrying over the current track position and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called just before matches, which compares the service's list with this
                // activity's playlist.
                Playlist.prepareComparison();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldPos = oldPlaylist.getCurrentIndex();
                    if (oldPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldPos), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            oldPos = newPlaylist.indexOf(current);
                            if (oldPos == -1) {
                                oldPos = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            oldPos = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(oldPos)) {
                        newPlaylist.setCurrentIndex(oldPos);
                    }
                }
                // The new list takes over the service's state so rows show the right playing or
                // paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //--------------------Cache stuff--------------------
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AdLoader pendingLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is told which shared and which activity-specific cache files to
            // use.
            cacheService.setGlobalCacheFile("audio_cache.dat");
            cacheService.setLocalCacheFile("Audio609960_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    //--------------------UI stuff--------------------
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner should be running but the refresh menu item did not exist yet;
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh menu item is kept; it is true only for playlists that can be expanded.
	 */
	private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button or by
     * cancelling, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle, kept even when no view was found; it is compared with
     * the no-track text to decide whether a new title may overwrite it, and saved across
     * recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Defaults used until applyThemeColors derives both colours from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean titleBlinkVisible = false;
    private TextView titleView;
    /**
     * Each tick flips the elapsed-time label between visible and invisible and records the new
     * state, so pausing makes the time blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
        }
    }});
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shows the service position on the seek bar and time label, then reschedules itself after
     * 1000 ms only while the service is playing, so the chain ends by itself after pause or stop;
     * a position of -1 means none and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        if (audioService != null && seekBar != null) {
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }};
    /**
     * Ids for the legacy showDialog mechanism, used by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private Toast toast = null;
    /**
     * Permission request codes 1 to 3 map to sound types 1, 2 and 4 in onRequestPermissionsResult
     * and applySoundAfterPermission; 50 marks the return from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Remember which sound to set and for which row across the asynchronous permission steps; -1
     * means nothing is pending, and each dialog outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Gate which context-menu entries are offered and whether the matching actions run.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    //--------------------Permission Stuff--------------------
    private static boolean isExternalStorageMounted() {
        // Setting a sound needs mounted external storage; any other storage state counts as
        // unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager is treated as having telephony; PHONE_TYPE_NONE is reported by devices
        // without a phone radio, and they neither offer nor accept the ringtone action.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings permission, so it is treated as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First permission step: stores the request code and row index, then, if the user agrees,
     * opens the system screen that grants write-settings to this package; the outcome returns
     * through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            // The settings screen's result code is not used; the permission itself is checked
            // again, and only with a pending code and index does it continue to the storage
            // permission step.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    applySoundAfterPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_PERMISSION_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(permissionItemIndex, 1);
            }
            break;
        case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(permissionItemIndex, 2);
            }
            break;
        case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(permissionItemIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Second permission step, for external storage. Without the permission it either explains
     * first (then requests with the stored code) or requests directly, and the answer arrives in
     * onRequestPermissionsResult; with the permission already held it sets the sound at once using
     * the same 1, 2, 3 to 1, 2, 4 mapping.
     */
    private void applySoundAfterPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio609960.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            case 1: setSoundFromItem(index, 1); break;
            case 2: setSoundFromItem(index, 2); break;
            case 3: setSoundFromItem(index, 4); break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSoundFromItem(final int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Callers in this class pass only 1, 2 or 4; any other value throws.
        switch (ringtoneType) {
        case 1: return getString(R.string.ringtone);
        case 2: return getString(R.string.notification_sound);
        case 4: return getString(R.string.alarm_sound);
        default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

	/**
	 * A single Toast is reused so that quick repeated mode changes replace the text instead of
	 * queueing several toasts; null or empty messages show nothing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio609960.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

    //--------------------Action dispatch stuff--------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index and the group id picks the action;
        // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and groups 11 to 19 are also
        // handled here. An index of -1 or an unknown group goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (allowRingtone) {
                    // Write-settings is settled first; once it is granted the storage step
                    // follows, either directly here or after the settings screen returns.
                    if (canWriteSettings()) {
                        applySoundAfterPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        applySoundAfterPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        applySoundAfterPermission(REQUEST_WRITE_PERMISSION_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String string = buildListeningText(item2);
                            // When the built text is empty, the share falls back to the listening
                            // text made with the app name.
                            if (string.length() == 0) string = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, string);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Recording the item before showDialog matters: onPrepareDialog starts the
                        // lookup for this pending item.
                        pendingTrackItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Download with auto-play: a PendingIntent is built that later starts
                        // AudioService on this track, carrying the playlist id, the manager
                        // prefix, the title and a second PendingIntent that reloads the playlist
                        // JSON; separate request codes from the generator keep the two
                        // PendingIntents from being treated as the same one.
                        int requestCode = RequestCodeGenerator.next();
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609960_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609960_PlaylistManager.createLoadIntent(this, "Audio609960_playlist.json");
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through an intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, autoPlayIntent);
                            } else {
                                Intent service = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                service.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(service);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio609960");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Plain download without auto-play, only for cacheable tracks that are not
                        // live streams.
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false);
                        } else {
                            Intent service = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                            service.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609960");
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist, so another list's playback is not touched.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, Audio609960.this, audioService.getClass());
                    startService(service);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent service = new Intent(audioService.getStopAction(), null, Audio609960.this, audioService.getClass());
                    startService(service);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    // Restarting the current track seeks the service to 0 and stores 0 as its
                    // saved position; for any other track only the stored position is reset, which
                    // needs the bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.savePosition(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.savePosition(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        // Redraws the rows so the reset position shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.delete(item2.uri);
                        } else {
                            // Without a bound cache service the delete is requested through an
                            // intent instead.
                            Intent service = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                            startService(service);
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

    /**
     * Places an empty playlist shell in the manager's static slot, with this activity's modes and
     * owner class, for the manager to fill from the four resource arrays; the manager is asked to
     * save the result under the playlist file name. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609960_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio609960/playlist_11";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio609960_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609960_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609960_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609960_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609960_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609960_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created on the first call and has its playlist swapped afterwards, so
        // rows keep their adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609960));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // Pending auto-play runs only when the service is stopped, or paused on another playlist,
        // so launching with an auto-play track does not restart this list's running playback; the
        // pending index is cleared even when nothing was played. Without a service the pending
        // values stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending, so the auto-play flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Returns null only when the preference file is unavailable, so the fallbacks in getRepeatMode
     * apply only then; a stored value that is not a RepeatMode constant name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences == null ? null : Playlist.RepeatMode.valueOf(
                preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Order of sources: saved preference, then the shown playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Same pattern as the repeat mode, with SEQUENTIAL as the default stored name.
        return preferences == null
                ? null
                : Playlist.ShuffleMode.valueOf(
                        preferences.getString(PLAYLIST_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name())
                        );
    }

    /**
     * Order of sources: saved preference, then the shown playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null
                        ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Uses the activity's own preference file, not getPrefs; with nothing saved the list
        // scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0; the player state and current
            // track index are saved along with it, and commit writes synchronously before onPause
            // returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists and the service holds that same
        // playlist; most control decisions depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRefreshSpinner() {
        // With the menu item present the spinner is shown at once and no deferral is recorded;
        // without it, progressRunning asks onCreateOptionsMenu to show it later.
        boolean running = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            running = false;
        }
        progressRunning = running;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is absent or busy with another playlist, every control is reset to
            // the idle look and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasMedia()) {
                seekBar.setMax(audioService.getDuration());
                // A title already received from a broadcast is kept; it is replaced only when none
                // is shown or when the no-track text is shown.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int length = audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                setTotalTime(length != -1
                        ? TimeFormatter.formatTime(length)
                        : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress chain; it stops by itself when playback
                    // stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call; only user drags seek, and the service seeks
            // only when it plays this playlist, otherwise only the time label follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, Audio609960.this, audioService.getClass());
                    service.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609960");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, Audio609960.this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, Audio609960.this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, Audio609960.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, Audio609960.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes, with a toast naming the new
                // one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, one track, all tracks, then back to OFF.
                switch (mode) {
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
                break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so saved state and later comparisons
        // still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void resetTitleBlink() {
        // Only when the time view is known; it stays visible after the blinker stops so the time
        // never ends up hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this playlist; exactly one of
        // play or pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The current playlist goes into the manager's static slot before the save request is
        // sent, since the request itself carries only the file name.
        Intent service = new Intent("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.action.SAVE", null, Audio609960.this, Audio609960_PlaylistManager.class);
        service.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609960_playlist.json");
        Audio609960_PlaylistManager.setPlaylist(playlist);
        startService(service);
    }

    /**
     * Builds the share text: title, then album, artist and year in brackets, separated by commas,
     * with absent parts left out, then the uri after a space when it can be shared. For title
     * "Song", album "A", artist "B" and no year this gives "Song (A, B)". An item without a title
     * uses its uri alone; a null item gives an empty part. The result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String txt = "";
        if (item != null) {
            txt = item.title;
            if (txt != null && txt.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    txt += " (";
                    if (hasAlbum) {
                        txt += album;
                        if (hasArtist) {
                            txt += ", " + artist;
                        }
                        if (hasYear) {
                            txt += ", " + year;
                        }
                    } else if (hasArtist) {
                        txt += artist;
                        if (hasYear) {
                            txt += ", " + year;
                        }
                    } else if (hasYear) {
                        txt += year;
                    }
                    txt += ")";
                }
                if (item.hasShareableUri()) {
                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += item.uri;
                }
            } else {
                txt = item.uri == null || item.uri.length() <= 0 ? "" : item.uri;
            }
        }
        return getString(R.string.listening_to, txt);
    }

    private void playTrackAt(int index) {
        // The current index is set first so the service, which receives this playlist, starts at
        // the right track.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Nothing happens without a service or when the adapter has no item at that index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent service = new Intent(audioService.getPlayAction(), null, Audio609960.this, audioService.getClass());
            service.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(service);
            // Dropping the title view forces setTrackTitle to look it up again.
            titleView = null;
            // When not bound yet, the service is bound with the same play intent and the controls
            // update in onServiceConnected; otherwise they update now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index (a click that no longer maps to a row) is ignored.
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609960");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the row index as its item id and a group id that onContextItemSelected
        // maps back to the action; the track info entry needs a real item, and the ringtone entry
        // also needs telephony.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (allowRingtone && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores it so it
     * survives restarts; a null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one
            // icon, and ALL_TRACKS the plain icon in the active colour, so all three states look
            // different.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shuffles this playlist when shuffle is turned on; the service's list is shuffled separately
     * only when it does not hold the same items, so a list shared with the service is not shuffled
     * twice. The mode is stored in preferences and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !newPlaylist.hasSameItems(playlist))) {
                newPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        Object colorObject = null;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the current
            // icon and only recolours it.
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorObject = inactiveColor;
                break;
            case SHUFFLE:
                colorObject = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter((Integer)colorObject, PorterDuff.Mode.SRC_IN);
        }
    }

    //--------------------Dialog stuff--------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog and
			// onSaveInstanceState read the sections and scroll offset from it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                	// Both OK and cancel clear the flag so a saved state does not reopen the
                	// dialog.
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
            ProgressDialog dlg = new ProgressDialog(this);
            dialog = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup, clears the pending item and removes
            // the dialog, so a later request builds a fresh one.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                if (metadataTask != null)
                {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingTrackItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }});
            break;
        }
        default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
	        if (showingTrackInfo && trackInfoView != null) {
	        	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	            	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
	            	if (textView != null) {
		            	textView.setText(trackInfoArtist);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
	            	if (artistLine != null) artistLine.setVisibility(View.GONE);
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	            	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
	            	if (textView != null) {
		            	textView.setText(trackInfoAlbum);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
	            	if (albumLine != null) albumLine.setVisibility(View.GONE);
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	            	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
	            	if (textView != null) {
		            	textView.setText(trackInfoYear);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
	            	if (yearLine != null) yearLine.setVisibility(View.GONE);
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	            	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
	            	if (textView != null) {
		            	textView.setText(trackInfoShoutcast);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	            	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }

	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	            	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
	            	if (textView != null) {
		            	textView.setText(trackInfoDescription);
		            	textView.setVisibility(View.VISIBLE);
			            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			            // The scroll is posted so it runs after the dialog is laid out, when the
			            // ScrollView can reach the saved offset.
			            if (scrollView != null) scrollView.post(new Runnable() {
			                public void run() {
			                    scrollView.scrollTo(0, trackInfoScrollY);
			                }
			            });
	            	}
	            } else {
	            	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	            	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	        }
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item type: live streams use StreamInfoTask unless their uri
            // equals lastErrorHtml, in which case empty info is shown at once; assets use
            // AssetInfoTask on an opened asset descriptor; anything else uses RemoteInfoTask.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener2 result = new Audio609960$TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(result, item);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener result = new Audio609960$TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(result, item);
                        metadataTask = assetTask;
                        try {
                            String itemFile = item.uri;
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            // The asset path gets the playlist's audio folder in front when one is
                            // set: folder "music" and uri "a.mp3" give "music/a.mp3", and a null
                            // or empty folder leaves the uri unchanged.
                            String fileName = audioFolder == null || "".equals(audioFolder) ? itemFile : audioFolder + "/" + itemFile;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened the lookup counts as ended and a
                            // fallback runnable is posted to the main thread.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Audio609960$TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(result, item);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
            	// There is no item to look up, for example after a restore with nothing pending.
            	// The progress dialog is removed, with a toast, once this preparation has returned.
            	if (handler != null) handler.post(new Audio609960$TrackInfoErrorRunnable(this));
            }
		}
	}

    //--------------------Lifecycle stuff--------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing is pinned to the toolbar with its own icon, or removed from the menu.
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
        // The refresh item is removed for playlists that cannot be expanded; otherwise it is kept
        // and a spinner deferred by showRefreshSpinner starts now.
        if (!needRefreshAction) {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        } else {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressRunning) showRefreshSpinner();
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Repeat choices need a playlist; stop, go-to-current, share and refresh always count as
    	// handled here.
    	boolean used = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                used = true;
            }
        	break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                used = true;
            }
        	break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                used = true;
            }
        	break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
        	if (audioService != null) {
        		Intent service = new Intent(audioService.getStopAction(), null, Audio609960.this, audioService.getClass());
        		startService(service);
        	}
        	used = true;
        	break;
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	used = true;
        	break;
		case R.id.share:
			String text = "";
			// Share text comes from what the service is playing when it has media, with the
			// shareable uri appended; otherwise from this list's current item; otherwise it falls
			// back to the app name.
			if (audioService != null && audioService.hasMedia()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, titleText);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			used = true;
        	break;
		case R.id.refresh:
			// The scroll position is saved first because refreshList restores it when the expanded
			// playlist arrives.
			this.saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio609960");
			used = true;
        	break;
        }
        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries in their submenus to match the current modes each
        // time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem item2 = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so that, after recreation, onPrepareDialog restarts the lookup
        // for it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: a status of EXPANDED triggers a new expansion,
        // SAVED a load of the saved file accepted if it is at most 86,400,000 ms (one day) old;
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio609960_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.action.LOAD", null, Audio609960.this, Audio609960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609960_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

	@Override
	protected void onToolbarSwatchReady(int fillColor, int headingColor) {
		// A fill colour of -1 means none was found, so the control bar keeps its background.
		if (fillColor != -1) {
			toolbarColor = fillColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(headingColor);
	}

	private void applyThemeColors(int themeColor) {
		// With -1 the active colour is taken from the toolbar theme's foreground when that theme
		// exists; the inactive colour is a muted version of the active one, or equal to it without
		// a toolbar theme.
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = themeColor;
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// recolour them for the actual modes.
		if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	@Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start; the bind and the receivers are undone in onStop, and
        // onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
    		Intent service = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio609960.this, AudioService.class);
            service.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
    		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when not already registered, so repeated starts do not
        // add duplicates.
        if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev805483.app912635.Audio609960.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from whatever service reference is currently held, before the new
        // binding completes.
        updatePlayerUi();
    }

    @Override
	public void onStop() {
		super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Audio609960_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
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
        // Cached views are dropped so later updates look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
	}

	@Override
	public void onPause() {
		super.onPause();
        // Saves the scroll position, player state and current track so refreshList can restore
        // them.
        saveListPosition();
        retainingInstance = false;
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
        // A running lookup is cancelled so it does not report back to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
		pendingTrackItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio609960_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastErrorHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) setTrackTitle(statusText);
        	
        	progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start playback again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (Audio609960_PlaylistManager.hasPendingWork(this)) {
        	// On a fresh start with pending manager work, the expandable flags are worked out from
        	// the resource arrays; after recreation they come from the saved state.
        	if (savedInstanceState == null) {
        		boolean expandable = Playlist.isExpandable(this,
        				R.array.Audio609960_track_types,
        				R.array.Audio609960_track_files);
        		playlistExpandable = expandable;
        		needRefreshAction = expandable;
        	}
            if (Audio609960_PlaylistManager.isExpanding(this)) {
            	showRefreshSpinner();
            }
        } else {
        	playlistExpandable = Playlist.isExpandable(this,
        			R.array.Audio609960_track_types,
        			R.array.Audio609960_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
                // A max age of 0 is used while track-info state is being restored, otherwise
                // 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAgeMilliseconds = showingTrackInfo || pendingTrackItem != null ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliseconds);
        	} else {
        		Playlist.Builder builder = new Playlist.Builder(this);
        		builder.name = "Audio609960/playlist_11";
        		builder = builder.fromResources(
        				this,
        				R.array.Audio609960_track_files,
        				R.array.Audio609960_track_titles,
        				R.array.Audio609960_track_descriptions,
        				R.array.Audio609960_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
        		builder.ownerClassName = this.getClass().getName();
        		playlist = builder.build();
                refreshList();
        	}
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback; the activity field has to be set before execute because every step reads through
	 * it. Returns whether any record changed, so onPostExecute redraws the rows only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio609960 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheOnline = NetworkState.canUseCache();
                boolean preloadOnline = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // The current item is taken from the service only when it plays this list;
                    // otherwise an empty item is used, so no row matches as the playing track.
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = playingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String userKey = item.uri;
                            boolean playingTheTrack = item.isSameTrack(currentTrackItem);
                            // A record marked cached loses that mark when the cache cannot be used
                            // or its file is missing; a DOWNLOADED record that is not marked
                            // cached becomes cached when its file exists and returns to NONE
                            // otherwise.
                            if (activity.cacheService.hasItem(userKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(userKey);
                                if (cacheItem.cached) {
                                    boolean requestOnline = cacheOnline && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!requestOnline) {
                                        activity.cacheService.setCached(userKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean requestOnline = cacheOnline && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (requestOnline) {
                                        activity.cacheService.setCached(userKey, true);
                                    } else {
                                        activity.cacheService.setState(userKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading once the network allows it, but
                                // only cacheable tracks that are not live streams.
                                if (preloadOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !playingTheTrack) {
                                        activity.cacheService.setState(userKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED; any other state leaves it untouched.
                            if (playingThisList && playingTheTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setState(userKey, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk reconciliation runs, since playback
                    // states cannot be known.
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String userKey = item.uri;
                            if (activity.cacheService.hasItem(userKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(userKey);
                                if (cacheItem.cached) {
                                    boolean requestOnline = cacheOnline && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!requestOnline) {
                                        activity.cacheService.setCached(userKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean requestOnline = cacheOnline && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (requestOnline) {
                                        activity.cacheService.setCached(userKey, true);
                                    } else {
                                        activity.cacheService.setState(userKey, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled run changes nothing on screen even if it found changes.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // The steps the track-info classes (Audio609960$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void refreshTrackInfoViews() {
        // Removing the dialog discards the cached instance, so the next showDialog runs
        // onCreateDialog again and inflates a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void clearTrackInfoViews() {
        trackInfoScrollY = 0;
    }
}
