/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through AudioService and
 * downloads through AudioCacheService, both bound in onStart and unbound in onStop. The episode
 * list is either built straight from resource arrays in onCreate or loaded and expanded by the
 * PlaylistManager service. That service answers with local broadcasts, which
 * PlaylistManagerReceiver copies into the playlist field and hands to the audio service. Per-row
 * context menus are built from cache and player state with the row position as the menu item id,
 * and onContextItemSelected dispatches on the group id. A track-info lookup starts in the progress
 * dialog's onPrepareDialog and ends in showTrackInfo, which fills the trackInfo fields that
 * onPrepareDialog draws and onSaveInstanceState keeps across rotation.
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
 * Lists the podcast episodes, controls playback through AudioService and manages downloads
 * through AudioCacheService.
 */
public class Podcast_1626919781_743f34770d extends MivorioActivity implements View.OnClickListener,
        PlaylistViewHolder.ItemClickListener, PlaylistViewHolder.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

    /**
     * Receives AudioService broadcasts; it is registered in onStart and unregistered in onStop. A
     * state change redraws the rows, a position change moves the seek bar and the elapsed-time
     * label, and an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingCurrentPlaylist is false while the service is unbound or holds another
            // playlist, so broadcasts about a different list do not touch this screen's rows, seek
            // bar or title.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                // The adapter is created lazily in refreshList and can still be missing when a
                // broadcast arrives. notifyDataSetChanged rebinds every row, since the broadcast
                // does not say which row changed.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar the position is dropped, and the time label is left alone as
                // well.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    // The label is looked up on first use and then kept in the field. A layout
                    // without R.id.time_current leaves it null, and the text is skipped.
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                // setTrackTitle also stores the message in statusText, which onSaveInstanceState
                // saves and onCreate puts back, so the error stays visible after rotation. A null
                // message leaves the title unchanged.
                if (msg != null)
                    setTrackTitle(msg);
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

    /**
     * Receives the PlaylistManager service's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
     * take the list the manager left in getLastPlaylist, stamp the stored repeat mode and play
     * order on it, make it this activity's list, pass it to the audio service and redraw. LOADED
     * also writes the list back to the file, and EXPANDED also stops the refresh spinner.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // True when the audio service is to be given the loaded list outright: it has no list
            // yet, or it holds the same playlist as the one on screen.
            boolean preserve = false;

            if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist apPlaylist = audioService.getPlaylist();

                    // This compares against the activity's old list, before the assignment below
                    // replaces it. Example: the service is playing another podcast's list, so
                    // preserve stays false and the direct setPlaylist below is skipped; whether
                    // the service's list changes is then up to updateServicePlaylist.
                    if (apPlaylist == null
                            || apPlaylist.isSamePlaylist(Podcast_1626919781_743f34770d.this.playlist))
                        preserve = true;
                }
                // Repeat mode comes from the preference and play order from getPlayOrder, not from
                // the file, so they overwrite whatever the loaded list carried.
                repeatMode = getRepeatMode();
                shuffleMode = getPlayOrder();
                playlist = Podcast_1626919781_743f34770d_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Podcast_1626919781_743f34770d.this.playlist = playlist;
                    Podcast_1626919781_743f34770d.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919781_743f34770d.this.playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList because refreshList may start autoplay through
                    // playTrack, which hands this same list to the service; the service's current
                    // track index is carried over first.
                    updateServicePlaylist(Podcast_1626919781_743f34770d.this.playlist);
                    refreshList();
                    // Only the LOADED branch saves. savePlaylist also stores the list again
                    // through setLastPlaylist before asking the manager to write the file.
                    savePlaylist();
                    if (preserve) {
                        // The local loaded list is the same object the field now holds.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu decides again whether
                    // go-to-current-track is shown for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved list, the track arrays are expanded again; the answer comes
                // back as PLAYLIST_EXPANDED or ERROR.
                refreshPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist apPlaylist = audioService.getPlaylist();

                    if (apPlaylist == null
                            || apPlaylist.isSamePlaylist(Podcast_1626919781_743f34770d.this.playlist))
                        preserve = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getPlayOrder();
                playlist = Podcast_1626919781_743f34770d_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Podcast_1626919781_743f34770d.this.playlist = playlist;
                    Podcast_1626919781_743f34770d.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919781_743f34770d.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Podcast_1626919781_743f34770d.this.playlist);
                    refreshList();
                    if (preserve) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the manager left no list, so a failed expansion
                // does not leave it running.
                hideRefreshProgress();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus;

                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send one of those names. Only
                    // ERROR_EXPANDING changes the screen.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts. A status change or a finished cache load redraws the
     * list, and a load also starts a CacheRefreshTask. Deleting a file of this list gives a toast,
     * and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");

                // indexOfUri gives -1 for a uri that is not in this list, so deletions of other
                // lists' files stay silent.
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1626919781_743f34770d.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");

                // Only the two cache files named in cacheConnection and onStart trigger a rescan;
                // loads of any other file name are ignored.
                if (filePath != null &&
                        (filePath.equals("audio_cache.dat") ||
                        filePath.equals("Podcast_1626919781_743f34770d_cache.dat"))) {
                    // An AsyncTask instance can run only once, so each rescan gets a new task.
                    // onStop cancels the one held in the field.
                    cacheRefreshTask = new CacheRefreshTask();

                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();

                    // Rows are redrawn at once from the loaded cache. The task redraws again in
                    // onPostExecute if it changed anything.
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty message shows no toast.
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                if (msg != null && msg.length() > 0)
                    Toast.makeText(Podcast_1626919781_743f34770d.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request codes 1 to 3 name the sound kind. setRingtoneWithPermission maps them to
     * RingtoneManager types, and the same values come back as requestCode in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it and then
     * resumes the pending ringtone request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the entries
     * added in buildContextMenu use the row position as their item id, so a handler reads the row
     * back with getItemId.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 11;
    private static final int CACHE_AND_PLAY_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_STREAM_MENU_GROUP = 14;
    private static final int PLAY_SOUND_MENU_GROUP = 15;
    private static final int PAUSE_SOUND_MENU_GROUP = 16;
    private static final int STOP_SOUND_MENU_GROUP = 17;
    private static final int REWIND_SOUND_MENU_GROUP = 18;
    private static final int CACHE_DELETE_FILE_MENU_GROUP = 19;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int MENU_TRACK_INFO_DIALOG = 2;
    private static final int MENU_PROGRESS_DIALOG = 3;

    /**
     * Static, so it applies to every instance of this screen; when false, the download entries are
     * left out of the context menu.
     */
    private static boolean downloadMenuEnabled = true;

    private static MivorioActivity.ParentChecker themeResolver = new MivorioActivity.ParentChecker();

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Set up in onCreate. The adapter is created lazily in refreshList, so code that reads
     * getAdapter checks it for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop. It is null while unbound,
     * so the menu handlers check it and, for downloads and deletions, fall back to a startService
     * intent.
     */
    private AudioCacheService cacheService;
    /**
     * The Bound flags turn true in onServiceConnected. The BindRequested flags turn true before
     * bindService, so a second onStart while a connection is still pending does not bind twice.
     * onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Row to start playing once both the list and the audio service are ready; -1 means none. It
     * is taken from the launch intent's AutoPlayTrack extra on a fresh start, and refreshList or
     * audioConnection consumes it, whichever sees both first.
     */
    private int autoPlayIndex = -1;
    /**
     * The list on screen. It can be a different object from the service's list even when
     * isSamePlaylist calls them the same playlist; audioConnection adopts the service's object in
     * that case.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays need expanding by the PlaylistManager service. It decides between
     * loading from file and building directly, and whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When set, track 0 starts once the list and the service are both ready, unless autoPlayIndex
     * names a track; it is cleared after use.
     */
    private boolean refreshPending;
    private AdLoader cacheAdapterSource;
    /**
     * A ringtone request waiting on a dialog, the permission prompt or the write-settings screen.
     * -1 in both fields means none, and each outcome resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    int toolbarTint = -1;
    /**
     * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then. It is saved across rotation.
     */
    private boolean progressStarted;
    /**
     * The last text set through setTrackTitle, saved and restored with the instance state.
     */
    private String statusText;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * One Toast reused by the mode setters, so quick taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int flagMaskA = -536870913;
    private int flagMaskB = -536870913;
    /**
     * The refresh action item, kept only while needRefresh puts it in the menu. It is null
     * otherwise, so the spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh action belongs in the menu; onCreate sets it for expandable lists.
     */
    private boolean needRefresh;
    private int toolbarColor;
    private boolean retainingInstance;
    /**
     * Cached views. onStop drops seekBar and titleView, and playTrack also drops titleView so the
     * next setTrackTitle looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Handler() binds to the looper of the thread that creates the activity, the main thread, so
     * runnables posted from lookup callbacks run where views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The last cache rescan started; onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Service connection support
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service1) {
            // The binder must be a ServiceBinder; serviceRef.get() yields the service object,
            // which is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service1).serviceRef.get();
            audioBound = true;

            // Save existing playlist in service when returning from some other activity or changing
            // orientation
            if (playlist != null && audioService != null) {
                // Three cases. If the service has no tracks, it takes this list. If it holds the
                // same playlist, this screen adopts the service's object, so index and player
                // state are shared. If it holds another list, that list is left alone.
                Playlist playlist1 = audioService.getPlaylist();

                if (playlist1 == null || playlist1.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotifyClient(true);
                } else if (playlist.isSamePlaylist(playlist1)) {
                    // From here on the activity and the service share one Playlist object, so a
                    // mode change on one is seen by the other.
                    playlist = playlist1;
                    audioService.playerType = 2;
                    audioService.setNotifyClient(true);
                    // The adapter is switched to the adopted object as well, so it and the field
                    // hold the same list.
                    PlaylistAdapter2 adapter =
                            (PlaylistAdapter2) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(playlist1);
                }

                // The rescan needs audioService to mark the current track as playing, streaming or
                // paused, so one runs once the player is bound.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();
                // Pending autoplay runs here when the list was ready before the service;
                // refreshList does the same when the service came first.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // This call sits outside the playlist check, so the menu is recomputed on every
            // connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service1) {
            // The cast relies on the cache service returning a ServiceBinder as well.
            cacheService = (AudioCacheService) ((ServiceBinder) service1).serviceRef.get();
            cacheBound = true;
            // selectFile and loadAndMerge name the two files whose LOADED broadcasts
            // AudioCacheServiceReceiver answers with a rescan. onStart repeats these calls when
            // the cache is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919781_743f34770d_cache.dat");

            // Service notifications to this client are turned on only when the service holds this
            // screen's playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setNotifyClient(true);
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            // Rows get the cache service to read download state from; onStop and
            // onServiceDisconnected pass null again.
            if (adapter != null)
                adapter.setCacheSource(cacheService);
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheAdapterSource = null;

            // The adapter stops reading a service that is gone.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(null);
        }
    };

    /**
     * Track-info dialog state. onSaveInstanceState writes these fields and onCreate reads them
     * back. onPrepareDialog draws the five text sections from them and hides any section whose
     * text is null or empty.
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
     * The item whose info is being fetched. It is non-null from the menu choice until the result
     * arrives or the lookup is cancelled, and it is saved across rotation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * The uri compared by hasNewBadHtml; a live stream with this uri gets empty info without a
     * network lookup. It is saved under the LastBad7Html key.
     */
    volatile String lastError;

    /**
     * Each run flips the elapsed-time label between visible and hidden. It does nothing while the
     * label has not been looked up.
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
     * Polls the service position and writes it to the seek bar and the time label. It reposts
     * itself every 1000 ms while the service reports playing, so the loop ends by itself on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Callers pass a fresh IdGenerator id as requestCode. With flags 0, the system returns an
     * existing PendingIntent, extras and all, for an intent that differs only in extras and has
     * the same code. Distinct codes keep one download's play intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist1, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist1, trackIndex, trackTitle), 0);
    }

    /**
     * The play intent carries the track index, the player type, the playlist id, the manager's
     * action prefix and an optional title. It also carries a PendingIntent that asks the
     * PlaylistManager service to load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist1, int trackIndex, String trackTitle) {
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);

        saveIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist1 != null)
            saveIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist1.id);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919781_743f34770d_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (trackTitle != null && !trackTitle.isEmpty())
            saveIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast_1626919781_743f34770d_PlaylistManager.createLoadIntent(context, "Podcast_1626919781_743f34770d_playlist.json");

        // A fresh IdGenerator id keeps this load PendingIntent apart from others built from the
        // same intent.
        saveIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return saveIntent;
    }

    /**
     * Builds share text from an item. With a title, the text is the title, then album, author and
     * date in parentheses for those present, then the uri. Without a title it is the uri alone,
     * and with neither, or with a null item, it is empty. Example: title Ep 1 and album Show, with
     * no author or date, give Ep 1 (Show), a space, then the uri. The result is always wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String author = item.author;
                String pubDate = item.pubDate;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveAuthor = (author != null && author.length() > 0);
                boolean havePubDate = (pubDate != null && pubDate.length() > 0);

                text = item.title;
                if (haveAlbum || haveAuthor || havePubDate) {
                    Date date;

                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveAuthor)
                            text += ", " + author;
                        if (havePubDate) {
                            // The date is shown abbreviated, without the time of day.
                            date = DateParser.parse(pubDate);
                            text += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAuthor) {
                        text += author;
                        if (havePubDate) {
                            date = DateParser.parse(pubDate);
                            text += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (havePubDate) {
                            date = DateParser.parse(pubDate);
                            text += DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    text += ")";
                }

                // text holds the title here, which is non-empty, so a space always separates it
                // from the uri.
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, either a
     * rationale dialog comes first or the system prompt opens at once; either way the method
     * returns, and onRequestPermissionsResult finishes the work with the stored track index. If it
     * is granted, the sound is set now and the pending request cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored field is used as the request code; it still
                                    // equals requestCode unless another request replaced it while
                                    // the dialog was open.
                                    ActivityCompat.requestPermissions(Podcast_1626919781_743f34770d.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                                 }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(Podcast_1626919781_743f34770d.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode
                );
                return;
            }
        }

        // Codes other than 1 to 3 set nothing and only clear the pending request.
        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis as
     * its age limit; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes
     * 0 when track info is being restored and 86,400,000 otherwise (1440 × 60 × 1000, one day in
     * milliseconds), the same value onRestart passes.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.LOAD",
                null, this, Podcast_1626919781_743f34770d_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919781_743f34770d_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lookup callbacks may call this off the main thread. The pending fields are cleared at once,
     * and the rest is posted to uiHandler: the progress dialog is removed, the info fields are
     * filled and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MENU_PROGRESS_DIALOG);
                    // The comparison uses ==, so an info object counts as empty only if it is the
                    // very object none() returns. The shoutcast section is then empty, and
                    // onPrepareDialog hides it.
                    if (info == null || info == TrackInfo2.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            // A stream title goes after a blank line: item title Morning with
                            // stream title Song gives Morning, two line separators, then Song.
                            trackInfoTitle = item.title + newLine + newLine + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads offline and any other value online. Current and
                        // unique listeners, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // and nothing from an earlier item is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog built earlier; onPrepareDialog runs each time and
                    // fills it from the fields just set.
                    showDialog(MENU_TRACK_INFO_DIALOG);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    void handleStreamMetadata(AudioItem item, StreamMetadata metadata) {
        // metadata must be a TrackInfo2, or the cast throws ClassCastException.
        showTrackInfo(item, (TrackInfo2) metadata);
    }

    // pendingTask and trackInfoItem are cleared, so a restore after rotation does not start the
    // lookup again.
    void clearTrackInfoTask() {
        pendingTask = null;
        trackInfoItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    void trackInfoGetPerformer() {
        removeDialog(MENU_TRACK_INFO_DIALOG);
    }

    // The info dialog opens at its top.
    void markTrackInfoSet() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the repeat mode to the service and to this list, stores its name under REPEAT_MODE
     * and toasts the status when one is given. commit writes the preference synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        Playlist playlist1 = playlist;

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist1 != null)
            playlist1.repeatMode = mode;
        // The same file and key that getRepeatMode reads, so the repeat button's next step and the
        // mode stamped on a loaded list follow this choice.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0 && status != null && status.length() > 0) {
            // The Toast is made on first use and afterwards only given new text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty status changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When audioConnection adopted the service's list, both references are one object, and the
        // identity check keeps it from being shuffled twice.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True when the uri is set and differs from lastError.
     */
    private boolean hasNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastError);
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package.
     * onActivityResult then resumes the stored request if the right was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing while unbound or with a null list. The sync step runs only when the
        // service's list no longer matches this screen's list yet is the same playlist; the new
        // list's current index is then moved to the track the service is on. The service's player
        // state is copied onto the new list before the list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist apPlaylist = audioService.getPlaylist();

            if (apPlaylist != null) {
                Playlist.prepareComparison();
                // The service holds a list unrelated to this one, so it is left as it is and the
                // method returns without replacing it.
                if (!apPlaylist.matches(playlist)) {
                    if (!apPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Track index or current track may be out of sync
                    int index = apPlaylist.getCurrentIndex();

                    // Find index for track that is already playing
                    if (index == -1 ||
                            !AudioItem.isSame(apPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // Set new playlist index
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // buildContextMenu reads playerState from the list, so it is copied from the
                // service here.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is also kept in statusText for the instance state; the view is looked up once and
     * cached.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Makes the track current, then needs both the adapter's item and the service; without either,
     * nothing is sent. The service is given this list and a play intent with the index. When the
     * cache remembers a position, SEEK_TO is added so playback resumes there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setNotifyClient(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A negative value means no stored position, so no seek extra is added; 0 still
                // adds SEEK_TO 0.
                int seekTo = cacheService.getProgress(item.uri);

                if (seekTo >= 0)
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If still unbound, the play intent itself is used for binding, so the screen gets the
            // service object too.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a list, a valid row, a non-live item and, for
     * the phone ringtone only, telephony. The first failure toasts and returns. Otherwise
     * SetRingtoneService gets the item, the list's folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display label. Types other than ringtone, notification
     * and alarm throw IllegalArgumentException; the default label comes first but still catches
     * only unmatched values.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        }
        return getString(resId);
    }

    /**
     * Reads the REPEAT_MODE name that setRepeatMode stores. Nothing stored gives OFF; a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private static String getEventCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Puts a list built with this screen's id, source and modes into setLastPlaylist, then asks
     * the PlaylistManager service to expand the four track arrays and save the result. The answer
     * arrives as PLAYLIST_EXPANDED, read back with getLastPlaylist, or as ERROR, and the spinner
     * runs until either arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1626919781_743f34770d_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast_1626919781_743f34770d/podcast_playlist_159";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d_Episode";
        Podcast_1626919781_743f34770d_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1626919781_743f34770d_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1626919781_743f34770d_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1626919781_743f34770d_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1626919781_743f34770d_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919781_743f34770d_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands it the current list, then restores the saved
     * scroll row and handles pending autoplay. It returns early without a RecyclerView, and
     * autoplay waits while the list or the service is missing.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1626919781_743f34770d));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheSource(cacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||. A stopped service plays; a paused one plays only if it
                // holds another list, so a pause on this list is kept. Example: paused on this
                // list with autoPlayIndex 4, nothing plays and the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else {
                // Without a pending refresh, refreshPending is left as it is and nothing plays.
                if (!refreshPending)
                    return;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences(MODE_PRIVATE) is this activity's private preference file.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Row 0 when nothing was saved, so a first visit starts at the top.
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row; -1, when no row is fully on screen, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only while the service is bound and holds the same playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M), the write-settings right is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks a device without a
        // phone radio, where setting the phone ringtone is refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu yet, progressStarted
     * records the wish and onCreateOptionsMenu repeats the call; once the spinner shows, the flag
     * goes back to false.
     */
    private void showRefreshProgress() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStarted = pending;
    }

    /**
     * Collapses the spinner when the item exists and clears any wish still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStarted = false;
    }

    /**
     * The list travels through setLastPlaylist; the intent itself carries only the file name for
     * the PlaylistManager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919781_743f34770d_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919781_743f34770d_playlist.json");
        Podcast_1626919781_743f34770d_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row; negative positions are ignored. CLEAR_TOP reuses an
     * episode screen already on the back stack by clearing those above it. The list is shared
     * through setLastPlaylist, and the start goes through AdManager.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1626919781_743f34770d_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919781_743f34770d_PlaylistManager.setLastPlaylist(playlist);
        AdManager.launch(this,
                new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu, using the row position as each entry's item id. Cache-backed
     * entries appear only while the cache service is bound. Remote items that are not downloaded
     * get download, cancel, stream and control entries; other items get play, control and delete
     * entries. The share entry depends only on shareEnabled.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        boolean validIndex = playlist.isValidIndex(position);

        if (!validIndex)
            return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // The row is the current track only if the service holds this playlist and the row is
            // its current index; the control entries depend on this.
            boolean isCurrentTrack = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position));
            // Remote items that are neither local files nor downloaded take the download branch.
            // Everything else, including downloaded episodes, takes the play branch.
            boolean addPlayDownload = (item != null && item.isRemote() &&
                    !item.isLocalFile() && !cacheService.isDownloaded(item.uri));

            if (addPlayDownload) {
                // Add download menu items before the play item
                if (downloadMenuEnabled) {
                    boolean enable = false;
                    String fileName = item.uri;

                    if (cacheService != null) {
                        CacheItem.CacheState status =
                                cacheService.getStatus(fileName);

                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing. Example: status NONE gives both entries;
                        // DOWNLOADING gives neither, but the cancel entry below.
                        enable = (status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING);
                    }
                    if (enable) {

                        // Only offer option to cache and play if not streaming
                        if (cacheService.getStatus(item.uri) !=
                                CacheItem.CacheState.STREAMING)
                            menu.add(CACHE_DOWNLOAD_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        menu.add(CACHE_AND_PLAY_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean cancelDownload = false;
                String fileName = item.uri;

                if (cacheService != null) {
                    CacheItem.CacheState status =
                            cacheService.getStatus(fileName);

                    cancelDownload = (status == CacheItem.CacheState.DOWNLOADING);
                }
                if (cancelDownload) {
                    menu.add(CACHE_CANCEL_DOWNLOAD_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                boolean enable = false;
                String fileName1 = item.uri;

                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(fileName1);

                    // Streaming is offered unless the item already streams, downloads, is
                    // downloaded or plays.
                    enable = (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING);
                }
                if (enable) {
                    menu.add(PLAY_STREAM_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_stream);
                }
                boolean addControls = isCurrentTrack;

                // Pause needs the current track to be playing; stop needs it playing or paused,
                // and rewind then needs a position past 0.
                if (addControls && audioService.isPlaying())
                    menu.add(PAUSE_SOUND_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_pause);
                if (addControls && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    menu.add(STOP_SOUND_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null &&
                            audioService.getCurrentPosition() > 0)
                        menu.add(REWIND_SOUND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_rewind);
                } else {
                    // For a row that is not the current track, rewind is offered when the cache
                    // remembers progress past 0, so the next play starts over.
                    if (cacheService.getProgress(item.uri) > 0)
                        menu.add(REWIND_SOUND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_rewind);
                }
            } else {
                boolean addControls = isCurrentTrack;
                // The list's playerState, copied from the service in updateServicePlaylist,
                // decides the controls here instead of a query to the service.
                AudioService.PlaybackState state = playlist.playerState;

                // Play is shown for any row except the current track while it plays.
                if (!addControls || state != AudioService.PlaybackState.Playing)
                    menu.add(PLAY_SOUND_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_play);
                if (addControls) {
                    // Preparing counts as playing for pause, and any state but Stopped gets stop.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing)
                        menu.add(PAUSE_SOUND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(STOP_SOUND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_stop);
                    if (audioService != null &&
                            audioService.getCurrentPosition() > 0)
                        menu.add(REWIND_SOUND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_rewind);
                } else {
                    if (cacheService.getProgress(item.uri) > 0)
                        menu.add(REWIND_SOUND_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_rewind);
                }
                // Downloaded files can be deleted from the cache.
                if (item != null && cacheService.isDownloaded(item.uri))
                    menu.add(CACHE_DELETE_FILE_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_delete);
            }
        }
        if (shareEnabled)
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919781_743f34770d_activity_title);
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
        // themeResolver is static, shared by all instances of this screen.
        return themeResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only code 50 is handled here. With the right granted, the stored ringtone request goes on to
     * the storage-permission step; otherwise it is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it holds this list; otherwise the list's own
     * index moves and the rows redraw. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this list first, so play starts this screen's current track
                // even when the service held another list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919781_743f34770d");
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());

                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());

                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                // MANUAL is passed as the advance reason for a button press.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // The current list's mode when there is a list, else getPlayOrder's.
            Playlist.ShuffleMode shuffle = (playlist != null) ? playlist.shuffleMode : getPlayOrder();

            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles from the stored preference, not from the list: OFF goes to ONE_TRACK,
            // ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            return;
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the row position in the item id.
     * buildContextMenu adds entries only for positions that pass isValidIndex. An item id of -1,
     * like an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1)
            return super.onContextItemSelected(item);
        boolean handled = true;

        switch (item.getGroupId()) {
        case RINGTONE_MENU_GROUP:
            // When system settings can be written, the storage permission is checked next;
            // otherwise the write-settings screen is asked for first.
            if (ringtoneAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, item.getItemId());
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, item.getItemId());
            }
            break;
        case NOTIFICATION_MENU_GROUP:
            if (notificationAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, item.getItemId());
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, item.getItemId());
            }
            break;
        case ALARM_MENU_GROUP:
            if (alarmAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, item.getItemId());
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, item.getItemId());
            }
            break;
        case SHARE_MENU_GROUP:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());

                    if (audioItem != null) {
                        String text = describeTrack(audioItem);

                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppStrings.getAppName(this, toolbarTint));
                        // The row's text is shared as plain text with any app that accepts
                        // ACTION_SEND.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case CACHE_DOWNLOAD_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());

                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream())
                    break;
                // A fresh request code keeps this download's play PendingIntent separate from
                // earlier ones.
                int requestCode = IdGenerator.nextId();
                PendingIntent playPendingIntent = createPlayPendingIntent(this,
                        playlist, item.getItemId(), audioItem.title, requestCode);

                if (playPendingIntent != null) {
                    // When bound, the cache service is called directly; when unbound, a DOWNLOAD
                    // intent with AUTOPLAY true and the same PendingIntent starts it instead.
                    if (cacheService != null) {
                        cacheService.downloadWithOptions(audioItem.uri, false, true,
                                playPendingIntent);
                    } else {
                        Intent startServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                audioItem.uri);
                        startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(startServiceIntent);
                    }
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919781_743f34770d");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        case CACHE_CANCEL_DOWNLOAD_MENU_GROUP:
            // Cancelling needs the bound cache service; without it nothing is sent.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());

                if (audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;
        case PLAY_STREAM_MENU_GROUP:
        case PLAY_SOUND_MENU_GROUP:
            // Stream and play entries both start the row through playTrack.
            playTrack(item.getItemId());
            getEventCategory();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1626919781_743f34770d");
            break;
        case CACHE_AND_PLAY_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());

                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream())
                    break;
                Intent intent = null;

                // When unbound, a DOWNLOAD intent with AUTOPLAY false starts the cache service;
                // when bound, download is called directly.
                if (cacheService == null) {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                } else {
                    cacheService.download(audioItem.uri, false);
                }
                if (intent != null) {
                    startService(intent);
                }
            }
            break;
        case PAUSE_SOUND_MENU_GROUP:
            // The menu may be stale by the time an entry is picked, so pause acts only if the row
            // is still the service's current track of this list.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(item.getItemId())) {
                audioService.playerType = 2;
                audioService.setNotifyClient(true);

                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());

                startService(intent);
            }
            break;
        case STOP_SOUND_MENU_GROUP:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(item.getItemId())) {
                audioService.playerType = 2;
                audioService.setNotifyClient(true);

                Intent intent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());

                startService(intent);
            }
            break;
        case REWIND_SOUND_MENU_GROUP:
            if (audioService != null && playlist != null) {
                // Rewind seeks the player to 0 only for the current track, but the cache's stored
                // position is reset for any row, and either change redraws the rows.
                boolean onCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(item.getItemId()));

                if (onCurrent) {
                    audioService.playerType = 2;
                    audioService.setNotifyClient(true);
                    audioService.seekTo(0);
                }
                if (cacheService != null) {
                    cacheService.setProgress2(playlist.getItemUri(item.getItemId()), 0);
                    onCurrent = true;
                }
                if (onCurrent) {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // When bound, the file is deleted directly; when unbound, a DELETE intent starts the cache
        // service. The DELETED broadcast then gives the toast.
        case CACHE_DELETE_FILE_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());

                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                    } else {
                        Intent startServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                audioItem.uri);
                        startService(startServiceIntent);
                    }
                }
            }
            break;
        case TRACK_INFO_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());

                if (audioItem != null) {
                    // The item is stored before showDialog because onPrepareDialog for the
                    // progress dialog reads trackInfoItem to start the lookup.
                    trackInfoItem = audioItem;
                    showDialog(MENU_PROGRESS_DIALOG);
                }
            }
            break;
        default :
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Sets up the views and layout manager first, then the saved state, then the list. When the
     * PlaylistManager service is idle, an expandable list is loaded from its file and arrives by
     * broadcast, while a plain one is built from resources at once. While the manager is busy, the
     * screen waits for its broadcast and shows the spinner if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919781_743f34770d_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on the adapter's contents, so item
        // changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastError = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was under way when the state was saved.
            if (trackInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown again at once.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // Only a fresh start reads the autoplay row, so a rotation does not start the track
            // again.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Podcast_1626919781_743f34770d_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1626919781_743f34770d_track_types,
                    R.array.Podcast_1626919781_743f34770d_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 when track info is showing or being fetched; otherwise one day, 1440 minutes ×
                // 60 × 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 1440 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.id = "Podcast_1626919781_743f34770d/podcast_playlist_159";
                builder = builder.loadFromResources(this,
                        R.array.Podcast_1626919781_743f34770d_track_files,
                        R.array.Podcast_1626919781_743f34770d_track_titles,
                        R.array.Podcast_1626919781_743f34770d_track_descriptions,
                        R.array.Podcast_1626919781_743f34770d_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After a restore, the saved flags stand; only a fresh start derives them from the
            // arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1626919781_743f34770d_track_types,
                        R.array.Podcast_1626919781_743f34770d_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner, which PLAYLIST_EXPANDED or ERROR
            // stops.
            if (Podcast_1626919781_743f34770d_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Control volume with hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Managed dialogs are built once and kept until removeDialog. The info layout is inflated into
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll position
     * from. OK and cancel both clear showingTrackInfo, so a later save writes no scroll for a
     * closed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case MENU_TRACK_INFO_DIALOG:
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(
                            trackInfoView =
                                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();
            break;
        case MENU_PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(Podcast_1626919781_743f34770d.this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup and clears the request. When the lookup has
            // already finished, pendingTask is null and nothing more happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(MENU_PROGRESS_DIALOG);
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
     * Inflates the options menu. When shareMenuVisible is set, share is pinned to the bar with its
     * icon; otherwise it is removed. The refresh item stays only when needRefresh is set, and a
     * spinner asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            {
                MenuItem share = menu.findItem(R.id.share);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (share != null) {
                        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        share.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference, so late callbacks see a null
     * service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffle, null);
            break;
        case R.id.shuffle_mode_on:
            shuffle = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, null);
            break;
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
        // Opens the current episode only while the service holds this list and the list has a
        // current index, the same test onPrepareOptionsMenu uses to show the item; otherwise a
        // toast.
        case R.id.goto_current_track:
            boolean opened = false;

            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();

                if (isCurrentPlaylist && position != -1) {
                    intent = new Intent(this, Podcast_1626919781_743f34770d_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    Podcast_1626919781_743f34770d_PlaylistManager.setLastPlaylist(playlist);
                    startActivity(intent);
                    opened = true;
                }
            }
            if (!opened)
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is saved first, so refreshList returns to it after the expanded list
            // arrives.
            saveScrollPosition();
            refreshPlaylist();

            getEventCategory();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919781_743f34770d");

            handled = true;
            break;
        // Prefers the service's now-playing title and the playing item's uri. Without a current
        // track in the service, it uses describeTrack of this list's current item, and with
        // nothing at all, the app name. A title equal to no_track is skipped. Example: title Ep 2
        // and uri u give the listening_to text for Ep 2, a space, then u.
        case R.id.share:
            String status = "";

            if (audioService != null &&
                    audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingTitle();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    status += (status.length() > 0 ? " " : "") +
                            getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null) {
                    status += (status.length() > 0 ? " " : "") + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();

                status += describeTrack(currentItem);
            }
            if (status.length() == 0) {
                status = getString(R.string.listening_to, AppStrings.getAppName(this, toolbarTint));
            }
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(intent1);
            handled = true;
            break;
        default:
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the five sections shows only when its text is non-empty, and
     * the title falls back to track_has_no_title. For the progress dialog, the lookup for
     * trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case MENU_TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                    titleText.setText((trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(
                                    R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The same pattern repeats for album, year, shoutcast and description: heading,
                // rule and text turn VISIBLE together when there is text and GONE together
                // otherwise.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
            break;
        case MENU_PROGRESS_DIALOG:
            AudioItem item = trackInfoItem;

            // With nothing to look up, the dialog is removed, and a toast says so, on a later turn
            // of the main loop rather than inside onPrepareDialog.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Podcast_1626919781_743f34770d$TrackInfoErrorRunnable(this));
                }
                break;
            }

            // Live streams are queried through StreamInfoTask unless the uri equals lastError.
            // In that case empty info is shown at once.
            if (item.type.isLiveStream()) {
                if (hasNewBadHtml(item.uri)) {
                    trackInfoItem = item;
                    final AudioItem checkedItem = item;
                    // pendingTask is set before the task runs, so cancelling the progress dialog
                    // or onDestroy can stop it.
                    StreamMetadataReader.Listener task = new Podcast_1626919781_743f34770d$TrackInfoDownloadListener(this, checkedItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(task);

                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, TrackInfo2.none());
                }
            } else {
                trackInfoItem = item;
                final AudioItem checkedItem = item;
                final TrackInfoListener callback = new Podcast_1626919781_743f34770d$TrackInfoLoadedListener(this, checkedItem);

                // Bundled assets are opened under the list's folder when it has one: folder audio
                // with uri ep1.mp3 opens audio/ep1.mp3.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                    pendingTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String assetFolder = playlist.folder;

                        if (assetFolder != null && !"".equals(assetFolder))
                            fileName = assetFolder + "/" + fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which openFd cannot open; the catch clears the request and
                        // posts the fallback.
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Podcast_1626919781_743f34770d$TrackInfoFallbackRunnable(this, checkedItem));
                        }
                    }
                } else {
                    // Other items are looked up by uri in the background.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

                    pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { item.uri });
                }
            }
            break;
        }
    }

    /**
     * Shows go-to-current-track only while the service holds this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();

                if (isCurrentPlaylist && position != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts the stored ringtone action when the matching request was granted; a refusal or a
     * cancelled prompt does nothing. Other codes go to the base class, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean handled = true;

        switch (requestCode) {

        case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default: {
            // Handle other codes
            handled = false;
            break;
        }
        }
        if (!handled)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Acts only for expandable lists. An EXPANDED status runs the expansion again, SAVED reloads
     * the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus =
                    Podcast_1626919781_743f34770d_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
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
     * Writes every field that onCreate reads. The info dialog's scroll is read from the live view
     * only while the dialog shows; otherwise no scroll key is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is written; without one the key is absent and onCreate reads null.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastError);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service without starting it, and starts and binds the cache service with
     * BIND_IMPORTANT; when the cache is already bound, its files are reloaded instead. Then each
     * receiver not yet registered is created and registered with LocalBroadcastManager. onStop
     * unregisters them and sets the fields to null, so each start registers them once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // The request flag keeps a second onStart, before onServiceConnected, from binding again.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent startServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    this, AudioService.class);

            startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            // Because it is started as well as bound, the cache service is not destroyed merely
            // because onStop unbinds.
            startService(startServiceIntent);
            bindService(startServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919781_743f34770d_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, then cancels the rescan and
     * unbinds the audio service. It then detaches the cache from the adapter, saves the cache,
     * unbinds it, unregisters all four receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast_1626919781_743f34770d_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter lets go of the cache service before the service is unbound, so rows stop
        // reading it first.
        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCacheSource(null);
        // saveCache runs before the field is set to null below; it receives null when the cache
        // was never bound.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // A dark color of -1 keeps the earlier toolbarColor.
        if (darkColor != -1)
            toolbarColor = darkColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffly = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffly == null) {
            if (playlist != null)
                shuffly = playlist.shuffleMode;
            else if (audioService != null)
                shuffly = audioService.getShuffleMode();
            else
                shuffly = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffly;
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // A local copy keeps one reference for the whole run even if onStop sets the field to
            // null meanwhile.
            AudioCacheService cacheService = Podcast_1626919781_743f34770d.this.cacheService;

            if (playlist == null || cacheService == null) {
                if (playlist == null) {
                } else {
                    AudioCacheService cacheService1 = cacheService;
                }
            } else {
                // With the cache not readable, the file checks below treat every file as missing.
                boolean cacheStatusCheckAllowed = NetworkState.isCacheReadable();
                boolean cacheDownloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, playing is false and currentItem is
                    // AudioItem.none(), so the current-track checks below do not pass.
                    AudioItem currentItem = (playing ? audioService.getCurrentItem() : AudioItem.none());
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (cacheService.isInCache(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // A retained entry whose file is gone loses the mark. An entry
                                // that is not retained but is marked DOWNLOADED becomes retained
                                // when its file exists and falls back to NONE when it does not.
                                if (cacheItem.retained) {
                                    boolean isLocal = (cacheStatusCheckAllowed && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!isLocal) {
                                        cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean retained = (cacheStatusCheckAllowed && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (retained) {
                                            cacheService.setRetained(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Queued remote, non-live items are downloaded again only when
                                // downloads are allowed.
                                if (cacheDownloadAllowed &&
                                        cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the
                                    // service's current track of this list turns into STOPPED.
                                    if (!playing || !isCurrentTrack) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: streaming or playing
                            // while it plays, paused when it is paused; a stopped service leaves
                            // the mark as it is.
                            if (playing && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run. continue skips the changed
                    // flag for a retained entry whose file is still there and for entries that are
                    // neither retained nor DOWNLOADED, so only real changes cause a redraw.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.isInCache(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.retained) {
                                    boolean isLocal = (cacheStatusCheckAllowed && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!isLocal) {
                                        cacheService.setRetained(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean retained = (cacheStatusCheckAllowed && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (retained) {
                                            cacheService.setRetained(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled and reported a
         * change.
         */
        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() &&
                    changed && recyclerView != null) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
