/*
 * Audio player screen that lists a playlist of tracks, drives a bound AudioService through
 * start-service intents, and mirrors the service's state in a seek bar, time labels, play/pause
 * buttons and shuffle/repeat icons. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio609994_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver and reach the service through applyPlaylistToService.
 * AudioServiceReceiver only reacts while this activity's playlist is the service's queue, as
 * checked by isPlayingQueue. onStart binds the service and registers three receivers, and onStop
 * undoes both, so broadcast-driven UI updates happen only between those calls. Track context menus
 * set a track as ringtone, notification or alarm sound after write-settings and storage permission
 * steps, share it, show its metadata in dialogs, or download it through AudioCacheService.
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
 * An activity that plays audio
 */
public class Audio609994 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the finished track info
     * dialog and 3 is the indeterminate progress dialog shown while the metadata lookup runs.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // track info dialog properties
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; it is saved in onSaveInstanceState and
     * reapplied by a post in onPrepareDialog, so a dialog rebuilt after rotation reopens at the
     * same spot.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. onPrepareDialog hides a section whenever its string is
     * null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private static boolean sInitialized = true;

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Derives primaryColor and accentColor and tints the player controls with them. A
     * toolbarTitleColor of -1 means no colour was supplied, so the text colour of the theme's
     * toolbar_theme is used instead; if that attribute resolves to 0, primaryColor keeps its
     * previous value. accentColor starts equal to primaryColor and is replaced by the toolbar
     * theme's accent when that theme exists. Play, pause, prev, next, the title and both time
     * labels take primaryColor, while the shuffle and repeat indicators take accentColor. Each
     * lookup is null-checked because the controls come from a ViewStub that may not inflate.
     */
    private void OnToolbarColors(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                toolbarTitleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResourceId));
                primaryColor = toolbarTitleColor;
            }
        } else {
            primaryColor = toolbarTitleColor;
        }
        accentColor = primaryColor;
        int toolbar_theme_resource_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_resource_id != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbar_theme_resource_id), primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // analytics
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio609994_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Lowercases the activity type string and appends "_event", giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    // broadcast adaptor
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }


    // broadcast adaptor
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Routes AudioService broadcasts to UI updates by action. Every broadcast is dropped
         * unless isPlayingQueue is true, so a service playing a different playlist cannot move
         * this seek bar or change this title. Each handled action returns, so at most one branch
         * runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isQueue = isPlayingQueue();

            if (!isQueue) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf maps the STATE extra onto the enum by name. A missing extra or an
                // unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Stopped:
                        // Stopped: the seek bar is looked up again because onStop nulls the field.
                        // Progress and time go back to zero, play replaces pause, and any pause
                        // blink stops. The title is cleared only when it does not already read
                        // no_track, so that message survives a stop.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: refreshPlayerState resyncs the seek bar maximum, position and
                    // title, and restarts the one-second progressUpdater.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused: only the buttons change, and the blinker starts flashing the current
                    // time label to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Preparing: the service's now-playing text and the pause button appear at
                    // once, and the position is zeroed while the new track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // recyclerView is used without a null check here; onCreate assigns it before
                // onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();      // update state of track items

                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The same value drives the seek bar progress and, through TimeFormatter, the
                    // current time text, so the two stay in step.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. When the service is stopped and
                // the title is not already no_track, the text is blanked instead, which matches
                // the Stopped case that also clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; an ERROR broadcast without a message
                // leaves the title alone.
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * SetRingtoneReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both actions this receiver is registered for return without touching the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;

            }

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
                return;
            }

        }
    }


    /**
     * PlaylistManagerReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles results from Audio609994_PlaylistManager, which hands the playlist over through
         * its static getPlaylist instead of inside the intent. LOADED and EXPANDED both swap in
         * the new playlist and push it to the service. NOT_LOADED triggers expandPlaylist, so a
         * missing saved playlist is rebuilt from resources. An ERROR with status ERROR_EXPANDING
         * only stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was
                // playing the old list or had no list; after the swap the comparison would be made
                // against the new object.
                boolean isQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // the loaded playlist does not carry the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // With no playlist from the manager nothing changes, and the modes read above go
                // unused.
                Playlist loaded = Audio609994_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the modes go onto the new playlist before
                    // applyPlaylistToService hands it to the service, and refreshList runs after
                    // the assignment so the adapter shows the new tracks.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once, whereas the EXPANDED branch relies
                    // on the SAVE_AFTER_EXPANDING flag that expandPlaylist sends.
                    savePlaylist();
                    if (isQueue && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Restarts the pause blink when this queue is paused, because
                    // refreshPlayerState never starts the blinker itself.
                    refreshPlayerState();
                    if (audioService != null && isPlayingQueue()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same pre-swap check as in the LOADED branch.
                boolean isQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // the expanded playlist does not carry the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio609994_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isQueue && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so this broadcast always stops the spinner
                // that expandPlaylist started.
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    // hands a newly loaded playlist to the audio service, keeping the track that is currently playing
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service already
        // holds a playlist that does not match this activity's, the new list is applied only if it
        // is the same playlist as the service's; otherwise the method returns and the service
        // keeps its own queue.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Index remap: the service's current index is kept while its item is still the
                    // one playing. Otherwise the playing item is looked up in the new list with
                    // indexOf, then by uri. Example: service index 3 now holds a different item
                    // while the playing track sits at 5 in newPlaylist, so playlistIndex becomes
                    // 5. A result of -1 fails isValidIndex, and the new list keeps its own index.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            playlistIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(playlistIndex))
                        newPlaylist.setCurrentIndex(playlistIndex);
                }
                // Copies the service's play state, so the rows and saveListPosition see the same
                // state as the player.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached in every case except the early return above, including when the service had
            // no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // audio playlist properties
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;

    // private fields

    private Playlist playlist;

    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared with
     * no_track to decide when the title may be cleared or replaced.
     */
    private String statusText;
    /**
     * Resource id given to AppUtils.getStringOrAppName for the fallback share text; it stays -1 in
     * this file.
     */
    int sharePlaceholderRes = -1;

    /**
     * Permission flow state: the menu type (1 ringtone, 2 notification, 3 alarm) and the track
     * index waiting for a permission answer. -1 in both means nothing is pending. Every final
     * outcome resets them, so a later result cannot act on a stale track.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint colours, replaced by OnToolbarColors, which is called at the end of onCreate and from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913, accentColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while the connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // base class menu properties
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service are present. onCreate sets it false, and it is cleared once used.
     */
    private boolean playOnLoad;
    /**
     * Track index from the AutoPlayTrack extra on first creation; -1 means none. Whichever of
     * refreshList or onServiceConnected first sees both the playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * True while a spinner has been asked for but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner then. The flag is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; it is only true for expandable
     * playlists.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Switches for the context menu entries and the share action. All are true here, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private AdLoader pendingAd;

    // broadcasts
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver stateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar, so they are found
     * again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Phase of the blinker: true means the next tick shows the current time label.
     */
    private boolean titleBlinkOn = false;
    /**
     * True while the info dialog is up. Its OK and cancel handlers clear it, and it is saved so
     * the dialog comes back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata lookup is in progress. A non-null value makes the progress dialog
     * restart the lookup after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last live-stream URL whose lookup reported status -3 or -1. The stream task's listener
     * writes it, and a stream with this URL skips the network lookup.
     */
    volatile String lastBadUrl;
    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Before Android 6.0 (M), write-settings access comes with the install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Reports telephony unless the device says PHONE_TYPE_NONE, and a null TelephonyManager also
     * counts as having it. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a sound requires external storage in the MEDIA_MOUNTED state; read-only or removed
     * media fail this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for that name. CacheSyncTask uses it to decide whether a cached track is
     * still usable.
     */
    private boolean hasCacheFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets up the controls and the list, restores saved state, then chooses how the playlist
     * arrives. A non-expandable playlist is built here and shown at once; an expandable one is
     * requested from Audio609994_PlaylistManager and comes back through PlaylistManagerReceiver.
     * Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609994_activity_title);

        // The controls live in a ViewStub. setInflatedId(NO_ID) lets the inflated root keep the id
        // from its layout, and the stub is hidden if inflation returns nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are cached for updatePlayPauseButtons. All control clicks go to this activity's
        // onClick.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // audio items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in audio_main, because several callers use it without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore the track info state so the dialogs survive an orientation change
        boolean gettingTrackInfo = false;
        // Restoring state comes before the playlist decision below, because showingTrackInfo and
        // pendingItem choose the load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog counts as pending track info, the same as a lookup in progress.
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once; a later refreshPlayerState may replace it.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // track to play once the playlist is available
        Intent intent = getIntent();
        // Only a fresh launch reads the intent. After recreation autoPlayTrack stays -1, so a
        // rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        playOnLoad = false;

        // hasPlaylist is false when the manager holds nothing for this activity yet.
        if (!Audio609994_PlaylistManager.hasPlaylist(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609994_track_types, R.array.Audio609994_track_files);

            if (playlistExpandable) {
                // refresh in the background if older than 24 hours, or right away when track info is involved
                needRefresh = true;

                // The age limit is in milliseconds: 24*60*60*1000 = 86,400,000 for one day. With
                // track info shown or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // The playlist is built straight from the four resource arrays, with saved or
                // default modes and the class name as its unique id, then shown through
                // refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio609994/playlist_29";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio609994_track_files,
                        R.array.Audio609994_track_titles,
                        R.array.Audio609994_track_descriptions,
                        R.array.Audio609994_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.uniqueId = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else {
            // On first creation the expandable check runs again; after recreation the saved flags
            // are kept. A manager that is still working restarts the spinner.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio609994_track_types, R.array.Audio609994_track_files);
            if (Audio609994_PlaylistManager.isBusy(this))
                startRefreshAnimation();
        }

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes OnToolbarColors derive its colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        OnToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Maps a sound type code to its display name: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws IllegalArgumentException. The menu uses 3 for alarm and converts it to 4 before
     * it gets here.
     */
    private String getSoundTypeName(int type) {
        int displayName;
        switch (type) {
            case 1:
                displayName = R.string.ringtone;
                break;
            case 4:
                displayName = R.string.alarm_sound;
                break;
            case 2:
                displayName = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(displayName);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists refresh on return. EXPANDED status expands again and stops there;
     * SAVED reloads with a one-day limit (86,400,000 ms); other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio609994_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    /**
     * Stores the track info and refresh state that onCreate reads back. The scroll position is
     * read from the live dialog only while it is showing; otherwise the last stored
     * trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only when set, so its absence on restore means no lookup was
        // running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills the sections from the stored fields. For the progress dialog it starts the lookup for
     * pendingItem, so a lookup interrupted by rotation restarts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is a heading, a divider line and a text. All three are shown only
                // when the section's string is non-empty and are set to GONE otherwise, so no
                // empty headings appear. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        titleText.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                            // The scroll runs in a post so it happens after the new text is laid
                            // out; ScrollView clamps scrollTo to the content height, which is not
                            // yet known before layout.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The lookup path depends on the item: live streams query their URL, assets are
                // read through an AssetFileDescriptor, and everything else goes by uri through
                // RemoteInfoTask. Each path sets infoTask so that a cancel or onDestroy can stop
                // it.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // live streams only get a metadata lookup if their url has not failed before
                        if (isNewBadUrl(item.uri)) {
                            // For live streams, onStatus remembers the url as bad for codes -3
                            // and -1 (TrackInfoLoadListener.4.java); the info dialog still shows,
                            // built from the item alone.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStatus(String url, int status) {
                                    if (status == -3 || status == -1) {
                                        lastBadUrl = url;
                                    }
                                }

                                @Override
                                public void onInfoLoaded(final TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // For files and assets, a failed read shows the item's own title and
                        // description.
                        TrackInfoListener trackInfoListener = new TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            infoTask = assetTask;
                            try {
                                // Asset paths are taken relative to the playlist folder when there
                                // is one; for example, folder "x" and uri "a.mp3" open "x/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                // openFd throws IOException for a missing asset or for one stored
                                // compressed. The catch clears infoTask and pendingItem before
                                // posting, so a recreation does not restart the lookup.
                                final AssetFileDescriptor afd = this.getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new TrackInfoUpdateTask(this, item));
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With nothing to look up, the progress dialog is closed with a toast.
                    if (handler != null) {
                        // Posted so the removal runs after showDialog has finished with this
                        // dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio609994.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each managed dialog is built once here, and onPrepareDialog fills it on every show.
     * removeDialog discards a built dialog, so the next showDialog calls this method again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways out clear showingTrackInfo, so the dialog does not
                                // reopen after rotation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active lookup is cancelled; when infoTask is already null the
                        // dialog simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Ends the lookup and shows its result. infoTask and pendingItem are cleared at once, before
     * the post, so a save in between does not record a lookup. The dialog work is posted to
     * handler, so it runs on the thread that created the activity even when a task callback calls
     * in.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String trackInfoShoutcast;
                    // Compared by reference with TrackInfo2.empty(). With data, the current song
                    // goes on its own line after a blank line; for example, item "Radio" and song
                    // "Tune" give "Radio", an empty line, then "Tune". The stream section lists
                    // the online state, listeners, peak, maximum and bitrate. Without data the
                    // stream section is empty, and onPrepareDialog hides it.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so sections from an earlier track do not
                    // show; the description comes from the item.
                    Audio609994.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio609994.this.trackInfoArtist = "";
                    Audio609994.this.trackInfoAlbum = "";
                    Audio609994.this.trackInfoYear = "";
                    Audio609994.this.trackInfoDescription = item.description;
                    // Reset to 0 so a new dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }

            });
        }
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in that order
     * inside parentheses, comma-separated, skipping empty parts. Example: title "Song", album
     * "Live", no artist and year "1999" give "Song (Live, 1999)". A shareable item then gets a
     * space and its uri, and with no title the uri alone is used. The result always goes through
     * the listening_to format, even for a null item, which inserts empty text.
     */
    private String buildNowPlayingText(AudioItem item) {

        String trackItem = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(item.title);
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(trackAlbum);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(trackArtist);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(trackYear);
                            }
                        }
                        else if (hasYear) {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    }
                    else if (hasArtist) {
                        sb.append(trackArtist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    }
                    else if (hasYear) {
                        sb.append(trackYear);
                    }
                    sb.append(')');
                }
                if (item.isShareable()) {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(item.uri);
                }
                trackItem = sb.toString();
            }
            else {
                if (item.uri != null && item.uri.length() > 0)
                    trackItem = item.uri;
            }
        }

        return getString(R.string.listening_to, trackItem);
    }

    /**
     * The refresh item is kept only when needRefresh is set. Its reference is stored so
     * startRefreshAnimation and stopRefreshAnimation can expand or collapse its action view. A
     * spinner requested before the menu existed (refreshAnimating) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry for the current mode each time the menu opens. Shuffle shows off
     * for SEQUENTIAL and on for anything else; repeat shows all, single, or off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu ssub = shuffleMenuItem.getSubMenu();
            if (ssub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = ssub.findItem(shuffleItemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu psub = repeatMenuItem.getSubMenu();
            if (psub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem mi = psub.findItem(menuItemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackSelected(final int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609994");
    }

    /**
     * Group ids encode the action and item ids carry the row position, so onContextItemSelected
     * can read both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info is offered
     * only for a non-null item, and ringtone only when the device has telephony. An invalid
     * position adds nothing.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneMenu && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second step of setting a sound. type is the menu code 1, 2 or 3 and also serves as the
     * permission request code. When the permission is already held, the sound is set at once, with
     * 3 (alarm) mapped to sound type 4. Otherwise it asks for the permission, first showing a
     * rationale when Android recommends one, and onRequestPermissionsResult finishes the job with
     * the pending fields stored here.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType as the request code, so
                                // the result maps back to the menu type.
                                ActivityCompat.requestPermissions(Audio609994.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        else {
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Clears the pending request after a direct set; on the permission path,
            // onRequestPermissionsResult clears it instead.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step when the app cannot write system settings. It explains why, then opens the system
     * write-settings screen for this package with request code 50. onActivityResult resumes with
     * requestStoragePermission, using the stored type and track. Declining clears both fields.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One click listener serves both OK and Cancel, so it must tell them apart by its which
     * argument (BUTTON_POSITIVE).
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used:
     * canWriteSettings is asked again, and the flow moves on to the storage permission only when
     * access is now granted and a request is still pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to sound types 1, 2 and
     * 4; the track comes from pendingPermissionTrack. The pending fields are cleared afterwards
     * for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, 1);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, 2);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * True for any non-null URL other than lastBadUrl; only the most recent failure is remembered.
     */
    private boolean isNewBadUrl(String candidateItem) {
        return candidateItem != null && !candidateItem.equals(lastBadUrl);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and, for ringtones (type 1), that the
     * device has telephony. Each failure shows a toast naming its cause. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata lookup and drops the pending item and the service reference. The
     * blinker is stopped because its runnable writes to the time label.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * The list position and the playlist's state are written on every pause, not only on exit.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences
     * (getPreferences), defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }
    }

    /**
     * Saves the first fully visible row. -1, when no row is fully visible (for example an empty
     * list), is stored as 0. The playlist's player state name and current index are stored
     * alongside. These values go to getPreferences, a different file from the getPrefs file used
     * for the modes.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Shows exactly one of play and pause. A playing report is ignored unless the service's queue
     * is this activity's playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying)
            if (!isPlayingQueue())
                isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The blinker toggles visibility, so stopping it could leave the label hidden; the label is
     * therefore made visible again. Nothing happens if the time view was never looked up.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as this activity's,
     * per isSamePlaylist.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Brings the whole player area in line with the service. Only when the service's queue is this
     * playlist is the seek bar enabled and filled: the maximum comes from getDuration, the
     * position and labels from getCurrentPosition (-1 shows 0:00), and while playing the
     * one-second progressUpdater is scheduled. Otherwise everything resets to 0:00, the title
     * shows no_track, and the rows are redrawn.
     */
    private void refreshPlayerState() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                }
                else {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing or no_track is
                    // shown, so a message set earlier, such as an error, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String ct = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(ct);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop that progressUpdater keeps running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // Only changes made by the user seek, and only while this playlist is the queue;
                // programmatic setProgress calls pass fromUser false and are ignored. For a user
                // change the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue())
                                audioService.seekTo(progress);
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();      // update state of track items
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    // blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the current time label between visible and invisible. The blinker starts
        // on pause and is stopped by resetTitleBlink and onDestroy.
        @Override
        public void run() {
            TextView ctv = currentTimeView;
            if (ctv != null) {
                ctv.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Starts the given row: sets the playlist's current index, hands the playlist to the service,
     * and sends a play intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item
     * at that index or no service is bound. If the connection is gone, it binds again with the
     * play intent and onServiceConnected refreshes the UI; otherwise refreshPlayerState runs now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so setTrackTitle looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerState();
        }
    }

    /**
     * Created with the activity, on the looper of its thread. showTrackInfo and onPrepareDialog
     * post dialog work through it.
     */
    private final Handler handler = new Handler();

    // setup progress updater
    private Runnable progressUpdater = new Runnable() {

        // Moves the seek bar and the current time once per second while playing. The loop ends on
        // its own when playback stops, or when onStop nulls seekBar.
        @Override
        public void run() {

            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                String ct = TimeFormatter.format(currentPosition);
                setCurrentTimeText(ct);
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    /**
     * Binds to AudioService once and registers the three local receivers; onStop undoes both.
     * refreshPlayerState runs now, and onServiceConnected runs it again once the service arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // Bound with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is non-null exactly while that receiver is registered, so the checks
        // here and in onStop keep registration and unregistration paired.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
                broadcastManager.registerReceiver(stateReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist the manager has not saved yet, cancels the cache sync, unbinds,
     * unregisters the receivers and drops the view references. Unbinding also clears
     * bindRequested, so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio609994_PlaylistManager.isSaved(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static setPlaylist before the SAVE intent
     * starts it, so the set must come first; only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.action.SAVE", null, this, Audio609994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609994_playlist.json");
        Audio609994_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onTrackContextMenu, and -1 goes to the base
        // class. The group id selects the action.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Sound items run the write-settings step first when needed, then the storage
            // permission, then setTrackAsSound. The show flags are checked again here.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestSettingsPermission(1, id);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        requestStoragePermission(2, id);
                    else
                        requestSettingsPermission(2, id);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestSettingsPermission(3, id);
                }
                break;
            case 4:
                // Shares the chosen track's text with ACTION_SEND; a missing playlist or item
                // shows a toast instead.
                if (showShareMenu) {
                    Intent shareIntent = null;
                    int msgId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String trackName = buildNowPlayingText(audioItem);
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, AppUtils.getStringOrAppName(this, sharePlaceholderRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                            msgId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        msgId = R.string.error_no_playlist;
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    else
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // lookup.
            case 6:        //  showTrackInfo
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:        //  download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Only downloadable, non-live items qualify. A PLAY intent for this row is
                        // wrapped in a PendingIntent that is handed to the cache service together
                        // with the download, plus a second PendingIntent that reloads the
                        // playlist. Fresh request codes from IdGenerator keep the PendingIntents
                        // distinct, since Android treats intents that differ only in extras as the
                        // same.
                        int receiverGuid = IdGenerator.nextId();
                        boolean forNotification = false;
                        Playlist targetPlaylist = this.playlist;
                        String notificationTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609994_PlaylistManager.getPrefix());
                        if (notificationTitle != null && !notificationTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", notificationTitle);
                        Intent refreshIntent = Audio609994_PlaylistManager.getLoadIntent(this, "Audio609994_playlist.json");
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), refreshIntent, 0));
                        PendingIntent receiverIntent = PendingIntent.getService(Audio609994.this, receiverGuid, intent,  0);
                        if (receiverIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY and the PendingIntent.
                            if (cacheService != null)
                                cacheService.downloadWithOptions(audioItem.uri, forNotification, true, receiverIntent);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", receiverIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio609994");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:        // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        boolean forNotification = false;
                        Intent cacheIntent;
                        // Plain download without autoplay, made directly or by intent as above.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, forNotification);
                        else {
                            cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:        // cancel download
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both groups play the row, like a tap on it.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609994");
                break;
            case 16:        // pause
                // Pause and stop act only when the row is the current track of the service's
                // queue, so the menu on any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:        // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:        // rewind to the start
                // For the current track of this queue, the player seeks to 0 and the stored
                // position is cleared. For any other row, only the cache service's stored position
                // is set to 0, which needs a bound cache service.
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();       // update the play state of this item
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();       // update the play state of this item
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();       // update the play state of this item
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                break;
            case 19:        // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        Intent cacheIntent;
                        if (cacheService != null)
                            cacheService.deleteFile(audioItem.uri);
                        else {
                            cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Cases that set handled consume the item; all other items go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // With a prepared service, uses its now-playing text (unless empty or no_track)
                // plus the uri of a shareable current item. Otherwise the text is built from the
                // playlist's current track, and if that leaves nothing the fallback listening_to
                // text is used.
                String trackName = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, title);
                    AudioItem aitem = audioService.getCurrentItem();
                    if (aitem != null && aitem.isShareable()) {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += aitem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackName = buildNowPlayingText(playlist.getCurrentItem());
                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to, AppUtils.getStringOrAppName(this, sharePlaceholderRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved first because expandPlaylist leads to a new playlist,
            // and refreshList restores the saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609994");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a playlist; without one the item goes to the base class.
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles every control button. Play hands this playlist to the service and plays its current
     * index, or index 0 when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        switch (viewId) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.retryCount = 0;
                    Playlist queue = this.playlist;
                    int autoPlayIndex = queue != null ? queue.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", autoPlayIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609994");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Within this queue, prev and next are left to the service. Otherwise only the
            // playlist's cursor moves and the rows are redrawn, so the next play starts from the
            // new position.
            case R.id.prev:
                if (isPlayingQueue()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();      // update state of track items
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingQueue()) {
                    Intent nextIntent;
                    nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();      // update state of track items
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
                // mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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

    /**
     * Applies the mode to the activity playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE in getPrefs, updates the icon and optionally shows a toast. Turning shuffle on
     * reshuffles. The service list is reshuffled only when hasSameTracks says it differs from the
     * activity list, which was already shuffled above, or when there is no activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }


    /**
     * On keeps the current drawable and tints it with primaryColor. Off and any other value
     * restore the shuffle drawable in accentColor, the same pairing that OnToolbarColors sets.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffle) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, shows it on the icon, persists it under
     * REPEAT_MODE and optionally shows a toast. getRepeatMode reads this saved value first, so it
     * wins over playlist values on later loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }


    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in
     * primaryColor. OFF and the default use the repeat drawable in accentColor, so the colour
     * marks whether repeat is active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Reuses one Toast, so quick repeated presses replace the text on screen instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, services and hasCacheFile the task reads; every access goes
         * through this field.
         */
        Audio609994 activity;

        /**
         * Walks every playlist item the cache service knows. A retained item stays retained only
         * while the network is up and its file exists, and a DOWNLOADED item becomes retained
         * under the same test or is reset to NONE. With a player service, QUEUED items start again
         * when downloads are allowed, PLAYING or STREAMING items that are not the player's current
         * track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the
         * service. The result tells onPostExecute whether to redraw; isCancelled is checked before
         * each item.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean dropQueued = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the queue, rows are compared with AudioItem.empty() instead of the
                    // player's current item.
                    AudioItem playerItem = isQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.getCount();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isPlay = item.isSameAs(playerItem);
                            if (activity.cacheService.isInCache(itemKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                                if (cacheItem.retained) {
                                    if (!(networkAvailable && activity.hasCacheFile(cacheItem.fileName))) {
                                        activity.cacheService.setRetained(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.hasCacheFile(cacheItem.fileName))
                                        activity.cacheService.setRetained(itemKey, true);
                                    else
                                        activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (dropQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isQueue || !isPlay)) {
                                    activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current track that is neither playing nor paused keeps its status,
                            // because continue skips the update.
                            if (isQueue && isPlay) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying())
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else if (activity.audioService.isPaused())
                                    status = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.cacheService.setStatus(itemKey, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the retained and DOWNLOADED checks run, and
                    // continue skips rows that need no change, so changed turns true only after a
                    // real update.
                    int len = activity.playlist.getCount();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.cacheService.isInCache(itemKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                                if (cacheItem.retained) {
                                    if (networkAvailable && activity.hasCacheFile(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setRetained(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (networkAvailable && activity.hasCacheFile(cacheItem.fileName))
                                        activity.cacheService.setRetained(itemKey, true);
                                    else
                                        activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        /**
         * The result is the Boolean from doInBackground. Rows are redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object objectChanged) {
            Boolean changed = (Boolean) objectChanged;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();      // update state of track items
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Connection to AudioService. On connect, the activity and the service settle on one playlist.
     * If the service has a non-empty queue that is the same playlist, the activity adopts the
     * service's object and gives it to the adapter. If the service has no queue or an empty one,
     * it takes the activity's. A different non-empty queue is left alone. A pending autoPlayTrack,
     * or track 0 for playOnLoad, then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // refreshPlayerState runs before the playlist is settled, and then the pause blink
            // resumes if this queue is paused.
            refreshPlayerState();
            if (audioService != null && isPlayingQueue()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue != null && queue.getCount() != 0) {
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(queue);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selectFile("audio_cache.dat") runs before loadAndMerge("Audio609994_cache.dat").
     * Disconnect clears cacheBound and pendingAd.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio609994_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingAd = null;
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * recorded in refreshAnimating for onCreateOptionsMenu, and the flag is cleared once the
     * animation starts.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Always clears the pending request, so a spinner asked for before the menu existed will not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist. The value goes out as MAX_AGE_MILLISECS,
     * so callers pass milliseconds: 86,400,000 for a day, or 0 from onCreate while track info is
     * involved. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeHours) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.action.LOAD", null, this, Audio609994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609994_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeHours);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, the current modes and the class
     * name as unique id. It then sends the four resource array ids to build tracks from and asks
     * for a save afterwards. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609994_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio609994/playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.uniqueId = getClass().getName();
        Audio609994_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609994_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609994_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609994_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609994_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609994_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Named preferences file for the shuffle and repeat modes. Any code in the app that opens the
     * same name shares it, unlike getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll row. With both a playlist and a service present, a pending autoPlayTrack or
     * playOnLoad request is consumed: playback starts only if the service is stopped, or is paused
     * while holding a different playlist. Either way the request is cleared.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // set adapter (or update it in place if already created)
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609994));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused and not this
                // queue. A paused queue of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused()) && !isQueue) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnLoad = false;
            }
            else if (playOnLoad) {
                boolean isQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !isQueue) {
                    playTrack(0);
                }
                playOnLoad = false;
            }
        }
    }

    /**
     * The saved preference wins. loadSavedShuffleMode returns null only when there is no
     * preferences object, and only then are the playlist, the service and SEQUENTIAL tried in
     * turn. Before anything is saved, the preference default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Same order as getShuffleMode: the saved preference, then the playlist, the service, and
     * finally OFF, which is also the preference default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return null;
    }

    /**
     * A toolbarColor of -1 means no toolbar colour, so the control bar background is left as it
     * is. The title colour is passed on to OnToolbarColors, where -1 likewise makes it fall back
     * to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        OnToolbarColors(toolbarTitleColor);
    }

    private int toolbarColor;

    // The steps the track-info callback files (TrackInfoReceiver...) take around filling the
    // fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
