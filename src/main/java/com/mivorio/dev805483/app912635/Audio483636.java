/*
 * Runs a playlist screen: tracks fill a RecyclerView, and a transport bar drives a bound
 * AudioService by sending it action intents through startService. The list is either built at once
 * from resource arrays or requested from Audio483636_PlaylistManager, which loads, expands and
 * saves a JSON file and answers with local broadcasts that PlaylistManagerReceiver turns into the
 * new playlist. AudioServiceReceiver updates the bar only while the service's playlist matches
 * this one. Long-press menus set ringtones through a permission chain, share, cache through
 * AudioCacheService and open a track-info dialog filled by background tasks. onStart binds and
 * registers receivers; onStop saves, unbinds and unregisters them.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every transport button. refreshAdapter passes it three times to
 * the AudioListAdapter constructor, so it is also the adapter's item-click and context-menu
 * callback. The paths share state through fields: the local playlist, the bound audioService and
 * cacheService, and the pending permission and track-info data that must outlive dialogs, system
 * screens and recreation.
 */
public class Audio483636 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        AdEvents.AdLoadListener, AdEvents.AdStateListener {

    // Context menu groups
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Each context-menu entry carries one of these group IDs and uses the adapter position as its
     * item ID, so onContextItemSelected switches on the group and reads the position back from
     * getItemId(). For example, a share entry added for row 5 arrives as group 4, item 5.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_GROUP_ID = 6;
    /**
     * onCreateTrackMenu adds only the track, ringtone, notification, alarm and share groups. The
     * download, cache, playback and delete groups from here on are handled in
     * onContextItemSelected for menu items that carry them.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_ALT_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_POSITION_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    // Dialogs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed-dialog IDs for showDialog, onCreateDialog and onPrepareDialog. The retrieval ID is
     * the progress dialog, and preparing it is what starts the background lookup. The info dialog
     * is shown once that lookup reports back.
     */
    private static final int TRACK_INFO_RETRIEVAL_ID = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from ID_RINGTONE, ID_NOTIFICATION and ID_ALARM, which serve as runtime-permission request
     * codes, so the two result paths do not mix.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, and so shared by every instance of this activity. isParentReachable asks it whether
     * the parent screen can be reached, passing the key material.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483636_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // Opaque white 0xFFFFFFFF is the sentinel for no usable swatch, so only other colors are
        // stored and painted behind the music controls. applyThemeColors still runs in every case,
        // and it treats the same sentinel in toolbarColor as a request to take colors from the
        // toolbar theme.
        if (swatchColor != 0xFFFFFFFF) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }


    /**
     * Set in onCreate, before onStart needs it. The three receivers are registered with it in
     * onStart and removed in onStop, so broadcasts reach this screen only between those calls.
     */
    private LocalBroadcastManager broadcastManager;

    /////////////////////////////////////
    // Cache service
    private AudioCacheService cacheService;
    /**
     * cacheService is non-null only after cacheConnection connects. When it is null, every cache
     * action in onContextItemSelected except cancel falls back to starting AudioCacheService with
     * an intent.
     */
    private boolean cacheBound;

    /**
     * Passed to AppInfo.getAppTitle when a share text comes out empty; -1 is the only value this
     * class supplies.
     */
    int fallbackTitleRes = -1;

    /////////////////////////////////////
    // Ringtone/permission data

    // Pending permission request and the list position it applies to.
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is pending. They are written before any dialog, settings
     * screen or permission prompt is shown, because the answers arrive in callbacks that carry at
     * most a request code. They are reset to -1 once an answer is handled, declined or cancelled.
     */
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so quick shuffle or repeat toggles replace the
     * text on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioReceiver;

    /////////////////////////////////////
    // Track-info data

    TrackInfoTask trackInfoTask;

    // Item whose track info is being retrieved.
    AudioItem pendingTrackItem;

    // Help prevent sending an already-bad HTML doc for repeated info requests.
    volatile String lastBadHtml;

    /**
     * A receiver field is null whenever its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, which keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Both start at the same value and are recomputed by applyThemeColors. activeColor tints the
     * buttons, times and title; inactiveColor tints the shuffle and repeat indicators when their
     * mode is off.
     */
    private int activeColor = 0xDFFFFFFF;    // ~87% opaque white
    private int inactiveColor = 0xDFFFFFFF;    // ~87% opaque white

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still on its
     * way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that gate the context-menu entries and the share action. Nothing in this
     * class changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick; it holds the visibility the next tick will apply.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track-info results, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    // Playlist data
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is the track index from the launching intent, with -1 for none, and
     * autoPlayPending asks for track 0 to start. refreshAdapter and onServiceConnected consume
     * them, whichever first finds both the playlist and the service. statusText mirrors the title
     * text so it survives recreation and can be compared with the no-track string.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private String statusText;

    // Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    private boolean retainingInstance;

    /////////////////////////////////////
    // Main audio objects

    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is stored by saveListPosition and scrolled back to by
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * refreshNeeded keeps the refresh item in the options menu and is true only for expandable
     * playlists. progressWhenReady remembers a busy-indicator request made before the menu
     * existed.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Last swatch accepted by onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * Root of the inflated track-info layout, set in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;    // workaround for ScrollView not restoring
    /**
     * Text shown by the info dialog. It is kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader currentDownload;

    /////////////////////////////////////
    // Media control spec:

    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters. onStop nulls trackTitleText and seekBar
     * so they are found again. A null trackTitleText also makes updatePlayerUi replace the title
     * with the service's.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Every user checks it for null,
     * because it stays null until the first connection.
     */
    private AudioService audioService;

    /////////////////////////////////////
    // Animation

    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable () {
        // Each tick shows or hides the current time and then flips timeBlinkVisible, so a running
        // timer makes the text blink. The timer is started on Paused and stopped by stopTimeBlink.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility (
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Stopping alone could leave the text hidden mid-blink, so it is forced visible afterwards.
     * Nothing happens until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeText != null)) {
            timeBlinker.stop();
            currentTimeText.setVisibility (View.VISIBLE);
        }
    }

    /////////////////////////////////////
    // Play/Pause control

    private void updatePlayPauseVisibility(boolean isVisible) {
        // Pause is shown only when the caller says playback is active and the service's playlist
        // is this one; otherwise play is shown. For example, if isVisible is true while the
        // service plays another screen's list, play stays visible because this screen does not
        // control that playback.
        boolean hideControls = isVisible && isPlayingPlaylist();
        // Each button is cached on first lookup, and quietly skipped if the layout lacks it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideControls) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideControls) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /////////////////////////////////////
    // List / information

    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /////////////////////////////////////////////////////////////////////////////////
    // Adapter interfaces
    //

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        // Starts the track through the bound service, then records a play event.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483636");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, final int adapterPosition) {
        // No entries are added when the playlist is missing or the position is out of range, so a
        // stale adapter position cannot produce entries that point at the wrong track.
        if ((playlist == null) || !playlist.isValidIndex(adapterPosition)) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(adapterPosition);

        // The track-info entry needs an item to look up, so a null item gets only the generic
        // header.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(TRACK_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. hasTelephony treats a missing TelephonyManager
        // as present.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(RINGTONE_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(ALARM_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(SHARE_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        // Only defers to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the whole local playlist to the service, then sends the play action with the
        // local current index (0 when there is no playlist) and player type 0. Nothing happens
        // before the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483636");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // While the service plays this playlist, previous goes to the service. Otherwise only
            // the local current index moves and the list redraws to show it; no playback starts.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    // recyclerView is set in onCreate and is used here without a check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // Same split as previous: either the service's next action, or a local advance marked
            // MANUAL followed by a redraw.
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the mode and
            // shows a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF : {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK : {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS : {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID is the adapter position set by onCreateTrackMenu. -1 marks an item from
        // elsewhere, which goes to the superclass unhandled.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_GROUP_ID : {
                // The item is stored before showDialog because onPrepareDialog for
                // TRACK_INFO_RETRIEVAL_ID reads pendingTrackItem to choose and start the lookup
                // task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Retrieve the tags asynchronously behind a progress dialog.
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_RETRIEVAL_ID);
                    }
                }
                break;
            }
            // Setting a sound takes two grants. If system settings can already be written, the
            // flow goes straight to the storage-permission step. Otherwise the write-settings
            // screen opens first, and onActivityResult resumes with requestRingtonePermission
            // using the saved type and position.
            case RINGTONE_GROUP_ID : {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ID_RINGTONE , position);
                    } else {
                        requestWriteSettingsPermission(ID_RINGTONE, position);
                    }
                }
                break;
            }
            // Same two-step flow as the ringtone entry, ending in TYPE_NOTIFICATION.
            case NOTIFICATION_GROUP_ID : {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ID_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(ID_NOTIFICATION, position);
                    }
                }
                break;
            }
            // Same flow, ending in TYPE_ALARM.
            case ALARM_GROUP_ID : {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ID_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(ID_ALARM, position);
                    }
                }
                break;
            }
            // Shares the item's now-playing text as text/plain through ACTION_SEND. A missing
            // playlist or item shows an error toast and starts no chooser.
            case SHARE_GROUP_ID : {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppTitle(this, fallbackTitleRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Only cacheable items that are not live streams can be downloaded; other items are
            // ignored without a message.
            case DOWNLOAD_AND_PLAY_GROUP_ID : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.streamInfo.isLive()) {
                                // Download the item and have the cache service start playback when done.
                                int AUTOPLAY_INTENT_EXTRA = IdGenerator.nextId();
                                Playlist cachePlaylist = playlist;
                                String cacheTitle = audioItem.title;

                                // This play intent waits inside a PendingIntent until the download
                                // completes. It carries the track index, player type 0, the
                                // playlist owner, the manager prefix and the title when there is
                                // one.
                                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                                                null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                                if (cachePlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                            cachePlaylist.ownerName);
                                }
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio483636_PlaylistManager.getPrefix());
                                if ((cacheTitle != null) && !cacheTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", cacheTitle);
                                }

                                // The nested PendingIntent comes from
                                // Audio483636_PlaylistManager.createLoadIntent for the playlist
                                // file and rides along as an extra of the play intent.
                                Intent subIntent = Audio483636_PlaylistManager.createLoadIntent(
                                        this, "Audio483636_playlist.json");
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(),
                                                subIntent, 0));

                                PendingIntent playCompleteIntent = PendingIntent.getService(
                                        this, AUTOPLAY_INTENT_EXTRA, playIntent, 0);
                                if (playCompleteIntent != null) {
                                    // A bound cache service takes the request directly. Otherwise
                                    // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                                    // starts the service.
                                    if (cacheService != null) {
                                        cacheService.downloadWithOptions(audioItem.uri,
                                                false, true, playCompleteIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                                playCompleteIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio483636");
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Download without playback: the same cacheable and non-live checks, with AUTOPLAY
            // false on the intent path.
            case DOWNLOAD_GROUP_ID : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.streamInfo.isLive()) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                                else {
                                    cacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Delete needs only an item; unlike the download entries, it has no cacheable or live
            // check.
            case DELETE_GROUP_ID : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service. There is no intent fallback here, so the entry
            // does nothing while unbound.
            case CANCEL_DOWNLOAD_GROUP_ID : {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case RESET_POSITION_GROUP_ID : {
                // If the service is playing this list and the item at this position is its current
                // one, playback seeks to 0, autoplay is turned off and the cached position is
                // reset. Otherwise only the cache service's stored position for that URI is reset.
                // The list redraws only when one of these ran.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isSameItemAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Both play groups start the track the same way.
            case PLAY_GROUP_ID :
            case PLAY_ALT_GROUP_ID : {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483636");
                break;
            }
            case PAUSE_GROUP_ID : {
                // Pause and stop act only on the track the service is playing from this list; for
                // any other row they do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isSameItemAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_GROUP_ID : {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isSameItemAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    // The steps the track-info helpers (Audio483636$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(final Audio483636 screen, final AudioItem item, final DownloadResult trackInfo) {
        // Static bridge that takes the activity explicitly. It casts the result to TrackInfo2, so
        // passing any other DownloadResult type throws ClassCastException.
        screen.showTrackInfo(item, (TrackInfo2) trackInfo);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(final Audio483636 screen) {
        // Both fields are cleared together. onSaveInstanceState stores the item whenever it is
        // non-null, and after recreation onCreate reads that item back as a pending lookup.
        screen.trackInfoTask = null;
        screen.pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(final Audio483636 screen) {
        // After removal, the next showDialog runs onCreateDialog again, which inflates a new
        // trackInfoView.
        screen.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio483636 screen) {
        // onPrepareDialog scrolls to this offset after the text is laid out.
        screen.trackInfoScrollY = 0;
    }

    // Called when a track info task finishes; shows the track info dialog.
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clears the lookup state at once, then posts the dialog work to handler so it runs on the
        // UI thread, whichever thread delivered the result. The posted step closes the progress
        // dialog, fills the fields and shows the info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_RETRIEVAL_ID);
                // A null result or the TrackInfo2.none() instance, compared by reference, means no
                // metadata. The title is then the item's own, and the server section is left
                // empty, which hides it.
                if ((trackInfo == null) || (trackInfo == TrackInfo2.none())) {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String separator = System.getProperty("line.separator");
                    // A non-empty description is appended below the title after a blank line made
                    // of two platform line separators.
                    if (trackInfo.getDescription().length() > 0) {
                        trackInfoTitle = audioItem.title + separator + separator + trackInfo.getDescription();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // The server section is five lines joined by the platform separator: online or
                    // offline from status (any nonzero value counts as online), current and total
                    // listeners, peak, maximum and bitrate. Each line is formatted by its own
                    // string resource.
                    trackInfoShoutcast = getString((trackInfo.status != 0)
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.totalListeners)
                            + separator + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)
                            + separator + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                }
                // Artist, album and year are always blanked here, so onPrepareDialog hides those
                // three rows. The description row shows the item's own description.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // The new dialog opens at the top. showingTrackInfo makes onSaveInstanceState
                // record the dialog, so a recreated activity can show it again.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
                isNewLastBadHtml(audioItem.uri);
            }
        });
    }

    // Return true if the given URL is not the last one known to be bad.
    private boolean isNewLastBadHtml(String url) {
        // Returns false for a null URL and for the URL stored in lastBadHtml, and true otherwise.
        // For a live stream, onPrepareDialog takes false as the signal to show the fallback dialog
        // instead of fetching. For example, if lastBadHtml equals the item's URI, the stream is
        // not requested.
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    // Permission request codes
    private static final int ID_RINGTONE = 1;
    /**
     * These values are both the pending request types and the runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound type was being set. They overlap the
     * context-menu group numbers, which belong to a different namespace.
     */
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM = 3;

    private void requestWriteSettingsPermission(final int requestType, final int itemPosition) {
        // The type and position are saved first because the answer comes back through
        // onActivityResult, which receives neither.
        pendingRequestCode = requestType;
        pendingRequestArg = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons. Only BUTTON_POSITIVE continues;
                        // anything else drops the pending request. Dismissing with back reaches
                        // the cancel listener, which drops it too.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this
                                // application id, so it has to equal the installed package name.
                                writeIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(writeIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default:
                                // user declined, cancelled, or dismissed
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }


    private void requestRingtonePermission(final int requestType, final int itemPosition) {

        // Saved first because onRequestPermissionsResult reads pendingRequestArg for the item
        // position.
        pendingRequestCode = requestType;
        pendingRequestArg = itemPosition;

        // Writing the sound file needs external-storage write access. Only when access is already
        // granted is the sound set at once.
        int permitState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permitState != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog comes first.
            // Only its OK button makes the actual request, using pendingRequestCode as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio483636.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                        // user declined, cancelled, or dismissed
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            }
            else {
                // When no rationale is needed, the request is made directly, with the request type
                // as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Already granted: dispatch by type. For example, ID_NOTIFICATION with position 3
            // calls setRingtoneFromItem(3, TYPE_NOTIFICATION). The pending request is then
            // cleared, because no callback will follow.
            switch (requestType) {
                case ID_RINGTONE : {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case ID_NOTIFICATION : {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ID_ALARM : {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Turning shuffle on reshuffles the local list immediately; turning it off only changes
        // the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        // The service may hold a separate Playlist object, so its mode is set separately. It is
        // shuffled only when its contents differ from the local list, so a shared list is not
        // shuffled twice.
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's list unless it has the same contents as ours.
                boolean operatingOnSamePlaylist = false;
                if (playlist != null) {
                    operatingOnSamePlaylist = curPlaylist.sameContents(playlist);
                }
                if (!operatingOnSamePlaylist) {
                    curPlaylist.shuffle();
                }
            }
        }

        // The mode is stored by enum name under PLAYLIST_MODE, which getStoredShuffleMode reads
        // back with valueOf. commit writes synchronously.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu-driven changes pass null and stay silent; button taps pass a message.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            // SHUFFLE tints with activeColor and keeps the current drawable. SEQUENTIAL sets the
            // shuffle drawable with inactiveColor. Any other mode sets the drawable, tints it
            // inactive and returns early.
            int color = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE : {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL : {
                    shuffleImageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default : {
                    shuffleImageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The service gets the mode through its setter and the local list through its field, so
        // both follow the change even when they are different objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored by enum name under REPEAT_MODE for getStoredRepeatMode, then announced when a
        // message is given.
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // Drawable and color depend on the mode. ONE_TRACK uses the repeat-one icon and
            // activeColor. ALL_TRACKS uses the repeat icon and activeColor. OFF uses the repeat
            // icon and inactiveColor. The filter set after the switch is the one that stays
            // applied.
            int color = inactiveColor;
            switch (repeatMode) {
                case ONE_TRACK : {
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS : {
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case OFF : {
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                default : {
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String toastMsg) {
        // Empty or null messages are ignored. The toast is made once with empty text and then
        // reused through setText, so a new message replaces the one on screen.
        if ((toastMsg == null) || (toastMsg.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMsg);
            toast.show();
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonCallback,
                                      DialogInterface.OnCancelListener cancelCallback ) {
        // OK and Cancel share one callback, which tells them apart by its which argument. Back or
        // a touch outside fires the cancel callback instead.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    // This is the result of the request to allow writing system settings.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The settings screen's result code is ignored, and canWriteSettings is asked again,
        // because the grant itself is what matters. With the grant and a saved type and position,
        // the flow moves on to the storage-permission step; without the grant, the pending request
        // is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // The superclass sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // grantResults can be empty when the request was interrupted, so its length is checked
        // before the first entry is read. The item position comes from pendingRequestArg, because
        // the callback carries only the request code.
        switch (requestCode) {
            case ID_RINGTONE : {
                if ((grantResults.length > 0) && (grantResults[0]  == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ID_NOTIFICATION : {
                if ((grantResults.length > 0) && (grantResults[0]  == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ID_ALARM : {
                if ((grantResults.length > 0) && (grantResults[0]  == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes that are not sound types go to the superclass.
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every code, handled or not, so a finished request is never resumed later.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    
    private void setRingtoneFromItem(int position, int ringtoneType) {

        // External storage is checked first. Without it, the toast names the sound type, for
        // example the ringtone label.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), 
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            // An out-of-range position yields no item, which leads to the error toast below.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                // Live streams cannot become sounds, and a ringtone needs telephony. Notification
                // and alarm sounds are allowed without telephony.
                if (audioItem.streamInfo.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // The item, the playlist's folder path and the RingtoneManager type go to
                    // SetRingtoneService. Its RINGTONE_SET or ERROR broadcast reaches
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);                    
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // counts as absent.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before API 23 (Build.VERSION_CODES.M) there is no runtime check for writing system
        // settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the literal value of Environment.MEDIA_MOUNTED, so a read-only mount fails
        // the test.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types have labels. Any other value throws
        // IllegalArgumentException, and the callers here pass only those constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE : {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                resId = R.string.alarm_sound;
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resId);
    }

    /////////////////////////////////////
    // Now Playing

    // Builds "title (artist, album, year) uri", or just the uri if there is no title.
    private String buildNowPlayingText(AudioItem item) {

        // Empty tags are skipped, so the parentheses hold only the tags that are present. Worked
        // example: title Song, artist A, an empty album, year 1999 and URI song.mp3 give Song (A,
        // 1999) song.mp3. A null item, or one with neither title nor URI, gives an empty message,
        // which is still wrapped in the listening_to string.
        String nowPlayingMsg = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                List<String> tokenList = new ArrayList<>();
                String tag = item.artist;
                if ((tag != null) && (tag.length() > 0)) {
                    tokenList.add(tag);
                }
                tag = item.album;
                if ((tag != null) && (tag.length() > 0)) {
                    tokenList.add(tag);
                }
                tag = item.year;
                if ((tag != null) && (tag.length() > 0)) {
                    tokenList.add(tag);
                }
                if (tokenList.size() > 0) {
                    title += " (";
                    boolean firstTag = true;
                    for (String tagToken : tokenList) {
                        title += (firstTag ? tagToken : (", " + tagToken));
                        firstTag = false;
                    }
                    title += ")";
                }

                if (item.hasUri()) {
                    nowPlayingMsg = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else {
                    nowPlayingMsg = title;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingMsg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingMsg);
    }

    private void showRefreshAction() {
        // The menu may not be ready yet; in that case remember to show progress once it is.
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is the busy indicator; hideRefreshAction
            // collapses it again.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears progressWhenReady, so a menu created later does not start the indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean isPlayingPlaylist() {
        // The central check for whether the service's current playlist matches this screen's.
        // Playback controls, the seek bar and AudioServiceReceiver act on the service only while
        // it returns true.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the service, keeping its current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new list is handed over directly. Otherwise, if the
        // service list differs from the local field and also does not match the new list, nothing
        // is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is playing. Otherwise the new list is searched for that item, then
                    // for its URI. For example, with the service index at -1 and the playing item
                    // at row 6 of the new list, row 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state and then becomes the service's
                // playlist, with startIndex reset to 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /////////////////////////////////////
    // State

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483636_activity_title);

        // Inflate the music controls into their placeholder.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout replaces the stub. Passing NO_ID as the inflated ID leaves the
            // inflated root with its own ID rather than the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View vcard = stub.inflate();
            if (vcard == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick; buttons missing
        // from the layout are skipped.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if a track info dialog was showing or being retrieved.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was showing or a lookup was
            // running, shown by a saved GettingTrackInfo item. It later decides the playlist's
            // maximum age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is written back to the view at once. If the view does not exist yet,
            // statusText still keeps the title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from its saved file with a
        // one-day maximum age (86 400 000 ms = 24 x 60 x 60 x 1000). The age is 0 instead when a
        // track-info dialog was open or pending. The list arrives later through
        // PlaylistManagerReceiver.
        boolean managerRunning = Audio483636_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerRunning) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483636_track_types, R.array.Audio483636_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long userContentMaxAge = (!showingTrackInfo && !trackInfoPending)
                        ? 86400000L : 0L;
                loadPlaylist(userContentMaxAge);
            }
            else {
                // Just build the playlist from resources if it's not expandable.
                Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                // The four resource arrays supply files, titles, descriptions and types. The modes
                // come from the stored preferences. The owner name is this class's name, which the
                // cache download passes on as PLAYLIST_ID.
                newPlaylistBuilder.cacheKey = "Audio483636/playlist_96";
                newPlaylistBuilder = newPlaylistBuilder.withTracks(this,
                        R.array.Audio483636_track_files, R.array.Audio483636_track_titles,
                        R.array.Audio483636_track_descriptions,
                        R.array.Audio483636_track_types);
                newPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                newPlaylistBuilder.shuffleMode = getShuffleMode();
                newPlaylistBuilder.repeatMode = getRepeatMode();
                newPlaylistBuilder.ownerName = getClass().getName();
                playlist = newPlaylistBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the list. A fresh start only
            // works out whether the list is expandable, and a running expansion shows the busy
            // indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483636_track_types, R.array.Audio483636_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio483636_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The white sentinel makes applyThemeColors take its colors from the toolbar theme until a
        // swatch arrives.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start, with the START action and player type 0. BIND_AUTO_CREATE creates
        // the service if needed, and the result arrives in serviceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receives playback state, now-playing text, position, track change and error broadcasts.
        // Like the other receivers, it is registered with the local broadcast manager only when
        // its field is null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the bar up to date. Before the service connects, it shows the idle state with no
        // track.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on return. An EXPANDED manager status starts a fresh
        // expansion, SAVED reloads the file with the one-day maximum age, and other statuses leave
        // the list as it is.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistManagerStatus status = Audio483636_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match those read in onCreate. The item under lookup is stored only
        // while a lookup runs.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog because the dialog's ScrollView does not
        // restore it; onPrepareDialog scrolls back to it after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist unless the manager is busy with it.
        if (playlistExpandable && !Audio483636_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loops check isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed connection, and clears bindRequested so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // All three receivers are removed, so no broadcast updates the UI while the screen is
        // stopped.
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

        // Stops the blink and restores the time text, then drops cached views so later lookups
        // start fresh.
        stopTimeBlink();
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        trackTitleText = null;
        seekBar = null;
        // Also forgets any pending busy-indicator request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A running track-info task is cancelled and its item dropped; the service reference is
        // cleared last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Does not call super, so any handling in MivorioActivity is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container after a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, after onCreateDialog on first use, so a dialog's content is
        // refreshed each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID : {
                // Each optional section (artist, album, year, server info, description) has a
                // heading, a divider line and a text view. All three are shown when the value is
                // non-empty and set to GONE otherwise, so empty sections take no space.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title falls back to the no-title string.
                        String trackInfoText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackInfoText);
                    }

                    View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View textLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    // Album row, following the same rule.
                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    // Year row, following the same rule.
                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    // Server-info row, whose text showTrackInfo builds from the stream's status
                    // data.
                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position, which the dialog does not keep itself.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting waits until the text has been laid out, because scrolling
                            // earlier would be limited by the still-empty content. The offset is
                            // restored only when a description is present.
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
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TRACK_INFO_RETRIEVAL_ID : {
                // Chooses the lookup by item kind. Live streams ask StreamInfoTask for server data
                // unless this URL is the stored bad one. Other items read tags through
                // AssetInfoTask or RemoteInfoTask. The running task is kept in trackInfoTask so
                // the progress dialog's cancel and onDestroy can stop it.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.streamInfo.isLive()) {
                        if (isNewLastBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            // The listener is given the activity and the item it reports back
                            // about.
                            final Audio483636$TrackInfoDownloadListener stateListener = new Audio483636$TrackInfoDownloadListener(this, audioItem);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(stateListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }

                        else {
                            // The last attempt for this URL failed; show what the item itself has.
                            showTrackInfo(audioItem, TrackInfo2.none());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;

                        final TrackInfoListener stateListener = new Audio483636$TrackInfoLoadedListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            // Read the tags from the bundled asset.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(stateListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset path example: folderPath audio and URI song.mp3 give
                                // audio/song.mp3. A null or empty folder leaves the URI as the
                                // path.
                                String audioFolder = audioItem.uri;
                                String audioFolderPath = (playlist != null) ? playlist.folderPath : null;
                                if ((audioFolderPath != null) && !"".equals(audioFolderPath)) {
                                    audioFolder = audioFolderPath + "/" + audioFolder;
                                }

                                AssetFileDescriptor assetDescriptor = getAssets().openFd(audioFolder);
                                assetInfoTask.execute(assetDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio483636$TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Read the tags from the remote file.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(stateListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, an error runnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new Audio483636$TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /////////////////////////////////////
    // PlaylistManager Methods

    private void loadPlaylist(long maxAge) {
        // Sends LOAD with the playlist file name and the maximum age in milliseconds. The manager
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent playlistIntent = new Intent("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.action.LOAD", null, this,
                Audio483636_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483636_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        // Called from onStop and after each load, using the same file name as LOAD.
        Intent playlistIntent = new Intent("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.action.SAVE", null,
                this, Audio483636_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483636_playlist.json");

        // The playlist is handed over through the manager rather than as an extra.
        Audio483636_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void expandPlaylist() {
        // The manager starts from an empty playlist that carries the same cache key, modes and
        // owner as the one built in onCreate, plus the four resource array IDs it fills the list
        // from. SAVE_AFTER_EXPANDING makes the manager save the result itself. Its
        // PLAYLIST_EXPANDED or ERROR reply hides the busy indicator shown at the end.
        Intent newPlaylistIntent =
                new Intent("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio483636_PlaylistManager.class);
        Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        newPlaylistBuilder.cacheKey = "Audio483636/playlist_96";
        newPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylistBuilder.shuffleMode = getShuffleMode();
        newPlaylistBuilder.repeatMode = getRepeatMode();
        newPlaylistBuilder.ownerName = getClass().getName();
        Audio483636_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder.build());

        newPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483636_track_files);

        newPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483636_track_titles);

        newPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483636_track_descriptions);

        newPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483636_track_types);

        newPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483636_playlist.json");
        newPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(newPlaylistIntent);

        showRefreshAction();
    }


    /////////////////////////////////////
    // Playlist/UI instance methods

    private void refreshAdapter() {

        // Creates the adapter on the first call and afterwards only swaps its playlist, so the
        // list keeps one adapter across reloads. The saved scroll position is then restored.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio483636));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play waits for both the playlist and the service. An explicit track plays when the
        // service is loaded, or paused on a list that does not match this one. For example,
        // autoPlayTrack 2 with the service paused on another list plays track 2. In either case
        // the request is consumed.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameCompleteList = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isLoaded() || ((audioService.isPaused() && !sameCompleteList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // A pending track-0 request uses the same test; without such a request the method
                // returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameCompleteList = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isLoaded() || ((audioService.isPaused() && !sameCompleteList))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so saved state and the no-track
        // comparisons see the latest title.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file for the shuffle and repeat modes. The list position uses
        // getPreferences, which is a separate file for this activity.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        // A missing value defaults to OFF. A stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        return preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        // Defaults to SEQUENTIAL, with the same valueOf rule.
        return preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) 
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Lookup order: the stored preference, then the local playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            // If we have no stored preference, get it from the local playlist.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                // If there's no playlist, maybe get it from the service.
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending in OFF.
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            // If we have no stored preference, get it from the local playlist.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                // If there's no playlist, maybe get it from the service.
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves even when playback cannot start below.
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter. Without an adapter or an item, or without a
        // bound service, the method returns without sending anything.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if ((audioItem == null) || (audioService == null)) {
            return;
        }

        // The service receives the local playlist and an explicit index, with auto-play off.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Dropping the cached title view makes updatePlayerUi treat the title as missing and show
        // the service's track title.
        trackTitleText = null;
        // If the service is not bound, binding with the play intent delivers the connection, and
        // onServiceConnected then refreshes the bar.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlayerUi();
        }
    }

    private void updatePlayerUi() {
        // Everything below depends on the seek bar being in the layout, and the view is looked up
        // afresh on each call.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle branch, for no service or a service playing another list. The bar is disabled
            // and zeroed, play is shown, both times read 0:00, the title reads no track, blinking
            // stops and the list redraws.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration as the service reports it, so
                    // progress values share the unit used by getPosition and seekTo.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced by the service's only when the view was dropped, no
                    // title is recorded, or the title shows the no-track string.
                    boolean isNoTrack = (trackTitleText == null) || (statusText == null) ||
                                            statusText.equals(getString(R.string.no_track));
                    if (isNoTrack) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // The variable now holds the position. -1 means unknown and shows 0:00.
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // The once-a-second updater starts only while playing; it then reposts itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                          @Override
                                          public void onProgressChanged(SeekBar bar,
                                                                        int position, boolean fromUser) {
                                              // Only user drags count. The seek goes to the
                                              // service only while it plays this list, checked
                                              // again at drag time. The time text follows the
                                              // thumb either way.
                                              if (fromUser && (audioService != null)) {
                                                  if (isPlayingPlaylist()) {
                                                      audioService.seekTo(position);
                                                  }
                                                  setCurrentTimeText(TimeFormatter.format(position));
                                              }
                                          }

                                          @Override
                                          public void onStartTrackingTouch(SeekBar bar) {
                                          }

                                          @Override
                                          public void onStopTrackingTouch(SeekBar bar) {
                                          }
                                      });

                // Pause is shown while playing, play otherwise.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void applyThemeColors(int toolbarAccentColor) {
        // Use the given color as the active color, or take it from the toolbar theme
        // when the color is opaque white.
        if (toolbarAccentColor == 0xFFFFFFFF) {
            // resolveAttr returning 0 means there is no toolbar theme, and activeColor then keeps
            // its previous value.
            int toolbarStyleResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleResource != 0) {
                Context toolbarThemeContext = ThemeUtils.wrapTheme(this,
                        toolbarStyleResource);
                toolbarAccentColor = ThemeUtils.swatchColor(toolbarThemeContext);
                activeColor = toolbarAccentColor;
            }
        }
        else {
            activeColor = toolbarAccentColor;
        }

        // The inactive color is derived from the active color.
        inactiveColor = activeColor;
        // With a toolbar theme, inactiveColor is the theme's contrast color for activeColor;
        // without one it equals activeColor.
        int toolbarStyleResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleResource != 0) {
            Context toolbarThemeContext = ThemeUtils.wrapTheme(this, toolbarStyleResource);
            inactiveColor = ThemeUtils.contrastColor(toolbarThemeContext, activeColor);
        }

        // Transport buttons, title and times use activeColor. The shuffle and repeat indicators
        // start with inactiveColor until their update methods retint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /////////////////////////////////////
    // Service communication

    // Handles broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent serviceIntent) {

            String intentAction = serviceIntent.getAction();

            if (!isPlayingPlaylist()) {
                // If this activity is not playing the current playlist, simply ignore it.
                return;
            }

            // STATE_CHANGED carries the state name. valueOf throws if the name is null or is not a
            // PlaybackState constant.
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = serviceIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                serviceIntent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped: zero the bar and the time, show play, stop blinking, and blank the
                    // title unless it already reads no track.
                    case Stopped : {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        stopTimeBlink();

                        boolean isNoTrack = (statusText == null) || statusText.equals(getString(R.string.no_track));
                        if (!isNoTrack) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused: show play and start blinking the time.
                    case Paused : {
                        updatePlayPauseVisibility(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    // Playing: run a full refresh, which also sets the seek range and starts the
                    // updater, then show pause.
                    case Playing : {
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    }
                    // Preparing: take the title from the service, show pause and zero the progress
                    // before the track starts.
                    case Preparing : {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Update the currently-playing item in the list (whether or not it's shown)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates apply only after the seek bar has been found; the extra
                // defaults to 0.
                if (seekBar != null) {
                    int position = serviceIntent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying = serviceIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

                // A non-empty text is shown, except that it is blanked once playback has stopped
                // and the title does not already read no track. An empty or missing text shows the
                // no-track string.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // After playback has stopped, clear the title unless it already shows "no track".
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {

                        boolean isNoTrack = (statusText == null) || statusText.equals(getString(R.string.no_track));
                        if (!isNoTrack) {
                            nowPlaying = "";
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do; the state and text broadcasts update the UI.
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(intentAction)) {
                // The error message replaces the title; a missing message changes nothing.
                String trackTitle = serviceIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean success = "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!success) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // Playlist manager responses come to this receiver.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list if it has none or is playing the current one.
                boolean resetAudioServiceList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The modes are read before the list is replaced. With no stored preference they
                // fall back to the old local list, and the loaded list inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's static slot rather than from the
                // broadcast. A null slot leaves everything unchanged.
                Playlist loadedList = Audio483636_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled before the adapter switches lists, so the new
                    // list's current index is already set when the rows redraw.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A SAVE request goes back to the manager with the modes now applied.
                    savePlaylist();

                    // resetAudioServiceList was computed against the old local list, before it was
                    // replaced.
                    if (resetAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // If the service is paused on this list, the time starts blinking again after
                    // the refresh.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list was found, so one is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load but without the save, since the expansion request asked
                // the manager to save. The busy indicator is hidden whether or not a list arrived.
                boolean resetAudioServiceList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio483636_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            }
            else if ("com.mivorio.dev805483.app912635.Audio483636.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the busy indicator and other statuses are ignored; an
                // unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING : {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Menus
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always stays on the bar with the share icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists, and its stored reference lets
        // showRefreshAction and hideRefreshAction reach it. A busy request made before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the busy indication that was requested before the menu existed.
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to the superclass overload, with true as the last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu supportMenu) {

        // Runs before each display of the menu and checks the submenu entry that matches the
        // current mode. Any mode other than SEQUENTIAL checks the shuffle-on entry.
        MenuItem item = supportMenu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = supportMenu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry; ALL_TRACKS and ONE_TRACK pick their own.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(supportMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Intent sendIntent = null;

        switch (item.getItemId()) {
            // Only shows a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refreshing always expands the playlist again and saves it.
                saveListPosition();
                expandPlaylist();

                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio483636");
                break;
            }
            // When the service has a track, the text is listening_to with its title, unless that
            // title is empty or no track, followed by a space and the item URI. For example, title
            // Song with URI song.mp3 gives the listening_to text for Song and then song.mp3.
            // Without a service track the local current item is described, and with nothing at all
            // the app title is used.
            case R.id.share: {
                String nowPlaying = "";
                handled = true;
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUri()) {
                        nowPlaying += (nowPlaying.length() > 0) ? " " : "";
                        nowPlaying += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int currentItemIndex = playlist.getCurrentIndex();
                        if (currentItemIndex != -1) {
                            AudioItem audioItem = playlist.getCurrent();
                            nowPlaying = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppTitle(this, fallbackTitleRes));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass also receives them. The
            // repeat entries count as handled only when there is a playlist.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default: {
                break;
            }
        }

        if (sendIntent != null) {
            startActivity(sendIntent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. OK and cancel clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case TRACK_INFO_RETRIEVAL_ID : {
                // Indeterminate, because the lookup reports no progress. Cancelling it cancels the
                // task, drops the item and removes the dialog, so the next lookup builds a fresh
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_RETRIEVAL_ID);
                        }
                    }
                });
                break;
            }
            default : {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved. -1, when no row is fully visible as in an empty
        // list, becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        // getPreferences uses a file private to this activity class. The playback state name and
        // current index of the local list are recorded alongside the row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
    }

    private void restoreListPosition() {
        // Only listIndex is read back; a missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the service or the seek bar is gone; because onStop nulls the seek bar,
            // stopping the screen ends the chain.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            // -1 means the position is unknown. SeekBar clamps the negative progress to 0, and the
            // time shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            // Reposts itself once a second through the seek bar while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes through ServiceBinder's service reference, and the bar is
            // refreshed at once.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            serviceBound = true;

            updatePlayerUi();

            // If the player is paused when binding, start the blink timer to indicate it.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Reconciles the lists. An empty service gets the local list. A matching one replaces
            // the local list, so both share one object, and the adapter switches to it. A
            // non-matching service list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList)) {
                    // Share the service's instance of the same playlist.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play requests wait for the connection. An explicit track wins; otherwise a
                // pending request starts track 0.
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

            // The icons follow the stored modes once the service connects.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept; only the bound flag is cleared.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection, the cache service selects the shared cache file and then merges this
            // screen's file into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483636_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The current download is forgotten.
            cacheBound = false;
            currentDownload = null;
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    // Brings the cache states of the playlist items up to date with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it without a null check.
         */
        Audio483636 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Works only when there is both a playlist and a cache service. It returns whether any
            // cache entry changed, so onPostExecute knows whether to redraw.
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // Network state is read once per run, not once per item.
                boolean isWifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is used, so no row counts as
                    // current.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; (i < audioItemCount) && !isCancelled(); ++i) {
                        AudioItem curItem = activity.playlist.getItem(i);

                        if (curItem == null) {
                            continue;
                        }

                        String curUri = curItem.uri;

                        boolean currentTrack = curItem.isSameItem(playingItem);
                        if (activity.cacheService.isInCache(curUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(curUri);
                            // A retained item stays retained only while on Wi-Fi with its cached
                            // file present; otherwise the flag is dropped.
                            if (cacheItem.retained) {
                                // Keep the item retained only while its file is still present.
                                boolean isRetainedExport = (isWifi && ((activity.cacheService != null) &&
                                        (cacheItem.fileKey != null) && (cacheItem.fileKey.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileKey)).exists())));
                                if (!isRetainedExport) {
                                    activity.cacheService.setRetained(curUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isRetainedExport = (isWifi && ((activity.cacheService != null) &&
                                        (cacheItem.fileKey != null) && (cacheItem.fileKey.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(cacheItem.fileKey)).exists())));
                                if (isRetainedExport) {
                                    activity.cacheService.setRetained(curUri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(curUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;

                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when the network allows it and the
                            // item is cacheable and not live.
                            if (canDownload && (state == CacheItem.CacheState.QUEUED)) {

                                if (curItem.isCacheable() && !curItem.streamInfo.isLive()) {
                                    activity.cacheService.download(curItem.uri, false);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!playingThisPlaylist || !currentTrack)) {
                                activity.cacheService.setStatus(curUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused. A stopped service leaves the track's state
                        // alone.
                        if (playingThisPlaylist && currentTrack) {

                            boolean isPlaying = activity.audioService.isPlaying();
                            boolean isPaused = !isPlaying && activity.audioService.isPaused();
                            if (isPlaying) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(curUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(curUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (isPaused) {
                                activity.cacheService.setStatus(curUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    }
                }
                else {
                    // Without a service, only the retained and downloaded reconciliation runs, and
                    // playback states are not touched.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; (i < audioItemCount) && !isCancelled(); ++i) {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem == null) {
                            continue;
                        }

                        String curUri = curItem.uri;
                        if (activity.cacheService.isInCache(curUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(curUri);
                            if (cacheItem.retained) {
                                boolean isRetainedExport = (isWifi && ((activity.cacheService != null) &&
                                        (cacheItem.fileKey != null) && (cacheItem.fileKey.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileKey)).exists())));
                                if (!isRetainedExport) {
                                    activity.cacheService.setRetained(curUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isRetainedExport = (isWifi && ((activity.cacheService != null) &&
                                        (cacheItem.fileKey != null) && (cacheItem.fileKey.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(cacheItem.fileKey)).exists())));
                                if (isRetainedExport) {
                                    activity.cacheService.setRetained(curUri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(curUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;

                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object objectResult) {
            // The list redraws only when an entry changed and the task was not cancelled.
            Boolean changed = (Boolean)objectResult;
            if (!isCancelled() && changed) {
                // Update the currently-playing item in the list (whether or not it's shown)
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
