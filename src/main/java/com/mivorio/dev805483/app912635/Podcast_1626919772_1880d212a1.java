/*
 * Shows one podcast's episode list in a RecyclerView and ties it to two bound services:
 * AudioService for playback and AudioCacheService for downloads and saved positions. The playlist
 * is either built on the spot from resource arrays, or, when it is expandable, loaded, expanded
 * and saved by Podcast_1626919772_1880d212a1_PlaylistManager. The manager's answers arrive as
 * local broadcasts that replace the playlist and rebuild the list. onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters them. Row context
 * menus put the action in the menu group and the row in the item id, and a background
 * CacheStatusTask reconciles each episode's cache entry with the files on disk and with current
 * playback.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click, context-menu and ad listener for its own PlaylistAdapter2, and setupList
 * passes itself three times into the adapter constructor. Most playback commands reach
 * AudioService as startService intents carrying player type 2. Downloads and deletes call the
 * cache service directly while it is bound and otherwise send it an intent, which also starts the
 * service.
 */
public class Podcast_1626919772_1880d212a1 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {

    /**
     * Set when onStart issues bindService for the cache and cleared in onStop. Together with
     * audioCacheBound it keeps onStart from binding a second time while a connection is still
     * pending.
     */
    private boolean audioCacheBinding;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. It is captured in
     * onSaveInstanceState, read back in onCreate and applied by a posted scrollTo in
     * onPrepareDialog, and showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * These six strings are the contents of track-info dialog 2. showTrackInfo fills them,
     * onPrepareDialog shows each row only when its string is non-empty, and they survive
     * recreation under the TrackInfo* bundle keys.
     */
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    String trackShoutcast;
    String trackTitle;
    String trackYear;
    /**
     * Episode whose details are being fetched. It is set by the context menu and cleared by
     * showTrackInfo or a cancelled fetch. It is saved as a Parcelable, so a recreated activity can
     * tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch behind progress dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it as soon as a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is meant to be visible. The OK button and a cancel set it back to false,
     * and onPrepareDialog only fills the dialog's views while it is true.
     */
    boolean trackInfoShowing;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a refresh-progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the progress once it finds the item.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager must expand rather than
     * one built in place. It decides whether onRestart reloads or re-expands the playlist and
     * whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Passed to AppUtils.getAppTitle to build the fallback share text when no track description is
     * available.
     */
    int lastTrackIndex = -1;
    /**
     * Request to play track 0 once both the playlist and the service are available. onCreate
     * resets it to false, and setupList or onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Last text shown in the track_title view. It is kept so that onSaveInstanceState and onCreate
     * can carry it across recreation.
     */
    private String statusText;
    /**
     * The episode list shown and acted on. PlaylistManager broadcasts replace it as a whole. When
     * the service already holds the same playlist, onServiceConnected swaps in the service's own
     * instance, so both sides share one current index and player state.
     */
    private Playlist playlist;
    /**
     * Bound playback service. It is null until onServiceConnected and is set back to null in
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Bound cache service. It is null until its connection arrives and again after onStop unbinds
     * it. Row menu entries that depend on cache state are only built while it is set.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private AdLoader cacheAdapterItem;
    /**
     * Each receiver is created and registered in onStart only when it is null, and onStop
     * unregisters it and sets it back to null, so a start/stop pair leaves none of them
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Most recent reconciliation pass started by startCacheStatusTask. onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Looked up lazily by setStatusText. It is nulled in onStop and after playTrack, so the next
     * lookup searches the current view hierarchy again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    /**
     * Kind of system-sound request waiting on permissions (1 ringtone, 2 notification, 3 alarm)
     * and the row it was made for; -1 means none. Both are set before any prompt and reset to -1
     * on every grant, denial, cancel or permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static switch that gates the two download entries in the row context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * A single reused Toast, so repeated shuffle or repeat changes update one toast's text instead
     * of creating a new toast each time.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int minProgressSentinel = ~(1 << 29);
    private int maxProgressSentinel = ~(1 << 29);
    /**
     * serviceBinding marks a bindService call in flight and serviceBound a live connection.
     * onStart binds only when both are false, and playTrack binds again when the connection flag
     * is down.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    /**
     * Gates for the ringtone, notification, alarm and share row actions. shareMenuVisible
     * separately decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when refresh is not offered.
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated body of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can reach
     * its child views after the dialog is created.
     */
    private View infoView;
    /**
     * URL that isNewBadHtml compares against. A live stream whose URL equals it skips
     * StreamInfoTask and shows empty stream data. It is saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Visibility the blink timer applies on its next tick; it flips after every tick.
     */
    private boolean timeTextVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the track-info error paths post through it, so dialog and field changes
     * run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, read at the end of onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. setupList or onServiceConnected plays it once the playlist and the service both
     * exist, then reset it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller supplies a distinct
     * requestCode because PendingIntents whose action, component and request code match are
     * shared, and their extras are not compared. With flags 0 a reused code would return the
     * existing PendingIntent, still carrying the older track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's prefix and the title when it is
     * non-empty. It also attaches, as a PendingIntent with its own IdGenerator request code, the
     * manager's LOAD intent for this podcast's playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
            int trackIndex, String title) {
        Intent intent =
                new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                        context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919772_1880d212a1_PlaylistManager.getPrefix());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        Intent loadIntent =
                Podcast_1626919772_1880d212a1_PlaylistManager.createLoadIntent(context,
                        "Podcast_1626919772_1880d212a1_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Only request code 50 is handled: the return from the system write-settings screen opened by
     * requestWriteSettings. Every request code is still passed on to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the system screen that grants permission to
                // modify system settings.
                if (canWriteSettings()) {
                    // Write access is now granted, so the recorded ringtone, notification or alarm
                    // request resumes at the storage-permission step for the same row.
                    if ((pendingPermissionRequest != -1)
                            && (pendingPermissionTrack != -1)) {
                        requestStoragePermission(pendingPermissionRequest,
                                pendingPermissionTrack);
                    }
                } else {
                    // The user came back without granting write access, so the pending request is
                    // dropped.
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the episode screen for the tapped row. Negative positions, such as RecyclerView's
     * NO_POSITION, are ignored. The playlist is stored through PlaylistManager.setCurrentPlaylist
     * before the launch, and the launch goes through AdManager with an IntentLauncher instead of
     * startActivity.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1626919772_1880d212a1_Episode.class);
        // CLEAR_TOP clears the activities above an existing episode screen in the task instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919772_1880d212a1_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row menu. Every item id is the row position and every group id is the action (4
     * share, 11-19 cache and playback), which onContextItemSelected decodes. Nothing is added for
     * an invalid position, and without a bound cache service only Share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean playing;
                // Remote items that are not local files and have no cached file get the download
                // and stream actions. Everything else, including local files, assets and finished
                // downloads, gets the plain playback actions in the else branch.
                if ((item != null) && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.hasCachedFile(item.url)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState =
                                audioCacheService.getStatus(item.url);
                        // Download entries are offered only when the episode is not queued,
                        // downloading, downloaded or playing from cache. Example: a QUEUED episode
                        // gets neither download entry, but because QUEUED is not excluded from the
                        // stream check below, it still gets Stream.
                        boolean canDownload =
                                (downloadState != CacheItem.CacheState.QUEUED)
                                        && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                        && (downloadState != CacheItem.CacheState.DOWNLOADED)
                                        && (downloadState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            // Download-and-play is also withheld while the episode is streaming,
                            // which leaves only plain Download.
                            if (audioCacheService
                                    .getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is actually in progress.
                    if (audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.url);
                    if ((streamState != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING)) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Here "playing" means this row is the current track of the playlist the
                    // service holds, not that audio is audible. The service's own isPlaying and
                    // isPaused then decide between Pause and Stop.
                    playing =
                            (audioService != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrent(position);
                    if (playing && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    playing =
                            (audioService != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrent(position);
                    // In this branch Play, Pause and Stop follow the playlist's recorded
                    // playerState instead of asking the service. Example: a current row in state
                    // Preparing gets Play (the state is not Playing), Pause and Stop.
                    AudioService.PlaybackState status = playlist.playerState;
                    if (!playing || (status != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if ((status == AudioService.PlaybackState.Playing)
                                || (status == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (status != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete only appears when a cached file exists for the row's URL.
                    if ((item != null) && audioCacheService.hasCachedFile(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row, whether or not the cache service is bound.
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919772_1880d212a1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop reach AudioService as intents,
     * and only while it is bound. Previous and next go to the service when it holds this playlist.
     * Otherwise they just move this playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent = null;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first so the service plays from this list. The
                    // track index falls back to 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919772_1880d212a1");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
                // and the toast states the new mode.
                if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF. With no playlist the
                // current mode counts as OFF, so the first tap still sets ONE_TRACK on the service
                // and in preferences.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row menus: the item id is the row index and the group id is the action. Every
     * recognised group returns true even when its checks fail and nothing happens, so it never
     * falls through to super. Unknown groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id != -1) {
            int trackIndex = id;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1-3 (ringtone, notification, alarm) need the WRITE_SETTINGS grant first.
                // With it they go straight to the storage-permission step. Without it the user is
                // sent to the system settings screen, and onActivityResult continues the request
                // from there.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    consumed = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    consumed = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    consumed = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        // Shares a plain-text description of the chosen row through an ACTION_SEND
                        // intent. A missing playlist or row shows an error toast, and no intent is
                        // started.
                        if (playlist != null) {
                            AudioItem retrievedItem =
                                    playlist.getItem(trackIndex);
                            if (retrievedItem != null) {
                                String text =
                                        describeTrack(retrievedItem);
                                if (text.length() == 0) {
                                    text =
                                            getString(
                                                    R.string.listening_to,
                                                    AppUtils.getAppTitle(this, lastTrackIndex));
                                }
                                shareIntent =
                                        new Intent(
                                                Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    consumed = true;
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem retrievedItem =
                                playlist.getItem(trackIndex);
                        if (retrievedItem != null) {
                            // The row is remembered before showDialog(3) because
                            // onPrepareDialog(3) reads trackInfoItem to choose and start the
                            // matching fetch task.
                            trackInfoItem = retrievedItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(trackIndex);
                        if ((downloadItem != null)
                                && downloadItem.isRemote()
                                && !downloadItem.trackType.isLiveStream()) {
                            // The play PendingIntent gets a fresh IdGenerator request code, so it
                            // cannot be merged with one made for another row. It is then given to
                            // the cache as the action to fire for autoplay.
                            PendingIntent playPendingIntent =
                                    createPlayPendingIntent(
                                            this, playlist, trackIndex,
                                            downloadItem.title,
                                            IdGenerator.next());
                            if (playPendingIntent != null) {
                                // When the cache service is not bound, the same request goes out
                                // as a DOWNLOAD intent with the URL, AUTOPLAY true and the
                                // PendingIntent, which also starts the service. When it is bound,
                                // downloadWithOptions is called directly with the PendingIntent.
                                if (audioCacheService == null) {
                                    Intent serviceIntent =
                                            new Intent(
                                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                            downloadItem.url);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    serviceIntent
                                            .putExtra(
                                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);

                                    startService(serviceIntent);
                                } else {
                                    audioCacheService
                                            .downloadWithOptions(
                                                    downloadItem.url, false,
                                                    true, playPendingIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play",
                                        "Podcast_1626919772_1880d212a1");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(trackIndex);
                        if ((downloadItem != null)
                                && downloadItem.isRemote()
                                && !downloadItem.trackType.isLiveStream()) {
                            // The same two routes as download-and-play, but with AUTOPLAY false
                            // and no play intent.
                            if (audioCacheService == null) {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        downloadItem.url);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(
                                        downloadItem.url, false);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case 13:
                    // Cancel download
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                        AudioItem downloadItem =
                                playlist.getItem(trackIndex);
                        if ((downloadItem != null)) {
                            audioCacheService
                                    .cancelDownload(downloadItem.url);
                        }
                    }
                    consumed = true;
                    break;

                case 14:
                case 15:
                    // Stream or play
                    consumed = true;
                    // Stream and Play share one path: playTrack selects the row and asks the
                    // service to play it, seeking to any saved cache position.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919772_1880d212a1");
                    break;

                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                    }
                    consumed = true;
                    break;

                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                    }
                    consumed = true;
                    break;

                case 18:
                    // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress2(
                                                playlist.getUrl(trackIndex),
                                                0);
                            }
                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress2(
                                                playlist.getUrl(trackIndex),
                                                0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;

                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem deleteItem =
                                playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        deleteItem.url);
                                startService(serviceIntent);
                            } else {
                                audioCacheService
                                        .deleteFile(deleteItem.url);
                            }
                        }
                    }
                    consumed = true;
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Sets up the list and restores the track-info and refresh state saved by onSaveInstanceState.
     * It then gets the playlist in one of three ways: build it from resource arrays, ask the
     * manager to load it, or, if the manager is already working, wait for its broadcast. The
     * services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919772_1880d212a1_activity_title);

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was under way when the activity was torn down.
            // It makes the load below use a maximum age of 0.
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            infoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh create, so recreating the screen after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, choose between an expandable playlist and a fixed one. An
        // expandable playlist is loaded from the JSON file with a maximum age of 0 while track
        // info is involved, and 86400000 ms (one day) otherwise. A fixed playlist is built here
        // from the four resource arrays.
        if (!Podcast_1626919772_1880d212a1_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Podcast_1626919772_1880d212a1_track_types,
                            R.array.Podcast_1626919772_1880d212a1_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((trackInfoShowing || needTrackInfo) ? 0L
                        : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.folder =
                        "Podcast_1626919772_1880d212a1/podcast_playlist_157";
                builder =
                        builder
                                .loadResources(
                                        this,
                                        R.array.Podcast_1626919772_1880d212a1_track_files,
                                        R.array.Podcast_1626919772_1880d212a1_track_titles,
                                        R.array.Podcast_1626919772_1880d212a1_track_descriptions,
                                        R.array.Podcast_1626919772_1880d212a1_track_types);
                builder.source =
                        Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id =
                        "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1_Episode";
                // setupList creates the adapter at once. Because the service is not yet bound in
                // onCreate, any auto-play waits for onServiceConnected.
                playlist = builder.build();
                setupList();
            }
        } else {
            // While the manager is busy, a recreated activity keeps its restored flags and a fresh
            // one recomputes them. A running expansion requests the refresh progress, which stays
            // pending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Podcast_1626919772_1880d212a1_track_types,
                                R.array.Podcast_1626919772_1880d212a1_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast_1626919772_1880d212a1_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService("window"))
                        .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 holds the track details in a view that
     * onPrepareDialog refills each time it is shown. Dialog 3 is the indeterminate progress shown
     * while the details are fetched, and cancelling it stops the fetch and removes it, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // Track info
                LayoutInflater dialogLayoutInflater = LayoutInflater.from(this);
                // The view is kept in infoView because onPrepareDialog and onSaveInstanceState
                // look up its children later.
                infoView =
                        dialogLayoutInflater
                                .inflate(
                                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        });
                builder
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is torn down. removeDialog discards the dialog
                        // instead of just hiding it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the podcast menu, pins Share to the toolbar or removes it, and keeps Refresh only
     * when refreshNeeded is set. A refresh-progress request made before the menu existed is
     * started here, now that refreshMenuItem is known. It returns through the base-class overload
     * that also takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the banner into contentAdLayout again after the base class handles the delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference. The
     * services were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items, and starts a prepared intent only when the item was consumed here.
     * The shuffle items set consumed to false, so the base class also handles them after the mode
     * is applied. The repeat items do the same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Intent intent = null;
        switch (item.getItemId()) {
            // Goto-current opens the episode screen for the current track only when the service
            // holds this playlist and that playlist has a current index. Otherwise a toast says
            // there is no current track.
            case R.id.goto_current_track:
                intent = null;
                boolean started = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean playing =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playing && (currentTrack != -1)) {
                        intent =
                                new Intent(
                                        this,
                                        Podcast_1626919772_1880d212a1_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        Podcast_1626919772_1880d212a1_PlaylistManager
                                .setPlaylist(playlist);
                        started = true;
                    }
                }
                if (!started) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so setupList can return to it
                // when the refreshed playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919772_1880d212a1");
                break;

            case R.id.preferences:
                intent =
                        new Intent(this,
                                PodcastPreferences.class);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            // Share text prefers the service: its now-playing text inside listening_to (skipped
            // when empty or equal to no_track), followed by the current item's URL. Without a
            // service track, describeTrack of this playlist's current item is used, and the app
            // title is the last fallback. Example: now-playing "Ep 3" with URL u gives
            // listening_to("Ep 3") + " " + u.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying =
                            audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text =
                                getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem retrievedItem =
                            audioService.getCurrentItem();
                    if (retrievedItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + retrievedItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text =
                            describeTrack(playlist
                                    .getCurrentItem());
                }
                if (text.length() == 0) {
                    text =
                            getString(R.string.listening_to,
                                    AppUtils.getAppTitle(
                                            this,
                                            lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        } else {
            if (intent != null) {
                startActivity(intent);
            }
        }
        return consumed;
    }

    /**
     * Saves the first fully visible row each time the activity leaves the foreground, for
     * restoreListPosition to scroll back to.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the track fields into
     * the saved view. For dialog 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // The views are only refreshed while the dialog is meant to be showing.
                if (trackInfoShowing) {
                    if (infoView != null) {
                        TextView titleText =
                                (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // A null or empty title falls back to the track_has_no_title string.
                            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                                titleText.setText(trackTitle);
                            } else {
                                titleText
                                        .setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist, album, year, stream stats and description each have a heading, a
                        // divider line and a text view. A null or empty value hides all three with
                        // GONE, so no blank row is left in the dialog.
                        View artistHeading =
                                infoView.findViewById(R.id.artist_heading);
                        View artistLine =
                                infoView.findViewById(R.id.artist_line);
                        TextView artistText =
                                (TextView) infoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null)
                                && (trackArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText
                                        .setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading =
                                infoView.findViewById(R.id.album_heading);
                        View albumLine =
                                infoView.findViewById(R.id.album_line);
                        TextView albumText =
                                (TextView) infoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading =
                                infoView.findViewById(R.id.year_heading);
                        View yearLine =
                                infoView.findViewById(R.id.year_line);
                        TextView yearText =
                                (TextView) infoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading =
                                infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine =
                                infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText =
                                (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null)
                                && (trackShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText
                                        .setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading =
                                infoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                infoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) infoView.findViewById(R.id.description_text);
                        if ((trackDescription != null)
                                && (trackDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText
                                        .setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the height of
                                // the new description is known and infoScrollY can be reached.
                                final ScrollView scrollView =
                                        (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView
                                                    .scrollTo(
                                                            0,
                                                            infoScrollY);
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Three fetch routes. A live stream uses StreamInfoTask unless its URL equals
                // lastBadHtml. An asset uses AssetInfoTask on a descriptor opened from the
                // playlist folder. Anything else uses RemoteInfoTask. Each listener passes its
                // result, or TrackInfo2.empty() on error, to showTrackInfo.
                if (trackInfoItem != null) {
                    if (trackInfoItem.trackType.isLiveStream()) {
                        // The final copy lets the listener callbacks still refer to the item after
                        // trackInfoItem itself has been cleared.
                        final AudioItem trackInfoItem2 = trackInfoItem;
                        if (isNewBadHtml(trackInfoItem2.url)) {
                            TrackInfoTaskListener listener =
                                    new TrackInfoTaskListener() {

                                        @Override
                                        public void trackInfoError() {
                                            showTrackInfo(trackInfoItem2,
                                                    TrackInfo2.empty());
                                        }

                                        @Override
                                        public void trackInfoReady(TrackInfo2 info) {
                                            showTrackInfo(
                                                    trackInfoItem2,
                                                    info);
                                        }
                                    };
                            trackInfoItem = trackInfoItem2;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {trackInfoItem2.url});
                        } else {
                            // A URL already recorded in lastBadHtml is not fetched again; its
                            // dialog shows with empty stream data.
                            showTrackInfo(trackInfoItem2,
                                    TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem trackInfoItem2 = trackInfoItem;
                        trackInfoItem = trackInfoItem2;
                        TrackInfoTaskListener listener =
                                new TrackInfoTaskListener() {

                                    @Override
                                    public void trackInfoError() {
                                        showTrackInfo(trackInfoItem2,
                                                TrackInfo2.empty());
                                    }

                                    @Override
                                    public void trackInfoReady(TrackInfo2 info) {
                                        showTrackInfo(trackInfoItem2,
                                                info);
                                    }
                                };
                        boolean isAsset = trackInfoItem2.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = trackInfoItem2.url;
                                // Asset paths are relative to the playlist folder when it has one.
                                // Example: folder "a/b" and url "ep.mp3" open the asset
                                // "a/b/ep.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch
                                    (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // empty info is posted. The break then leaves the switch before
                                // any task runs.
                                infoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler
                                            .post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    showTrackInfo(
                                                            trackInfoItem2,
                                                            TrackInfo2
                                                                    .empty());
                                                }
                                            });
                                }
                                break;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {trackInfoItem2.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later pass of the
                    // main loop instead of while it is still being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Goto-current is visible only when the service holds this playlist and it has a current
     * index. The supportInvalidateOptionsMenu calls in the connection and playlist handlers run
     * this check again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playing =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playing && (currentTrack != -1)) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1-3 are the storage requests that requestStoragePermission makes, using the
     * request kind as the code. A grant carries out the recorded row, mapping 1->type 1, 2->type 2
     * and 3->type 4. The pending request is cleared afterwards on every outcome, including
     * unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the activity returns from stopped, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED expands it again, SAVED reloads it with the one-day maximum age,
     * and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus =
                    Podcast_1626919772_1880d212a1_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info and refresh state that onCreate reads back under the same keys.
     * trackInfoItem is stored only while a fetch is pending, and the scroll offset only while
     * dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (infoView != null)) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService unless each is already bound or binding, and
     * registers the four local receivers; onStop undoes each step. The cache service is also
     * started, not just bound, so it keeps running after this activity unbinds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service =
                    new Intent(
                            "com.mivorio.dev805483.app912635.audio.action.START", null, this,
                            AudioService.class);
            service.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent service =
                    new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                            getApplicationContext(),
                            AudioCacheService.class);
            startService(service);
            bindService(service, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService
                    .selectFile("audio_cache.dat");
            audioCacheService
                    .loadAndMerge("Podcast_1626919772_1880d212a1_cache.dat");
        }

        // Cache broadcasts cover a finished or already-cached download, a status change, a
        // deletion, a cache file load, a cancel and an error; AudioCacheServiceReceiver handles
        // them all.
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down what onStart set up. The playlist is saved while the manager is idle. The
     * adapter's cache reference is cleared, and saveCache runs while audioCacheService still
     * refers to the bound service, before it is unbound and nulled. Then the receivers are removed
     * and the cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1626919772_1880d212a1_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter2 playlistAdapter2 =
                (PlaylistAdapter2) recyclerView
                        .getAdapter();
        if (playlistAdapter2 != null) {
            playlistAdapter2.setAudioCache((AdLoader) null);
        }
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears any pending start, so a later
        // onCreateOptionsMenu does not start it again.
        stopRefreshProgress();
    }

    /**
     * A primary value of -1 is ignored, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result
     * to the JSON file; the reply comes back as PLAYLIST_EXPANDED or ERROR. Before sending, it
     * stores an empty playlist with this screen's folder, id and modes as the manager's current
     * playlist. It also starts the refresh progress, which those replies stop.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Podcast_1626919772_1880d212a1_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder =
                "Podcast_1626919772_1880d212a1/podcast_playlist_157";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1_Episode";
        Podcast_1626919772_1880d212a1_PlaylistManager.setCurrentPlaylist(builder
                .build());
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1626919772_1880d212a1_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1626919772_1880d212a1_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1626919772_1880d212a1_track_descriptions);
        expandIntent
                .putExtra(
                        "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast_1626919772_1880d212a1_track_types);
        expandIntent
                .putExtra(
                        "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                        "Podcast_1626919772_1880d212a1_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxMillis as its maximum age.
     * PlaylistManagerReceiver installs the playlist on LOADED and switches to expanding on
     * NOT_LOADED.
     */
    private void loadPlaylist(long maxMillis) {
        Intent loadIntent =
                new Intent(
                        "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast_1626919772_1880d212a1_PlaylistManager.class);
        loadIntent
                .putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                        "Podcast_1626919772_1880d212a1_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache, then restores the saved scroll. With the service bound, a pending auto-play runs only
     * when the service is stopped, or paused on another playlist, and the request is used up
     * either way. Example: a service paused on this same playlist keeps its playback, and
     * pendingAutoPlayTrack is reset to -1.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView
                .getAdapter() == null) {
            PlaylistAdapter2 listAdapter =
                    new PlaylistAdapter2(
                            this, this, this, playlist,
                            audioCacheService, R.layout.podcast_list_row_podcast_1626919772_1880d212a1
                    );
            recyclerView
                    .setAdapter(listAdapter);
        } else {
            PlaylistAdapter2 playlistAdapter2 =
                    (PlaylistAdapter2) recyclerView
                            .getAdapter();
            if (playlistAdapter2 != null) {
                playlistAdapter2.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter2
                            .setAudioCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playing =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playing =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending request, then asks the user to grant WRITE_SETTINGS. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel or backing out clears the pending request.
     */
    private void requestWriteSettings(final int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri
                                .parse("package:"
                                        + "com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Sends the row to SetRingtoneService with the playlist folder and the type (1 ringtone, 2
     * notification, 4 alarm). Each check before that ends in a toast if it fails: external storage
     * must be mounted, the row must exist, live streams are refused, and type 1 is refused on
     * devices without telephony.
     */
    private void setAsRingtone(int index, int type) {
        AudioItem trackItem = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        String typeDescription = describeRingtoneType(type);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeDescription),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasNoTelephony()) {
                        if (type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM",
                            trackItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeDescription = describeRingtoneType(type);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeDescription),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an OK/Cancel alert. Both buttons go to okListener, which tells them apart by its which
     * argument, and cancelListener runs when the dialog is cancelled instead.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        Dialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Final step of every fetch. It clears the task and pending item at once, then, on the UI
     * handler, removes progress dialog 3, fills the fields for dialog 2 and shows it. Real stream
     * info adds the stream title under the episode title, plus five stat lines: online state,
     * current/unique listeners, peak and max listeners, and bitrate. TrackInfo2.empty(), compared
     * by reference, leaves only the title and the description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String text = "";
                        String separator =
                                System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // Two line separators leave a blank line between the episode title and
                            // the stream's current title.
                            trackTitle = item.title
                                    + separator
                                    + separator
                                    + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        text = text.concat((info.online != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        text = text.concat(separator);
                        text = text.concat(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        text = text.concat(separator);
                        text = text.concat(getString(
                                R.string.metadata_peak_listeners, info.peakListeners));
                        text = text.concat(separator);
                        text = text.concat(getString(
                                R.string.metadata_max_listeners, info.maxListeners));
                        text = text.concat(separator);
                        text = text.concat(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackShoutcast = text;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            };
            uiHandler.post(runnable);
        }
    }

    /**
     * Builds listening_to text for sharing. With a title, any of artist, album and date go in
     * parentheses, comma-separated in that order and followed by a space and the URL; without a
     * title only the URL is used. Examples: title T, artist A and date d give "T (A, d) url";
     * title T with only album B gives "T (B) url"; no title and no URL give listening_to with an
     * empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a space always separates it from the URL.
                text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the mode to the service and to this playlist. It stores the mode's name under
     * REPEAT_MODE in the SoundBoardActivity preferences file with a synchronous commit, and shows
     * the text in the shared toast when given. The service and preferences change even when there
     * is no playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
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
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty text changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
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
     * Stores the text so onSaveInstanceState can keep it, and shows it once the title view can be
     * found. The view lookup is cached until titleView is nulled again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks up and caches the elapsed-time view on first use. If the view is missing, the text is
     * not shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
     * method returns true there. From 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result =
                    android.provider.Settings.System
                            .canWrite(this);
        }
        return result;
    }

    /**
     * True only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet. A missing manager counts as having telephony.
     */
    private boolean hasNoTelephony() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telManager != null)
                && (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this one,
     * whether or not audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent external storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            result = true;
        }
        return result;
    }

    /**
     * Starts a new reconciliation pass on a background thread. It is called when either service
     * connects and when a relevant cache file finishes loading.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the
    // service's current track selected when it is the same playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist =
                    audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that matches this.playlist only gets its player state copied.
                // One that is a different playlist entirely is left alone, and the method returns
                // without handing anything over.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. It keeps the service's
                    // index if the item there is still the one playing, and otherwise looks the
                    // playing item up by item and then by URL. Example: index -1 with the playing
                    // item X at position 5 of the new list makes 5 current; an index not valid in
                    // the new list changes nothing.
                    int trackIndex =
                            audioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSameTrack(
                                    audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem retrievedItem =
                                audioService.getCurrentItem();
                        if (retrievedItem != null) {
                            trackIndex =
                                    newPlaylist.indexOfItem(retrievedItem);
                            if (trackIndex == -1) {
                                trackIndex =
                                        newPlaylist.indexOfUrl(retrievedItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied because the row context menu reads
                // playlist.playerState to choose Play, Pause and Stop.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service, and posts itself again every 1000 ms
     * only while the service is playing, so it stops once playback pauses or stops. A position of
     * -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar
                                .setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }

    };

    /**
     * On connect, takes the service from the binder's reference and reconciles playlists. A
     * service with no playlist, or an empty one, gets this playlist. A service already on the same
     * playlist has its instance adopted here and in the adapter. It then starts a cache
     * reconciliation pass, plays any pending auto-play track, and refreshes the options menu so
     * goto-current can appear.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                        IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).reference.get();
                    serviceBound = true;

                    if ((playlist != null) && (audioService != null)) {
                        Playlist audioServicePlaylist =
                                audioService.getPlaylist();
                        if ((audioServicePlaylist == null)
                                || (audioServicePlaylist.size()
                                        == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                        } else {
                            if (playlist.isSamePlaylist(audioServicePlaylist)) {
                                playlist = audioServicePlaylist;
                                audioService.playerType = 2;
                                audioService.setPlaylistActive(true);

                                PlaylistAdapter2 adapter =
                                        (PlaylistAdapter2) recyclerView
                                                .getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(audioServicePlaylist);
                                }
                            }
                        }
                        startCacheStatusTask();

                        // Pending auto-play is used up here when the service connects after the
                        // playlist was already in place.
                        if (pendingAutoPlayTrack >= 0) {
                            playTrack(pendingAutoPlayTrack);
                            pendingAutoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending =
                                    false;
                        }
                    }

                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * On connect, calls selectFile with audio_cache.dat and loadAndMerge with this podcast's cache
     * file. It marks the service's playlist active when it is this one, gives the adapter the
     * cache and starts a reconciliation pass. On disconnect the adapter loses its cache reference.
     */
    private ServiceConnection audioCacheServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                        IBinder service) {
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service).reference.get();
                    audioCacheBound = true;
                    audioCacheService
                            .selectFile("audio_cache.dat");
                    audioCacheService
                            .loadAndMerge("Podcast_1626919772_1880d212a1_cache.dat");

                    if (audioService != null) {
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            audioService.setPlaylistActive(true);
                        }
                    }

                    final PlaylistAdapter2 adapter =
                            (PlaylistAdapter2) recyclerView
                                    .getAdapter();
                    if (adapter != null) {
                        adapter.setAudioCache(audioCacheService);
                    }

                    startCacheStatusTask();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    audioCacheBound = false;
                    cacheAdapterItem = null;
                    final PlaylistAdapter2 adapter =
                            (PlaylistAdapter2) recyclerView
                                    .getAdapter();
                    if (adapter != null) {
                        adapter.setAudioCache((AdLoader) null);
                    }
                }
            };

    /**
     * Each tick applies timeTextVisible to the time view and then flips it. Starting from false,
     * the first tick hides the time and the second shows it again.
     */
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Selects the row. Then, if the adapter has an item at that index and the service is bound, it
     * gives the service this playlist and sends PLAY with the index, adding SEEK_TO when the cache
     * holds a position of 0 or more for the URL. With no service bound, only the playlist's
     * current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 playlistAdapter2 =
                (PlaylistAdapter2) recyclerView
                        .getAdapter();
        AudioItem retrievedItem2 = null;
        if (playlistAdapter2 != null) {
            retrievedItem2 = playlistAdapter2.getItem(trackIndex);
        }

        if ((retrievedItem2 != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            serviceIntent.putExtra(
                    "com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                    trackIndex);
            if (audioCacheService != null) {
                int seekTo =
                        audioCacheService
                                .getProgress(retrievedItem2.url);
                if (seekTo >= 0) {
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);

            // Dropping the cached title view makes setStatusText look it up again next time.
            titleView = null;
            // If the connection flag is down, the activity binds again with the play intent so
            // later calls can reach the service.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the request kind and row, then checks WRITE_EXTERNAL_STORAGE. Without it, it either
     * shows a rationale dialog whose OK requests the permission or requests it directly, using the
     * kind as the request code, and the result arrives in onRequestPermissionsResult. With it, the
     * request is carried out at once (kind 3 maps to type 4) and then cleared.
     */
    private void requestStoragePermission(final int requestType,
            final int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Podcast_1626919772_1880d212a1.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Names the sound type for toasts. Only 1, 2 and 4 are accepted, and any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String describeRingtoneType(int type) {
        int resourceId = -1;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, using 0 when no
     * row is fully visible (-1). The playlist's player state and current index are stored
     * alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState
                                        .name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressStartPending so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshProgress() {
        boolean needUpdate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needUpdate = false;
        }
        progressStartPending = needUpdate;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Stores this playlist as the manager's current playlist and asks the manager to write it to
     * the JSON file. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast_1626919772_1880d212a1_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919772_1880d212a1_playlist.json");
        Podcast_1626919772_1880d212a1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Reacts to the manager's replies. LOADED and EXPANDED both install the manager's current
     * playlist with repeat OFF and the preferred shuffle mode, sync it to the service and rebuild
     * the list. LOADED also saves the playlist back, and EXPANDED also stops the refresh progress.
     * NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean startPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist =
                            audioService.getPlaylist();
                    // The hand-over decision is made against the old playlist, before it is
                    // replaced. The service takes the new list if it has none or was running this
                    // one. startPlaylist can only be true when audioService is non-null.
                    startPlaylist =
                            (audioServicePlaylist == null)
                                    || (audioServicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist myPlaylistLocal =
                        Podcast_1626919772_1880d212a1_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the current list and the service unchanged.
                if (myPlaylistLocal != null) {
                    playlist = myPlaylistLocal;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupList();
                    savePlaylist();
                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean startPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist =
                            audioService.getPlaylist();
                    startPlaylist =
                            (audioServicePlaylist == null)
                                    || (audioServicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist myPlaylistLocal =
                        Podcast_1626919772_1880d212a1_PlaylistManager.getCurrentPlaylist();
                if (myPlaylistLocal != null) {
                    playlist = myPlaylistLocal;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupList();

                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status =
                        intent
                                .getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must name a PlaylistStatus constant; otherwise valueOf
                    // throws IllegalArgumentException.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * rows. POSITION_CHANGED moves the seek bar and elapsed time to the SEEK_POSITION extra, or 0
     * when it is absent. ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown in this list.
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are picked up through state broadcasts.
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only for URLs in this playlist. A
     * LOADED broadcast for either the shared cache file or this podcast's file triggers a new
     * reconciliation pass and a redraw. ERROR shows non-empty messages as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String retrievedString =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((retrievedString != null)
                        && (retrievedString.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUrl(retrievedString);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (playlist != null)
                        && (playlist.indexOfUrl(fromUri) != -1)) {
                    Toast.makeText(
                            Podcast_1626919772_1880d212a1.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent
                                .getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Loads of any other cache file are ignored.
                if ((fileName != null)
                        && (fileName.equals("audio_cache.dat") || fileName
                                .equals("Podcast_1626919772_1880d212a1_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for a cancelled download.
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast_1626919772_1880d212a1.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cached state of every track in line with the files on disk
    // and with what the audio service is currently playing.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {
        }

        /**
         * Runs off the main thread and walks the playlist until it is done or cancelled. It
         * changes cache entries through the service and returns whether any of them changed. With
         * the audio service bound it also aligns playback states; without it only files are
         * checked.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            final AudioCacheService audioCacheService =
                    Podcast_1626919772_1880d212a1.this.audioCacheService;
            boolean needChange = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // With autoRecover off, fileExists stays false, so every retained entry loses
                // retention and every DOWNLOADED entry is reset to NONE.
                boolean autoRecover =
                        CacheSettings.isAutoRecoverEnabled();
                boolean autoResume =
                        CacheSettings.isAutoResumeEnabled();
                if (audioService != null) {
                    // playingThisTrack means the service holds this playlist. Otherwise the
                    // current item is AudioItem.none(), which each row is compared against.
                    boolean playingThisTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (playingThisTrack) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.none();
                    }
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean playingThisTrack2 =
                                    item.isSameTrack(currentTrack);

                            boolean inCache =
                                    audioCacheService
                                            .isInCache(fromUri);
                            CacheItem.CacheState status;
                            if (inCache) {
                                CacheItem cachedItem =
                                        audioCacheService
                                                .getCacheItem(fromUri);
                                // A retained entry whose file is missing loses retention. A
                                // non-retained DOWNLOADED entry becomes retained when its file
                                // exists and drops to NONE when it does not.
                                if (cachedItem.retained) {
                                    boolean fileExists = false;
                                    if (autoRecover) {
                                        if ((audioCacheService != null)
                                                && (cachedItem.fileName != null)
                                                && (cachedItem.fileName
                                                        .length() > 0)) {
                                            File cachedFile =
                                                    new File(
                                                            audioCacheService
                                                                    .getFilePath(cachedItem.fileName));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService
                                                .setRetained(fromUri, false);
                                        needChange = true;
                                    }
                                } else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoRecover) {
                                            if ((audioCacheService != null)
                                                    && (cachedItem.fileName != null)
                                                    && (cachedItem.fileName
                                                            .length() > 0)) {
                                                File cachedFile =
                                                        new File(
                                                                audioCacheService
                                                                        .getFilePath(cachedItem.fileName));
                                                if (cachedFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            audioCacheService
                                                    .setRetained(fromUri, true);
                                        } else {
                                            audioCacheService
                                                    .setStatus(
                                                            fromUri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        needChange = true;
                                    }
                                }
                                status = cachedItem.state;
                                // With auto-resume on, a QUEUED remote non-live episode is
                                // downloaded again. A PLAYING or STREAMING entry for any row the
                                // service is not on is set to STOPPED.
                                if (autoResume
                                        && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote()
                                            && !item.trackType.isLiveStream()) {
                                        audioCacheService.download(
                                                item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!playingThisTrack
                                            || !playingThisTrack2) {
                                        audioCacheService
                                                .setStatus(
                                                        fromUri,
                                                        CacheItem.CacheState.STOPPED);
                                        needChange = true;
                                    }
                                }
                            }
                            // The service's current row is then set to STREAMING or PLAYING while
                            // audio plays, or to PAUSED while paused. Example: a service paused on
                            // row 2 sets row 2 to PAUSED and records a change.
                            if (playingThisTrack && playingThisTrack2) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService
                                                .setStatus(
                                                        fromUri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService
                                                .setStatus(
                                                        fromUri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    needChange = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService
                                            .setStatus(
                                                    fromUri,
                                                    CacheItem.CacheState.PAUSED);
                                    needChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only files are reconciled, and continue skips
                    // entries that stay as they are, so they do not count as a change.
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (audioCacheService.isInCache(fromUri)) {
                                CacheItem cachedItem =
                                        audioCacheService
                                                .getCacheItem(fromUri);
                                boolean fileExists = false;
                                if (autoRecover) {
                                    if ((audioCacheService != null)
                                            && (cachedItem.fileName != null)
                                            && (cachedItem.fileName
                                                    .length() > 0)) {
                                        File cachedFile =
                                                new File(
                                                        audioCacheService
                                                                .getFilePath(cachedItem.fileName));
                                        if (cachedFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (cachedItem.retained) {
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService
                                            .setRetained(fromUri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        audioCacheService
                                                .setRetained(fromUri, true);
                                    } else {
                                        audioCacheService
                                                .setStatus(
                                                        fromUri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                }
                                needChange = true;
                            }
                        }
                    }
                }
            }
            return needChange;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass was not cancelled and changed at least one entry.
         */
        @Override
        protected void onPostExecute(Boolean needChange) {
            if (!isCancelled()) {
                if (needChange) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
