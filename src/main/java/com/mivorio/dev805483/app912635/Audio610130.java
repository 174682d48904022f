/*
 * Shows a playlist of audio tracks with a control bar, and drives a bound audio service by sending
 * it action intents while mirroring its state through local broadcasts. The playlist is built
 * directly from resource arrays or, when it is expandable, obtained from a playlist manager
 * service. That service loads, expands and saves a JSON file and returns results through a static
 * pending playlist plus broadcasts. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters them. Shuffle and repeat modes persist in preferences and
 * are reapplied to newly loaded playlists.
 */
package com.mivorio.dev805483.app912635;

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
 * Besides handling its own buttons, the activity is the adapter's callback: a row tap arrives in
 * onPlaylistItemClick, and a row's context menu is built by populateItemContextMenu, whose entries
 * come back through onContextItemSelected.
 */
public class Audio610130 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen is reachable under the theme name passed there.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. The three receivers below are registered with it in onStart and
     * removed in onStop, so they hear broadcasts sent inside this process while the activity is
     * started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field again, which
     * keeps a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Mirrors audio service broadcasts into the control bar; the action string selects the branch,
     * and the extras carry the state, position or text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are dropped, as are those arriving while no
            // service is bound or no playlist is loaded, so they cannot overwrite this screen's
            // controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing, so the service must
                // send an exact constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Each state sets the play/pause pair, the blinking of the elapsed time and the
                // title; in this switch Paused is the only state that starts blinking.
                switch (state) {
                    case Preparing:
                        // While preparing, the title is taken straight from the service, and the
                        // seek bar and elapsed time are zeroed because the new track has no
                        // position yet.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        // Passing true shows the pause button even before sound starts, since
                        // updatePlayPauseButtons checks only this flag and whether this playlist
                        // is the one being played.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service blanks the title unless it reads the no-track text; a
                        // null statusText also leaves the title unchanged.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        // On Playing, updatePlaybackUi reloads duration, position and title from
                        // the service and starts the once-per-second position updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any STATE_CHANGED broadcast all rows are rebound so the list reflects the
                // new state; playlistView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getDuration, which updatePlaybackUi
                    // uses as the seek bar maximum; a missing extra moves the bar to 0.
                    final int pos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(getTimeTextFor(pos));
                }
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Missing or empty text shows the no-track string. Nonempty text becomes an empty
                // title when the service is stopped and the title currently shows something other
                // than the no-track string. For example, a title of "Song A", a stopped service
                // and a broadcast of "Song B" give an empty title.
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {

                // A null message leaves the title as it is; otherwise the error text takes the
                // title's place until the next state or text broadcast.
                final String errorMsg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitleText(errorMsg);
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
     * Handles playlist manager results. The playlist itself is not in the intent: it is read from
     * the manager's static pending slot, so the manager must fill that slot before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced. It is true when the service has no
                // playlist or plays the same playlist as the one now on screen, meaning the
                // service should be moved onto the new track objects.
                boolean isPlaying = false;

                if (audioService != null)
                    isPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Use current repeat/shuffle settings
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Null means the manager left nothing pending, and the broadcast then changes
                // nothing.
                Playlist newPlaylist = Audio610130_PlaylistManager.getPendingPlaylist();

                if (newPlaylist != null)
                {
                    // The loaded playlist replaces the one on screen but takes the current repeat
                    // and shuffle modes, so saved preferences win over whatever was stored in the
                    // file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist runs while the field already holds the new list. It
                    // carries the service's current track index and player state over to it before
                    // the list view is rebound.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Writes the merged playlist back to the file; savePlaylist also puts this
                    // playlist into the manager's pending slot.
                    savePlaylist();

                    // isPlaying can only be true when audioService was non-null at the top of this
                    // branch, so the dereference below is guarded.
                    if (isPlaying) {
                        // Upgrade audio service to use new track objects to anticipate changes if track info has changed.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The controls are refreshed after the swap so the seek bar and title match
                    // the new playlist; blinking restarts if the service is paused on this list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports nothing loaded, the list is rebuilt from the resource
                // arrays by expandPlaylist, which answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // asked the manager to save after expanding.
                boolean isPlaying = false;

                if (audioService != null)
                    isPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Use current repeat/shuffle settings
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio610130_PlaylistManager.getPendingPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlaying) {
                        // Upgrade audio service to use new track objects to anticipate changes if track info has changed.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh spinner stops even when nothing was pending, so a failed hand-off
                // cannot leave it spinning.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect: it ends the refresh spinner
                // started by expandPlaylist.
                final String statusStr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Just stop progress indicators.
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
     * Listens for the results of the ringtone service started by setTrackAs; it is registered and
     * unregistered together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * One file name shared by load, expand and save, and by the reload intent built for
     * download-and-play, so all of them use the same saved playlist.
     */
    private final static String playlistFileName = "Audio610130_playlist.json";

    /**
     * Passed unchanged to AppUtils.getAppName when share text needs the application name.
     */
    int appNameResId = -1;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onCreate before any code reads it. The receivers, playTrack and the click handlers
     * use its adapter, which refreshPlaylistView creates.
     */
    protected RecyclerView playlistView;
    /**
     * Used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It can be replaced by a loaded or expanded playlist, or by the service's
     * own copy when the service already plays the same list; CacheSyncTask reads it from its
     * background thread.
     */
    private Playlist playlist;
    /**
     * Set when the binder connects and cleared in onDestroy. Most callers check it for null
     * because clicks and broadcasts can arrive before the service is bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AdLoader cacheBinding;

    /**
     * Mirrors the title text set through setTitleText. It survives recreation through the saved
     * bundle and decides whether a stopped service blanks the title.
     */
    private String statusText;

    /**
     * True while the track info dialog is open. It is saved in the bundle, and either it or a
     * pending lookup makes onCreate force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. It is parcelled into the saved state under
     * GettingTrackInfo and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task, cancelled on destroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream location by isNewMetadataUrl; a live stream whose location equals it
     * gets empty metadata instead of a new lookup.
     */
    volatile String lastBadHtml;
    /**
     * Request type of a set-as action that is waiting on a permission step, with -1 meaning none;
     * the next field holds its track position. Both are reset to -1 after each outcome of the
     * permission flow.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Inflated by onCreateDialog for the info dialog and filled by onPrepareDialog on each
     * showDialog call.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from its scroll view when saving state and reapplied
     * after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections; showTrackInfoSection hides a section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When set, refreshPlaylistView or onServiceConnected plays the first track once both a
     * playlist and the service are present, and then clears it.
     */
    private boolean restorePending;
    /**
     * Track requested through the AutoPlayTrack extra on a fresh start, with -1 meaning none. It
     * is consumed by whichever of refreshPlaylistView and onServiceConnected first has both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. This decides
     * whether the list is loaded from and saved to the file, and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Reused by showToast so repeated mode taps replace the message instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Present only while the refresh action is in the menu; while it is null, startRefreshProgress
     * defers the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh action. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    // Colors stay at this placeholder value until resolved from the theme.
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme.
     */
    private int tintColor = -536870913;
    /**
     * Dark primary colour from the toolbar swatch, applied to the control bar's background.
     */
    private int toolbarColor;

    /**
     * Feature switches, initialised to true. The first three gate the set-as context entries,
     * shareEnabled gates the share entry, and shareMenuEnabled gates the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected void setContentView() {
        // Hook through which the base activity sets this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the options menu. The share action stays visible on the toolbar when enabled,
        // and the refresh action is kept only when the playlist is expandable.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            // Once the refresh item exists, a spinner requested earlier through
            // startRefreshProgress is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else {
            // Clearing the field keeps startRefreshProgress and stopRefreshProgress from touching
            // a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before the menu is shown and checks the submenu entries that match the current
        // modes. Any shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if (shuffleSub != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                MenuItem item = shuffleSub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                // OFF, and any mode not listed below, checks the off entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that handle the item set this flag. Anything left false goes on to the base class,
        // including the shuffle entries, which change the mode first.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Shows a notice and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the list scroll first, since refreshPlaylistView scrolls the expanded
                // list back to the row saved in preferences.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio610130");
                handled = true;
                break;
            case R.id.share: {
                // Share text is chosen in this order: what the active service is playing, then a
                // description of the playlist's current track, then the application's name.
                String status = "";
                if (audioService != null && audioService.isActive()) {
                    // What's playing
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared. With a public URL, the location is
                    // appended after a space, or used alone when there is no title text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        status = nowPlaying;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUrl()) {
                        if (status.length() > 0)
                            status += " ";
                        status += currentItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // What would be playing if player hasn't started yet?
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the listening-to string with the application name.
                if (status.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameResId);
                    status = getString(R.string.listening_to, appName);
                }

                // Share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // These two cases leave handled false, so the base class also receives the item
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a loaded playlist; without one nothing changes and the base
                // class gets the item.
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

            case R.id.stop:
                if (audioService != null) {
                    // Playback commands go to the service as start intents built from its own
                    // action and class, rather than as direct method calls.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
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
        return getString(R.string.Audio610130_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as this screen's parents, from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Set-up order matters here. The broadcast manager must exist before onStart registers
     * receivers, the control bar stub is inflated before its buttons are looked up, and the list
     * view is created before the playlist code below rebinds it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610130_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates the control bar into the stub; with NO_ID as the inflated id, the inflated
            // root keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.music_controls);

            viewStub.setInflatedId(View.NO_ID);
            // returns the inflated View
            View inflated = viewStub.inflate();

            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons may already be cached; the lookups are stored so later visibility changes
        // skip findViewById.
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

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null)
            btnPrev.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null)
            btnNext.setOnClickListener(this);

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
            btnShuffle.setOnClickListener(this);
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
            btnRepeat.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // Restore locations
        boolean restoringTrackInfo;
        // Restoring after recreation: a lookup that was running counts as restoring track info,
        // which forces a playlist reload below regardless of the file's age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title text is put back at once, before the service reconnects and sends
            // fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        restorePending = false;

        // While the manager is busy, no new load is started. The saved flags are kept, and the
        // spinner is shown if an expansion is running.
        boolean isBusy = Audio610130_PlaylistManager.isBusy(this);

        if (!isBusy) {
            // The track type and file arrays decide whether the manager must expand the playlist.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio610130_track_types, R.array.Audio610130_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Reload if the saved list is older than a day; always reload when restoring track info.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the playlist
                // field stays null until then.
                loadPlaylistIfStale(maxAge);
            }
            else {
                // A fixed playlist is built at once from the four resource arrays. It uses the
                // same name, source and owner that expandPlaylist uses, together with the current
                // repeat and shuffle modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio610130/playlist_50";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio610130_track_files,
                        R.array.Audio610130_track_titles, R.array.Audio610130_track_descriptions, R.array.Audio610130_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the same check; after recreation the
                // bundle values are kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio610130_track_types, R.array.Audio610130_track_files);
            }
            if (Audio610130_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout container; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady may later apply a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorDark, int accentColor) {
        // A primaryColorDark of -1 leaves the control bar background untouched. The accent value
        // is passed on, where -1 again means it is derived from the theme.
        if (primaryColorDark != -1) {
            this.toolbarColor = primaryColorDark;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    int displayRotation = -1;

    /**
     * With color -1, the accent becomes the toolbar theme's primary text colour, or keeps its
     * previous value when the theme attribute is missing. The tint is the theme's secondary text
     * colour, computed with the accent as second argument, and falls back to the accent itself.
     * Control buttons, title and both times get the accent; the shuffle and repeat indicators get
     * the tint, which their update methods may later replace.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
                this.accentColor = color;
            }
        }
        else
            this.accentColor = color;

        tintColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.accentColor);

        ImageView imgPlay = (ImageView)findViewById(R.id.play);
        if (imgPlay != null)
            imgPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView imgPause = (ImageView)findViewById(R.id.pause);
        if (imgPause != null)
            imgPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);

        ImageView imgPrev = (ImageView)findViewById(R.id.prev);
        if (imgPrev != null)
            imgPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView imgNext = (ImageView)findViewById(R.id.next);
        if (imgNext != null)
            imgNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView imgShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null)
            imgShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgRepeat != null)
            imgRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(accentColor);
    }

    /**
     * Both buttons share one click listener that branches on the button pressed; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first, because a permission prompt ends in onRequestPermissionsResult,
     * which needs the track position. The request type doubles as the permission request code and
     * maps back to the ringtone, notification or alarm sound type.
     */
    private void applySetAsWithPermission(int type, int trackPos) {
        pendingRequestType = type;
        pendingTrackIndex = trackPos;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without storage permission, the action stops here and resumes in
        // onRequestPermissionsResult, after an explanation dialog when the system says one should
        // be shown.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code;
                                        // onRequestPermissionsResult reads pendingTrackIndex when
                                        // the answer arrives.
                                        ActivityCompat.requestPermissions(Audio610130.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        return;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            // Callback onRequestPermissionsResult interested in the result.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            return;
        }
        // Permission is already granted: the action runs at once and the pending request is
        // cleared.
        switch (type) {
            case SETAS_RINGTONE:
                setTrackAs(trackPos, RingtoneManager.TYPE_RINGTONE);
                break;
            case SETAS_NOTIFICATION:
                setTrackAs(trackPos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SETAS_ALARM:
                setTrackAs(trackPos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the set-as types from applySetAsWithPermission. An empty result
     * array means the request was cancelled, and then nothing is set. The pending request is
     * cleared after each outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SETAS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SETAS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SETAS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage permission step runs; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    applySetAsWithPermission(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream and, for ringtones, that the device has telephony;
     * each failure shows its own toast. The work itself is done by SetRingtoneService, which
     * receives the item, the playlist's audio folder and the RingtoneManager type.
     */
    private void setTrackAs(int trackPos, int ringtoneType) {
        // Set sound as ringtone/notification/alarm
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(trackPos)) {
                    audioItem = playlist.getItem(trackPos);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // This is a live stream; there is no file to use
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label. Other values throw, so callers must pass one of
     * the three types used by setTrackAs.
     */
    private String getSetAsLabel(int which)
    {
        int strId;
        switch (which)
        {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(which)));
        }
        return getString(strId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; a phone type of NONE, as on devices
     * without a radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY does not
     * match.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rebuilds the control bar from the service. When the service is missing or plays another
     * list, the bar is disabled and shows zero times and the no-track title. Otherwise it is
     * enabled. While the service is active, the bar takes the duration as its maximum and the
     * current position as progress, and a position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {

        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view is not yet
                    // cached, no title has been set, or the title reads the no-track text, so an
                    // error shown by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Update the position once per second while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call. Only drags by the user seek,
                // and only while the service plays this playlist, but the elapsed time follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(getTimeTextFor(progress));
                        }
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so permission is treated as given.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The pause button shows only when the caller says playing and the service plays this
     * playlist; otherwise the play button shows. Exactly one of the two is visible when both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used when system settings cannot be written yet. After the user agrees, the system's
     * write-settings screen for this package opens, and onActivityResult resumes the pending
     * request on return; any other outcome drops it.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackPos) {

        pendingRequestType = type;
        pendingTrackIndex = trackPos;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                return;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The pending slot receives
     * a playlist built with only name, source, modes and owner set. The manager fills it, saves it
     * to the file and answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610130_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio610130/playlist_50";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The pending playlist must be set before startService, because the manager reads it from
        // the static slot.
        Audio610130_PlaylistManager.setPendingPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610130_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610130_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610130_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610130_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", playlistFileName);

        // Asks the manager to write the expanded list to the file, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards hands it the new playlist, then scrolls
     * back to the saved row. With both a playlist and the service present, it serves a pending
     * auto-play: the track plays if the service is stopped, or paused on another playlist. For
     * example, with autoPlayTrack 3 and the service paused on this same playlist, nothing plays,
     * but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610130));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved index is applied on each rebind, so a playlist that arrives later still gets
        // its scroll restored.
        restoreListScroll();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (restorePending) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrack(0);
            }
        }
        else
            return;
        // restorePending is cleared only after one of the two play checks has run.
        restorePending = false;
    }

    /**
     * Stopping also makes the elapsed time visible, since the timer may have stopped in its hidden
     * phase. Nothing happens before the time view is cached.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Phase of the blink; each timer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    // Toggles the current time while playback is paused.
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
     * statusText is updated even when the view is missing, so the saved state and later checks see
     * the intended title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Both time setters cache their view on first use and skip the text when the layout has no
     * such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Zeroes the seek bar and the elapsed time on stop without touching the maximum or the enabled
     * state.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private static String getTimeTextFor(int pos) {
        return TimeFormatter.format(pos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll offset is read only while
     * the info dialog is shown; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);

        // Stored under the same key that onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean playerConnected;

    /**
     * Binds to the audio service at most once per start, guarded by the connected and pending
     * flags, then registers the three receivers and refreshes the controls. Before the binder
     * connects, the controls show the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!playerConnected && !playerPending) {
            playerPending = true;
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then completes
            // the set-up.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Filter for the broadcasts that AudioServiceReceiver handles. Because of the category
            // check, intents with no category or only the default category match.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * When the menu is ready, the refresh action view is expanded now; otherwise the flag makes
     * onCreateOptionsMenu do it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view when present and clears any deferred request, so a later menu
     * creation does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved file, passing maxAge in milliseconds; onCreate passes
     * 86400000, which is 24 hours, or 0. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.LOAD", null, this, Audio610130_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the scroll position and playback details whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, along with
     * the playlist's player state and current index; commit writes synchronously. These
     * preferences belong to this activity and are separate from the mode file used by getPrefs.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;

        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Hands the current playlist to the manager through the static pending slot, which is set
     * before startService, and asks it to save under the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.SAVE", null, this, Audio610130_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio610130_PlaylistManager.setPendingPlaylist(playlist);

        startService(intent);
    }

    private boolean playerPending;

    /**
     * False when the service is unbound or no playlist is loaded.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that is not the same playlist, the service is left
        // alone. If it holds the same playlist in other objects, the service's current track is
        // located in the new list. Player state is copied, and the list is handed over with the
        // position reset. A service without a playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // isIdentical is checked against the field, which callers have already set to
                // newPlaylist.
                if (!svcPlaylist.isIdentical(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the track the service is
                    // on; otherwise the track is searched by item, then by location. For example,
                    // a service index of -1 with the current track at position 4 of the new list
                    // gives current index 4.
                    int currentTrackIndex = svcPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentSvcTrack = audioService.getCurrentItem();
                        if (currentSvcTrack != null) {
                            // try to find the same track in the new list
                            currentTrackIndex = newPlaylist.indexOf(currentSvcTrack);
                            if (currentTrackIndex == -1) {
                                // try the location...
                                currentTrackIndex = newPlaylist.indexOfLocation(currentSvcTrack.location);
                            }
                        }
                        else
                            currentTrackIndex = -1;
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Mode preferences live in their own named file, while list scroll data uses getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the screen's playlist and reshuffles it for SHUFFLE. The service's list
     * gets the mode too, and is shuffled separately only when there is no screen playlist or its
     * order differs from the screen's. The mode is saved for later launches, and a message, if
     * given, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgFormat) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        else
            svcPlaylist = null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.isSameOrder(playlist)))
                svcPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Save for next launch.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msgFormat != null && msgFormat.length() > 0)
            showToast(msgFormat);
    }

    /**
     * The service is told first, then the screen's playlist. The mode is saved so getRepeatMode
     * returns it later and reapplies it to newly loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgFormat) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save for next launch.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msgFormat != null && msgFormat.length() > 0)
            showToast(msgFormat);
    }

    /**
     * OFF shows the plain repeat icon in the tint colour, ONE_TRACK the single-repeat icon in the
     * accent, and ALL_TRACKS the plain icon in the accent. The filter set after the switch
     * replaces the one set inside the ALL_TRACKS case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (imgRepeat == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the tint colour; SHUFFLE keeps the current icon and
     * applies the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imgShuffle == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imgShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imgShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The expandable playlist is saved unless the manager is already saving. The service is
     * unbound and the receivers removed, so no broadcasts reach a stopped screen. The cached title
     * and seek bar are cleared so that onStart's refresh finds them again, and the spinner is
     * collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio610130_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerConnected) {
            // Both flags are reset together so the next onStart binds again.
            unbindService(playerConnection);
            playerConnected = false;

            playerPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
     * The lookup task is cancelled and references are dropped before the base class tears down,
     * and the blink timer is stopped so it no longer toggles the time view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect, the controls are refreshed, and blinking restarts when the service is paused on
     * this list. If the service already holds the same playlist with tracks, the screen adopts the
     * service's copy so both share one current index; if it holds none or an empty one, it
     * receives the screen's list. A pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Marks the binding as complete; onStop unbinds only when this is set.
            playerConnected = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service has nothing to keep, so it
                // takes the screen's list with its position reset and auto-resume off.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Keep the service's copy of this playlist
                        playlist = svcPlaylist;
                        // The adapter switches to the adopted copy so the rows and the service
                        // share one object.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Here the requested track plays whatever the service's state, unlike in
                // refreshPlaylistView, and both auto-play flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                }
                else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            playerConnected = false;
        }
    };

    /**
     * On connect, the cache service is told which files hold the shared cache index and this
     * screen's cache state; on disconnect the binding fields are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCacheIndexFile("audio_cache.dat");
            audioCacheService.setCacheStateFile("Audio610130_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Running cache reconciliation task, cancelled in onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * Reposts itself after 1000 ms while the service is playing, so the chain ends on pause or
     * stop, or once onStop has cleared the seek bar. A position of -1 sets progress to -1, which
     * ProgressBar clamps to its minimum, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);

                        setCurrentTimeText(getTimeTextFor(p));
                    }
                    else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, composer, album)", omitting missing parts and dropping the brackets
     * when none exist, then appends the location after a space when it is a public URL. Without a
     * title, the location alone is used; a null item gives empty text. The result is wrapped in
     * the listening-to string. For example, title "Song", artist "Ann" and album "Best" with no
     * public URL give "Song (Ann, Best)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String stationOrTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                // Title (artist, composer, album)
                String artist = audioItem.artist;
                String composer = audioItem.composer;
                String album = audioItem.album;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveComposer = (composer != null && composer.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);

                if (haveArtist || haveComposer || haveAlbum) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveComposer)
                            title += ", " + composer;
                        if (haveAlbum)
                            title += ", " + album;
                    }
                    else if (haveComposer) {
                        title += composer;
                        if (haveAlbum)
                            title += ", " + album;
                    }
                    else if (haveAlbum) {
                        title += album;
                    }

                    title += ")";
                }

                if (audioItem.hasPublicUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    stationOrTitle = title + audioItem.location;
                }
                else
                    stationOrTitle = title;
            }
            else {
                String location = audioItem.location;
                if (location != null && location.length() > 0)
                    stationOrTitle = audioItem.location;
            }
        }
        return getString(R.string.listening_to, stationOrTitle);
    }

    /**
     * Reuses one Toast, created on first use, so new text replaces the old message.
     */
    private void showToast(String msgFormat) {
        if (msgFormat != null && msgFormat.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msgFormat);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status expands again, a SAVED
     * status reloads the file if it is older than a day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio610130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload if the saved list is older than a day.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * The saved preference decides. Since loadSavedShuffleMode defaults to SEQUENTIAL when nothing
     * is stored, the playlist and service fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws if the stored name is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String shuffle = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, then the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String repeat = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    /**
     * Bound to the thread that creates the activity, the main thread, so runnables posted from
     * lookup callbacks update the dialogs there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Views cached on first lookup. onStop clears the title and seek bar, and playTrack clears the
     * title, so those are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Play hands the screen's playlist to the service and asks it to start at the current index,
     * or at 0 without a playlist. Prev and next go to the service when it plays this list;
     * otherwise they move the screen playlist's current index and rebind the rows. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shuffle toggles between SEQUENTIAL and
     * SHUFFLE, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio610130");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio610130.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio610130.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio610130.this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio610130.this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_repeat:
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
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; otherwise the row plays and a play event is logged.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio610130");
    }

    /**
     * Makes the position current, then requires both an adapter item at that position and a
     * service; without them the index moves but nothing plays. The service gets the list and a
     * play intent for the position. If it is not yet connected, the same intent is used to bind,
     * and onServiceConnected refreshes the controls later; otherwise they are refreshed now.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTitleText to look up the title view again.
            titleView = null;

            if (!playerConnected) {
                playerPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * False for a null location or one equal to lastBadHtml, which skips a new metadata lookup.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the cache service bound and a nonempty file name; the file's presence at its cache
     * path is then checked on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the fields that onPrepareDialog reads. Metadata other than the shared empty instance,
     * compared by reference, puts the stream's song title below the item title after a blank line.
     * It also builds five lines: online status, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are blanked, which hides their sections.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state on the calling thread. Then, on the main thread, it removes the
     * progress dialog, fills the fields, resets the scroll to the top and shows the info dialog;
     * showingTrackInfo makes onPrepareDialog fill it.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadataUrl(audioItem.location);
                }
            });
        }
    }

    /**
     * Dialogs are created once per id until removeDialog drops them. Closing the info dialog with
     * OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels a running
     * lookup and removes the dialog, so the next lookup builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, this fills the sections and restores the scroll after layout. For the
     * progress dialog, it starts the lookup for pendingAudioItem. A live stream gets a shoutcast
     * query if its location is new, and empty metadata otherwise; an asset is tagged from its file
     * descriptor, and anything else from its location URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the newly set text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewMetadataUrl(audioItem.location)) {
                        this.pendingAudioItem = audioItem;
                        // The download listener receives this activity and the item, and reports
                        // back through the static helpers at the end of this class.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio610130$TrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.location});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                TrackInfoListener tagListener = new Audio610130$TrackInfoLoadedListener(this, audioItem);
                // Assets are read from the playlist's audio folder when one is set. For example,
                // folder "music" and file "a.mp3" open "music/a.mp3", while a null or empty folder
                // opens "a.mp3".
                if (audioItem.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.location;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup, and the fallback
                        // runnable for the item is posted to the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio610130$TrackInfoFallbackRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                UrlTagTask urlTask = new UrlTagTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.location});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast says no info could be had.
            if (uiHandler != null) {
                uiHandler.post(new Audio610130$TrackInfoErrorRunnable(this));
            }
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog; returns true when the text was set.
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // All three views are optional. True is returned only when the text is nonempty and the
        // text view exists, which onPrepareDialog uses to decide whether to restore the
        // description scroll.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        }
        else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state,
     * off the main thread, and rebinds the rows when anything changed. It reads the playlist and
     * both services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio610130 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // With caching switched off, cached entries count as missing; downloads start only
                // when the network state allows them now.
                boolean caching = NetworkState.isCacheEnabled();
                boolean allowDownload = NetworkState.canDownloadNow();

                if (activity.audioService != null) {

                    // A current track exists only when the service plays this playlist; otherwise
                    // rows are compared against the empty item.
                    boolean isPlayingCurrentPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentSessionTrack = isPlayingCurrentPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.location;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentSessionTrack);
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            // A row marked cached is unmarked when caching is off or its file is
                            // gone. A DOWNLOADED row not yet marked is marked if its file exists,
                            // and reset to NONE otherwise.
                            if (ci.cached) {
                                if (!(caching && activity.isCachedFileAvailable(ci.fileName))) {
                                    activity.audioCacheService.setCachedFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (caching && activity.isCachedFileAvailable(ci.fileName)) {
                                    activity.audioCacheService.setCachedFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // This is the state read before the updates above, so a row reset to
                            // NONE in this pass is still judged by its old state.
                            CacheItem.CacheState state = ci.state;

                            // A queued download starts when downloads are allowed and the track is
                            // cacheable and not a live stream. A row shown as playing or streaming
                            // that is no longer the service's current track is set to STOPPED.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.location, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlayer || !isCurrentTrack)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED when paused. When the service is stopped, the track is left
                        // unchanged and does not count as an update.
                        if (isPlayingCurrentPlayer && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }

                }
                else {
                    // Without the audio service, only the cached flags are reconciled; no
                    // downloads start and no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.location;
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            if (ci.cached) {
                                if (caching && activity.isCachedFileAvailable(ci.fileName))
                                    continue;
                                activity.audioCacheService.setCachedFlag(url, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (caching && activity.isCachedFileAvailable(ci.fileName)) {
                                    activity.audioCacheService.setCachedFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to Boolean for onPostExecute.
            return updated;
        }

        /**
         * Rebinds the rows on the main thread when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cachePlaylistChanged = (Boolean) result;
            if (!isCancelled() && cachePlaylistChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The item id carries the playlist position and the group id carries the action; an id of -1
     * goes to the base class. Set-as actions first need system settings to be writable, then
     * storage permission. Unknown groups also go to the base class, and each listed group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Ringtone, notification and alarm differ only in their switch and their set-as type.
            case AUDIO_RINGTONE_ITEM: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        applySetAsWithPermission(SETAS_RINGTONE, position);
                    else
                        requestWriteSettingsThenSet(SETAS_RINGTONE, position);
                }
                break;

            case AUDIO_NOTIFICATION_ITEM: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings())
                        applySetAsWithPermission(SETAS_NOTIFICATION, position);
                    else
                        requestWriteSettingsThenSet(SETAS_NOTIFICATION, position);
                }
                break;

            case AUDIO_ALARM_ITEM: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings())
                        applySetAsWithPermission(SETAS_ALARM, position);
                    else
                        requestWriteSettingsThenSet(SETAS_ALARM, position);
                }
                break;

            case AUDIO_SHARE_ITEM: {
                if (shareEnabled) {

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // The share text describes the selected row rather than what is
                            // playing.
                            String status = buildNowPlayingText(selected);

                            if (status.length() == 0) {
                                String appName = AppUtils.getAppName(this, appNameResId);
                                status = getString(R.string.listening_to, appName);
                            }

                            // Share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case AUDIO_TRACK_INFO: // Track Info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // onPrepareDialog for the progress dialog starts the lookup for this item.
                        pendingAudioItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: { // Download, then play when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct
                        // from earlier ones, since PendingIntents with equal intents and request
                        // codes resolve to the same token.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // The play intent names the track, the player type, the playlist id and
                        // the manager prefix, plus the title when present. It also carries a
                        // PendingIntent that reloads the saved playlist.
                        Intent actionIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            actionIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                        actionIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610130_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio610130_PlaylistManager.createLoadIntent(this, playlistFileName);
                        actionIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, actionIntent, 0);
                        if (pi != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay set and
                            // the play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(selectedItem.location, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.location);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);

                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio610130");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Same split as download-and-play, without autoplay.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.location);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.location, false);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.location);
                    }
                }
                break;
            }
            case 14:
            case 15: { // Play
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio610130");
                break;
            }
            case 16: // Pause
                // Pause and stop apply only when the service plays this playlist and the row is
                // its current track; the resume position and auto-resume are cleared first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: { // Reset progress
                // For the playing row, the service seeks to 0 and the cached progress is zeroed.
                // For another row, only the cached progress is zeroed, which needs the cache
                // service. The rows are rebound when either happened.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getLocation(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getLocation(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes directly to the bound cache service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.location);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteFile(audioItem.location);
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
     * Builds the menu only for a valid position. The position goes in as each item's id and the
     * action as its group, which onContextItemSelected reads back. The track info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void populateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_RINGTONE_ITEM, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(AUDIO_NOTIFICATION_ITEM, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(AUDIO_ALARM_ITEM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(AUDIO_SHARE_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Ids for the managed dialogs, used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, distinct from the set-as codes 1 to 3 used for
     * permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids; the group carries the action and the item id carries the position.
     */
    private static final int AUDIO_TRACK_INFO = 6;

    private static final int AUDIO_RINGTONE_ITEM = 1;
    private static final int AUDIO_NOTIFICATION_ITEM = 2;
    private static final int AUDIO_ALARM_ITEM = 3;
    private static final int AUDIO_SHARE_ITEM = 4;

    /**
     * Set-as types, also used as permission request codes; they share values with the group ids
     * but are used in separate code paths.
     */
    private static final int SETAS_RINGTONE = 1;
    private static final int SETAS_NOTIFICATION = 2;
    private static final int SETAS_ALARM = 3;

    // The steps the track-info callback files (Audio610130$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio610130 owner, AudioItem item, DownloadResult info) {
        // The cast throws ClassCastException when the result is not a StreamMetadata.
        owner.showTrackInfo(item, (StreamMetadata) info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio610130 owner) {
        owner.trackInfoTask = null;
        owner.pendingAudioItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio610130 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio610130 owner) {
        owner.trackInfoScrollY = 0;
    }
}
